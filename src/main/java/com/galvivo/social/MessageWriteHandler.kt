/*
 * Turns a completed MessageWrite request's response into a ResultAPI through HiveGraph and passes
 * that result and the request to the callback.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialfriendapi.MessageWrite
import com.galvivo.ResultAPI

internal class MessageWriteHandler(private val callback: (resultAPI: ResultAPI, baseRequest: MessageWrite) -> Unit) : (MessageWrite) -> Unit {
    override fun invoke(p1: MessageWrite) {
        HiveGraph.toResultAPI(p1.response).let {
            callback(it, p1)
        }
    }
}
