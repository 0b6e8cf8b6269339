/*
 * Each invoke builds and returns a separate FriendsReceiveList protocol request, with no state
 * kept between calls.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.socialfriendapi.FriendsReceiveList

class FriendsReceiveListRequestFactory : () -> ProtocolRequest {
    override fun invoke() = FriendsReceiveList()
}
