/*
 * Returns a new UserModify protocol request for every call, built reflectively via its no-argument
 * constructor.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.socialapi.UserModify

internal class UserModifyRequestFactory : () -> ProtocolRequest {
    override operator fun invoke(): ProtocolRequest {
        return UserModify::class.java.newInstance()
    }
}
