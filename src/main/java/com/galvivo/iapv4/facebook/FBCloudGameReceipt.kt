/*
 * Wraps a cloud-game purchase as a receipt of type FACEBOOK_CLOUD_GAME. The purchase's JSON string
 * goes under the purchase_data key in the receipt string, the purchase log, toJSON and toString.
 * Properties initialise in declaration order, so purchaseData must stay above the properties that
 * read it.
 */
package com.galvivo.iapv4.facebook

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.put
import com.galvivo.IAPV4.IAPV4Product
import com.galvivo.IAPV4.IAPV4Receipt
import com.galvivo.IAPV4.IAPV4Type
import org.json.JSONObject

class FBCloudGameReceipt(
    product: IAPV4Product,
    fbProduct: FBCloudGameProduct,
    fbPurchase: FBCloudGamePurchase
) : IAPV4Receipt(IAPV4Type.FACEBOOK_CLOUD_GAME, product, 11) {
    private val purchaseData: String = fbPurchase.getJsonString()
    /**
     * Any exception while building the JSON leaves the receipt string empty instead of failing
     * construction.
     */
    override val hiveiapReceipt: String = runCatching {
        JSONObject().run {
            put(HiveKeys.KEY_purchase_data, purchaseData)
            toString()
        }
    }.getOrDefault("")

    // Falls back to the purchase token when the payment ID is blank
    override val uniqueId: String = fbPurchase.paymentID.let {
        if (it.isNullOrBlank()) {
            null
        } else {
            it
        }
    } ?: fbPurchase.purchaseToken
    override val bypassInfo: String = setBypassInfo()
    /**
     * Likewise falls back to an empty JSONObject on failure.
     */
    override val purchaseLog: JSONObject = runCatching {
        JSONObject().apply {
            put(HiveKeys.KEY_purchase_data, purchaseData)
        }
    }.getOrDefault(JSONObject())

    override fun toJSON(): JSONObject {
        return super.toJSON().apply {
            put(HiveKeys.KEY_purchase_data, purchaseData)
        }
    }

    override fun toString(): String {
        return StringBuilder().apply {
            append(super.toString())
            append("\n")
            append("    purchase_data: $purchaseData")
            append("\n")
        }.toString()
    }
}
