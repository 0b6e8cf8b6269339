/*
 * Logs a news banner open through the promotion API; the response adds nothing, so isSuccess is
 * true only when result_code is 0.
 */
package com.prilerex.hiveprotocol.promotionv2

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class NewsLogOpenBanner : PromotionV2() {

    lateinit var response: NewsLogOpenBannerResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.PromotionV2.newsLogOpenBanner
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        // Set only here, so response is unset until a reply arrives.
        response = NewsLogOpenBannerResponse(coreResponse)
    }

    class NewsLogOpenBannerResponse(coreResponse: Response) : PromotionV2Response(coreResponse)
}
