/*
 * Supplies a new GetBlockedCountry protocol request on every call, built by reflection through its
 * no-argument constructor.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.provision.GetBlockedCountry

class GetBlockedCountryRequestFactory : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest {
        return GetBlockedCountry::class.java.newInstance()
    }
}
