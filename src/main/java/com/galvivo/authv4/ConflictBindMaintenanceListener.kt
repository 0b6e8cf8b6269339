/*
 * Ends a conflict-bind sign-in after the blacklist dialog closes, passing the dialog's result with
 * no player info and ignoring the maintenance info list.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI

internal class ConflictBindMaintenanceListener(
    private val fApiName: String,
    private val listener: AuthV4.AuthV4SignInListener
) : AuthV4.AuthV4MaintenanceListener {
    override fun onAuthV4Maintenance(result: ResultAPI, info: ArrayList<AuthV4.AuthV4MaintenanceInfo>?) {
        AuthV4Impl.onSignInFinish(result, null, fApiName, listener)
    }
}
