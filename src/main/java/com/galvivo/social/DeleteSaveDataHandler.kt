/*
 * Turns a completed SaveDataDelete request into a ResultAPI through HiveGraph, then hands that
 * result and the request itself to the stored callback.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialotherapi.SaveDataDelete
import com.galvivo.ResultAPI

internal class DeleteSaveDataHandler(private val callback: (resultAPI: ResultAPI, baseRequest: SaveDataDelete) -> Unit) : (SaveDataDelete) -> Unit {
    override fun invoke(p1: SaveDataDelete) {
        HiveGraph.toResultAPI(p1.response).let {
            callback(it, p1)
        }
    }
}
