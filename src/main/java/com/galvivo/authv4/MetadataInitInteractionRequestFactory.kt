/*
 * Supplies a new MetadataInitInteraction protocol request on every call, built by reflection
 * through its no-argument constructor.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.provision.MetadataInitInteraction

class MetadataInitInteractionRequestFactory : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest {
        return MetadataInitInteraction::class.java.newInstance()
    }
}
