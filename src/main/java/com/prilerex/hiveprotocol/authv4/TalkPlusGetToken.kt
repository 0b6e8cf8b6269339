/*
 * Fetches a TalkPlus token via AuthV4: toCoreRequest sets the talkplusGetToken url and defers to
 * AuthV4, and toResponse, after the parent, parses the reply.
 */
package com.prilerex.hiveprotocol.authv4

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class TalkPlusGetToken : AuthV4() {

    lateinit var response: TalkPlusGetTokenResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.AuthV4.talkplusGetToken
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = TalkPlusGetTokenResponse(coreResponse)
    }

    class TalkPlusGetTokenResponse(coreResponse: Response) : AuthV4Response(coreResponse) {
        /**
         * Read once at construction; an empty string when "talk_plus_token" is absent.
         */
        val talkPlusToken: String = contentJSONObject.optString("talk_plus_token")
    }
}
