package com.galvivo.authv4

import com.prilerex.hiveprotocol.authv4.Disconnect
import com.galvivo.ResultAPI

/**
 * AuthV4 Disconnect Callback
 */
internal class DisconnectCallback(
        private val callback: (
        resultApi: ResultAPI,
        data: Disconnect
    ) -> Unit
) : (Disconnect) -> Unit {
    override fun invoke(it: Disconnect) {
        // Passes the converted result with the raw response. Nothing is parsed here.
        callback(
            AuthV4Network.toResultAPI(it.response),
            it
        )
    }
}
