package com.galvivo.promotion

import com.prilerex.hiveprotocol.promotionv2.newsv2.Navigation

internal class NavigationCallback(private val callback: (Navigation) -> Unit) : (Navigation) -> Unit {
    override fun invoke(request: Navigation) {
        // Passes the finished Navigation request through to the wrapped callback unchanged.
        callback(request)
    }
}
