/*
 * Takes a completed FriendsFacebookRequest, converts its response into a ResultAPI through
 * HiveGraph, and calls the callback with that result and the request object.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialfriendapi.FriendsFacebookRequest
import com.galvivo.ResultAPI

internal class FriendsFacebookRequestHandler(private val callback: (resultAPI: ResultAPI, baseRequest: FriendsFacebookRequest) -> Unit) : (FriendsFacebookRequest) -> Unit {
    override fun invoke(p1: FriendsFacebookRequest) {
        HiveGraph.toResultAPI(p1.response).let {
            callback(it, p1)
        }
    }
}
