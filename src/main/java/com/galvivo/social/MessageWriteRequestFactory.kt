/*
 * Builds a new MessageWrite protocol request on each invoke, with no state shared between calls.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.socialfriendapi.MessageWrite

class MessageWriteRequestFactory : () -> ProtocolRequest {
    override fun invoke() = MessageWrite()
}
