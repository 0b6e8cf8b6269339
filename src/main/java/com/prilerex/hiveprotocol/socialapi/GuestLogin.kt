package com.prilerex.hiveprotocol.socialapi

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONObject

class GuestLogin : SocialApi() {

    lateinit var response: GuestLoginResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialApi.guestLogin
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = GuestLoginResponse(coreResponse)
    }

    class GuestLoginResponse(coreResponse: Response) : SocialApiResponse(coreResponse) {
        /**
         * The response data itself, not a copy: removing a key from it also removes it from
         * contentJSONObject.
         */
        val jsonResponseData: JSONObject get() = contentJSONObject
    }
}
