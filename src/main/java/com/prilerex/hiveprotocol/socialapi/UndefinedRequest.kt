/*
 * Sends a SocialApi call to the undefinedRequest base URL with a caller-chosen subPath appended.
 * The reply is read only for error_code and error_msg.
 */
package com.prilerex.hiveprotocol.socialapi

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class UndefinedRequest : SocialApi() {

    lateinit var response: UndefinedRequestResponse
        private set

    /**
     * Appended unchanged to the endpoint; empty sends the call to the endpoint itself.
     */
    var subPath: String = ""

    override fun toCoreRequest(): Request {
        // No separator is inserted: a subPath of "/abc" is appended exactly as given.
        coreRequest.url = UrlManager.SocialApi.undefinedRequest + subPath
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = UndefinedRequestResponse(coreResponse)
    }

    class UndefinedRequestResponse(coreResponse: Response) : SocialApiResponse(coreResponse)
}
