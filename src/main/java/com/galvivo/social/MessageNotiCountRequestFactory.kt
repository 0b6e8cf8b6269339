/*
 * Returns a newly created MessageNotiCount protocol request each time this factory is invoked as a
 * function.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.socialfriendapi.MessageNotiCount

class MessageNotiCountRequestFactory : () -> ProtocolRequest {
    override fun invoke() = MessageNotiCount()
}
