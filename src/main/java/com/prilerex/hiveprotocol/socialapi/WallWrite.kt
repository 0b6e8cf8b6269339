/*
 * Sends jsonBody to the wallWrite endpoint of UrlManager.SocialApi using the SocialApi flow. The
 * reply has no fields of its own, and isSuccess holds only when error_code is 0.
 */
package com.prilerex.hiveprotocol.socialapi

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class WallWrite : SocialApi() {

    lateinit var response: WallWriteResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialApi.wallWrite
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = WallWriteResponse(coreResponse)
    }

    class WallWriteResponse(coreResponse: Response) : SocialApiResponse(coreResponse)
}
