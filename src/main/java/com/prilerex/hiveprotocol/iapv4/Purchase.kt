/*
 * Calls the IapV4 purchase endpoint: toCoreRequest sets its url and IapV4 sends the params as
 * JSON; toResponse wraps the reply, whose isSuccess holds only when "result" is 0.
 */
package com.prilerex.hiveprotocol.iapv4

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class Purchase : IapV4() {

    lateinit var response: PurchaseResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.IapV4.purchase
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = PurchaseResponse(coreResponse)
    }

    class PurchaseResponse(coreResponse: Response) : IapV4Response(coreResponse)
}
