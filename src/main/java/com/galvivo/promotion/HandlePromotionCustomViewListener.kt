/*
 * Reports a custom view promotion's state changes as PROMOTION_VIEW engagement events tagged with
 * the scheme. An open is reported only under v1 initialization and does not advance the queue. A
 * close always clears query parameters, reports, and then handles queued events. Other result
 * types are ignored.
 */
package com.galvivo.promotion

import com.prilerex.hivecore.putCheck
import com.galvivo.Promotion
import com.galvivo.ResultAPI
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.userengagement.UserEngagementEvent
import org.json.JSONObject

class HandlePromotionCustomViewListener(private val scheme: String) : Promotion.PromotionViewListener {

    override fun onPromotionView(resultAPI: ResultAPI, promotionEventType: Promotion.PromotionViewResultType) {
        val jsonObject = JSONObject()
        jsonObject.putCheck("scheme", scheme)

        when (promotionEventType) {
            Promotion.PromotionViewResultType.OPENED -> {
                // Outside v1 initialization, an OPENED result produces no event at all.
                if (HiveLifecycle.isInitializeSdkV1()) {
                    try {
                        jsonObject.putCheck("state", "open")
                        jsonObject.putCheck("type", "customView")
                    } catch (_: Exception) {
                    }
                    PromotionImpl.onEngagementEnd(resultAPI, Promotion.EngagementEventType.PROMOTION_VIEW, jsonObject)
                }
            }
            Promotion.PromotionViewResultType.CLOSED -> {
                UserEngagementEvent.clearQueryParameters()

                // Exceptions while adding state and type are swallowed, so the close is still
                // reported even with a partial payload.
                try {
                    jsonObject.putCheck("state", "close")
                    jsonObject.putCheck("type", "customView")
                } catch (_: Exception) {
                }
                PromotionImpl.onEngagementEnd(resultAPI, Promotion.EngagementEventType.PROMOTION_VIEW, jsonObject)
                PromotionImpl.handleEvents()
            } else -> {
            }
        }
    }
}
