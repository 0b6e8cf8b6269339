/*
 * Immutable holder of a review prompt's texts, portrait and landscape images, and two button
 * labels and URLs.
 */
package com.galvivo.ui.promotion.customreview

data class CustomReview(
    val title: String,
    val msg: String,
    val portImage: String,
    val landImage: String,
    val imageAlignmentRight: Boolean,
    val customButtonMsg: String,
    val customButtonUrl: String,
    val reviewButtonMsg: String,
    val reviewButtonUrl: String
)
