package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.GuestGenerate
import com.galvivo.ResultAPI

internal class GuestGenerateCallback(private val callback: (resultAPI: ResultAPI, protocol: GuestGenerate) -> Unit) : ((GuestGenerate) -> Unit) {

    override fun invoke(it: GuestGenerate) {
        // The result is derived from the response, and the protocol is still passed on.
        callback(HiveGraph.toResultAPI(it.response), it)
    }

}
