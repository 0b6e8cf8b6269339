/*
 * Supplies a new AddSetInfo protocol request on every call, built by reflection through its
 * no-argument constructor.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.provision.AddSetInfo

class AddSetInfoRequestFactory : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest {
        return AddSetInfo::class.java.newInstance()
    }
}
