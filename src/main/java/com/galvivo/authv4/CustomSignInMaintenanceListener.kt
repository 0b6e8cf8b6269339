/*
 * Maintenance listener for custom sign-in: when the dialog reports back, it sets the stored player
 * as current, even if that player is null, and finishes sign-in with the stored result rather than
 * the one passed in.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI

internal class CustomSignInMaintenanceListener(
    private val playerInfo: AuthV4.PlayerInfo?,
    private val resultApi: ResultAPI,
    private val fApiName: String,
    private val listener: AuthV4.AuthV4SignInListener
) : AuthV4.AuthV4MaintenanceListener {
    override fun onAuthV4Maintenance(
        result: ResultAPI,
        maintenanceInfo: ArrayList<AuthV4.AuthV4MaintenanceInfo>?
    ) {
        AuthV4Impl.playerInfo = playerInfo
        AuthV4Impl.onSignInFinish(resultApi, playerInfo, fApiName, listener)
    }
}
