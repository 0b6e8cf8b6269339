/*
 * Receives a completed FriendsRejectRequest, converts its response into a ResultAPI through
 * HiveGraph, and passes that result plus the request to the callback.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialfriendapi.FriendsRejectRequest
import com.galvivo.ResultAPI

internal class RejectRequestHandler(private val callback: (resultAPI: ResultAPI, baseRequest: FriendsRejectRequest) -> Unit) : (FriendsRejectRequest) -> Unit {
    override fun invoke(p1: FriendsRejectRequest) {
        HiveGraph.toResultAPI(p1.response).let {
            callback(it, p1)
        }
    }
}
