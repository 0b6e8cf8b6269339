/*
 * Passes the finished SaveDataUpload to a two-argument handler along with a ResultAPI built from
 * its response first.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialotherapi.SaveDataUpload
import com.galvivo.ResultAPI

internal class SaveDataUploadCallback(private val callback: (resultAPI: ResultAPI, protocol: SaveDataUpload) -> Unit) : ((SaveDataUpload) -> Unit) {

    override fun invoke(it: SaveDataUpload) {
        callback(HiveGraph.toResultAPI(it.response), it)
    }

}
