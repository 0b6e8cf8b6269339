/*
 * Hands a completed ReviewClick request directly to the wrapped callback, with no processing.
 */
package com.galvivo.promotion

import com.prilerex.hiveprotocol.promotionv2.ReviewClick

internal class ReviewClickCallback(private val callback: (ReviewClick) -> Unit) : (ReviewClick) -> Unit {
    override fun invoke(request: ReviewClick) {
        callback(request)
    }
}
