/*
 * Builds POST data for a promotion web view by passing the view info and URL to
 * PromotionImpl.generatePromotionViewPostData.
 */
package com.galvivo.promotion

import com.galvivo.ui.promotion.PromotionView

class PostDataGenerator: (PromotionView.WebViewInfo, String) -> String {

    override fun invoke(webViewInfo: PromotionView.WebViewInfo, url: String): String {
        return PromotionImpl.generatePromotionViewPostData(webViewInfo, url)
    }
}
