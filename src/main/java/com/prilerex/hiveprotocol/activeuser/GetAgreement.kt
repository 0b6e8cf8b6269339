/*
 * Sends the ActiveUser JSON body to the getAgreement URL and wraps the reply as a
 * GetAgreementResponse. Success rests on errno being 0, and response exists only after toResponse
 * has run.
 */
package com.prilerex.hiveprotocol.activeuser

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class GetAgreement : ActiveUser() {

    lateinit var response: GetAgreementResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.ActiveUser.getAgreement
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = GetAgreementResponse(coreResponse)
    }

    class GetAgreementResponse(coreResponse: Response) : ActiveUserResponse(coreResponse)
}
