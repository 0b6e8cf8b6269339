package com.prilerex.hiveprotocol.authv4

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class GetHiveTalkPlusLoginToken : AuthV4() {

    lateinit var response: GetHiveTalkPlusLoginTokenResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.AuthV4.talkplusGetToken
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = GetHiveTalkPlusLoginTokenResponse(coreResponse)
    }

    class GetHiveTalkPlusLoginTokenResponse(coreResponse: Response) : AuthV4Response(coreResponse) {
        val loginToken: String = contentJSONObject.optString("login_token")
    }
}
