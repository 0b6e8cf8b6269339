/*
 * Creates a new TalkPlusGetToken protocol request through its no-argument constructor on each
 * invocation.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.authv4.TalkPlusGetToken

class AuthV4NetworkTalkPlusGetTokenRequestFactory : Function0<ProtocolRequest> {
    override fun invoke(): ProtocolRequest {
        return TalkPlusGetToken::class.java.newInstance()
    }
}
