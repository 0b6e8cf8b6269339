/*
 * Forwards the custom review dialog's button events to the caller's listener. Each button handler
 * clears PromotionImpl's mShowingReview flag, logs a key through logReview, and reports CLOSED
 * with a message that names the button. The show event reports OPENED. The custom button may also
 * open a URL, first as a promotion scheme and then as a plain view intent. No handler here writes
 * an apiCallbackLog. The flag is cleared without being checked first, so a repeated event sends
 * another callback.
 */
package com.galvivo.promotion

import android.content.Intent
import android.net.Uri

import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.startActivityCatching
import com.prilerex.hiveprotocol.promotionv2.Review
import com.prilerex.hiveprotocol.promotionv2.Review.ReviewResponse.CustomReview
import com.galvivo.HiveActivity
import com.galvivo.Promotion
import com.galvivo.Promotion.PromotionViewResultType
import com.galvivo.Promotion.TAG
import com.galvivo.ResultAPI
import com.galvivo.ResultAPI.Code
import com.galvivo.promotion.PromotionImpl.logReview
import com.galvivo.promotion.PromotionImpl.mShowingReview
import com.galvivo.promotion.PromotionImpl.processPromotionScheme
import com.galvivo.ui.Scheme
import com.galvivo.ui.promotion.customreview.PromotionCustomReviewListener

/**
 * 커스텀 리뷰 Hive 다이얼로그 이벤트 리스너 구현
 *
 * @property listener 리뷰 화면 결과를 받을 리스너
 * @property review 프로토콜 V2 데이터
 * @property customReview 리뷰 커스텀 타입 정보
 * @property protocolCustomReview 리뷰 커스텀 프로토콜 정보
 */
class HiveCustomReviewListener(
        private val listener: Promotion.PromotionViewListener?,
        private val review: Review,
        private val customReview: CustomReview,
        private val protocolCustomReview: CustomReview
) : PromotionCustomReviewListener {

    override fun onCancel() {
        Logger.i(TAG, "onCancel()")
        // The flag is cleared first, before the log and the callback.
        mShowingReview = false

        logReview(review.response.keyNo)
        val api = ResultAPI(Code.Success, "NO")
        listener?.onPromotionView(api, PromotionViewResultType.CLOSED)
    }

    override fun onCustom() {
        Logger.i(TAG, "onCustom()")
        mShowingReview = false
        // The log key and the result message come from customReview, but the URL comes from
        // protocolCustomReview.
        logReview(customReview.customButtonType)

        // With a blank URL nothing is opened, but the CLOSED callback still goes out.
        if (protocolCustomReview.customButtonUrl.isNotBlank()) {
            // A failure in scheme handling or in launching the intent is printed, and the result
            // is still reported.
            runCatching {
                // When processPromotionScheme returns false, the URL is opened as an ACTION_VIEW
                // intent from the most recent activity.
                if (!processPromotionScheme(Scheme(protocolCustomReview.customButtonUrl))) {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse(protocolCustomReview.customButtonUrl)
                    HiveActivity.recentActivity.startActivityCatching(intent)
                }
            }.onFailure {
                it.printStackTrace()
            }
        }

        // The message is the customButtonType, the same value that was logged.
        val api = ResultAPI(Code.Success, customReview.customButtonType)
        listener?.onPromotionView(api, PromotionViewResultType.CLOSED)
    }

    override fun onDialogShow() {
        // Reports OPENED with a default ResultAPI and does not touch mShowingReview.
        Logger.i(TAG, "onDialogShow()")
        val api = ResultAPI()
        listener?.onPromotionView(api, PromotionViewResultType.OPENED)
    }

    override fun onNext() {
        Logger.i(TAG, "onNext()")
        mShowingReview = false
        // NEXT logs keyNext from the review response and reports "NEXT".
        logReview(review.response.keyNext)

        val api = ResultAPI(Code.Success, "NEXT")
        listener?.onPromotionView(api, PromotionViewResultType.CLOSED)
    }

    override fun onReview() {
        Logger.i(TAG, "onReview()")
        mShowingReview = false
        // OK logs keyOk and reports "OK".
        logReview(review.response.keyOk)

        val api = ResultAPI(Code.Success, "OK")
        listener?.onPromotionView(api, PromotionViewResultType.CLOSED)
    }

}
