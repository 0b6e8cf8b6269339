/*
 * Returns a new FriendsFacebookRequest protocol request on each invocation, so repeated calls
 * never share one request instance.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.socialfriendapi.FriendsFacebookRequest

class FriendsFacebookRequestRequestFactory : () -> ProtocolRequest {
    override fun invoke() = FriendsFacebookRequest()
}
