/*
 * Passes a completed NewsLogClickBanner request unchanged to the wrapped callback, with no parsing
 * or checks.
 */
package com.galvivo.promotion

import com.prilerex.hiveprotocol.promotionv2.NewsLogClickBanner

internal class NewsLogClickCallback(private val callback: (NewsLogClickBanner) -> Unit) : (NewsLogClickBanner) -> Unit {
    override fun invoke(request: NewsLogClickBanner) {
        callback(request)
    }
}
