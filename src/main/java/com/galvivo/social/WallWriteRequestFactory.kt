/*
 * Creates a new WallWrite protocol request each time it is invoked, using its no-argument
 * constructor reflectively.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.socialapi.WallWrite

internal class WallWriteRequestFactory : () -> ProtocolRequest {
    override operator fun invoke(): ProtocolRequest {
        return WallWrite::class.java.newInstance()
    }
}
