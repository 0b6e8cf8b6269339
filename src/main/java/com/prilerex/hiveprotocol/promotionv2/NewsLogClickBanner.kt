package com.prilerex.hiveprotocol.promotionv2

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class NewsLogClickBanner : PromotionV2() {

    lateinit var response: NewsLogClickBannerResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.PromotionV2.newsLogClickBanner
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = NewsLogClickBannerResponse(coreResponse)
    }

    class NewsLogClickBannerResponse(coreResponse: Response) : PromotionV2Response(coreResponse) {
        /** The click's companion id and tail, appended to the banner link as cid and tid. */
        val id: String = contentJSONObject.optString("id")
        val tail: String = contentJSONObject.optString("tail")

        /**
         * Whether the request went through; the caller reads the click's own answer from resultCode (200).
         */
        override fun isSuccess(): Boolean = result.isSuccess
    }
}
