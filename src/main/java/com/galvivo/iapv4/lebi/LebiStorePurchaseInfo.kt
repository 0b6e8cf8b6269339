package com.galvivo.iapv4.lebi

import org.json.JSONException
import org.json.JSONObject

/**
 * A Lebi purchase as the Lebi server reports it: the buyer's uid and vid, the trade number and the
 * bill item bought.
 */
class LebiStorePurchaseInfo @Throws(JSONException::class)
constructor(jsonPurchaseInfo: String?) {
    var originalJson: String
        internal set
    var uid: Long
        internal set
    var vid: Long
        internal set
    var tradeNo: String
        internal set
    var billItemId: String
        internal set

    init {
        // Null or blank input throws JSONException, as does text JSONObject cannot parse. Callers
        // catch this to skip bad receipts.
        if (jsonPurchaseInfo.isNullOrBlank()) {
            throw JSONException("jsonPurchaseInfo is null")
        }
        originalJson = jsonPurchaseInfo
        JSONObject(originalJson).let {
            uid = it.optLong("uid")
            vid = it.optLong("vid")
            tradeNo = it.optString("tradeno")
            billItemId = it.optString("billitemid")
        }
    }

    override fun toString(): String {
        return "LebiStore Purchase Info: $originalJson"
    }
}
