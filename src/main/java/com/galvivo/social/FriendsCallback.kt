/*
 * Passes a friends request response to the listener and substitutes the friends-request network
 * error for any unsuccessful result.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialfriendapi.FriendsRequest
import com.galvivo.ResultAPI
import com.galvivo.SocialHive

internal class FriendsCallback(private val listener: SocialHive.AsyncRequestListener)
    : Function2<ResultAPI, FriendsRequest, Unit> {

    override fun invoke(result: ResultAPI, response: FriendsRequest) {
        var r = result
        if (!result.isSuccess) {
            r = ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorFriendsRequest, "")
        }
        // The content JSON is forwarded even on failure, so the listener may get content alongside
        // an error code.
        listener.onComplete(r, response.response.contentJSONObject)
    }
}
