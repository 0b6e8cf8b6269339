/*
 * Signs a user in with Apple through a web dialog and keeps the resulting user id and token in the
 * provider state inherited from AuthV4ProviderAdapter. login either reports success at once when a
 * non-blank token is held with isLogIn set, or opens a HiveUiActivity whose lifecycle hosts an
 * AuthV4SignInAppleDialog loaded with the URL from getAppleLoginUrl. getTokenWithAuthCode
 * exchanges an auth code through AuthV4Network and, on a complete reply, fills
 * myProviderInfo.providerUserId, userToken and isLogIn. logout clears those same three fields, and
 * profile and friend queries are answered as not supported on the main thread.
 */
package com.galvivo.authv4.provider

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.authv4.AuthV4Network
import com.galvivo.authv4.AuthV4SignInAppleDialog
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import java.net.URLEncoder

internal object AuthV4ProviderSignInApple : AuthV4ProviderAdapter(AuthV4.ProviderType.SIGNIN_APPLE) {

    // app info
    private const val KEY_serviceid = "@serviceid"
    private val CLIENT_ID: String by lazy { providerJsonObject.optString(KEY_serviceid, "").apply {
        myProviderInfo.providerAppId = this }
    }
    private const val SIGN_IN_APPLE_URL_DEFINED_RESPONSE_TYPE = "code"
    /**
     * Visible within the module; in the login URL this is the only parameter passed through
     * URLEncoder.
     */
    internal const val SIGN_IN_APPLE_URL_DEFINED_REDIRECT_URI = "https://www.signin-portal.example"
    private const val SIGN_IN_APPLE_URL_DEFINED_RESPONSE_MODE = "query"
    private const val SIGN_IN_APPLE_URL_DEFINED_NONCE = "xprodse8n21"
    private const val SIGN_IN_APPLE_URL = "https://appleid.apple.com/auth/authorize?"

    @Suppress("SpellCheckingInspection")
    internal fun getAppleLoginUrl(): String {
        LoggerImpl.i(AuthV4.TAG, "[Provider SignInApple] getAppleLoginUrl")

        // With no service id the method returns "", which login treats as an invalid parameter and
        // reports without opening any UI.
        if (TextUtils.isEmpty(CLIENT_ID)) {
            LoggerImpl.i(AuthV4.TAG, "[Provider SignInApple] getAppleLoginUrl clientId is empty")
            return ""
        }

        // Parameters are joined in a fixed order and only redirect_uri is encoded. For example,
        // client id "abc" gives
        // ...authorize?client_id=abc&nonce=...&redirect_uri=https%3A%2F%2Fwww.signin-portal.example&response_mode=query&response_type=code.
        return SIGN_IN_APPLE_URL +
                "client_id" + "=" + CLIENT_ID + "&" +
                "nonce" + "=" + SIGN_IN_APPLE_URL_DEFINED_NONCE + "&" +
                "redirect_uri" + "=" + (URLEncoder.encode(SIGN_IN_APPLE_URL_DEFINED_REDIRECT_URI, "UTF-8")) + "&" +
                "response_mode" + "=" + SIGN_IN_APPLE_URL_DEFINED_RESPONSE_MODE + "&" +
                "response_type" + "=" + SIGN_IN_APPLE_URL_DEFINED_RESPONSE_TYPE
    }

