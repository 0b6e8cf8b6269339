/*
 * Sends a UaSenderInfo call through the promotion API with the params as a JSON body; the reply
 * adds no fields beyond resultCode and resultMessage.
 */
package com.prilerex.hiveprotocol.promotionv2

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class UaSenderInfo : PromotionV2() {

    lateinit var response: UaSenderInfoResponse
        private set

    override fun toCoreRequest(): Request {
        // Set before super, which builds the request from this URL.
        coreRequest.url = UrlManager.PromotionV2.uaSenderInfo
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = UaSenderInfoResponse(coreResponse)
    }

    class UaSenderInfoResponse(coreResponse: Response) : PromotionV2Response(coreResponse)
}
