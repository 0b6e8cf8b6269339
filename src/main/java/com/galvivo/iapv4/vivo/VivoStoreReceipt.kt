/*
 * Turns a parsed vivo purchase into an IAPV4 receipt of type VIVO_APPSTORE, copying its seven
 * fields once at construction. The init block derives the receipt string, unique id and purchase
 * log from those copies, so the fields must be declared above it. toJSON and toString append the
 * same seven fields to the base class output.
 */
package com.galvivo.iapv4.vivo

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.put
import com.galvivo.IAPV4
import org.json.JSONObject

/**
 * Values are read from vivoStorePurchaseInfo only while constructing, so later changes made
 * through its internal setters do not reach this receipt.
 */
class VivoStoreReceipt(product: IAPV4.IAPV4Product, vivoStorePurchaseInfo: VivoStorePurchaseInfo, additionalInfo: String?) : IAPV4.IAPV4Receipt(IAPV4.IAPV4Type.VIVO_APPSTORE, product, 1) {
    val transNo = vivoStorePurchaseInfo.transNo
    val uid = vivoStorePurchaseInfo.uid
    val vid = vivoStorePurchaseInfo.vid
    val productId = vivoStorePurchaseInfo.productId
    val cpOrderNumber = vivoStorePurchaseInfo.cpOrderNumber
    val productPrice = vivoStorePurchaseInfo.productPrice
    val isReOrder = vivoStorePurchaseInfo.isReOrder

    /**
     * Assigned in init rather than here, and Kotlin requires each of these four to be set before
     * construction ends.
     */
    override val hiveiapReceipt: String
    override val uniqueId: String
    override val purchaseLog: JSONObject
    override val bypassInfo: String?

    override fun toJSON(): JSONObject {
        // Starts from the base class JSON and adds the vivo fields under the same HiveKeys names
        // used for hiveiapReceipt.
        val json = super.toJSON()
        json.put(HiveKeys.KEY_transNo, transNo)
        json.put(HiveKeys.KEY_uid, uid)
        json.put(HiveKeys.KEY_vid, vid)
        json.put(HiveKeys.KEY_productId, productId)
        json.put(HiveKeys.KEY_cpOrderNumber, cpOrderNumber)
        json.put(HiveKeys.KEY_productPrice, productPrice)
        json.put(HiveKeys.KEY_is_reorder, isReOrder)
        return json
    }

    override fun toString(): String {
        return (super.toString()
                + "\n    transNo: " + transNo
                + "\n    uid: " + uid
                + "\n    vid: " + vid
                + "\n    productId: " + productId
                + "\n    cpOrderNumber: " + cpOrderNumber
                + "\n    productPrice: " + productPrice
                + "\n    is_reorder: " + isReOrder
                + "\n")
    }

    init {
        // If building the JSON throws anything, the receipt string falls back to empty instead of
        // failing construction.
        this.hiveiapReceipt = try {
            val json = JSONObject()
            json.put(HiveKeys.KEY_transNo, transNo)
            json.put(HiveKeys.KEY_uid, uid)
            json.put(HiveKeys.KEY_vid, vid)
            json.put(HiveKeys.KEY_productId, productId)
            json.put(HiveKeys.KEY_cpOrderNumber, cpOrderNumber)
            json.put(HiveKeys.KEY_productPrice, productPrice)
            json.put(HiveKeys.KEY_is_reorder, isReOrder)
            json.toString()
        } catch (e: Throwable) {
            ""
        }
        // When the purchase JSON had no transNo, this id is the empty string.
        uniqueId = transNo
        // The purchase log carries only vid.
        purchaseLog = try {
            val log = JSONObject()
            log.put(HiveKeys.KEY_purchase_vid, vid)
            log
        } catch (e: Throwable) {
            JSONObject()
        }
        // setBypassInfo runs before the additionalInfo argument is stored on the next line.
        bypassInfo = setBypassInfo()
        this.additionalInfo = additionalInfo
    }
}
