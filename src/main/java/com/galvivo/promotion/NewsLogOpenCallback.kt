/*
 * Passes a completed NewsLogOpenBanner request straight to the wrapped callback, without parsing
 * or checking its response.
 */
package com.galvivo.promotion

import com.prilerex.hiveprotocol.promotionv2.NewsLogOpenBanner

internal class NewsLogOpenCallback(private val callback: (NewsLogOpenBanner) -> Unit) : (NewsLogOpenBanner) -> Unit {
    override fun invoke(request: NewsLogOpenBanner) {
        callback(request)
    }
}
