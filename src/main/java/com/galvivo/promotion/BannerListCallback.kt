/*
 * Callback for one menu's banner-list response. It builds a BannerList from the response content
 * and stores it in NewsV2Activity.bannerLists under that menu's id, then starts preloading the
 * list's images.
 */
package com.galvivo.promotion

import com.prilerex.hiveprotocol.promotionv2.newsv2.BannerList
import com.galvivo.Promotion
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.ui.promotion.news.Navigation.Menu
import com.galvivo.ui.promotion.news.NewsV2Activity

class BannerListCallback(private val menu: Menu): (BannerList) -> Unit {

    override fun invoke(response: BannerList) {
        LoggerImpl.d(Promotion.TAG, "requestBannerList response ${menu.id} ${response.response}")

        val bannerList = com.galvivo.ui.promotion.news.BannerList(response.response.contentJSONObject)
        // The list is stored before the preload starts, so it is kept whatever the image loads do.
        NewsV2Activity.bannerLists[menu.id] = bannerList

        PromotionImpl.preLoadImageBannerList(bannerList)
    }
}
