package com.prilerex.hiveprotocol.iapv4verify

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class VerifyRepayment : IapV4Verify() {

    lateinit var response: VerifyRepaymentResponse
        private set

    /**
     * The response as the type the caller names, for callers that take it generically. Throws
     * like response before toResponse has run, and ClassCastException for a wrong type.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T : IapV4VerifyResponse> getResponse(): T = response as T

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.IapV4Verify.verifyRepayment
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = VerifyRepaymentResponse(coreResponse)
    }

    class VerifyRepaymentResponse(coreResponse: Response) : IapV4VerifyResponse(coreResponse)
}
