/*
 * Fetches a message count from the messageNotiCount endpoint via SocialFriendApi.
 * MessageNotiCountResponse reads "messages_count" from the "data" object once, in its constructor.
 */
package com.prilerex.hiveprotocol.socialfriendapi

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class MessageNotiCount : SocialFriendApi() {

    lateinit var response: MessageNotiCountResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialFriendApi.messageNotiCount
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = MessageNotiCountResponse(coreResponse)
    }

    /**
     * The count is fixed at construction, after the base class has read the reply;
     * {"data":{"messages_count":3}} gives 3.
     */
    class MessageNotiCountResponse(coreResponse: Response) : SocialFriendApiResponse(coreResponse) {
        /**
         * "messages_count" inside "data"; 0 when either is absent.
         */
        val messageCount: Int = contentJSONObject.optJSONObject("data")?.optInt("messages_count") ?: 0
    }
}
