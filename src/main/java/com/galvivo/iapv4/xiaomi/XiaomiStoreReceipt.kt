/*
 * Wraps a product and a parsed XiaomiStorePurchaseInfo in an IAPV4 receipt of type
 * XIAOMI_APPSTORE, copying its five identifiers once at construction. toJSON adds those fields to
 * the base receipt JSON, while hiveiapReceipt serializes them on their own. cpOrderId serves as
 * the receipt's uniqueId, and vid is the only entry in the purchase log.
 */
package com.galvivo.iapv4.xiaomi

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.put
import com.galvivo.IAPV4
import org.json.JSONObject

class XiaomiStoreReceipt internal constructor(
    product: IAPV4.IAPV4Product,
    xiaomiStorePurchaseInfo: XiaomiStorePurchaseInfo,
    additionalInfo: String?
) : IAPV4.IAPV4Receipt(IAPV4.IAPV4Type.XIAOMI_APPSTORE, product, 1) {

    val cpOrderId: String = xiaomiStorePurchaseInfo.cpOrderId
    val uid: String = xiaomiStorePurchaseInfo.uid
    val vid: String = xiaomiStorePurchaseInfo.vid
    val productCode: String = xiaomiStorePurchaseInfo.productCode
    val xiaomiUid: String = xiaomiStorePurchaseInfo.xiaomiUid

    override fun toJSON(): JSONObject {
        val jsonObject = super.toJSON()
        jsonObject.put(HiveKeys.KEY_cpOrderId, cpOrderId)
        jsonObject.put(HiveKeys.KEY_uid, uid)
        jsonObject.put(HiveKeys.KEY_vid, vid)
        jsonObject.put(HiveKeys.KEY_productCode, productCode)
        jsonObject.put(HiveKeys.KEY_xiaomiUid, xiaomiUid)
        return jsonObject
    }

    /**
     * Computed once at construction. Any failure while building the JSON yields an empty string
     * instead of propagating.
     */
    override val hiveiapReceipt: String = try {
        val jsonObject = JSONObject()
        jsonObject.put(HiveKeys.KEY_cpOrderId, cpOrderId)
        jsonObject.put(HiveKeys.KEY_uid, uid)
        jsonObject.put(HiveKeys.KEY_vid, vid)
        jsonObject.put(HiveKeys.KEY_productCode, productCode)
        jsonObject.put(HiveKeys.KEY_xiaomiUid, xiaomiUid)
        jsonObject.toString()
    } catch (e: Throwable) {
        ""
    }

    /**
     * Receipts are identified by cpOrderId, which is "" when the purchase JSON had no such key.
     */
    override val uniqueId: String = cpOrderId

    override val purchaseLog: JSONObject = try {
        val logInfo = JSONObject()
        logInfo.put(HiveKeys.KEY_purchase_vid, vid)
        logInfo
    } catch (e: Throwable) {
        JSONObject()
    }

    override val bypassInfo = setBypassInfo()

    override fun toString(): String {
        return super.toString() +
                "\n" +
                "    cpOrderId: $cpOrderId\n" +
                "    uid: $uid\n" +
                "    vid: $vid\n" +
                "    productCode: $productCode\n" +
                "    xiaomiUid: $xiaomiUid\n"
    }

    init {
        // Property initializers and init blocks run in source order, so this assignment happens
        // after every value above, including bypassInfo, has been computed.
        this.additionalInfo = additionalInfo
    }
}
