/*
 * Converts a WallWrite reply's response into a ResultAPI and hands it with the reply to the
 * callback.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.WallWrite
import com.galvivo.ResultAPI

internal class WallWriteHandler(private val callback: (ResultAPI, WallWrite) -> Unit)
    : Function1<WallWrite, Unit> {
    override fun invoke(it: WallWrite) {
        callback(HiveGraph.toResultAPI(it.response), it)
    }
}
