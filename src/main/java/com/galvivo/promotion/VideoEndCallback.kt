/*
 * Forwards a VideoEnd response unchanged to the wrapped callback, without checking its success
 * status.
 */
package com.galvivo.promotion

import com.prilerex.hiveprotocol.promotionv2.VideoEnd

internal class VideoEndCallback(private val callback: (response: VideoEnd) -> Unit) : (VideoEnd) -> Unit {
    override fun invoke(it: VideoEnd) {
        callback.invoke(it)
    }
}
