/*
 * Chooses how to ask for a review from a Review response. A failed response is only logged as a
 * warning. A Google market with in-app review available opens the Google Play in-app review.
 * Anything else falls back to PromotionImpl.internalShowReview.
 */
package com.galvivo.promotion

import android.os.Build
import com.prilerex.hiveprotocol.promotionv2.Review
import com.galvivo.HiveActivity
import com.galvivo.Promotion
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Android

object NativeReviewAction : ((Review) -> Unit) {
    override fun invoke(review: Review) {
        if (review.response.isFailure()) {

            LoggerImpl.w(Promotion.TAG, "[showNativeReview] response is failed")
            return
        }

        val markets = review.response.market
        val isGoogleMarket = markets == "google" || markets == "google_vn"
        val isGooglePlayAvailable = Android.isGooglePlayServicesAvailable(HiveActivity.recentActivity, false)
        // In-app review needs API 21 (LOLLIPOP) or higher plus Play services, so a "google_vn"
        // market on API 19 takes the fallback.
        val isInAppReviewAvailable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && isGooglePlayAvailable
        if (isGoogleMarket && isInAppReviewAvailable) {
            PromotionImpl.showGooglePlayInAppReview()
        } else {
            PromotionImpl.internalShowReview(review)
        }
    }
}
