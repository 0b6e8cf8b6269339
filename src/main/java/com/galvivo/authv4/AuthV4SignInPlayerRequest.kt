/*
 * Factory that builds a new SignInPlayer protocol request reflectively through its no-argument
 * constructor on each call.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.authv4.SignInPlayer

internal class AuthV4SignInPlayerRequest : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest {
        return SignInPlayer::class.java.newInstance()
    }
}
