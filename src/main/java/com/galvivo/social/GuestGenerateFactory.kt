/*
 * Each call builds a new GuestGenerate by reflection on its no-argument constructor, returned as a
 * ProtocolRequest.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.socialapi.GuestGenerate

class GuestGenerateFactory : () -> ProtocolRequest {

    override fun invoke(): ProtocolRequest = GuestGenerate::class.java.newInstance()

}
