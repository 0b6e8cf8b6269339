/*
 * Sends the params in jsonBody to the friendsRequest endpoint via SocialFriendApi. toResponse
 * calls the base first, then stores a FriendsRequestResponse that carries only what its base class
 * parses.
 */
package com.prilerex.hiveprotocol.socialfriendapi

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class FriendsRequest : SocialFriendApi() {

    lateinit var response: FriendsRequestResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialFriendApi.friendsRequest
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = FriendsRequestResponse(coreResponse)
    }

    class FriendsRequestResponse(coreResponse: Response) : SocialFriendApiResponse(coreResponse)
}
