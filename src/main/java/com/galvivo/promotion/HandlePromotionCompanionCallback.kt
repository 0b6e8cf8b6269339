/*
 * Handles the companion init response. It maps the response to a ResultAPI, attaches the companion
 * id, and closes a COMPANION engagement before handling queued events.
 */
package com.galvivo.promotion

import com.prilerex.hivecore.putCheck
import com.prilerex.hiveprotocol.promotionv2.Init
import com.galvivo.Promotion
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import org.json.JSONObject

class HandlePromotionCompanionCallback(private val cid: String) : (Init, Int, ArrayList<PromotionNetwork.WebViewInfo>) -> Unit {
    override fun invoke(init: Init, maintenanceType: Int, webViewInfoList: ArrayList<PromotionNetwork.WebViewInfo>) {
        // There are three outcomes. A successful response gives a default ResultAPI. A
        // request-level failure gives a NETWORK error with the whole Init as text. Any other
        // failed response gives RESPONSE_FAIL with the server's message.
        val result = if (init.response.isSuccess()) {
            LoggerImpl.i(Promotion.TAG, "[apiInit/userengagement_companion] response success")
            ResultAPI()
        } else if (init.response.result.isFailure) {
            LoggerImpl.w(Promotion.TAG, "[apiInit/userengagement_companion] request failed")
            ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.PromotionNetworkError, init.toString())
        } else {
            LoggerImpl.w(Promotion.TAG, "[apiInit/userengagement_companion] response failed")
            ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.PromotionServerResponseError, init.response.resultMessage)
        }

        val jsonObject = JSONObject()
        try {
            jsonObject.putCheck("cid", cid)
        } catch (_: Exception) {
        }

        PromotionImpl.onEngagementEnd(result, Promotion.EngagementEventType.COMPANION, jsonObject)
        PromotionImpl.handleEvents()
    }
}
