/*
 * Returns a new Cpi request on each call, built by reflection from its no-argument constructor.
 */
package com.galvivo.promotion

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.promotionv2.Cpi

internal class CpiRequestFactory : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest {
        return Cpi::class.java.newInstance()
    }
}
