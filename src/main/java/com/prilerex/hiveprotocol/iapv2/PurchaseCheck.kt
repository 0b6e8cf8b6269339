/*
 * Calls the IapV2 purchase check endpoint: toCoreRequest sets its url and IapV2 sends the params
 * as JSON; toResponse wraps the reply, which counts as successful only when "result" is 0.
 */
package com.prilerex.hiveprotocol.iapv2

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class PurchaseCheck : IapV2() {

    lateinit var response: PurchaseCheckResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.IapV2.purchaseCheck
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = PurchaseCheckResponse(coreResponse)
    }

    class PurchaseCheckResponse(coreResponse: Response) : IapV2Response(coreResponse)
}
