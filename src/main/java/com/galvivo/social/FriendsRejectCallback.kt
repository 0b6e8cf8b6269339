/*
 * Relays a friend reject response and its content JSON to the listener on every call.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialfriendapi.FriendsRejectRequest
import com.galvivo.ResultAPI
import com.galvivo.SocialHive

internal class FriendsRejectCallback(private val listener: SocialHive.AsyncRequestListener)
    : Function2<ResultAPI, FriendsRejectRequest, Unit> {

    override fun invoke(result: ResultAPI, response: FriendsRejectRequest) {
        var r = result
        if (!result.isSuccess) {
            // An unsuccessful result becomes the reject-request network error with an empty
            // message.
            r = ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorFriendsRejectRequest, "")
        }
        listener.onComplete(r, response.response.contentJSONObject)
    }
}
