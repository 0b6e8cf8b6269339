/*
 * Calls the IapV2 shop endpoint: toCoreRequest sets its url, IapV2 sends the params as JSON, and
 * toResponse wraps the reply, successful only when "result" is 0.
 */
package com.prilerex.hiveprotocol.iapv2

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class Shop : IapV2() {

    lateinit var response: ShopResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.IapV2.shop
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = ShopResponse(coreResponse)
    }

    class ShopResponse(coreResponse: Response) : IapV2Response(coreResponse)
}
