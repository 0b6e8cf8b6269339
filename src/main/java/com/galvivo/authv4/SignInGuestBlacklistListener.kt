package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import java.util.ArrayList

/**
 * Ends a guest sign-in once the blacklist dialog has been handled.
 */
internal class SignInGuestBlacklistListener(
    private val fApiName: String,
    private val resultApi: ResultAPI,
    private val playerInfo: AuthV4.PlayerInfo?,
    private val listener: AuthV4.AuthV4SignInListener
) : AuthV4.AuthV4MaintenanceListener {

    override fun onAuthV4Maintenance(_resultApi: ResultAPI, _maintenanceInfo: ArrayList<AuthV4.AuthV4MaintenanceInfo>?) {
        // The log shows the sign-in result captured at construction, and sign-in finishes with that
        // same result.
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, resultApi.toString())

        AuthV4Impl.onSignInFinish(
            resultApi,
            playerInfo,
            fApiName,
            listener
        )
    }
}
