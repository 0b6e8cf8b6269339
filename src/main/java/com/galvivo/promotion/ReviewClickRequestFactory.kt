/*
 * Produces a new ReviewClick request on every call, built by reflection through its no-argument
 * constructor.
 */
package com.galvivo.promotion

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.promotionv2.ReviewClick

internal class ReviewClickRequestFactory : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest {
        return ReviewClick::class.java.newInstance()
    }
}
