/*
 * Supplies a new GetWhitelistDomain protocol request on every call, built by reflection through
 * its no-argument constructor.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.provision.GetWhitelistDomain

class GetWhitelistDomainRequestFactory : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest {
        return GetWhitelistDomain::class.java.newInstance()
    }
}
