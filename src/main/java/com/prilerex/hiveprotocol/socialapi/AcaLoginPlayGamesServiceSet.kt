/*
 * Calls the acaLoginPlayGamesServiceSet endpoint through the SocialApi flow. The response adds no
 * fields, so errorCode and errorMsg from the base are all it reads. errorCode is -1 when the reply
 * failed or lacked error_code.
 */
package com.prilerex.hiveprotocol.socialapi

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class AcaLoginPlayGamesServiceSet : SocialApi() {

    lateinit var response: AcaLoginPlayGamesServiceSetResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialApi.acaLoginPlayGamesServiceSet
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = AcaLoginPlayGamesServiceSetResponse(coreResponse)
    }

    class AcaLoginPlayGamesServiceSetResponse(coreResponse: Response) : SocialApiResponse(coreResponse)
}
