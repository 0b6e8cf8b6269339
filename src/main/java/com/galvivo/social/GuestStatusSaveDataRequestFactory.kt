/*
 * Supplies a new GuestStatusSaveData protocol request on each call, so no request object is
 * reused.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.socialapi.GuestStatusSaveData

class GuestStatusSaveDataRequestFactory : () -> ProtocolRequest {
    override fun invoke() = GuestStatusSaveData()
}
