package com.galvivo.promotion

import com.prilerex.hiveprotocol.promotionv2.newsv2.BannerList

internal class BannerListCallback(private val callback: (BannerList) -> Unit) : (BannerList) -> Unit {
    override fun invoke(request: BannerList) {
        // Passes the finished BannerList request through to the wrapped callback unchanged.
        callback(request)
    }
}