    // 인증 코드를 이용, 토큰을 얻어오기 위한 함수
    internal fun getTokenWithAuthCode(providerType: AuthV4.ProviderType, extraData: String, authCode: String, callback: (ResultAPI) -> Unit) {
        LoggerImpl.i(AuthV4.TAG, "[AuthV4ProviderSignInApple] getTokenWithAuthCode")
        // Both failure branches return RESPONSE_FAIL with AuthV4InvalidResponseData; only the
        // message differs, so callers cannot tell a failed request from an empty reply by code
        // alone.
        AuthV4Network.getAuthIdpToken(providerType, extraData, authCode) { resultAPI, idpUserId, token ->
            callback.invoke(
                when {
                    resultAPI.isSuccess -> {
                        // Provider state changes only when both the id and the token are
                        // non-empty; on any failure the previous user id, token and isLogIn stay
                        // as they were.
                        if (!TextUtils.isEmpty(idpUserId) && !TextUtils.isEmpty(token)) {
                            LoggerImpl.i(AuthV4.TAG, "[AuthV4ProviderSignInApple] getTokenWithAuthCode, get userId and token")
                            myProviderInfo.providerUserId = idpUserId
                            userToken = token
                            isLogIn = true
                            ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "")
                        } else {
                            LoggerImpl.i(AuthV4.TAG, "[AuthV4ProviderSignInApple] getTokenWithAuthCode, fail to get userId and token")
                            ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4InvalidResponseData, "getAuthIdpToken invalid response data(empty - token, userId")
                        }
                    }
                    else -> {
                        LoggerImpl.i(AuthV4.TAG, "[AuthV4ProviderSignInApple] getTokenWithAuthCode, fail to do getAuthIdpToken")
                        ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4InvalidResponseData, "getAuthIdpToken invalid response data")
                    }
                }
            )
        }
    }

    override val isProvisionalKey: Boolean get() = true

    override fun login(listener: ProviderLoginListener) {
        LoggerImpl.i(AuthV4.TAG, "[Provider SignInApple] SignInApple Login")

        // A null or blank token, or isLogIn being false, forces a fresh web sign-in. The !! is
        // reached only after the null check has already short-circuited.
        if (userToken == null || !isLogIn || userToken!!.isBlank()) {

            // The URL is built here only to check it; onCreate builds it again for the dialog.
            if (TextUtils.isEmpty(getAppleLoginUrl())) {
                LoggerImpl.w(AuthV4.TAG, "[Provider SignInApple] Login, invalid url data.")
                val result = ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4HIVEInvalidParam, "[Provider SignInApple] Login, invalid url data.")
                Companion.toMainThread(result, listener)
                return
            }

            val intent = Intent()
            // The empty Intent carries no data. The dialog is created in onCreate and then driven
            // by the activity's pause, resume and destroy callbacks, so the lateinit dialog relies
            // on onCreate running before any of them.
            HiveUiActivity.launch(HiveActivity.recentActivity, intent, object : OnActivityLifecycle() {
                lateinit var dialog:AuthV4SignInAppleDialog
                override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                    super.onCreate(activity, savedInstanceState)
                    dialog = AuthV4SignInAppleDialog(activity, getAppleLoginUrl(), SignInAppleLoginCallback(listener, activity))
                    dialog.show()
                }

                override fun onDestroy(activity: Activity) {
                    // Dismissal here is skipped when isCalledFinish is set.
                    if (!isCalledFinish) {
                        dialog.dismiss()
                    }
                    super.onDestroy(activity)
                }

                override fun onPause(activity: Activity) {
                    dialog.onPause()
                    super.onPause(activity)
                }

                override fun onResume(activity: Activity) {
                    super.onResume(activity)
                    dialog.onResume()
                }
            })
            return
        }

        // With a usable token already held, the listener gets a default ResultAPI and Apple is not
        // contacted again.
        LoggerImpl.d("[Provider SignInApple] login userToken exist.")
        Companion.toMainThread(ResultAPI(), listener)
    }

    override fun logout(listener: ProviderLogoutListener) {
        LoggerImpl.w(AuthV4.TAG, "[Provider SignInApple] Logout")

        // State is cleared synchronously, before the listener is notified on the main thread, so a
        // login started right after logout already sees no token.
        userToken = null
        myProviderInfo.providerUserId = ""
        isLogIn = false

        Companion.getMainThreadHandler().post {
            LoggerImpl.d(AuthV4.TAG, "[Provider SignInApple] logout success.")
            Companion.toMainThread(ResultAPI(), listener)
        }

    }

    override fun getProfile(listener: ProviderGetProfileListener?) {
        LoggerImpl.w(AuthV4.TAG, "[Provider SignInApple] GetProfile - not supported provider.")

        // With a null listener, as passed by the no-argument overload, the posted task does
        // nothing.
        Companion.getMainThreadHandler().post {
            listener?.onProviderGetProfileListener(
                result = ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4NotSupportedProviderType, "[Provider SignInApple] GetProfile - not supported provider.")
            )
        }
    }

    override fun getProfile() {
        getProfile(null)
    }

    override fun getFriends(listener: ProviderFriendsListener) {
        LoggerImpl.w(AuthV4.TAG, "[Provider SignInApple] GetFriends - not supported provider.")

        Companion.getMainThreadHandler().post {
            listener.onProviderFriendsListener(
                result = ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4NotSupportedProviderType, "[Provider SignInApple] GetFriends - not supported provider."),
                providerUserIdList = null
            )
        }
    }

    /**
     * bRemoveProviderAlso is ignored; both overloads clear the same state.
     */
    override fun logout(listener: ProviderLogoutListener, bRemoveProviderAlso: Boolean) {
        logout(listener)
    }
}
