/*
 * Maintenance listener for the connect flow: when the dialog reports back, it clears the
 * in-progress flag and finishes the connect with the dialog's result, ignoring the maintenance
 * list.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI

internal class ConnectMaintenanceListener(
    private val conflictPlayerInfo: AuthV4.PlayerInfo?,
    private val fApiName: String,
    private val listener: AuthV4.AuthV4ConnectListener
) : AuthV4.AuthV4MaintenanceListener {
    override fun onAuthV4Maintenance(
        result: ResultAPI,
        maintenanceInfo: ArrayList<AuthV4.AuthV4MaintenanceInfo>?
    ) {
        AuthV4Impl.isInProgressSign = false
        AuthV4Impl.onConnectFinish(result, conflictPlayerInfo, fApiName, listener)
    }
}
