/*
 * Calls the acaLoginPlayGamesService endpoint through SocialApi, which sends jsonBody after
 * putCI() unless requestType is 1. The response has no fields of its own, and isSuccess holds only
 * when error_code is 0.
 */
package com.prilerex.hiveprotocol.socialapi

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class AcaLoginPlayGamesService : SocialApi() {

    lateinit var response: AcaLoginPlayGamesServiceResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialApi.acaLoginPlayGamesService
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = AcaLoginPlayGamesServiceResponse(coreResponse)
    }

    class AcaLoginPlayGamesServiceResponse(coreResponse: Response) : SocialApiResponse(coreResponse)
}
