/*
 * Delegates POST data generation for a promotion web view to
 * PromotionImpl.generatePromotionViewPostData.
 */
package com.galvivo.promotion

import com.galvivo.ui.promotion.PromotionView

object PostDataAction : ((PromotionView.WebViewInfo, String) -> String) {
    override fun invoke(webViewInfo: PromotionView.WebViewInfo, s: String): String {
        return PromotionImpl.generatePromotionViewPostData(webViewInfo, s)
    }
}
