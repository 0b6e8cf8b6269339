/*
 * Forwards the legacy review dialog's events to the caller's listener. Each of the three buttons
 * clears PromotionImpl's mShowingReview, logs the matching key from the review response, writes an
 * API callback log, and reports CLOSED with "NO", "NEXT" or "OK". The show event reports OPENED
 * with a default ResultAPI. No handler checks the flag first, so a repeated button event sends
 * another callback.
 */
package com.galvivo.promotion

import com.prilerex.hiveprotocol.promotionv2.Review
import com.galvivo.Promotion
import com.galvivo.Promotion.PromotionViewResultType
import com.galvivo.Promotion.TAG
import com.galvivo.ResultAPI
import com.galvivo.ResultAPI.Code
import com.galvivo.analytics.logger.LoggerImpl.apiCallbackLog
import com.galvivo.promotion.PromotionImpl.logReview
import com.galvivo.promotion.PromotionImpl.mShowingReview
import com.galvivo.ui.promotion.PromotionReviewDialog

/**
 * 리뷰 다이얼로그 이벤트 리스너 구현
 *
 * @property review
 * @property apiName
 * @property listener
 */
class LegacyReviewDialogListener(private val review: Review,
                                 private val apiName: String,
                                 private val listener: Promotion.PromotionViewListener?) : PromotionReviewDialog.PromotionReviewDialogListener {

    override fun onCancel() {
        // The flag is cleared before logging, so showing state ends even if the listener is null.
        mShowingReview = false
        logReview(review.response.keyNo)

        val api = ResultAPI(Code.Success, "NO")
        apiCallbackLog(TAG, apiName, api.toString())
        listener?.onPromotionView(api, PromotionViewResultType.CLOSED)
    }

    override fun onDialogShow() {
        val api = ResultAPI()
        apiCallbackLog(TAG, apiName, api.toString())
        // Unlike the button handlers, opening leaves mShowingReview unchanged.
        listener?.onPromotionView(api, PromotionViewResultType.OPENED)
    }

    override fun onNext() {
        mShowingReview = false
        logReview(review.response.keyNext)

        // The "NEXT" message pairs with keyNext, as "NO" pairs with keyNo and "OK" with keyOk.
        val api = ResultAPI(Code.Success, "NEXT")
        apiCallbackLog(TAG, apiName, api.toString())
        listener?.onPromotionView(api, PromotionViewResultType.CLOSED)
    }

    override fun onReview()
    {
        mShowingReview = false
        logReview(review.response.keyOk)

        val api = ResultAPI(Code.Success, "OK")
        apiCallbackLog(TAG, apiName, api.toString())
        listener?.onPromotionView(api, PromotionViewResultType.CLOSED)
    }
}
