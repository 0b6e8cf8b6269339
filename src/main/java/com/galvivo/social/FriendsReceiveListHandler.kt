/*
 * Takes a completed FriendsReceiveList request, derives a ResultAPI from its response through
 * HiveGraph, and forwards that result plus the request to the callback.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialfriendapi.FriendsReceiveList
import com.galvivo.ResultAPI

internal class FriendsReceiveListHandler(private val callback: (resultAPI: ResultAPI, baseRequest: FriendsReceiveList) -> Unit) : (FriendsReceiveList) -> Unit {
    override fun invoke(p1: FriendsReceiveList) {
        HiveGraph.toResultAPI(p1.response).let {
            callback(it, p1)
        }
    }
}
