/*
 * Makes a new Users protocol request per call through reflective no-argument construction.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.socialapi.Users

internal class UsersRequestFactory : () -> ProtocolRequest {
    override operator fun invoke(): ProtocolRequest {
        return Users::class.java.newInstance()
    }
}
