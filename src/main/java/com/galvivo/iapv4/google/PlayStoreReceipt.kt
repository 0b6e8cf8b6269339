package com.galvivo.iapv4.google

import com.android.billingclient.api.Purchase
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.put
import com.galvivo.IAPV4.IAPV4Product
import com.galvivo.IAPV4.IAPV4Receipt
import com.galvivo.IAPV4.IAPV4Type
import org.json.JSONObject

class PlayStoreReceipt(
    product: IAPV4Product,
    playStoreProduct: PlayStoreProduct,
    playStorePurchase: Purchase
) : IAPV4Receipt(IAPV4Type.GOOGLE_PLAYSTORE, product, 3) {
    val purchaseData: String = playStorePurchase.originalJson
    val signature: String = playStorePurchase.signature
    val itemType: String = playStoreProduct.getType()
    val orderId: String = playStorePurchase.orderId
    val packageName: String = playStorePurchase.packageName
    /**
     * Only the first product in the purchase is kept; an empty product list throws here.
     */
    val productId: String = playStorePurchase.products[0]
    val purchaseTime: Long = playStorePurchase.purchaseTime
    val purchaseState: Int = playStorePurchase.purchaseState
    val developerPayload: String = playStorePurchase.developerPayload
    val token: String = playStorePurchase.purchaseToken

    /**
     * Taken from the IAPV4Product rather than from the Play purchase.
     */
    val gameCurrency: String = product.currency
    val gamePrice: Double = product.price

    /**
     * May be null when the purchase carries no account identifiers.
     */
    val obfuscatedAccountId = playStorePurchase.accountIdentifiers?.obfuscatedAccountId
    val serverId: String = Configuration.serverId

    /**
     * Any exception while building the JSON leaves the receipt string empty.
     */
    override val hiveiapReceipt: String = runCatching {
        JSONObject().apply {
            put(HiveKeys.KEY_purchase_data, purchaseData)
            put(HiveKeys.KEY_signature, signature)
        }.toString()
    }.getOrDefault("")

    // Falls back to the purchase token when the order ID is blank
    override val uniqueId: String = playStorePurchase.orderId.let {
        if (it.isNullOrBlank()) {
            null
        } else {
            it
        }
    } ?: playStorePurchase.purchaseToken
    /**
     * Falls back to an empty JSONObject if the put fails.
     */
    override val purchaseLog: JSONObject = runCatching {
        JSONObject().apply {
            put(HiveKeys.KEY_user_id_hash, obfuscatedAccountId)
        }
    }.getOrDefault(JSONObject())
    override val bypassInfo: String = setBypassInfo()

    /**
     * Placed after every property, so additionalInfo is set once all of them are initialised.
     */
    init {
        additionalInfo = developerPayload
    }

    override fun toJSON(): JSONObject {
        return super.toJSON().apply {
            // Uses the KEY_purchaseData constant here, while hiveiapReceipt uses KEY_purchase_data
            // for the same data.
            put(HiveKeys.KEY_purchaseData, purchaseData)
            put(HiveKeys.KEY_signature, signature)
            put(HiveKeys.KEY_itemType, itemType)
            put(HiveKeys.KEY_orderId, orderId)
            put(HiveKeys.KEY_packageName, packageName)
            put(HiveKeys.KEY_sku, productId)
            put(HiveKeys.KEY_developerPayload, developerPayload)
            put(HiveKeys.KEY_token, token)
            // Sends the account's vid, or its uid when vid is null.
            put(HiveKeys.KEY_vid, account.vid ?: account.uid)

            put(HiveKeys.KEY_gameCurrency, gameCurrency)
            put(HiveKeys.KEY_gamePrice, gamePrice)
            put(HiveKeys.KEY_serverId, serverId)
        }
    }

    override fun toString(): String {
        return StringBuilder().apply {
            append(super.toString())
            append("\n")
            append("    purchaseData: $purchaseData")
            append("\n")
            append("    signature: $signature")
            append("\n")
            append("\n")
            append("    itemType: $itemType")
            append("\n")
            append("    orderId: $orderId")
            append("\n")
            append("    packageName: $packageName")
            append("\n")
            append("    productId: $productId")
            append("\n")
            append("    purchaseTime: $purchaseTime")
            append("\n")
            append("    purchaseState: $purchaseState")
            append("\n")
            append("    developerPayload: $developerPayload")
            append("\n")
            append("    token: $token")
            append("\n")

           append("    gameCurrency: $gameCurrency")
           append("\n")
            append("    gamePrice: $gamePrice")
            append("\n")
        }.toString()
    }
}
