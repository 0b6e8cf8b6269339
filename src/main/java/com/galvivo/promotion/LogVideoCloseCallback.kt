/*
 * Logs the outcome of the video-close request, with a warning on failure and a debug line on
 * success; the response is not otherwise used.
 */
package com.galvivo.promotion

import com.prilerex.hiveprotocol.promotionv2.VideoClose
import com.galvivo.Promotion
import com.galvivo.analytics.logger.LoggerImpl

object LogVideoCloseCallback: (VideoClose) -> Unit {

    override fun invoke(response: VideoClose) {
        if(response.response.isFailure()) {
            LoggerImpl.w(Promotion.TAG, "[Promotion::logVideoClose] request failed")
        } else {
            LoggerImpl.d(Promotion.TAG, "[Promotion::logVideoClose] success")
        }
    }
}
