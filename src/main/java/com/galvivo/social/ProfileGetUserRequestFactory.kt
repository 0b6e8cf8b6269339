/*
 * Returns a fresh ProfileGetUser protocol request whenever this factory is invoked as a function.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.socialapi.ProfileGetUser

class ProfileGetUserRequestFactory : () -> ProtocolRequest {
    override fun invoke() = ProfileGetUser()
}
