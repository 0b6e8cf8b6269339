/*
 * Shows a legacy review dialog while the host activity lives. On create, the Review's response
 * labels and url are copied into the UI Review model, and a PromotionReviewDialog is built with a
 * LegacyReviewDialogListener made from the same review, API name and listener, then shown at once.
 */
package com.galvivo.promotion

import android.app.Activity
import android.os.Bundle
import com.prilerex.hiveprotocol.promotionv2.Review
import com.galvivo.Promotion
import com.galvivo.ui.OnActivityLifecycle
import com.galvivo.ui.promotion.PromotionReviewDialog

class HiveLegacyReviewLifecycle(
    private val review : Review,
    private val fApiName: String,
    private val listener: Promotion.PromotionViewListener?
) : OnActivityLifecycle() {
    /**
     * This is assigned only in onCreate, so onDestroy must not run before onCreate or accessing it
     * throws.
     */
    lateinit var promotionReviewDialog : PromotionReviewDialog

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)

        promotionReviewDialog = PromotionReviewDialog(activity,
            com.galvivo.ui.promotion.model.Review(
                review.response.labelTitle,
                review.response.labelMsg,
                review.response.labelOk,
                review.response.labelNo,
                review.response.labelNext,
                review.response.url
            )
            , LegacyReviewDialogListener(review, fApiName, listener))

        promotionReviewDialog.show()
    }

    override fun onDestroy(activity: Activity) {
        // The dialog is cancelled here only when isCalledFinish is false.
        if (!isCalledFinish) {
            promotionReviewDialog.cancel()
        }
        super.onDestroy(activity)
    }
}
