/*
 * Passes a Facebook friends response to the listener. Failures map to the same error code that
 * FriendsCallback uses, so the two cannot be told apart by code.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialfriendapi.FriendsFacebookRequest
import com.galvivo.ResultAPI
import com.galvivo.SocialHive

internal class FriendsFacebookCallback(private val listener: SocialHive.AsyncRequestListener)
    : Function2<ResultAPI, FriendsFacebookRequest, Unit> {

    override fun invoke(result: ResultAPI, response: FriendsFacebookRequest) {
        var r = result
        if (!result.isSuccess) {
            r = ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorFriendsRequest, "")
        }
        // Content JSON is forwarded regardless of the result.
        listener.onComplete(r, response.response.contentJSONObject)
    }
}
