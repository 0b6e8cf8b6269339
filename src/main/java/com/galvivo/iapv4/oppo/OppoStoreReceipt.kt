/*
 * Wraps an OPPO app market purchase as an IAPV4 receipt of type OPPO_APPMARKET. The constructor
 * copies five string fields out of the purchase info. The receipt string, unique id, purchase log
 * and bypass info are vals, each fixed once at construction from those copies, and the init block
 * stores the caller's additionalInfo on the base receipt. toJSON and toString add the same five
 * fields to the base output.
 */
package com.galvivo.iapv4.oppo

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.put
import com.galvivo.IAPV4
import org.json.JSONObject

internal class OppoStoreReceipt(
    product: IAPV4.IAPV4Product,
    oppoStorePurchaseInfo: OppoStorePurchaseInfo,
    additionalInfo: String?
) : IAPV4.IAPV4Receipt(IAPV4.IAPV4Type.OPPO_APPMARKET, product, 1) {

    /**
     * All five fields are read once here, so a later change to the purchase info object does not
     * reach the receipt.
     */
    val orderId: String = oppoStorePurchaseInfo.orderId
    val uid: String = oppoStorePurchaseInfo.uid
    val vid: String = oppoStorePurchaseInfo.vid
    val productId: String = oppoStorePurchaseInfo.productId
    val oppoUid: String = oppoStorePurchaseInfo.oppoUid

    /**
     * The five purchase fields; any failure while building it leaves "".
     */
    override val hiveiapReceipt: String = try {
        JSONObject().apply {
            put(HiveKeys.KEY_orderId, orderId)
            put(HiveKeys.KEY_uid, uid)
            put(HiveKeys.KEY_vid, vid)
            put(HiveKeys.KEY_productId, productId)
            put(HiveKeys.KEY_oppoUid, oppoUid)
        }.toString()
    } catch (e: Throwable) {
        ""
    }

    /**
     * The order number made for the payment, "" when the purchase JSON had none.
     */
    override val uniqueId: String = orderId

    /**
     * The purchase log carries only vid.
     */
    override val purchaseLog: JSONObject = try {
        JSONObject().apply { put(HiveKeys.KEY_purchase_vid, vid) }
    } catch (e: Throwable) {
        JSONObject()
    }

    override val bypassInfo: String = setBypassInfo()

    init {
        this.additionalInfo = additionalInfo
    }

    /**
     * Puts the same five keys as hiveiapReceipt on top of the JSON the base class builds.
     */
    override fun toJSON(): JSONObject {
        return super.toJSON().apply {
            put(HiveKeys.KEY_orderId, orderId)
            put(HiveKeys.KEY_uid, uid)
            put(HiveKeys.KEY_vid, vid)
            put(HiveKeys.KEY_productId, productId)
            put(HiveKeys.KEY_oppoUid, oppoUid)
        }
    }

    override fun toString(): String {
        return super.toString() +
                "\n    orderId: $orderId" +
                "\n    uid: $uid" +
                "\n    vid: $vid" +
                "\n    productId: $productId" +
                "\n    oppoUid: $oppoUid" +
                "\n"
    }
}
