/*
 * Connects to, disconnects from and checks the QQ account through the QQ auth provider, and
 * reports outcomes through SocialQQListener. connect launches a HiveUiActivity from
 * HiveActivity.recentActivity. Its lifecycle object starts the provider login in onCreate and
 * passes every activity result back to the provider. It finishes the activity once login reports.
 * disconnect calls provider logout without any activity. isConnected reads only the provider's
 * static login flag and token.
 */
package com.galvivo.social

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.authv4.provider.AuthV4ProviderQQ
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle

import org.json.JSONObject

object SocialQQImpl {

    const val SERVICE_NAME = "qq"
    internal const val LOG_TAG = "[SocialQQImpl]"

    interface SocialQQListener {
        fun onComplete(result: ResultAPI, responseJsonData: JSONObject?)
    }

    fun connect(listener: SocialQQListener) {
        LoggerImpl.d(LOG_TAG, "connect")
        try {
            // The safe cast yields null both when no instance exists and when the instance is not
            // an AuthV4ProviderQQ, so both cases take the null branch below.
            val provider: AuthV4ProviderQQ? = AuthV4ProviderAdapter.getInstance(AuthV4.ProviderType.QQ) as? AuthV4ProviderQQ
            if (provider == null) {
                LoggerImpl.d(LOG_TAG, "connect, provider is null")
                listener.onComplete(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4InvalidProviderType, ""), null)
                return
            }

            // Exceptions thrown while launching land in the catch below and are reported as
            // INVALID_PARAM, which is the same code as a missing provider.
            HiveUiActivity.launch(HiveActivity.recentActivity, object : OnActivityLifecycle(){
                // Hand the login activity result back to the QQ provider
                override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
                    super.onActivityResult(activity, requestCode, resultCode, data)
                    provider.onResult(requestCode, resultCode, data)
                }
                override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                    super.onCreate(activity, savedInstanceState)
                    // Login needs a live activity, so it starts only after the launched activity
                    // is created.
                    provider.login(activity, object: AuthV4ProviderAdapter.ProviderLoginListener{
                        override fun onProviderLoginListener(res: ResultAPI) {
                            if (res.isSuccess) {
                                LoggerImpl.d(LOG_TAG, "connect, login onProviderLoginListener success")
                                val jsonObject = JSONObject()
                                // If a put fails, the stack trace is printed and the listener
                                // still receives whatever fields were already added.
                                try {
                                    jsonObject.put("type", "social/request_user_token")
                                    jsonObject.put("service", SERVICE_NAME)
                                    // This branch runs only on success, so error_code is always
                                    // stored as the boolean true.
                                    jsonObject.put("error_code",res.isSuccess)
                                    jsonObject.put("token", provider.userToken)
                                    jsonObject.put("openId", provider.userId)
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                                listener.onComplete(res, jsonObject)
                            } else {
                                LoggerImpl.d(LOG_TAG, "connect, login onProviderLoginListener fail")
                                listener.onComplete(res, null)
                            }
                            // The activity finishes after both success and failure, and only after
                            // the listener has been called.
                            activity.finish()
                        }
                    })
                }
                override fun onDestroy(activity: Activity) {
                    super.onDestroy(activity)
                }
            })

        }catch (exception: Exception){
            // Only exceptions thrown synchronously in connect reach here, with the exception
            // message or an empty string as the message.
            LoggerImpl.d(LOG_TAG, "connect, Exception")
            exception.printStackTrace()
            listener.onComplete(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4InvalidProviderType, exception.message ?: ""), null)
        }
    }

    fun disconnect(listener: SocialQQListener) {
        LoggerImpl.d(LOG_TAG, "disconnect")
        // No cast is applied here, so logout runs on whatever provider instance is registered for
        // QQ.
        val provider: AuthV4ProviderAdapter? = AuthV4ProviderAdapter.getInstance(AuthV4.ProviderType.QQ)
        if (provider == null) {
            LoggerImpl.d(LOG_TAG, "connect, provider is null")
            listener.onComplete(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4InvalidProviderType, ""), null)
            return
        }
        provider.logout(object : AuthV4ProviderAdapter.ProviderLogoutListener{
            override fun onProviderLogoutListener(res: ResultAPI) {
                if (res.isSuccess) {
                    LoggerImpl.d(LOG_TAG, "connect, login onProviderLogoutListener success")
                }else{
                    LoggerImpl.d(LOG_TAG, "connect, login onProviderLogoutListener logout")
                }
                // Logout passes no response data, and the result is forwarded unchanged on success
                // and failure alike.
                listener.onComplete(res, null)
            }
        })

    }

    fun isConnected(): Boolean {
        // Both conditions must hold: a logged-in flag with a null token still counts as not
        // connected.
        if(AuthV4ProviderQQ.isLogIn && AuthV4ProviderQQ.userToken != null) {
            LoggerImpl.d(LOG_TAG, "isConnected, true")
            return true
        }
        LoggerImpl.d(LOG_TAG, "isConnected, false")
        return false
    }

}
