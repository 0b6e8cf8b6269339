/*
 * Produces a new UsersInfo protocol request on each call, instantiated reflectively through its
 * no-argument constructor.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.socialapi.UsersInfo

internal class UsersInfoRequestFactory : () -> ProtocolRequest {
    override operator fun invoke(): ProtocolRequest {
        return UsersInfo::class.java.newInstance()
    }
}
