/*
 * Called when the profile upload reports back; its result is ignored, and sign-in finishes with
 * the earlier sign-in result and player.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI

internal class SignInProviderProfileHandler(
    private val resultApi: ResultAPI,
    private val playerInfo: AuthV4.PlayerInfo,
    private val fApiName: String,
    private val listener: AuthV4.AuthV4SignInListener
) : (ResultAPI) -> Unit {

    override fun invoke(result: ResultAPI) {
        AuthV4Impl.onSignInFinish(resultApi, playerInfo, fApiName, listener)
    }
}
