/*
 * On a successful CPI response, clears the deferred deeplink info and saves the download-info
 * version; a failed response leaves both untouched.
 */
package com.galvivo.promotion

import com.prilerex.hiveprotocol.promotionv2.Cpi

object DownloadInfoCallback: (Cpi) -> Unit {
    override fun invoke(response: Cpi) {
        if (response.response.isSuccess()) {
            PromotionImpl.removeDeferredDeeplinkInfo()
            PromotionImpl.saveDownloadInfoVersion()
        }
    }
}
