package com.prilerex.hiveprotocol.authv4

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class GetAuthIdp : AuthV4() {

    lateinit var response: GetAuthIdpResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.AuthV4.authIdp
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = GetAuthIdpResponse(coreResponse)
    }

    class GetAuthIdpResponse(coreResponse: Response) : AuthV4Response(coreResponse) {
        val code: Long = contentJSONObject.optLong("code")
        val idpUserId: String = contentJSONObject.optString("idp_user_id")
        val idpToken: String = contentJSONObject.optString("idp_token")
    }
}
