// Stand-in for Play Billing's Purchase and PurchaseHistoryRecord (com.android.billingclient:billing), not served by Maven Central.
package com.android.billingclient.api

import org.json.JSONObject

/**
 * A purchase read from its JSON form (orderId, packageName, productIds, purchaseTime, purchaseState,
 * purchaseToken, developerPayload, obfuscatedAccountId) together with its signature.
 */
class Purchase(val originalJson: String, val signature: String) {
    private val json = JSONObject(originalJson)

    object PurchaseState {
        const val UNSPECIFIED_STATE = 0
        const val PURCHASED = 1
        const val PENDING = 2
    }

    val orderId: String = json.optString("orderId")
    val packageName: String = json.optString("packageName")
    val products: List<String> = productIds(json)
    val purchaseTime: Long = json.optLong("purchaseTime")
    val purchaseState: Int = json.optInt("purchaseState", PurchaseState.UNSPECIFIED_STATE)
    val purchaseToken: String = json.optString("purchaseToken")
    val developerPayload: String = json.optString("developerPayload")
    val accountIdentifiers: AccountIdentifiers? =
        json.optString("obfuscatedAccountId").ifEmpty { null }?.let { AccountIdentifiers(it) }

    class AccountIdentifiers internal constructor(val obfuscatedAccountId: String?)

    override fun toString() = "Purchase. Json: $originalJson"
}

class PurchaseHistoryRecord(val originalJson: String, val signature: String) {
    val products: List<String> = productIds(JSONObject(originalJson))

    override fun toString() = "PurchaseHistoryRecord. Json: $originalJson"
}

private fun productIds(json: JSONObject): List<String> =
    json.optJSONArray("productIds")?.let { array -> (0 until array.length()).map { array.getString(it) } }
        ?: listOfNotNull(json.optString("productId").ifEmpty { null })
