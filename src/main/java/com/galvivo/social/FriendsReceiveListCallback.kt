/*
 * Relays a friends receive-list response to the listener together with its content JSON.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialfriendapi.FriendsReceiveList
import com.galvivo.ResultAPI
import com.galvivo.SocialHive

internal class FriendsReceiveListCallback(private val listener: SocialHive.AsyncRequestListener)
    : Function2<ResultAPI, FriendsReceiveList, Unit> {

    override fun invoke(result: ResultAPI, response: FriendsReceiveList) {
        var r = result
        if (!result.isSuccess) {
            // Replaces any unsuccessful result with the receive-list network error and an empty
            // message, which discards the original error detail.
            r = ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorFriendsReceiveList, "")
        }
        listener.onComplete(r, response.response.contentJSONObject)
    }
}
