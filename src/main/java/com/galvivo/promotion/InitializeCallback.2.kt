package com.galvivo.promotion

import com.prilerex.hiveprotocol.promotionv2.Init
import com.galvivo.Promotion
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.promotion.PromotionNetwork.WebViewInfo

/**
 * On failure nothing is cached. A null imageList caches nothing; otherwise each entry is passed to
 * the disk-cache loader in array order.
 */
object InitializeCallback: (Init, Int, ArrayList<WebViewInfo>) -> Unit {

    override fun invoke(response: Init, i: Int, list: ArrayList<WebViewInfo>) {
        if(response.response.isFailure) {
            LoggerImpl.w(Promotion.TAG, "[initialize] promotion banner detail request failed : ${response.response}")
            return
        } else {
            LoggerImpl.i(Promotion.TAG, "[initialize] promotion banner detail success")

            response.response.imageList?.apply {
                for(index in 0 until this.length()) {
                    val imageUrl = this.optString(index)
                    PromotionImpl.loadImageOnDiskCache(imageUrl)
                }
            }
        }
    }
}
