/*
 * Wraps one store purchase as an IAPV4 receipt. The constructor copies the purchase's fields into
 * properties, then builds the receipt string and log object from them. The init block sets
 * additionalInfo from the developer payload, and toJSON and toString expose the same fields for
 * transport and debugging. Property initializers run top to bottom, so each derived value can only
 * read properties declared above it.
 */
package com.galvivo.iapv4.onestore

import com.lanrania.sdk.iap.Purchase
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.put
import com.galvivo.IAPV4
import org.json.JSONObject

class OneStoreReceipt(product: IAPV4.IAPV4Product, val purchase: Purchase, val storeCode : String?) : IAPV4.IAPV4Receipt(IAPV4.IAPV4Type.ONESTORE, product, 6) {

    val purchaseData        : String? = purchase.originalJson
    val signature           : String? = purchase.signature
    val orderId             : String  = purchase.orderId
    val packageName         : String? = purchase.packageName
    val productId           : String? = purchase.productId
    val purchaseTime        : Long    = purchase.purchaseTime
    /**
     * Flattens the acknowledged flag to 1 or 0 for the JSON output.
     */
    val acknowledgeState    : Int     = if(purchase.isAcknowledged) 1 else 0
    val purchaseToken       : String? = purchase.purchaseToken
    val billingKey          : String? = purchase.billingKey
    val purchaseState       : Int     = purchase.purchaseState
    val recurringState      : Int     = purchase.recurringState

    val developerPayload    : String? = purchase.developerPayload

    /**
     * Pairs the raw purchase JSON with its signature; any exception while building yields an empty
     * string instead of failing construction.
     */
    override val hiveiapReceipt: String = runCatching {
        val receipt = JSONObject()
        receipt.put(HiveKeys.KEY_purchase_data,      purchaseData)
        receipt.put(HiveKeys.KEY_signature,          signature)
        receipt.toString()
    }.getOrNull() ?: ""

    /**
     * The order id serves as the receipt's unique key.
     */
    override val uniqueId: String = orderId
    /**
     * Holds only the store code; on an exception the log is an empty object.
     */
    override val purchaseLog: JSONObject = runCatching {
        JSONObject().also { log ->
            log.put(HiveKeys.KEY_store_code, storeCode)
        }
    }.getOrElse { JSONObject() }
    /**
     * This runs before the init block below, so this class has not yet assigned additionalInfo
     * from the developer payload when setBypassInfo is called.
     */
    override val bypassInfo: String = setBypassInfo()

    init {
        additionalInfo = developerPayload
    }

    /**
     * Adds each copied purchase field and the store code as flat keys on top of the base class's
     * JSON.
     */
    override fun toJSON(): JSONObject {
        val json = super.toJSON()
        json.put(HiveKeys.KEY_purchaseData,      purchaseData)
        json.put(HiveKeys.KEY_signature,         signature)
        json.put(HiveKeys.KEY_orderId,           orderId)
        json.put(HiveKeys.KEY_packageName,       packageName)
        json.put(HiveKeys.KEY_productId,         productId)
        json.put(HiveKeys.KEY_purchaseTime,      purchaseTime)
        json.put(HiveKeys.KEY_acknowledgeState,  acknowledgeState)
        json.put(HiveKeys.KEY_purchaseToken,     purchaseToken)
        json.put(HiveKeys.KEY_billingKey,        billingKey)
        json.put(HiveKeys.KEY_purchaseState,     purchaseState)
        json.put(HiveKeys.KEY_recurringState,    recurringState)

        json.put(HiveKeys.KEY_storeCode,         storeCode)

        return json
    }

    override fun toString(): String {
        return super.toString() +
                "\n    purchaseData: $purchaseData" +
                "\n    signature: $signature" +
                "\n" +
                "\n    orderId: $orderId" +
                "\n    packageName: $packageName" +
                "\n    productId: $productId" +
                "\n    purchaseTime: $purchaseTime" +
                "\n    acknowledgeState: $acknowledgeState" +
                "\n    purchaseToken: $purchaseToken" +
                "\n    billingKey: $billingKey" +
                "\n    purchaseState: $purchaseState" +
                "\n    recurringState: $recurringState" +
                "\n    storeCode: $storeCode" +
                "\n"
    }
}
