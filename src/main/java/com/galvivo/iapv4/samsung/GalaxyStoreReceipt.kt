/*
 * Builds a Galaxy Store receipt from a PurchaseVo, passing SAMSUNG_GALAXYSTORE and 6 to
 * IAPV4Receipt; its fields read m() and q() once, at construction.
 */
package com.galvivo.iapv4.samsung

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.put
import com.galvivo.IAPV4
import org.json.JSONObject
import r.e.a.b.a.a.j.f as PurchaseVo

internal class GalaxyStoreReceipt(
    product: IAPV4.IAPV4Product,
    val purchaseVo: PurchaseVo
) : IAPV4.IAPV4Receipt(IAPV4.IAPV4Type.SAMSUNG_GALAXYSTORE, product, 6) {
    val purchaseData: String? = purchaseVo.m()
    val purchaseId: String? = purchaseVo.q()
    /**
     * If building the JSON fails, the receipt falls back to an empty string.
     */
    override val hiveiapReceipt: String = kotlin.runCatching {
        JSONObject().apply {
            put(HiveKeys.KEY_purchaseData, purchaseVo.m())
            put(HiveKeys.KEY_purchaseId, purchaseVo.q())
        }.toString()
    }.getOrNull() ?: ""
    override val uniqueId: String = purchaseVo.q()
    override val purchaseLog: JSONObject = kotlin.runCatching {
        JSONObject().apply {
            put(HiveKeys.KEY_purchaseData, purchaseVo.m())
            put(HiveKeys.KEY_purchaseId, purchaseVo.q())
        }
    }.getOrNull() ?: JSONObject()
    /**
     * Property initializers run in declaration order, so setBypassInfo() runs before the init
     * block below assigns additionalInfo from n().
     */
    override val bypassInfo: String = setBypassInfo()

    init {
        this.additionalInfo = purchaseVo.n()
    }

    override fun toJSON(): JSONObject {
        return super.toJSON().also {
            // With org.json, putting a null purchaseData removes the key rather than storing null.
            it.put("purchaseData", purchaseData)
        }
    }

    override fun toString(): String {
        return super.toString() + "\n" +
                "    PurchaseVo: ${purchaseVo.a()}\n"
    }

}
