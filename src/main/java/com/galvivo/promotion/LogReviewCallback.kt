/*
 * Logs the outcome of the review click request: a warning when the response failed, an info line
 * when it succeeded, and nothing more.
 */
package com.galvivo.promotion

import com.prilerex.hiveprotocol.promotionv2.ReviewClick
import com.galvivo.Promotion
import com.galvivo.analytics.logger.LoggerImpl

object LogReviewCallback : (ReviewClick) -> Unit {

    override fun invoke(response: ReviewClick) {
        if(response.response.isFailure()) {
            LoggerImpl.w(Promotion.TAG, "[Promotion::logReview] request failed")
        } else {
            LoggerImpl.i(Promotion.TAG, "[Promotion::logReview] success")
        }
    }
}
