/*
 * Logs the outcome of the more-games click request made on exit: a warning when the response
 * failed, an info line otherwise, with no other action.
 */
package com.galvivo.promotion

import com.prilerex.hiveprotocol.promotionv2.MoreGamesClick
import com.galvivo.Promotion
import com.galvivo.analytics.logger.LoggerImpl

object LogExitCallback: (MoreGamesClick) -> Unit {

    override fun invoke(response: MoreGamesClick) {
        if(response.response.isFailure()) {
            LoggerImpl.w(Promotion.TAG, "[Promotion::logExit] request failed")
        } else {
            LoggerImpl.i(Promotion.TAG, "[Promotion::logExit] success")
        }
    }
}
