/*
 * Sends jsonBody to the messageWrite endpoint of UrlManager.SocialFriendApi through the
 * SocialFriendApi base. MessageWriteResponse adds no fields, and response is set only once
 * toResponse has run.
 */
package com.prilerex.hiveprotocol.socialfriendapi

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class MessageWrite : SocialFriendApi() {

    lateinit var response: MessageWriteResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialFriendApi.messageWrite
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = MessageWriteResponse(coreResponse)
    }

    class MessageWriteResponse(coreResponse: Response) : SocialFriendApiResponse(coreResponse)
}
