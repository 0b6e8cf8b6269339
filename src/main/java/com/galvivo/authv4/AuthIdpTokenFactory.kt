/*
 * Creates a new AuthIdpToken protocol request on each call through its no-argument constructor.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.authv4.AuthIdpToken

/**
 * AuthV4 AuthIdpToken Factory
 */
class AuthIdpTokenFactory : () -> ProtocolRequest {

    override fun invoke(): ProtocolRequest =
        AuthIdpToken::class.java.newInstance()

}
