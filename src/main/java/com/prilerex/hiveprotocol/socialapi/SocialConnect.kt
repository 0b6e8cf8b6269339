/*
 * Calls the socialConnect endpoint via SocialApi. response is assigned in toResponse, so reading
 * it before the reply arrives throws; its only data are errorCode and errorMsg.
 */
package com.prilerex.hiveprotocol.socialapi

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class SocialConnect : SocialApi() {

    lateinit var response: SocialConnectResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialApi.socialConnect
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = SocialConnectResponse(coreResponse)
    }

    class SocialConnectResponse(coreResponse: Response) : SocialApiResponse(coreResponse)
}
