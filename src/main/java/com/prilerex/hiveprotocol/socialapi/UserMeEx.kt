/*
 * Calls the userMeV2 endpoint through SocialApi. toResponse must run before response is read.
 * Success means error_code 0, and errorCode stays -1 when the reply failed or the key was missing.
 */
package com.prilerex.hiveprotocol.socialapi

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class UserMeEx : SocialApi() {

    lateinit var response: UserMeExResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialApi.userMeV2
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = UserMeExResponse(coreResponse)
    }

    class UserMeExResponse(coreResponse: Response) : SocialApiResponse(coreResponse)
}
