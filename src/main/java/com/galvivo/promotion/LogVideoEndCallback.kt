/*
 * Logs the outcome of the video-end request, with a warning on failure and a debug line on
 * success; nothing else happens.
 */
package com.galvivo.promotion

import com.prilerex.hiveprotocol.promotionv2.VideoEnd
import com.galvivo.Promotion
import com.galvivo.analytics.logger.LoggerImpl

object LogVideoEndCallback: (VideoEnd) -> Unit {

    override fun invoke(response: VideoEnd) {
        if(response.response.isFailure()) {
            LoggerImpl.w(Promotion.TAG, "[Promotion::logVideoEnd] request failed")
        } else {
            LoggerImpl.d(Promotion.TAG, "[Promotion::logVideoEnd] success")
        }
    }
}
