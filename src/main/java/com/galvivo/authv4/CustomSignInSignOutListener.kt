/*
 * After a sign-out completes, reports the stored sign-in result with no player, whatever the
 * sign-out result was.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI

internal class CustomSignInSignOutListener(
    private val listener: AuthV4.AuthV4SignInListener,
    private val resultApi: ResultAPI
) : AuthV4.AuthV4SignOutListener {
    override fun onAuthV4SignOut(result: ResultAPI) {
        listener.onAuthV4SignIn(resultApi, null)
    }
}
