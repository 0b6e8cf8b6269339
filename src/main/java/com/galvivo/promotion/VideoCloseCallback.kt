/*
 * Passes a VideoClose response straight to the wrapped callback, with no parsing or status check.
 */
package com.galvivo.promotion

import com.prilerex.hiveprotocol.promotionv2.VideoClose

internal class VideoCloseCallback(private val callback: (response: VideoClose) -> Unit) : (VideoClose) -> Unit {
    override fun invoke(it: VideoClose) {
        callback.invoke(it)
    }
}
