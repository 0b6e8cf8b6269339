/*
 * Calls the friendsReceiveList endpoint through SocialFriendApi. The response class adds nothing,
 * so whatever it reports comes from SocialFriendApiResponse; response stays unassigned until
 * toResponse runs.
 */
package com.prilerex.hiveprotocol.socialfriendapi

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class FriendsReceiveList : SocialFriendApi() {

    lateinit var response: FriendsReceiveListResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialFriendApi.friendsReceiveList
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = FriendsReceiveListResponse(coreResponse)
    }

    class FriendsReceiveListResponse(coreResponse: Response) : SocialFriendApiResponse(coreResponse)
}
