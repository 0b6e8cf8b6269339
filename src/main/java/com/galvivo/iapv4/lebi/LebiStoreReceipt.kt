/*
 * Wraps a Lebi purchase as an IAPV4 receipt of type HIVE_LEBI. The constructor copies uid, vid,
 * trade number and bill item id out of the purchase info. The receipt string, unique id, purchase
 * log and bypass info are vals, so each is fixed once at construction from those copies. toJSON
 * and toString add the same four fields to the base output.
 */
package com.galvivo.iapv4.lebi

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.put
import com.galvivo.IAPV4
import org.json.JSONObject

/**
 * Receipt of a Lebi purchase. The server verifies it by trade number.
 */
class LebiStoreReceipt(
    product: IAPV4.IAPV4Product,
    additionalInfo: String?,
    purchaseInfo: LebiStorePurchaseInfo
) : IAPV4.IAPV4Receipt(IAPV4.IAPV4Type.HIVE_LEBI, product, 1) {

    val uid: Long = purchaseInfo.uid
    val vid: Long = purchaseInfo.vid
    val tradeNo: String = purchaseInfo.tradeNo
    val billItemId: String = purchaseInfo.billItemId

    /**
     * The four purchase fields; any failure while building it leaves "".
     */
    override val hiveiapReceipt: String = try {
        JSONObject().apply {
            put(HiveKeys.KEY_uid, uid)
            put(HiveKeys.KEY_vid, vid)
            put(HiveKeys.KEY_tradeno, tradeNo)
            put(HiveKeys.KEY_billitemid, billItemId)
        }.toString()
    } catch (e: Throwable) {
        ""
    }

    /**
     * The trade number is also the receipt's unique id, so two receipts with the same trade number
     * share one id.
     */
    override val uniqueId: String = tradeNo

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
     * Adds the same four keys as hiveiapReceipt to the JSON the base class builds.
     */
    override fun toJSON(): JSONObject {
        return super.toJSON().apply {
            put(HiveKeys.KEY_uid, uid)
            put(HiveKeys.KEY_vid, vid)
            put(HiveKeys.KEY_tradeno, tradeNo)
            put(HiveKeys.KEY_billitemid, billItemId)
        }
    }

    override fun toString(): String {
        return super.toString() +
                "\n    uid: $uid" +
                "\n    vid: $vid" +
                "\n    tradeNo: $tradeNo" +
                "\n    billItemId: $billItemId" +
                "\n"
    }
}
