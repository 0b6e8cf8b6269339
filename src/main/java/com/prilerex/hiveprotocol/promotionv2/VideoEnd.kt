/*
 * Reports a promotion video end through the promotion API; the reply adds no fields, so callers
 * check isSuccess, which needs result_code 0.
 */
package com.prilerex.hiveprotocol.promotionv2

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class VideoEnd : PromotionV2() {

    lateinit var response: VideoEndResponse
        private set

    override fun toCoreRequest(): Request {
        // Set before super so the request goes to this URL.
        coreRequest.url = UrlManager.PromotionV2.videoEnd
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = VideoEndResponse(coreResponse)
    }

    class VideoEndResponse(coreResponse: Response) : PromotionV2Response(coreResponse)
}
