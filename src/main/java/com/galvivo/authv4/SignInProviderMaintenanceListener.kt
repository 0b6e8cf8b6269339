/*
 * Used as the blacklist dialog's listener; it sets the captured player, possibly null, as
 * AuthV4Impl's current player and finishes sign-in with the captured result, ignoring the dialog's
 * values.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import java.util.ArrayList

internal class SignInProviderMaintenanceListener(
    private val playerInfo: AuthV4.PlayerInfo?,
    private val resultApi: ResultAPI,
    private val fApiName: String,
    private val listener: AuthV4.AuthV4SignInListener
) : AuthV4.AuthV4MaintenanceListener {

    override fun onAuthV4Maintenance(_resultApi: ResultAPI, maintenanceInfo: ArrayList<AuthV4.AuthV4MaintenanceInfo>?) {
        AuthV4Impl.playerInfo = playerInfo
        AuthV4Impl.onSignInFinish(resultApi, playerInfo, fApiName, listener)
    }
}
