/*
 * Supplies a new GetAgreement protocol request on every call, built by reflection through its
 * no-argument constructor.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.provision.GetAgreement

class GetAgreementRequestFactory : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest {
        return GetAgreement::class.java.newInstance()
    }
}
