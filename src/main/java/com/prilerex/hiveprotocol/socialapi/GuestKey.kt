package com.prilerex.hiveprotocol.socialapi

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONObject

class GuestKey : SocialApi() {

    lateinit var response: GuestKeyResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialApi.guestKey
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = GuestKeyResponse(coreResponse)
    }

    class GuestKeyResponse(coreResponse: Response) : SocialApiResponse(coreResponse) {
        /**
         * The response data itself, not a copy: removing a key from it also removes it from
         * contentJSONObject.
         */
        val jsonResponseData: JSONObject get() = contentJSONObject
    }
}
