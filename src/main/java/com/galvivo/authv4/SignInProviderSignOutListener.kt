/*
 * After sign-out completes, reports the captured sign-in result, not the sign-out result, to the
 * sign-in listener with no player.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI

internal class SignInProviderSignOutListener(
    private val listener: AuthV4.AuthV4SignInListener,
    private val resultApi: ResultAPI
) : AuthV4.AuthV4SignOutListener {

    override fun onAuthV4SignOut(_resultApi: ResultAPI) {
        listener.onAuthV4SignIn(resultApi, null)
    }
}
