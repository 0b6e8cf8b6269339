/*
 * Calls the IapV4 product endpoint: toCoreRequest sets its url and IapV4 sends the params as JSON;
 * toResponse wraps the reply, whose isSuccess holds only when "result" is 0.
 */
package com.prilerex.hiveprotocol.iapv4

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class Product : IapV4() {

    lateinit var response: ProductResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.IapV4.product
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = ProductResponse(coreResponse)
    }

    class ProductResponse(coreResponse: Response) : IapV4Response(coreResponse)
}
