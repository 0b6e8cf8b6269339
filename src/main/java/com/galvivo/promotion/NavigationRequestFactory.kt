/*
 * Produces a new Navigation request on every call, built by reflection through its no-argument
 * constructor.
 */
package com.galvivo.promotion

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.promotionv2.newsv2.Navigation

internal class NavigationRequestFactory : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest {
        return Navigation::class.java.newInstance()
    }
}
