/*
 * Handles the news-log click response only by logging it: a short success or failure line goes to
 * the dR/wR pair, and the same line with the full response goes to the dL/wL pair.
 */
package com.galvivo.promotion

import com.prilerex.hiveprotocol.promotionv2.NewsLogClickBanner
import com.galvivo.Promotion
import com.galvivo.analytics.logger.LoggerImpl

object NewsLogBannerClickAction : ((NewsLogClickBanner) -> Unit) {
    override fun invoke(it: NewsLogClickBanner) {
        if (it.response.isSuccess()) {
            LoggerImpl.dR(Promotion.TAG, "[newsLogClick] response success")
            LoggerImpl.dL(Promotion.TAG, "[newsLogClick] response success : ${it.response}")
        } else {
            LoggerImpl.wR(Promotion.TAG, "[newsLogClick] request failed")
            LoggerImpl.wL(Promotion.TAG, "[newsLogClick] request failed : ${it.response}")
        }
    }
}
