/*
 * Used as the blacklist dialog's listener; when called, it ignores the dialog's result and
 * maintenance list and finishes sign-in with the result and player captured at construction.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import java.util.ArrayList

internal class SignInPlayerMaintenanceListener(
    private val resultApi: ResultAPI,
    private val playerInfo: AuthV4.PlayerInfo?,
    private val fApiName: String,
    private val listener: AuthV4.AuthV4SignInListener
) : AuthV4.AuthV4MaintenanceListener {

    override fun onAuthV4Maintenance(_resultApi: ResultAPI, _maintenanceInfo: ArrayList<AuthV4.AuthV4MaintenanceInfo>?) {
        AuthV4Impl.onSignInFinish(
            resultApi,
            playerInfo,
            fApiName,
            listener
        )
    }
}
