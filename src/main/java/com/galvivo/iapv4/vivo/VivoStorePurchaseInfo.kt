/*
 * Parses one vivo purchase JSON string into fields that only this module can set. Construction
 * throws JSONException on null, blank or malformed input, while absent keys become empty strings
 * and is_reorder defaults to false.
 */
package com.galvivo.iapv4.vivo

import org.json.JSONException
import org.json.JSONObject

class VivoStorePurchaseInfo(jsonPurchaseInfo: String?) {
    var originalJson: String
        internal set
    var transNo: String
        internal set
    var uid: String
        internal set
    var vid: String
        internal set
    var productId: String
        internal set
    var cpOrderNumber: String
        internal set
    var productPrice: String
        internal set
    var isReOrder = false
        internal set

    init {
        // Rejecting null here is what lets jsonPurchaseInfo be smart-cast to the non-null
        // originalJson below.
        if (jsonPurchaseInfo.isNullOrBlank()) {
            throw JSONException("jsonPurchaseInfo is null")
        }
        originalJson = jsonPurchaseInfo
        val purchaseInfo = JSONObject(originalJson)
        // optString yields an empty string for a missing key, so parsing {} leaves every string
        // field empty rather than throwing.
        transNo = purchaseInfo.optString("transNo")
        uid = purchaseInfo.optString("uid")
        vid = purchaseInfo.optString("vid")
        productId = purchaseInfo.optString("productId")
        cpOrderNumber = purchaseInfo.optString("cpOrderNumber")
        productPrice = purchaseInfo.optString("productPrice")
        isReOrder = purchaseInfo.optBoolean("is_reorder", false)
    }

    override fun toString(): String {
        return "VivoStore Purchase Info: $originalJson"
    }
}
