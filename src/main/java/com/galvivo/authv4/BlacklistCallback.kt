/*
 * Adapts a finished Blacklist request for the caller. It derives maintenance info from the
 * response through AuthV4Network, converts the response into a ResultAPI, and passes both along
 * with the request object itself.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.authv4.Blacklist
import com.galvivo.AuthV4
import com.galvivo.ResultAPI

/**
 * AuthV4 Blacklist Callback
 */
internal class BlacklistCallback(
    private val callback: (
        resultApi: ResultAPI,
        data: Blacklist,
        maintenanceInfo: AuthV4.AuthV4MaintenanceInfo?
    ) -> Unit
) : (Blacklist) -> Unit {
    override fun invoke(it: Blacklist) {

        // generate AuthV4MaintenanceInfo
        val blacklistData = with(AuthV4Network) { it.response.getBlacklistData() }

        callback(
            with(AuthV4Network) { it.response.toResultAPI() },
            it,
            blacklistData
        )
    }
}
