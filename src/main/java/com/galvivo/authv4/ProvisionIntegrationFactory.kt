/*
 * Creates a new provision Integration protocol request on each call through its no-argument
 * constructor.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.provision.Integration

/**
 * AuthV4 Integration Factory
 */
class ProvisionIntegrationFactory : () -> ProtocolRequest {

    override fun invoke(): ProtocolRequest =
        Integration::class.java.newInstance()

}
