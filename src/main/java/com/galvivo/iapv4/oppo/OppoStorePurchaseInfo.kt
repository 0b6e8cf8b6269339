package com.galvivo.iapv4.oppo

import org.json.JSONException
import org.json.JSONObject

/**
 * Wraps a receipt JSON string. Fields missing from it become empty strings through optString,
 * never null.
 */
internal class OppoStorePurchaseInfo(jsonPurchaseInfo: String?) {
    var originalJson: String
        internal set

    var orderId: String
        internal set

    var uid: String
        internal set

    var vid: String
        internal set

    var productId: String
        internal set

    var oppoUid: String
        internal set

    /**
     * Construct a PurchaseInfo from the given JSON string.
     * @param jsonPurchaseInfo  the JSON purchase info
     * @throws JSONException if the purchase info is null, blank or cannot be parsed.
     */
    init {
        // Null or blank input throws JSONException, as does text JSONObject cannot parse. Callers
        // catch this to skip bad receipts.
        if (jsonPurchaseInfo == null || jsonPurchaseInfo.isBlank()) {
            throw JSONException("jsonPurchaseInfo is null")
        }

        this.originalJson = jsonPurchaseInfo!!

        val o = JSONObject(this.originalJson)
        this.orderId = o.optString("orderId")
        this.uid = o.optString("uid")
        this.vid = o.optString("vid")
        this.productId = o.optString("productId")
        this.oppoUid = o.optString("oppoUid")
    }

    override fun toString(): String {
        return "OppoStore Purchase Info: $originalJson"
    }
}
