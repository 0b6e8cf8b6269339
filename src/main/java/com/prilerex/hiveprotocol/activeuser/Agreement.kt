/*
 * Points the ActiveUser JSON request at the agreement URL. toResponse then stores an
 * AgreementResponse, whose isSuccess holds only when errno reads as 0. Reading the lateinit
 * response before toResponse throws.
 */
package com.prilerex.hiveprotocol.activeuser

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class Agreement : ActiveUser() {

    lateinit var response: AgreementResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.ActiveUser.agreement
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = AgreementResponse(coreResponse)
    }

    class AgreementResponse(coreResponse: Response) : ActiveUserResponse(coreResponse)
}
