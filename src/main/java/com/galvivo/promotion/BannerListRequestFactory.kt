/*
 * Produces a new BannerList request on every call, built by reflection through its no-argument
 * constructor.
 */
package com.galvivo.promotion

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.promotionv2.newsv2.BannerList

internal class BannerListRequestFactory : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest {
        return BannerList::class.java.newInstance()
    }
}
