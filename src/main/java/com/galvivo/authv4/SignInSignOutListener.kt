/*
 * Adapts a sign-out callback into a sign-in callback. When sign-out finishes, it logs the result
 * under the sign-in API name and passes it, with the given player, to the sign-in listener.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

class SignInSignOutListener(
    private val fApiName: String,
    private val listener: AuthV4.AuthV4SignInListener?,
    private val playerInfo: AuthV4.PlayerInfo
) : AuthV4.AuthV4SignOutListener {
    override fun onAuthV4SignOut(result: ResultAPI) {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
        // A failed sign-out reaches the listener just as a successful one does, unchanged.
        listener?.onAuthV4SignIn(result, playerInfo)
    }
}
