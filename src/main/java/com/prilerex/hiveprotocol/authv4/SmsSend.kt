/*
 * Requests an SMS code through AuthV4: toCoreRequest sets the smsSend url and defers to AuthV4,
 * and toResponse, after the parent, builds SmsSendResponse holding the returned signature.
 */
package com.prilerex.hiveprotocol.authv4

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class SmsSend : AuthV4() {

    /**
     * Set only by toResponse; reading it earlier throws.
     */
    lateinit var response: SmsSendResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.AuthV4.smsSend
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = SmsSendResponse(coreResponse)
    }

    class SmsSendResponse(coreResponse: Response) : AuthV4Response(coreResponse) {
        /**
         * The signature to verify the sent code with; "" when absent.
         */
        val signature: String = contentJSONObject.optString("signature")
    }
}
