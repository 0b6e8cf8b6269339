/*
 * Each call builds a new SocialConnect by reflection on its no-argument constructor, returned as a
 * ProtocolRequest.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.socialapi.SocialConnect

class SocialConnectFactory : () -> ProtocolRequest {

    override fun invoke(): ProtocolRequest = SocialConnect::class.java.newInstance()

}
