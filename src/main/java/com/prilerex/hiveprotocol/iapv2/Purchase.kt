/*
 * Calls the IapV2 purchase endpoint: toCoreRequest sets its url and IapV2 sends the params as a
 * JSON body; toResponse wraps the reply, successful only when "result" reads 0.
 */
package com.prilerex.hiveprotocol.iapv2

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class Purchase : IapV2() {

    lateinit var response: PurchaseResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.IapV2.purchase
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = PurchaseResponse(coreResponse)
    }

    class PurchaseResponse(coreResponse: Response) : IapV2Response(coreResponse)
}
