/*
 * Sends a SocialApi call to userV2 with subPath appended, so one class serves several paths under
 * that URL. Only the error fields of the reply are read.
 */
package com.prilerex.hiveprotocol.socialapi

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class UserEx : SocialApi() {

    lateinit var response: UserExResponse
        private set

    /**
     * Appended unchanged to the endpoint; empty sends the call to the endpoint itself.
     */
    var subPath: String = ""

    override fun toCoreRequest(): Request {
        // subPath is read here, so it must be set before toCoreRequest is called.
        coreRequest.url = UrlManager.SocialApi.userV2 + subPath
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = UserExResponse(coreResponse)
    }

    class UserExResponse(coreResponse: Response) : SocialApiResponse(coreResponse)
}
