/*
 * Calls the IapV2 market endpoint: toCoreRequest sets its url and IapV2 sends the params as JSON;
 * toResponse wraps the reply, whose isSuccess holds only when "result" is 0.
 */
package com.prilerex.hiveprotocol.iapv2

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class Market : IapV2() {

    lateinit var response: MarketResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.IapV2.market
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = MarketResponse(coreResponse)
    }

    class MarketResponse(coreResponse: Response) : IapV2Response(coreResponse)
}
