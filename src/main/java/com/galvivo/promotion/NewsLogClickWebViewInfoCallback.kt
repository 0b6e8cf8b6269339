/*
 * Passes a completed NewsLogClickBanner request to the wrapped callback as it is, without parsing
 * its response.
 */
package com.galvivo.promotion

import com.prilerex.hiveprotocol.promotionv2.NewsLogClickBanner

internal class NewsLogClickWebViewInfoCallback(private val callback: (NewsLogClickBanner) -> Unit) : (NewsLogClickBanner) -> Unit {
    override fun invoke(request: NewsLogClickBanner) {
        callback(request)
    }
}
