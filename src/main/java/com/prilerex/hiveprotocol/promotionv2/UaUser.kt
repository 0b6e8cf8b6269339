/*
 * Sends a UaUser call through the promotion API with the params as a JSON body; isSuccess is true
 * only for result_code 0.
 */
package com.prilerex.hiveprotocol.promotionv2

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class UaUser : PromotionV2() {

    lateinit var response: UaUserResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.PromotionV2.uaUser
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        // Until this runs, reading response throws.
        response = UaUserResponse(coreResponse)
    }

    class UaUserResponse(coreResponse: Response) : PromotionV2Response(coreResponse)
}
