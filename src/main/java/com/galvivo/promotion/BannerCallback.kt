/*
 * Converts a finished Banner request's banner array into PromotionBanner objects, then passes the
 * request and the list to the wrapped callback.
 */
package com.galvivo.promotion

import com.prilerex.hiveprotocol.promotionv2.Banner
import com.galvivo.Promotion

internal class BannerCallback(private val callback: (Banner, ArrayList<Promotion.PromotionBanner>) -> Unit) : (Banner) -> Unit {
    override fun invoke(request: Banner) {
        val banners = ArrayList<Promotion.PromotionBanner>()
        // If the response failed or has no array, the callback still runs, with an empty list.
        if (request.response.isSuccess()) {
            request.response.bannerJsonArray?.let {
                for (i in 0 until it.length()) {
                    it.optJSONObject(i)?.let { jo ->
                        banners.add(Promotion.PromotionBanner(jo))
                    }
                }
            }
        }
        callback(request, banners)
    }
}
