/*
 * Each call reflectively builds a new GuestLogin from its no-argument constructor, returned as a
 * ProtocolRequest.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.socialapi.GuestLogin

class GuestLoginFactory : () -> ProtocolRequest {

    override fun invoke(): ProtocolRequest = GuestLogin::class.java.newInstance()

}
