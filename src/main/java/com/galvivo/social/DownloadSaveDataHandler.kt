/*
 * Maps a completed SaveDataDownload request's response to a ResultAPI through HiveGraph, then
 * gives the callback that result together with the original request.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialotherapi.SaveDataDownload
import com.galvivo.ResultAPI

internal class DownloadSaveDataHandler(private val callback: (resultAPI: ResultAPI, baseRequest: SaveDataDownload) -> Unit) : (SaveDataDownload) -> Unit {
    override fun invoke(p1: SaveDataDownload) {
        HiveGraph.toResultAPI(p1.response).let {
            callback(it, p1)
        }
    }
}
