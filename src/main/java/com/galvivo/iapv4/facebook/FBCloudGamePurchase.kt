/*
 * Parses one purchase JSON object into settable fields, with missing keys left as empty strings,
 * 0, false or null, and keeps the source object for serialization. As a data class whose
 * constructor holds only item, its equals, hashCode and copy consider item alone, not the fields
 * below.
 */
package com.galvivo.iapv4.facebook

import com.galvivo.analytics.logger.LoggerImpl
import org.json.JSONObject

data class FBCloudGamePurchase(val item: JSONObject) {
    var paymentActionType: String = ""

    var paymentID: String = ""

    var productID: String = ""

    var purchasePrice: JSONObject? = null

    var purchaseTime: Long = 0

    var purchaseToken: String = ""

    var signedRequest: String = ""

    var developerPayload: String = ""

    var purchasePlatform: String = ""

    var isConsumed: Boolean = false

    init {
        try {
            isConsumed = item.optBoolean("isConsumed", false)
            paymentActionType = item.optString("paymentActionType")
            paymentID = item.optString("paymentID")
            productID = item.optString("productID")
            // Stays null when purchasePrice is absent or not a JSON object.
            purchasePrice = item.optJSONObject("purchasePrice")
            purchaseTime = item.optLong("purchaseTime")
            purchaseToken = item.optString("purchaseToken")
            signedRequest = item.optString("signedRequest")
            developerPayload = item.optString("developerPayload")
            purchasePlatform = item.optString("purchasePlatform")
        } catch (e: Exception) {
            LoggerImpl.w("Failed JSON Parsing(JSONObject to Object) in FBCloudGameProduct. e: ${e.message}")
        }
    }

    /**
     * 문자열로 변환한다.
     */
    fun getJsonString(): String {
        // Returns the original JSON, so later changes to the var fields do not appear in this
        // string.
        return item.toString()
    }
}
