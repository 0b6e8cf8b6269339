/*
 * Parses a purchase JSON string into read-only string fields that a Xiaomi store receipt is built
 * from; construction throws JSONException when the input is null, blank or not a JSON object.
 */
package com.galvivo.iapv4.xiaomi

import org.json.JSONException
import org.json.JSONObject

class XiaomiStorePurchaseInfo @Throws(JSONException::class)
internal constructor(jsonPurchaseInfo: String?) {
    lateinit var originalJson: String
        internal set

    lateinit var cpOrderId: String
        internal set

    lateinit var uid: String
        internal set
    lateinit var vid: String
        internal set

    lateinit var productCode: String
        internal set

    lateinit var xiaomiUid: String
        internal set

    override fun toString(): String {
        return "XiaomiStore Purchase Info: $originalJson"
    }

    init {
        if (jsonPurchaseInfo == null || jsonPurchaseInfo.isBlank()) {
            throw JSONException("jsonPurchaseInfo is null")
        }

        originalJson = jsonPurchaseInfo

        val jsonObject = JSONObject(originalJson)
        cpOrderId = jsonObject.optString("cpOrderId")
        uid = jsonObject.optString("uid")
        vid = jsonObject.optString("vid")

        // optString returns "" for a missing key and can return the text "null" for a JSON null,
        // so uid and vid are normalized: "null" or blank becomes "". cpOrderId, productCode and
        // xiaomiUid keep optString's raw result.
        uid = (if (uid.isBlank() || uid == "null") "" else uid)
        vid = (if (vid.isBlank() || vid == "null") "" else vid)

        productCode = jsonObject.optString("productCode")
        xiaomiUid = jsonObject.optString("xiaomiUid")
    }

}
