/*
 * Each invocation creates a new VideoClose request reflectively, using its no-argument
 * constructor.
 */
package com.galvivo.promotion

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.promotionv2.VideoClose

internal class VideoCloseRequestFactory: () -> ProtocolRequest{
    override fun invoke(): ProtocolRequest {
        return VideoClose::class.java.newInstance()
    }
}
