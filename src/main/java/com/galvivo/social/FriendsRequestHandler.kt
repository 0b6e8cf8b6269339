/*
 * Converts the response of a completed FriendsRequest into a ResultAPI through HiveGraph, then
 * calls the callback with that result and the request.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialfriendapi.FriendsRequest
import com.galvivo.ResultAPI

internal class FriendsRequestHandler(private val callback: (resultAPI: ResultAPI, baseRequest: FriendsRequest) -> Unit) : (FriendsRequest) -> Unit {
    override fun invoke(p1: FriendsRequest) {
        HiveGraph.toResultAPI(p1.response).let {
            callback(it, p1)
        }
    }
}
