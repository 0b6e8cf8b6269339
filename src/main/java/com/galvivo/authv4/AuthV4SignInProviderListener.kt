/*
 * Turns a provider login result into the next sign-in step. A failed result goes straight to
 * onSignInFinish unchanged. A success with a blank provider user id becomes a ProviderUserID
 * failure. Any other success continues to gamer-id processing.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.authv4.provider.AuthV4ProviderAdapter

class AuthV4SignInProviderListener(
    private val provider: AuthV4ProviderAdapter,
    private val fApiName: String,
    private val listener: AuthV4.AuthV4SignInListener
) : AuthV4ProviderAdapter.ProviderLoginListener {

    override fun onProviderLoginListener(resultAPI: ResultAPI) {
        if (resultAPI.isSuccess) {
            // isNullOrBlank catches null, empty and whitespace-only ids such as " ".
            if (provider.userId.isNullOrBlank()) {
                AuthV4Impl.onSignInFinish(
                    ResultAPI(
                        ResultAPI.RESPONSE_FAIL,
                        ResultAPI.Code.AuthV4ResponseFailProviderUserID,
                        "idp user id is empty."
                    ),
                    null, fApiName, listener
                )
            } else {
                AuthV4Impl.processGamerId(provider, fApiName, listener)
            }
        } else {
            // The provider's own failure result is passed through as is, with no player info.
            AuthV4Impl.onSignInFinish(resultAPI, null, fApiName, listener)
        }
    }
}
