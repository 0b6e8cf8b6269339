/*
 * Lets the protocol call a two-argument handler with only the finished UndefinedRequest, building
 * the ResultAPI from its response first.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.UndefinedRequest
import com.galvivo.ResultAPI

internal class UndefinedRequestCallback(private val callback: (resultAPI: ResultAPI, protocol: UndefinedRequest) -> Unit) : ((UndefinedRequest) -> Unit) {

    override fun invoke(it: UndefinedRequest) {
        callback(HiveGraph.toResultAPI(it.response), it)
    }

}
