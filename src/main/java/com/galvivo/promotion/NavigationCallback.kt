/*
 * Handles the news navigation response. On failure, every key and value of each error object is
 * collected into one debug log and processing stops. On success, the result object is parsed into
 * a Navigation, which is stored in NewsV2Activity.navigation and has its images preloaded. Each
 * object in menu_list then becomes a Menu, and banner lists are requested for all of them.
 */
package com.galvivo.promotion

import com.prilerex.hiveprotocol.promotionv2.newsv2.Navigation
import com.galvivo.Promotion
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.ui.promotion.news.Navigation.Menu
import com.galvivo.ui.promotion.news.NewsV2Activity

object NavigationCallback: (Navigation) -> Unit {

    override fun invoke(response: Navigation) {
        LoggerImpl.d(Promotion.TAG, "[requestNavigation response]\n ${response.response}")

        if(response.response.isFailure()) {
            val errorsSB = StringBuilder().apply {
                append("[requestNavigation response] isFailure errors =\n")
                response.response.errors?.let {
                    for(i in 0 until it.length()) {
                        // Entries that are not JSON objects are skipped; for example, an errors
                        // array of [{"code":1}, "x"] logs only {code, 1}.
                        val errorJO = it.optJSONObject(i) ?: continue
                        errorJO.keys().forEach { key ->
                            val value = errorJO.opt(key)
                            append("{$key, $value}\n")
                        }
                    }
                }
            }
            LoggerImpl.d(Promotion.TAG, errorsSB.toString())
            return
        } else {
            // A null result object on success does nothing. An exception is printed and swallowed,
            // so the navigation may already be stored even though banners were never requested.
            response.response.resultObject?.let { contentJO ->
                try {
                    val navigation = com.galvivo.ui.promotion.news.Navigation(contentJO)
                    NewsV2Activity.navigation = navigation
                    PromotionImpl.preLoadImageNavigation(navigation)

                    val menuList = ArrayList<Menu>()
                    contentJO.optJSONArray("menu_list")?.let {
                        for(i in 0 until it.length()) {
                            val jo = it.optJSONObject(i) ?: continue
                            menuList.add(Menu(jo))
                        }
                    }
                    PromotionImpl.requestBannerList(menuList)
                } catch(e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }
}
