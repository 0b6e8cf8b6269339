/*
 * Creates a new Connect protocol request on each call through its no-argument constructor.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.authv4.Connect

/**
 * AuthV4 Connect Factory
 */
class ConnectFactory : () -> ProtocolRequest {

    override fun invoke(): ProtocolRequest =
        Connect::class.java.newInstance()

}
