/*
 * Creates a new AuthIdp protocol request on each call through its no-argument constructor.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.authv4.AuthIdp

/**
 * AuthV4 AuthIdp Factory
 */
class AuthIdpFactory : () -> ProtocolRequest {

    override fun invoke(): ProtocolRequest =
        AuthIdp::class.java.newInstance()

}
