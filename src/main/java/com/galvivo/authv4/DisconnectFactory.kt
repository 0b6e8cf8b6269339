/*
 * Creates a new Disconnect protocol request on each call through its no-argument constructor.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.authv4.Disconnect

/**
 * AuthV4 Disconnect Factory
 */
class DisconnectFactory : () -> ProtocolRequest {

    override fun invoke(): ProtocolRequest =
        Disconnect::class.java.newInstance()

}
