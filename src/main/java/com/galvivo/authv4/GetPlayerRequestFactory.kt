/*
 * Supplies a new GetPlayer protocol request on every call, built by reflection through its
 * no-argument constructor.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.profileapi.GetPlayer

class GetPlayerRequestFactory : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest {
        return GetPlayer::class.java.newInstance()
    }
}
