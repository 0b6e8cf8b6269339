/*
 * Creates a new Review request on each call, using reflection on its no-argument constructor.
 */
package com.galvivo.promotion

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.promotionv2.Review

internal class ReviewRequestFactory : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest {
        return Review::class.java.newInstance()
    }
}
