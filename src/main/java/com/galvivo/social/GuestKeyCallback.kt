package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.GuestKey
import com.galvivo.ResultAPI

internal class GuestKeyCallback(private val callback: (resultAPI: ResultAPI, protocol: GuestKey) -> Unit) : ((GuestKey) -> Unit) {

    override fun invoke(it: GuestKey) {
        // The result is derived from the response, and the protocol is still passed on.
        callback(HiveGraph.toResultAPI(it.response), it)
    }

}
