// Stand-in for the Play in-app review library: the review grant handed from requestReviewFlow to launchReviewFlow.
package com.google.android.play.core.review

class ReviewInfo
