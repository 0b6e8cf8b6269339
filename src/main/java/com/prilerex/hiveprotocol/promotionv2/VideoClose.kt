/*
 * Reports a promotion video close with the params as a JSON body; the reply holds only result_code
 * and result_message, and any parse failure leaves resultCode at -1.
 */
package com.prilerex.hiveprotocol.promotionv2

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class VideoClose : PromotionV2() {

    lateinit var response: VideoCloseResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.PromotionV2.videoClose
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = VideoCloseResponse(coreResponse)
    }

    class VideoCloseResponse(coreResponse: Response) : PromotionV2Response(coreResponse)
}
