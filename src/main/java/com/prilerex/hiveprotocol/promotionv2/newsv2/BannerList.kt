/*
 * Requests the news banner list through the shared PromotionV2 base, which sends the params as a
 * JSON body and parses result_code; the reply keeps no banner data of its own.
 */
package com.prilerex.hiveprotocol.promotionv2.newsv2

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager
import com.prilerex.hiveprotocol.promotionv2.PromotionV2

class BannerList : PromotionV2() {

    lateinit var response: BannerListResponse
        private set

    override fun toCoreRequest(): Request {
        // The URL comes from the PromotionV2 group even though this class sits in newsv2.
        coreRequest.url = UrlManager.PromotionV2.bannerList
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = BannerListResponse(coreResponse)
    }

    class BannerListResponse(coreResponse: Response) : PromotionV2Response(coreResponse)
}
