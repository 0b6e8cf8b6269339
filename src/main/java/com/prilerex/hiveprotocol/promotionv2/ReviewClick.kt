/*
 * Logs which review dialog button was pressed, sending the params as a JSON body; the reply
 * carries only resultCode and resultMessage.
 */
package com.prilerex.hiveprotocol.promotionv2

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class ReviewClick : PromotionV2() {

    lateinit var response: ReviewClickResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.PromotionV2.reviewClick
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        // Reading response before this assignment throws, since it is lateinit.
        response = ReviewClickResponse(coreResponse)
    }

    class ReviewClickResponse(coreResponse: Response) : PromotionV2Response(coreResponse)
}
