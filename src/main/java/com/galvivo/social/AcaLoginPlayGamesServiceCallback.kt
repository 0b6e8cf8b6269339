package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.AcaLoginPlayGamesService
import com.galvivo.ResultAPI

/**
 * Adapts a two-argument callback to the single-argument form the protocol invokes.
 */
internal class AcaLoginPlayGamesServiceCallback(private val callback: (resultAPI: ResultAPI, protocol: AcaLoginPlayGamesService) -> Unit) : ((AcaLoginPlayGamesService) -> Unit) {

    override fun invoke(it: AcaLoginPlayGamesService) {
        callback(HiveGraph.toResultAPI(it.response), it)
    }

}
