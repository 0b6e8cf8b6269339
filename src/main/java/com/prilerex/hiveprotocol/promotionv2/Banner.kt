/*
 * Requests promotion banners: toCoreRequest sets the banner URL, PromotionV2 sends the params as a
 * JSON body, and BannerResponse keeps the "banner" array after the base parses result_code.
 */
package com.prilerex.hiveprotocol.promotionv2

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONArray

class Banner : PromotionV2() {

    lateinit var response: BannerResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.PromotionV2.banner
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = BannerResponse(coreResponse)
    }

    /**
     * The array is taken whether or not result_code was 0, so check isSuccess before using it.
     */
    class BannerResponse(coreResponse: Response) : PromotionV2Response(coreResponse) {
        /**
         * Null when the content has no "banner" array.
         */
        val bannerJsonArray: JSONArray? = contentJSONObject.optJSONArray("banner")
    }
}
