/*
 * Produces a new MoreGames request on every call, built by reflection through its no-argument
 * constructor.
 */
package com.galvivo.promotion

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.promotionv2.MoreGames

internal class MoreGamesRequestFactory : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest {
        return MoreGames::class.java.newInstance()
    }
}
