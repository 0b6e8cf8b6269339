/*
 * Creates a new ProfileGetUser request per call, the same request type that
 * ProfileGetUserRequestFactory returns.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.socialapi.ProfileGetUser

class ProfileGetUserExRequestFactory : () -> ProtocolRequest {
    override fun invoke() = ProfileGetUser()
}
