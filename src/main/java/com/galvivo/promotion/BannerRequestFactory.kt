/*
 * Creates a fresh Banner request on each call, using reflection on its no-argument constructor.
 */
package com.galvivo.promotion

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.promotionv2.Banner

internal class BannerRequestFactory : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest {
        return Banner::class.java.newInstance()
    }
}
