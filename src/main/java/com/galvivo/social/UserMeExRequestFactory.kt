/*
 * Supplies a new UserMeEx protocol request per call, created reflectively through its no-argument
 * constructor.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.socialapi.UserMeEx

internal class UserMeExRequestFactory : () -> ProtocolRequest {
    override operator fun invoke(): ProtocolRequest {
        return UserMeEx::class.java.newInstance()
    }
}
