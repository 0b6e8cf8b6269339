/*
 * Each call builds a new UaSenderInfo request by reflection, through its no-argument constructor.
 */
package com.galvivo.promotion

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.promotionv2.UaSenderInfo

internal class UaSenderInfoRequestFactory: () -> ProtocolRequest{
    override fun invoke(): ProtocolRequest {
        return UaSenderInfo::class.java.newInstance()
    }
}
