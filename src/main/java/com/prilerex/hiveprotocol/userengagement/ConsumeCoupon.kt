/*
 * Sends the coupon-consuming call to the address UrlManager gives. The UserEngagement base builds
 * the JSON body, and toResponse keeps the parsed reply in response.
 */
package com.prilerex.hiveprotocol.userengagement

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class ConsumeCoupon : UserEngagement() {

    lateinit var response: ConsumeCouponResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.UserEngagement.consumeCoupon
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        // response is lateinit, so reading it before toResponse has run throws.
        response = ConsumeCouponResponse(coreResponse)
    }

    class ConsumeCouponResponse(coreResponse: Response) : UserEngagementResponse(coreResponse)
}
