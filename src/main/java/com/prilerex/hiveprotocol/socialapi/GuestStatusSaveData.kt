/*
 * Targets guestStatusSaveData through the SocialApi flow, where requestType 1 RSA-encrypts the
 * body with publicKey instead of sending it as plain text. The reply is judged only by error_code
 * being 0.
 */
package com.prilerex.hiveprotocol.socialapi

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class GuestStatusSaveData : SocialApi() {

    lateinit var response: GuestStatusSaveDataResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialApi.guestStatusSaveData
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = GuestStatusSaveDataResponse(coreResponse)
    }

    class GuestStatusSaveDataResponse(coreResponse: Response) : SocialApiResponse(coreResponse)
}
