package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.AcaLoginPlayGamesServiceSet
import com.galvivo.ResultAPI

internal class AcaLoginPlayGamesServiceSetCallback(private val callback: (resultAPI: ResultAPI, protocol: AcaLoginPlayGamesServiceSet) -> Unit) : ((AcaLoginPlayGamesServiceSet) -> Unit) {

    override fun invoke(it: AcaLoginPlayGamesServiceSet) {
        // The protocol is passed along beside its result so callers can read its other fields.
        callback(HiveGraph.toResultAPI(it.response), it)
    }

}
