/*
 * Passes a completed Review request straight to the wrapped callback, unchanged.
 */
package com.galvivo.promotion

import com.prilerex.hiveprotocol.promotionv2.Review

internal class ReviewCallback(private val callback: (Review) -> Unit) : (Review) -> Unit {
    override fun invoke(request: Review) {
        callback(request)
    }
}
