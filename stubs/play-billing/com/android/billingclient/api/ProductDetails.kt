// Stand-in for Play Billing's ProductDetails (com.android.billingclient:billing), not served by Maven Central.
package com.android.billingclient.api

import org.json.JSONArray
import org.json.JSONObject

/**
 * A store product read from its JSON form: productId, type, title, name, description, an optional
 * oneTimePurchaseOfferDetails object and an optional subscriptionOfferDetails array whose entries
 * hold an offerToken and a pricingPhases array.
 */
class ProductDetails(val originalJson: String) {
    private val json = JSONObject(originalJson)

    val productId: String = json.optString("productId")
    val productType: String = json.optString("type")
    val title: String = json.optString("title")
    val name: String = json.optString("name")
    val description: String = json.optString("description")

    val oneTimePurchaseOfferDetails: OneTimePurchaseOfferDetails? =
        json.optJSONObject("oneTimePurchaseOfferDetails")?.let { OneTimePurchaseOfferDetails(it) }

    val subscriptionOfferDetails: List<SubscriptionOfferDetails>? =
        json.optJSONArray("subscriptionOfferDetails")?.let { array ->
            (0 until array.length()).map { SubscriptionOfferDetails(array.getJSONObject(it)) }
        }

    class OneTimePurchaseOfferDetails internal constructor(json: JSONObject) {
        val formattedPrice: String = json.optString("formattedPrice")
        val priceAmountMicros: Long = json.optLong("priceAmountMicros")
        val priceCurrencyCode: String = json.optString("priceCurrencyCode")
    }

    class SubscriptionOfferDetails internal constructor(json: JSONObject) {
        val offerToken: String = json.optString("offerToken")
        val pricingPhases = PricingPhases(json.optJSONArray("pricingPhases") ?: JSONArray())
    }

    class PricingPhases internal constructor(array: JSONArray) {
        val pricingPhaseList: List<PricingPhase> = (0 until array.length()).map { PricingPhase(array.getJSONObject(it)) }
    }

    class PricingPhase internal constructor(json: JSONObject) {
        val formattedPrice: String = json.optString("formattedPrice")
        val priceAmountMicros: Long = json.optLong("priceAmountMicros")
        val priceCurrencyCode: String = json.optString("priceCurrencyCode")
    }

    override fun toString() = "ProductDetails{$originalJson}"
}
