/*
 * Supplies a new GetSession protocol request on every call, built by reflection through its
 * no-argument constructor.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.membership.GetSession

class GetSessionRequestFactory : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest {
        return GetSession::class.java.newInstance()
    }
}
