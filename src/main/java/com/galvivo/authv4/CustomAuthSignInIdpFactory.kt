/*
 * Creates a new CustomAuthSignInIdp protocol request on each call through its no-argument
 * constructor.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.authv4.CustomAuthSignInIdp

/**
 * AuthV4 CustomAuthSignInIdp Factory
 */
class CustomAuthSignInIdpFactory : () -> ProtocolRequest {

    override fun invoke(): ProtocolRequest =
        CustomAuthSignInIdp::class.java.newInstance()

}
