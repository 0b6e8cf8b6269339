/*
 * Sends a request to the friendsFacebookRequest endpoint of UrlManager.SocialFriendApi through the
 * SocialFriendApi base. toCoreRequest sets the URL before handing over to the base. toResponse
 * assigns response, so reading it before the reply throws.
 */
package com.prilerex.hiveprotocol.socialfriendapi

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class FriendsFacebookRequest : SocialFriendApi() {

    lateinit var response: FriendsFacebookRequestResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialFriendApi.friendsFacebookRequest
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = FriendsFacebookRequestResponse(coreResponse)
    }

    class FriendsFacebookRequestResponse(coreResponse: Response) : SocialFriendApiResponse(coreResponse)
}
