/*
 * Wraps calls into the vivo union SDK: a reflection probe for whether the SDK class can be loaded,
 * a builder that assembles a VivoPayInfo from caller-supplied order fields plus the configured
 * vivo open id, and a reporter that tells the SDK one transaction has been handled.
 */
package com.galvivo.iapv4.vivo

import android.text.TextUtils
import com.prilerex.hivecore.Configuration
import com.vivo.unionsdk.open.OrderResultInfo
import com.vivo.unionsdk.open.VivoPayInfo
import com.vivo.unionsdk.open.VivoUnionSDK

class VivoStoreHelper {
    private var restoreListener: ((List<OrderResultInfo>?) -> Unit)? = null

    /**
     * Returns false instead of throwing when Class.forName cannot load the SDK class, so callers
     * can check before touching any other SDK type.
     */
    internal fun checkVivoSDKAvailable(): Boolean {
        return try {
            Class.forName("com.vivo.unionsdk.open.VivoUnionSDK")
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * price goes in unchanged as the order amount string, and the ext uid comes from Configuration
     * rather than from a parameter.
     */
    internal fun createPayInfo(vivoAppId: String, cpOrderNumber: String, productName:String, productDesc:String, price: String, notifyUrl:String, extInfo:String, signature:String): VivoPayInfo {
        return VivoPayInfo.Builder()
            .setAppId(vivoAppId)
            .setCpOrderNo(cpOrderNumber)
            .setProductName(productName)
            .setProductDesc(productDesc)
            .setOrderAmount(price)
            .setNotifyUrl(notifyUrl)
            .setExtInfo(extInfo)
            .setVivoSignature(signature)
            .setExtUid(Configuration.chinaMarketVivoOpenId)
            .build()
    }

    fun reportOrderComplete(transNo:String?, orderProcessed: Boolean) {
        // A null or empty transNo returns without calling the SDK, so the !! below cannot throw.
        if (TextUtils.isEmpty(transNo)) {
            return
        }
        // The SDK call takes a list, so the single id is wrapped in a one-element list.
        val arrayList: ArrayList<String> = ArrayList()
        arrayList.add(transNo!!)
        VivoUnionSDK.reportOrderComplete(arrayList, orderProcessed)
    }
}
