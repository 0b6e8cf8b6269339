/*
 * Returns a fresh NewsLogOpenBanner request on each call, created by reflection through its
 * no-argument constructor.
 */
package com.galvivo.promotion

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.promotionv2.NewsLogOpenBanner

internal class NewsLogOpenRequestFactory : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest {
        return NewsLogOpenBanner::class.java.newInstance()
    }
}
