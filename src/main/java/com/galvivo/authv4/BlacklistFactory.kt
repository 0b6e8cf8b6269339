/*
 * Creates a new Blacklist protocol request on each call through its no-argument constructor.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.authv4.Blacklist

class BlacklistFactory : () -> ProtocolRequest {

    override fun invoke(): ProtocolRequest =
        Blacklist::class.java.newInstance()

}
