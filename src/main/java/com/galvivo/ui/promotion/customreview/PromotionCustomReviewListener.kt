package com.galvivo.ui.promotion.customreview

/**
 * The choices of the custom review screen. Back and an unexpected close count as onNext.
 */
interface PromotionCustomReviewListener {
    fun onDialogShow()
    fun onReview()
    fun onCustom()
    fun onNext()
    fun onCancel()
}
