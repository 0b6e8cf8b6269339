/*
 * Calls the userMe endpoint via SocialApi, which calls putCI() on jsonBody before sending it as
 * plain text in the default mode. UserMeResponse keeps only errorCode and errorMsg.
 */
package com.prilerex.hiveprotocol.socialapi

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class UserMe : SocialApi() {

    lateinit var response: UserMeResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialApi.userMe
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = UserMeResponse(coreResponse)
    }

    class UserMeResponse(coreResponse: Response) : SocialApiResponse(coreResponse)
}
