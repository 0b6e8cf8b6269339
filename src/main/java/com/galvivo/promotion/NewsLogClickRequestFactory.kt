/*
 * Returns a fresh NewsLogClickBanner request on each call, created by reflection through its
 * no-argument constructor.
 */
package com.galvivo.promotion

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.promotionv2.NewsLogClickBanner

internal class NewsLogClickRequestFactory : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest {
        return NewsLogClickBanner::class.java.newInstance()
    }
}
