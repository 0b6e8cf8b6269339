/*
 * Receives the identity-provider choice from the sign-in web dialog and either starts a sign-in
 * with that provider or reports why it cannot. A page load error is reported as NETWORK and closes
 * the activity. In onWebViewFinish a blank selection becomes CANCELED. An unreadable one, a
 * missing idp or an unknown idp becomes RESPONSE_FAIL / AuthV4NotSupportedProviderType. A valid
 * one starts AuthV4Impl.signIn. The activity is finished on every path of both callbacks.
 */
package com.galvivo.authv4

import android.app.Activity
import android.net.Uri

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.ResultAPI.Code
import com.galvivo.analytics.logger.LoggerImpl

/**
 * The activity is the one hosting the dialog and is closed as soon as either callback has handled
 * its result.
 */
class SignInDialogListener(
    private val fApiName: String,
    private val listener: AuthV4.AuthV4SignInListener,
    private val activity: Activity
) : AuthV4WebViewDialog.AuthV4WebViewDialogListener {

    override fun onReceivedError(errorCode: Int, description: String?, failingUrl: String?) {
        // The full message with the failing URL goes to dL and the callback log, while the dR log
        // omits the URL.
        val message = "[showSignIn] webView Error : errorCode : $errorCode decsription : $description failingURL : $failingUrl"
        LoggerImpl.dL(AuthV4.TAG, message)
        LoggerImpl.dR(AuthV4.TAG, "[showSignIn] webView Error : errorCode : $errorCode decsription : $description")

        val result = ResultAPI(
            ResultAPI.NETWORK,
            Code.AuthV4WebviewDialogError,
            message
        )
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
        AuthV4Impl.onSignInFinish(result, null, fApiName, listener)
        activity.finish()
    }

    override fun onWebViewFinish(select: String?) {
        LoggerImpl.d(AuthV4.TAG, "showSignIn scheme: $select")
        // result stays null only when signIn was started, which is how the end of this method
        // tells success apart from failure.
        var result: ResultAPI? = null
        if (select.isNullOrBlank()) {
            val message = "[showSignIn] webView select error (canceled)"
            LoggerImpl.w(AuthV4.TAG, message)
            result = ResultAPI(
                ResultAPI.CANCELED,
                Code.AuthV4CancelDialog,
                message
            )
        } else {
            try {
                val uri = Uri.parse(select)

                // For example, "?idp=X&t=abc" resolves X through getProviderType and passes "abc"
                // as snsid. If t is absent, snsid is null and signIn still receives it.
                val idp = uri.getQueryParameter("idp")
                if (idp == null) {
                    throw Exception("idp is null")
                }
                val snsid = uri.getQueryParameter("t")
                val providerType = AuthV4.ProviderType.getProviderType(idp)
                LoggerImpl.d(AuthV4.TAG, "showSignIn providerType: $providerType")
                // An idp name that getProviderType does not recognise ends up in the catch block
                // below, like a missing idp.
                if (providerType == null) {
                    throw Exception("provider type is null")
                }

                // The in-progress flag is cleared first, so it is already false when signIn
                // receives the listener.
                AuthV4Impl.isInProgressSign = false
                AuthV4Impl.signIn(providerType, snsid, listener)
            } catch (e: Exception) {
                // The exception text is added to the message so the log shows which check failed.
                val message = "[showSignIn] webView scheme parse error: $select Exception: $e"
                LoggerImpl.w(AuthV4.TAG, message)

                result = ResultAPI(
                    ResultAPI.RESPONSE_FAIL,
                    Code.AuthV4NotSupportedProviderType,
                    message
                )
            }
        }

        // Only the failure paths report through onSignInFinish; a successful selection hands off to signIn.
        result?.also {
            AuthV4Impl.onSignInFinish(it, null, fApiName, listener)
        }
        // Runs even when signIn has just been started, so the activity closes without waiting for
        // the sign-in to finish.
        activity.finish()
    }
}
