package com.galvivo.authv4

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.provision.GetMaintenance

/**
 * Builds a fresh GetMaintenance request on each call, through its no-argument constructor.
 */
class GetMaintenanceRequestFactory : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest {
        return GetMaintenance::class.java.newInstance()
    }
}
