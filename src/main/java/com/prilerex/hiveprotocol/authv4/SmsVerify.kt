/*
 * Checks an SMS code through AuthV4: toCoreRequest sets the smsVerify url and leaves the request
 * build to AuthV4, and toResponse wraps the reply in SmsVerifyResponse after the parent.
 */
package com.prilerex.hiveprotocol.authv4

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class SmsVerify : AuthV4() {

    lateinit var response: SmsVerifyResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.AuthV4.smsVerify
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = SmsVerifyResponse(coreResponse)
    }

    class SmsVerifyResponse(coreResponse: Response) : AuthV4Response(coreResponse)
}
