/*
 * Builds an Amazon Appstore purchase record from a user-data object and a receipt object by
 * copying their values into nullable string fields during construction. The same seven fields are
 * then written out three ways under identical HiveKeys names: as a JSON string in hiveiapReceipt,
 * as a JSONObject in purchaseLog, and added to the base class JSON in toJSON. uniqueId reads the
 * same receipt getter as receiptId, so the two always hold equal values. setBypassInfo and
 * additionalInfo run last, after every other overridden value is assigned.
 */
package com.galvivo.iapv4.amazon

import com.amazon.device.iap.d.h
import com.amazon.device.iap.d.j
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.put
import com.galvivo.IAPV4
import org.json.JSONObject

class AmazonReceipt : IAPV4.IAPV4Receipt {

    // user data
    var userId: String? = null
    var marketPlace: String? = null

    // receipt
    var receiptId: String? = null
    var sku: String? = null
    var productType: String? = null
    var purchaseDate: String? = null
    var cancelDate: String? = null

    override val hiveiapReceipt: String
    override val uniqueId: String
    override val purchaseLog: JSONObject
    override val bypassInfo: String

    constructor(
        product: IAPV4.IAPV4Product,
        reason: String?,
        userData: j,
        receipt: h,
    ) : super(IAPV4.IAPV4Type.AMAZON_APPSTORE, product, 2) {
        userId = userData.c()
        marketPlace = userData.a()
        receiptId = receipt.d()
        sku = receipt.e()
        // The safe calls keep a missing product type or date as null instead of the text "null",
        // so such keys carry no string value.
        productType = receipt.b()?.name
        purchaseDate = receipt.c()?.toString()
        cancelDate = receipt.a()?.toString()
        // Any exception while building the JSON falls back to an empty string, so this val is
        // still definitely assigned and construction does not fail.
        hiveiapReceipt = runCatching {
            val json = JSONObject()
            json.put(HiveKeys.KEY_userId, userId)
            json.put(HiveKeys.KEY_marketPlace, marketPlace)
            json.put(HiveKeys.KEY_receiptId, receiptId)
            json.put(HiveKeys.KEY_sku, sku)
            json.put(HiveKeys.KEY_productType, productType)
            json.put(HiveKeys.KEY_purchaseDate, purchaseDate)
            json.put(HiveKeys.KEY_cancelDate, cancelDate)
            json.toString()
        }.getOrDefault("")
        uniqueId = receipt.d()
        // Holds the same key set as hiveiapReceipt, but as an object; a failure yields an empty
        // JSONObject instead of a partial one.
        purchaseLog = runCatching {
            val json = JSONObject()
            json.put(HiveKeys.KEY_userId, userId)
            json.put(HiveKeys.KEY_marketPlace, marketPlace)
            json.put(HiveKeys.KEY_receiptId, receiptId)
            json.put(HiveKeys.KEY_sku, sku)
            json.put(HiveKeys.KEY_productType, productType)
            json.put(HiveKeys.KEY_purchaseDate, purchaseDate)
            json.put(HiveKeys.KEY_cancelDate, cancelDate)
            json
        }.getOrDefault(JSONObject())
        bypassInfo = setBypassInfo()
        additionalInfo = reason
    }

    /**
     * Adds the seven receipt fields on top of whatever the base class already put into its JSON,
     * overwriting any base entries that use the same keys.
     */
    override fun toJSON(): JSONObject {
        val json = super.toJSON()
        json.put(HiveKeys.KEY_userId, userId)
        json.put(HiveKeys.KEY_marketPlace, marketPlace)
        json.put(HiveKeys.KEY_receiptId, receiptId)
        json.put(HiveKeys.KEY_sku, sku)
        json.put(HiveKeys.KEY_productType, productType)
        json.put(HiveKeys.KEY_purchaseDate, purchaseDate)
        json.put(HiveKeys.KEY_cancelDate, cancelDate)
        return json
    }

    override fun toString(): String {
        // The extra newlines split the output into user data, receipt id, and product and date
        // groups.
        return super.toString() + "" +
                "\n    userId: $userId" +
                "\n    marketPlace: $marketPlace" +
                "\n" +
                "\n    receiptId: $receiptId" +
                "\n" +
                "\n    sku: $sku" +
                "\n    productType: $productType" +
                "\n    purchaseDate: $purchaseDate" +
                "\n    cancelDate: $cancelDate" +
                "\n"
    }
}
