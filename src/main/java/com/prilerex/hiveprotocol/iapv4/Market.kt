/*
 * Calls the IapV4 market endpoint: toCoreRequest sets its url and IapV4 sends the params as JSON;
 * toResponse wraps the reply, whose isSuccess holds only when "result" is 0.
 */
package com.prilerex.hiveprotocol.iapv4

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class Market : IapV4() {

    lateinit var response: MarketResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.IapV4.market
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = MarketResponse(coreResponse)
    }

    class MarketResponse(coreResponse: Response) : IapV4Response(coreResponse)
}
