// Stand-in for the Play in-app review library: the review manager, with the shrunk member names the code calls.
package com.google.android.play.core.review

import android.app.Activity

class ReviewManager internal constructor() {
    /**
     * requestReviewFlow: there is no Play Store here to grant a review, so the flow completes
     * unsuccessfully.
     */
    fun a(): ReviewTask<ReviewInfo> = ReviewTask(null, IllegalStateException("Play Store is not available"))

    /**
     * launchReviewFlow: completes at once; like the real flow it does not say whether a review was
     * written.
     */
    fun a(activity: Activity, reviewInfo: ReviewInfo): ReviewTask<Unit> = ReviewTask(Unit, null)
}

/**
 * A task that has already completed, with a result on success or an exception on failure.
 */
class ReviewTask<T> internal constructor(private val result: T?, private val exception: Exception?) {
    /** addOnCompleteListener: the task is already complete, so the listener runs at once. */
    fun a(listener: (ReviewTask<T>) -> Unit): ReviewTask<T> = apply { listener(this) }

    /** getResult */
    fun b(): T = result ?: throw IllegalStateException("task failed", exception)

    /** isSuccessful */
    fun d(): Boolean = exception == null

    override fun toString(): String = "ReviewTask(success=${d()}, exception=$exception)"
}
