/*
 * Derives a ResultAPI from a completed GuestStatusSaveData request's response through HiveGraph,
 * then passes that result and the request to the callback.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.GuestStatusSaveData
import com.galvivo.ResultAPI

internal class GuestStatusSaveDataHandler(private val callback: (resultAPI: ResultAPI, baseRequest: GuestStatusSaveData) -> Unit) : (GuestStatusSaveData) -> Unit {
    override fun invoke(p1: GuestStatusSaveData) {
        HiveGraph.toResultAPI(p1.response).let {
            callback(it, p1)
        }
    }
}
