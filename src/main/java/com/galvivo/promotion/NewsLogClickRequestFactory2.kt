/*
 * Creates a fresh NewsLogClickBanner request on each call by reflection, the same request type
 * that NewsLogClickRequestFactory builds.
 */
package com.galvivo.promotion

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.promotionv2.NewsLogClickBanner

internal class NewsLogClickRequestFactory2 : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest {
        return NewsLogClickBanner::class.java.newInstance()
    }
}
