/*
 * Factory that creates a fresh SignInIdp protocol request reflectively on each call.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.authv4.SignInIdp

internal class AuthV4SignInIdpRequest : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest {
        return SignInIdp::class.java.newInstance()
    }
}
