/*
 * Runs the HIVE provider's login, logout and profile steps for AuthV4, keeping all session state
 * in Property. Login builds a JSON payload from the stored member session, device id, app settings
 * and device details. It then launches a HiveUiActivity whose lifecycle callbacks create an
 * AuthV4MembershipDialog carrying that payload. When the web view finishes, success is judged only
 * by whether uid, session and member session are now all stored. The result goes through
 * toMainThread and the activity is finished. Logout blanks those same three properties, so the
 * next login sends "init" again.
 */
package com.galvivo.authv4.provider

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Platform
import com.prilerex.hivecore.put
import com.prilerex.hivecore.putCI
import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.authv4.AuthV4Keys
import com.galvivo.authv4.AuthV4MembershipDialog
import com.galvivo.authv4.AuthV4WebViewDialog
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import org.json.JSONObject

internal object AuthV4ProviderHive : AuthV4ProviderAdapter(AuthV4.ProviderType.HIVE) {
    override fun login(listener: ProviderLoginListener) {
        LoggerImpl.i(AuthV4.TAG, "[Provider HIVE] Login")

        val playerInfo = AuthV4Impl.playerInfo
        // A missing or blank stored member session is replaced by the literal "init", so the
        // member key is never empty in the payload.
        var tmpMember = Property.INSTANCE.getValue(AuthV4Keys.HIVE_MEMBER_SESSION)

        if(tmpMember.isNullOrBlank()) {
            tmpMember = "init"
        }

        val did = Property.INSTANCE.getValue(AuthV4Keys.DID)

        val jsonPostData = JSONObject().putCI()

        // POST data
        try {
            jsonPostData.put(HiveKeys.KEY_appid, ConfigurationImpl.getAppId())
            jsonPostData.put(HiveKeys.KEY_did, did)
            jsonPostData.put(HiveKeys.KEY_sdk_version, "4.16.0.3")

            jsonPostData.put(HiveKeys.KEY_os_version, Android.getOSVersion())
            jsonPostData.put(HiveKeys.KEY_os_api_level, Android.getOSVersionCode().toString())
            jsonPostData.put(HiveKeys.KEY_os, Platform.platform)
            jsonPostData.put(HiveKeys.KEY_device_model, Android.getDeviceModel())
            jsonPostData.put(HiveKeys.KEY_country, Android.getCountry())
            jsonPostData.put(HiveKeys.KEY_game_language, ConfigurationImpl.getHiveLanguage())

            // With no player info the key is still sent, carrying JSON null rather than being left
            // out.
            jsonPostData.put(HiveKeys.KEY_player_id, playerInfo?.playerId ?: JSONObject.NULL)

            jsonPostData.put(HiveKeys.KEY_member, tmpMember)

            // The member session is masked in the logged copy
            val printPostData = JSONObject(jsonPostData.toString())
            printPostData.put(HiveKeys.KEY_member, "****")
            val builderPrintPost = "[Provider HIVE] Login, post data. \n\n" + printPostData.toString(4) + "\n\n"
            LoggerImpl.d(AuthV4.TAG, builderPrintPost)
        } catch (e: Exception) {
            val error = "[Provider HIVE] Login, invalid post data. $e"
            LoggerImpl.w(AuthV4.TAG, error)
            toMainThread(
                ResultAPI(
                    ResultAPI.INVALID_PARAM,
                    ResultAPI.Code.AuthV4HIVEInvalidParam,
                    error
                ), listener
            )
            return
        }

        // The payload is serialised once, before launch, so the dialog receives exactly the data
        // that was built and logged.
        val postData = jsonPostData.toString()

        val intent = Intent()

        HiveUiActivity.launch(
            HiveActivity.recentActivity,
            intent,
            object : OnActivityLifecycle() {

                // It is assigned only in onCreate, so onPause, onResume and onDestroy rely on
                // onCreate having run first; otherwise reading it throws
                // UninitializedPropertyAccessException.
                lateinit var dialog: AuthV4MembershipDialog

                override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                    super.onCreate(activity, savedInstanceState)

                    dialog = AuthV4MembershipDialog(
                        activity,
                        postData,
                        object : AuthV4WebViewDialog.AuthV4WebViewDialogListener {
                            // A page load failure is reported as a NETWORK error and closes the
                            // hosting activity, so the listener gets exactly one result on this
                            // path.
                            override fun onReceivedError(errorCode: Int, description: String?, failingUrl: String?) {
                                val errorMessage = "[selectLogin] webView Error : errorCode : $errorCode decsription : $description failingURL : $failingUrl"
                                LoggerImpl.d(AuthV4.TAG, errorMessage)
                                val error = ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.AuthV4HIVEResponseError, errorMessage)

                                toMainThread(error, listener)
                                activity.finish()
                            }

                            override fun onWebViewFinish(scheme: String?) {
                                // The scheme argument is not consulted; the outcome depends only
                                // on the three properties the dialog flow is expected to have
                                // stored.
                                val uid = Property.INSTANCE.getValue(AuthV4Keys.HIVE_UID)
                                val session = Property.INSTANCE.getValue(AuthV4Keys.HIVE_SESSION)
                                val member = Property.INSTANCE.getValue(AuthV4Keys.HIVE_MEMBER_SESSION)

                                val error: ResultAPI
                                // If any one of the three values is null or blank, the login
                                // counts as a cancel; for example, uid and session present but
                                // member blank still gives CANCELED.
                                if (uid.isNullOrBlank() ||
                                    session.isNullOrBlank() ||
                                    member.isNullOrBlank()
                                ) {
                                    error = ResultAPI(
                                        ResultAPI.CANCELED,
                                        ResultAPI.Code.AuthV4HIVECancel,
                                        "Canceled.")
                                } else {
                                    // The provider user id and login flag are set only on the
                                    // success branch, before the listener is called.
                                    myProviderInfo.providerUserId = uid

                                    isLogIn = true

                                    error = ResultAPI()
                                }

                                toMainThread(error, listener)
                                activity.finish()
                            }

                        })

                    dialog.show()
                }

                override fun onDestroy(activity: Activity) {
                    // The dialog is dismissed here only when isCalledFinish is false.
                    if(!isCalledFinish) {
                        dialog.dismiss()
                    }
                    super.onDestroy(activity)
                }

                override fun onPause(activity: Activity) {
                    // The dialog is paused before the base class pauses, and on resume it is
                    // resumed after the base class resumes.
                    dialog.onPause()
                    super.onPause(activity)
                }

                override fun onResume(activity: Activity) {
                    super.onResume(activity)
                    dialog.onResume()
                }
            })
    }

    /**
     * Reads the stored session property, not the value set here.
     */
    override var userToken: String? = null
        get() = Property.INSTANCE.getValue(AuthV4Keys.HIVE_SESSION)

    override fun logout(listener: ProviderLogoutListener) {
        LoggerImpl.i(AuthV4.TAG, "[Provider HIVE] logout")

        // The values are written as empty strings rather than removed, and login treats blank the
        // same as missing.
        Property.INSTANCE.setValue(AuthV4Keys.HIVE_UID, "")
        Property.INSTANCE.setValue(AuthV4Keys.HIVE_SESSION, "")
        Property.INSTANCE.setValue(AuthV4Keys.HIVE_MEMBER_SESSION, "")
        // Without this write the cleared values would only change in Property and would not be
        // saved.
        Property.INSTANCE.writeProperties()

        myProviderInfo.providerUserId = ""
        isLogIn = false

        // The success result is posted to the main thread handler, so the listener is always
        // called after logout itself returns.
        getMainThreadHandler().post {
            LoggerImpl.d(AuthV4.TAG, "[Provider HIVE] logout success.")

            toMainThread(ResultAPI(), listener)
        }
    }

    override fun logout(listener: ProviderLogoutListener, bRemoveProviderAlso: Boolean) {
    }

    /**
     * HIVE never returns friends: the listener always gets NOT_SUPPORTED with a null list, posted
     * to the main thread.
     */
    override fun getFriends(listener: ProviderFriendsListener) {
        LoggerImpl.w(AuthV4.TAG, "[getFriends] Hive is not supported provider.")
        getMainThreadHandler().post {
            listener.onProviderFriendsListener(ResultAPI(
                ResultAPI.NOT_SUPPORTED,
                ResultAPI.Code.AuthV4ProviderNotSupportGetFriends,
                "[getFriends] Hive is not supported provider."), null)
        }
    }

    override fun getProfile() {
        getProfile(null)
    }

    override fun getProfile(listener: ProviderGetProfileListener?) {
        LoggerImpl.i(AuthV4.TAG, "[Provider $idpType] getProfile.")

        // Missing profile values become empty strings before the base class reports to the
        // listener.
        userProfileImage = Property.INSTANCE.getValue(AuthV4Keys.HIVE_PROFILE_IMG) ?: ""
        userName = Property.INSTANCE.getValue(AuthV4Keys.HIVE_PROFILE_NAME) ?: ""

        super.getProfile(listener)
    }

    override val isProvisionalKey: Boolean get() {
        return true
    }
}
