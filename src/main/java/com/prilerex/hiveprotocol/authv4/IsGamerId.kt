/*
 * Asks AuthV4 for the gamer id page: toCoreRequest sets the isGamerId url and defers to AuthV4,
 * and toResponse, after the parent, builds IsGamerIdResponse with its signature and url.
 */
package com.prilerex.hiveprotocol.authv4

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class IsGamerId : AuthV4() {

    /**
     * Set only in toResponse; reading it before the reply arrives throws.
     */
    lateinit var response: IsGamerIdResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.AuthV4.isGamerId
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = IsGamerIdResponse(coreResponse)
    }

    class IsGamerIdResponse(coreResponse: Response) : AuthV4Response(coreResponse) {
        /**
         * The signature and url of the gamer id page; "" when absent.
         */
        val signature: String = contentJSONObject.optString("signature")
        val url: String = contentJSONObject.optString("url")
    }
}
