package com.prilerex.hiveprotocol.authv4

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class GetAuthIdpToken : AuthV4() {

    lateinit var response: GetAuthIdpTokenResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.AuthV4.authIdpToken
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = GetAuthIdpTokenResponse(coreResponse)
    }

    class GetAuthIdpTokenResponse(coreResponse: Response) : AuthV4Response(coreResponse) {
        val tokenVal: String = contentJSONObject.optString("token_val")
        val idpTokenVal: String = contentJSONObject.optString("idp_token_val")
    }
}
