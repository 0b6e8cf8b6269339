/*
 * Wraps a store API response for one purchase as an IAPV4 receipt. The constructor copies the
 * response and its result into properties, wraps the first listed product, and rebuilds the
 * response as nested JSON for hiveiapReceipt. The transaction id becomes the unique key. The init
 * block stores the caller's additionalInfo after bypassInfo has been computed.
 */
package com.galvivo.iapv4.onestoreapi4

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.put
import com.galvivo.IAPV4
import com.skplanet.dodo.pdu.Response
import org.json.JSONObject

class OneStoreApi4Receipt(product: IAPV4.IAPV4Product,
                          additionalInfo: String?,
                          val purchaseVid : String?,
                          val response: Response) : IAPV4.IAPV4Receipt(IAPV4.IAPV4Type.ONESTORE, product, 4) {

    var txid            : String  = response.result.txid
    var api_version     : String? = response.api_version
    var identifier      : String? = response.identifier
    var method          : String? = response.method
    var code            : String? = response.result.code
    var message         : String? = response.result.message
    var receipt         : String? = response.result.receipt
    var count           : Int?  =  response.result.count
    /**
     * Only the first product of the result is used; an empty list, or an element of another type,
     * makes construction throw.
     */
    var oneStoreProduct : OneStoreApi4Product? = OneStoreApi4Product(response.result.product[0] as Response.Product)

    /**
     * Rebuilds the response shape: api_version, identifier and method at the top level, the rest
     * inside a result object. Any exception yields an empty string.
     */
    override val hiveiapReceipt: String = runCatching {
        val receipt = JSONObject()
        receipt.put(HiveKeys.KEY_api_version, api_version)
        receipt.put(HiveKeys.KEY_identifier, identifier)
        receipt.put(HiveKeys.KEY_method, method)

        val result4 = JSONObject()
        result4.put(HiveKeys.KEY_code, code)
        result4.put(HiveKeys.KEY_message, message)
        result4.put(HiveKeys.KEY_txid, txid)
        // this.receipt is the receipt property, not the local JSONObject of the same name.
        result4.put(HiveKeys.KEY_receipt, this.receipt)
        result4.put(HiveKeys.KEY_count, count)
        result4.put(HiveKeys.KEY_product, oneStoreProduct?.toJSONObject())

        receipt.put(HiveKeys.KEY_result, result4)
        receipt.toString()
    }.getOrNull() ?: ""

    override val uniqueId: String = response.result.txid
    /**
     * Holds only the purchase vid; on an exception the log is an empty object.
     */
    override val purchaseLog: JSONObject = runCatching {
        JSONObject().also { log ->
            log.put(HiveKeys.KEY_purchase_vid, purchaseVid)
        }
    }.getOrElse { JSONObject() }

    override val bypassInfo: String = setBypassInfo()

    init {
        // this. picks the inherited property over the constructor parameter of the same name.
        this.additionalInfo = additionalInfo
    }

    override fun toJSON(): JSONObject {
        val json = super.toJSON()
        json.put(HiveKeys.KEY_txid,              txid)
        json.put(HiveKeys.KEY_api_version,       api_version)
        json.put(HiveKeys.KEY_identifier,        identifier)
        json.put(HiveKeys.KEY_method,            method)
        json.put(HiveKeys.KEY_code,              code)
        json.put(HiveKeys.KEY_message,           message)
        json.put(HiveKeys.KEY_receipt,           receipt)
        json.put(HiveKeys.KEY_count,             count)
        // The product is stored as a JSON string, or as an empty string if absent.
        json.put(HiveKeys.KEY_oneStoreProduct,   oneStoreProduct?.let { it.toJSONObject().toString() } ?: "")
        return json
    }

    override fun toString(): String {
        return super.toString() +
                "\n    txid: $txid" +
                "\n" +
                "\n    api_version: $api_version" +
                "\n    identifier: $identifier" +
                "\n" +
                "\n    method: $method" +
                "\n    code: $code" +
                "\n    message: $message" +
                "\n    receipt: $receipt" +
                "\n    count: $count" +
                "\n" +
                "\n    oneStoreProduct: $oneStoreProduct" +
                "\n"
    }
}
