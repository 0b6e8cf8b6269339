/*
 * Creates a new GetPolicy protocol request through its no-argument constructor on every
 * invocation.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.authv4.GetPolicy

class AuthV4NetworkGetPolicyRequestFactory : Function0<ProtocolRequest> {
    override fun invoke(): ProtocolRequest {
        return GetPolicy::class.java.newInstance()
    }
}
