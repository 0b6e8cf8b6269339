/*
 * Holds two callbacks for promotion init responses. One stores the offerwall state from the first
 * web view entry into properties. The other passes each image of the banner detail response to the
 * disk cache loader. Both only log and stop when the response failed.
 */
package com.galvivo.promotion

import com.prilerex.hiveprotocol.promotionv2.Init
import com.galvivo.Promotion
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Property

object InitializeCallback : (Init, Int, ArrayList<PromotionNetwork.WebViewInfo>) -> Unit {
    override fun invoke(init: Init, maintenanceType: Int, webViewInfoList: ArrayList<PromotionNetwork.WebViewInfo>) {
        if (init.response.isFailure()) {
            LoggerImpl.w(Promotion.TAG, "[initialize] request failed")
            return
        }

        LoggerImpl.i(Promotion.TAG, "[initialize] success")
        // Only the first entry is checked, and only when its type equals the offerwall value. An
        // empty list or another type leaves the stored state untouched.
        if (webViewInfoList.isNotEmpty() && webViewInfoList[0].typeWebView == Promotion.PromotionWebviewType.OFFERWALL.value) {
            // The state is stored in its string form, and writeProperties is called right after
            // setting it.
            Property.INSTANCE.setValue(PromotionKeys.OFFERWALL_STATE, webViewInfoList[0].state.toString())
            Property.INSTANCE.writeProperties()
        }
    }
}

object InitializeBannerDetailCallback : (Init, Int, ArrayList<PromotionNetwork.WebViewInfo>) -> Unit {

    override fun invoke(response: Init, i: Int, list: ArrayList<PromotionNetwork.WebViewInfo>) {
        if(response.response.isFailure()) {
            LoggerImpl.w(Promotion.TAG, "[initialize] promotion banner detail request failed : ${response.response}")
            return
        } else {
            LoggerImpl.i(Promotion.TAG, "[initialize] promotion banner detail success")

            response.response.imageList?.apply {
                // A null imageList skips caching. Otherwise each entry is passed to
                // loadImageOnDiskCache in index order.
                for(index in 0 until this.length()) {
                    val imageUrl = this.optString(index)
                    PromotionImpl.loadImageOnDiskCache(imageUrl)
                }
            }
        }
    }
}
