/*
 * Each invocation builds a new UaUser request reflectively through its no-argument constructor.
 */
package com.galvivo.promotion

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.promotionv2.UaUser

internal class UaUserRequestFactory: () -> ProtocolRequest{
    override fun invoke(): ProtocolRequest {
        return UaUser::class.java.newInstance()
    }
}
