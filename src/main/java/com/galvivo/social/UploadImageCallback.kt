/*
 * Passes the finished UploadImage to a two-argument handler along with a ResultAPI built from its
 * response first.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialotherapi.UploadImage
import com.galvivo.ResultAPI

internal class UploadImageCallback(private val callback: (resultAPI: ResultAPI, protocol: UploadImage) -> Unit) : ((UploadImage) -> Unit) {

    override fun invoke(it: UploadImage) {
        callback(HiveGraph.toResultAPI(it.response), it)
    }

}
