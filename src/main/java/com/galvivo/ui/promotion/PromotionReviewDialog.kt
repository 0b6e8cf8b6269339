/*
 * Wraps a promotion popup that asks the user for a review. It passes the popup's three buttons and
 * its cancel, dismiss and show events to an optional listener, and it finishes the host activity
 * once the popup goes away. All the wiring happens in the constructor, so show() only has to post
 * the popup to the main thread. The showing flag stops repeated show() calls from stacking.
 */
package com.galvivo.ui.promotion

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.startActivityCatching
import com.galvivo.ui.dialog.HivePopupDialog
import com.galvivo.ui.promotion.model.Review

class PromotionReviewDialog(
        activity: Activity,
        review: Review,
        listener: PromotionReviewDialogListener?
) {
    private val reviewDialog: PromotionPopupDialog
    /**
     * The flag is set before the show is posted and cleared only on dismiss, so a second show()
     * call is ignored, even one made before the first posted show has run.
     */
    private var bShowing = false

    init {
        val builder = PromotionPopupDialog.Builder(activity)
                .apply {
                    setTitle(review.title)
                    setMessage(review.msg)
                    setCloseButton(review.no) { listener?.onCancel() }
                    setSubButton(review.next) { listener?.onNext() }
                    setMainButton(review.ok) {
                        // A blank url skips the launch, but onReview is still reported; a failed
                        // launch is only logged.
                        if (review.url.isNotBlank()) {
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(review.url))
                                    .apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK }
                            activity.startActivityCatching(intent) { Logger.w("[PromotionReviewDialog] init\ne: ${it.message}") }
                        }
                        listener?.onReview()
                    }
                    setDialogType(HivePopupDialog.HivePopupDialogParams.NativeDialogType.PROMOTION_REVIEW)
                }

        reviewDialog = builder.create()
        reviewDialog.apply {
            setCancelable(true)
            // Cancelling the dialog, by back press or by cancel(), is reported as onNext; only the
            // close button reports onCancel.
            setOnCancelListener { listener?.onNext() }
            setOnDismissListener {
                bShowing = false
                // Every dismissal ends the host activity, whichever path led to it.
                activity.finish()
            }

            setOnShowListener {
                listener?.onDialogShow()
            }
        }
    }

    fun cancel() {
        reviewDialog.cancel()
    }

    fun show() {
        if (bShowing) {
            return
        }
        bShowing = true

        Handler(Looper.getMainLooper())
                .post {
                    reviewDialog.show()
                }
    }

    interface PromotionReviewDialogListener {
        fun onReview()
        fun onCancel()
        fun onNext()
        fun onDialogShow()
    }
}
