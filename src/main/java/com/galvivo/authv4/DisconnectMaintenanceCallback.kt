/*
 * Maintenance listener for disconnect: when the blacklist dialog reports back, it clears the
 * in-progress flag and finishes the disconnect with the dialog's result, ignoring the maintenance
 * list.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI

internal class DisconnectMaintenanceCallback(
    private val fApiName: String,
    private val listener: AuthV4.AuthV4DisconnectListener
) : AuthV4.AuthV4MaintenanceListener {
    override fun onAuthV4Maintenance(
        result: ResultAPI,
        maintenanceInfo: ArrayList<AuthV4.AuthV4MaintenanceInfo>?
    ) {
        AuthV4Impl.isInProgressSign = false
        AuthV4Impl.onDisconnectFinish(result, fApiName, listener)
    }
}
