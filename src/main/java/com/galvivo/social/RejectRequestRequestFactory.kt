/*
 * Creates and returns a new FriendsRejectRequest protocol request on every invoke, with no shared
 * instance.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.socialfriendapi.FriendsRejectRequest

class RejectRequestRequestFactory : () -> ProtocolRequest {
    override fun invoke() = FriendsRejectRequest()
}
