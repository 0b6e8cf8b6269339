/*
 * Produces a fresh DeviceUsePgs protocol request on each invoke, with nothing shared between
 * calls.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.socialapi.DeviceUsePgs

class DeviceUsePgsRequestFactory : () -> ProtocolRequest {
    override fun invoke() = DeviceUsePgs()
}
