/*
 * Closes an IAP_PURCHASE engagement with the receipt, then clears the ready flag and handles
 * queued events.
 */
package com.galvivo.promotion

import com.galvivo.IAPV4
import com.galvivo.Promotion
import com.galvivo.ResultAPI
import org.json.JSONException
import org.json.JSONObject

class HandleIapPurchaseListener : IAPV4.IAPV4PurchaseListener {
    override fun onIAPV4Purchase(result: ResultAPI, iapV4Receipt: IAPV4.IAPV4Receipt?) {
        val jsonObject = JSONObject()
        // If put throws, onEngagementEnd is skipped, but the flag reset and event handling below
        // still run.
        try {
            // JSONObject.NULL keeps the key present when no receipt arrived.
            jsonObject.put("iapV4Receipt", iapV4Receipt?.toJSON() ?: JSONObject.NULL)
            PromotionImpl.onEngagementEnd(result, Promotion.EngagementEventType.IAP_PURCHASE, jsonObject)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        PromotionImpl.isReadyToProcess = false
        PromotionImpl.handleEvents()
    }
}
