/*
 * Receives the gamer-ID dialog's result. On success it continues the provider sign-in with the
 * chosen player; otherwise it ends sign-in with the dialog's failure. In both cases it then
 * finishes the hosting activity.
 */
package com.galvivo.authv4

import android.app.Activity
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.authv4.provider.AuthV4ProviderAdapter

internal class GamerIdDismissListener(
    private val provider: AuthV4ProviderAdapter,
    private val outer: ProviderGamerIdResultHandler,
    private val fApiName: String,
    private val listener: AuthV4.AuthV4SignInListener,
    private val activity: Activity
) : AuthV4GamerIdDialog.DismissListener {
    override fun onDismiss(resultAPI: ResultAPI, player: String) {
        // A new ResultAPI is built from the dialog's error code, code and message, and only the
        // failure path reports it.
        val api = ResultAPI(resultAPI.errorCode, resultAPI.code, resultAPI.message)
        if (resultAPI.isSuccess) {
            // Uses the token held by the outer handler, so that token must already be set when the
            // dialog closes.
            AuthV4Impl.internalSignInProvider(provider, outer.providerUserToken, player, fApiName, listener)
        } else {
            AuthV4Impl.onSignInFinish(api, null, fApiName, listener)
        }
        activity.finish()
    }
}
