/*
 * Sends jsonBody to the tokens endpoint of UrlManager.PushV4 through the shared PushV4 flow.
 * TokensResponse adds no fields, so success is read from isSuccess, which holds only for
 * result_code 0.
 */
package com.prilerex.hiveprotocol.pushv4

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class Tokens : PushV4() {

    lateinit var response: TokensResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.PushV4.tokens
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = TokensResponse(coreResponse)
    }

    class TokensResponse(coreResponse: Response) : PushV4Response(coreResponse)
}
