/*
 * Produces a new MoreGamesClick request on every call, built by reflection through its no-argument
 * constructor.
 */
package com.galvivo.promotion

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.promotionv2.MoreGamesClick

internal class MoreGamesClickRequestFactory : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest {
        return MoreGamesClick::class.java.newInstance()
    }
}
