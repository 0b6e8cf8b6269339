package com.prilerex.hiveprotocol.iapv4

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class RefundInfo : IapV4() {

    lateinit var response: RefundInfoResponse
        private set

    /**
     * The response as the type the caller names, for callers that take it generically. Throws
     * like response before toResponse has run, and ClassCastException for a wrong type.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T : IapV4Response> getResponse(): T = response as T

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.IapV4.refundInfo
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = RefundInfoResponse(coreResponse)
    }

    class RefundInfoResponse(coreResponse: Response) : IapV4Response(coreResponse)
}
