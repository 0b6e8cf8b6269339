package com.galvivo.authv4.provider

import android.app.Activity
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.authv4.AuthV4WebViewDialog

/**
 * Result of the Sign in with Apple page. The dialog hands over the authorization code of the
 * redirect; it is exchanged for the user id and token, with the redirect address the page used,
 * and SignInAppleAuthCodeCallback reports the login. Closing without a code is a cancel. The
 * hosting activity is finished in every case.
 */
internal class SignInAppleLoginCallback(
    private val listener: AuthV4ProviderAdapter.ProviderLoginListener,
    private val activity: Activity
) : AuthV4WebViewDialog.AuthV4WebViewDialogListener {

    override fun onReceivedError(errorCode: Int, description: String?, failingUrl: String?) {
        val message = "[Provider SignInApple] Login, webView Error : errorCode : $errorCode decsription : $description"
        LoggerImpl.w(AuthV4.TAG, message)
        AuthV4ProviderAdapter.toMainThread(ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.AuthV4WebviewDialogError, message), listener)
        activity.finish()
    }

    override fun onWebViewFinish(scheme: String?) {
        if (scheme.isNullOrBlank()) {
            LoggerImpl.w(AuthV4.TAG, "[Provider SignInApple] Login, canceled.")
            AuthV4ProviderAdapter.toMainThread(ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthV4CancelDialog, "[Provider SignInApple] Login, canceled."), listener)
        } else {
            AuthV4ProviderSignInApple.getTokenWithAuthCode(
                AuthV4.ProviderType.SIGNIN_APPLE,
                scheme,
                AuthV4ProviderSignInApple.SIGN_IN_APPLE_URL_DEFINED_REDIRECT_URI,
                SignInAppleAuthCodeCallback(listener)
            )
        }
        activity.finish()
    }
}
