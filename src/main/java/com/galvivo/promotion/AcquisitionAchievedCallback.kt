/*
 * Handles the init response: a failed response is logged as a warning and nothing is stored, while
 * success logs and then records and writes out the companion-sent flag.
 */
package com.galvivo.promotion

import com.prilerex.hiveprotocol.promotionv2.Init
import com.galvivo.Promotion
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Property
import com.galvivo.promotion.PromotionNetwork.WebViewInfo

object AcquisitionAchievedCallback : (Init, Int, ArrayList<WebViewInfo>) -> Unit {
    override fun invoke(response: Init, i: Int, list: ArrayList<WebViewInfo>) {
        if(response.response.isFailure()) {
            LoggerImpl.w(Promotion.TAG, "[apiInit] request failed")
            return
        }

        LoggerImpl.i(Promotion.TAG, "[apiInit] response success")
        // The key itself is stored as the value to mark the flag as set, and writeProperties
        // follows at once.
        Property.INSTANCE.setValue(PromotionKeys.IS_COMPANION_SENDED, PromotionKeys.IS_COMPANION_SENDED)
        Property.INSTANCE.writeProperties()
    }
}
