/*
 * Creates a fresh FriendsRequest protocol request whenever the factory is invoked as a function.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.socialfriendapi.FriendsRequest

class FriendsRequestRequestFactory : () -> ProtocolRequest {
    override fun invoke() = FriendsRequest()
}
