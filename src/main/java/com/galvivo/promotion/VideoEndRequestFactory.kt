/*
 * Returns a new VideoEnd request on each call, built by reflection from its no-argument
 * constructor.
 */
package com.galvivo.promotion

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.promotionv2.VideoEnd

internal class VideoEndRequestFactory: () -> ProtocolRequest{
    override fun invoke(): ProtocolRequest {
        return VideoEnd::class.java.newInstance()
    }
}
