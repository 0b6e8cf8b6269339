/*
 * Calls friendsRejectRequest through the SocialFriendApi base: the URL is set first, and the base
 * then builds the request. toResponse runs the base handling before wrapping the reply in
 * FriendsRejectRequestResponse, which adds no fields.
 */
package com.prilerex.hiveprotocol.socialfriendapi

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class FriendsRejectRequest : SocialFriendApi() {

    lateinit var response: FriendsRejectRequestResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialFriendApi.friendsRejectRequest
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = FriendsRejectRequestResponse(coreResponse)
    }

    class FriendsRejectRequestResponse(coreResponse: Response) : SocialFriendApiResponse(coreResponse)
}
