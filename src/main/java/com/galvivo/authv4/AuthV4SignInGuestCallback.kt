/*
 * Receives a status code and an optional server token and continues guest sign-in with that token,
 * which may be null. The status code is only logged, after the sign-in call has been made.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.analytics.logger.LoggerImpl

class AuthV4SignInGuestCallback(
    private val fApiName: String,
    private val listener: AuthV4.AuthV4SignInListener
) : (Int, String?) -> Unit {

    override fun invoke(statusCode: Int, serverToken: String?) {
        AuthV4Impl.internalSignInGuest(fApiName, serverToken, listener)
        LoggerImpl.d(AuthV4.TAG, "[reCAPTCHA] status code: $statusCode")
    }
}
