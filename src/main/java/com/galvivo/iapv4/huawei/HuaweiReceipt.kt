/*
 * Wraps a completed Huawei in-app purchase as an IAPV4 receipt of kind 4 by parsing the raw
 * purchaseData JSON once at construction and reading orderId, productId, payType and
 * developerPayload from it. From those fields plus the signature and the optional carrier values
 * it prepares three forms: a compact receipt string, a purchase log object and the full JSON
 * returned by toJSON. Property initializers run top to bottom, so each value below may use only
 * the ones declared above it.
 */
package com.galvivo.iapv4.huawei

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.put
import com.galvivo.IAPV4
import org.json.JSONObject

class HuaweiReceipt(
    iapType:            IAPV4.IAPV4Type,
    product:            IAPV4.IAPV4Product,
    val purchaseData:   String,
    val signature:      String,
    val carrierId:      Int?,
    val carrierCountry: Int?
) : IAPV4.IAPV4Receipt(iapType, product, 4) {

    /**
     * Construction throws if purchaseData is not valid JSON, because this parse runs outside any
     * try block.
     */
    private val purchaseDataJSONObject: JSONObject
                = JSONObject(purchaseData)

    /**
     * optString yields an empty string rather than null when a key is absent, so these four fields
     * are never null.
     */
    val orderId                     : String = purchaseDataJSONObject.optString("orderId")
    val productId                   : String = purchaseDataJSONObject.optString("productId")
    /**
     * The stored JSON key is payType, but it is exposed and logged as priceType.
     */
    val priceType                   : String = purchaseDataJSONObject.optString("payType")
    val developerPayload            : String = purchaseDataJSONObject.optString("developerPayload")

    /**
     * Any failure while building this string leaves it empty instead of failing construction; the
     * carrier keys are written only when their values are non-null.
     */
    override val hiveiapReceipt     : String = try {
                                                   JSONObject().apply {
                                                                        put(   HiveKeys.KEY_purchase_data        ,    purchaseData        )
                                                                        put(   HiveKeys.KEY_signature            ,    signature           )
                                                       if(null != carrierId
                                                       ) put(   HiveKeys.KEY_carrier_id         ,    carrierId           )
                                                       if(null !=carrierCountry
                                                       ) put(   HiveKeys.KEY_carrier_country    ,    carrierCountry      )
                                                   }.toString()
                                               }catch (e : Throwable){"";}

    /**
     * Uses the order id as the identity of this purchase, so a missing orderId gives an empty
     * uniqueId.
     */
    override val uniqueId           : String =   orderId
    /**
     * Holds the same fields as toJSON but skips null carrier values, and becomes an empty
     * JSONObject if building it throws.
     */
    override val purchaseLog        : JSONObject = try {
                                                       JSONObject().apply {
                                                                           put(   HiveKeys.KEY_purchaseData         ,   purchaseData        )
                                                                           put(   HiveKeys.KEY_signature            ,   signature           )
                                                                           put(   HiveKeys.KEY_orderId              ,   orderId             )
                                                                           put(   HiveKeys.KEY_productId            ,   productId           )
                                                                           put(   HiveKeys.KEY_priceType            ,   priceType           )
                                                           if(     null != carrierId
                                                           ) put(  HiveKeys.KEY_carrier_id          ,   carrierId           )
                                                           if(     null != carrierCountry
                                                           ) put(  HiveKeys.KEY_carrier_country     ,   carrierCountry      )
                                                       }
                                                   }catch (e : Throwable){ JSONObject(); }

    override val bypassInfo         : String =   setBypassInfo()

    /**
     * This runs after every property above is initialized, including bypassInfo, so additionalInfo
     * is not yet set while setBypassInfo runs.
     */
    init {
        additionalInfo = developerPayload
    }


    /**
     * Adds the Huawei fields to the base receipt JSON; unlike the receipt string and the log, the
     * carrier values are put here whether or not they are null.
     */
    override fun toJSON(): JSONObject {
        val res = super.toJSON()
                        res.put(    HiveKeys.KEY_purchaseData    ,   purchaseData    )
                        res.put(    HiveKeys.KEY_signature       ,   signature       )
                        res.put(    HiveKeys.KEY_orderId         ,   orderId         )
                        res.put(    HiveKeys.KEY_productId       ,   productId       )
                        res.put(    HiveKeys.KEY_priceType       ,   priceType       )
                        res.put(    HiveKeys.KEY_carrier_id      ,   carrierId       )
                        res.put(    HiveKeys.KEY_carrier_country ,   carrierCountry  )
        return res
    }

    /**
     * Pretty-prints purchaseData with an indent of 4 and uses the raw string if it cannot be
     * parsed, then appends it after the base description.
     */
    override fun toString(): String {
        var msg = ""
        try {
             msg = JSONObject(purchaseData).toString(4)
        }catch (e            : Exception){
            msg = purchaseData
        }

        return StringBuilder(    super.toString())
                                    .append("\n    ")
                                    .append(msg    ).append("\n")
                                        .toString()
    }
}
