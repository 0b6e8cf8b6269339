/*
 * Wraps the Xiaomi SDK calls that XiaomiStore uses: the login check, detection of the SDK class,
 * building the order info, and reading the signed-in account's uid. Its payment and login listener
 * callbacks do nothing.
 */
package com.galvivo.iapv4.xiaomi

import com.xiaomi.gamecenter.sdk.MiCommplatform
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener
import com.xiaomi.gamecenter.sdk.OnPayProcessListener
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo
import java.util.UUID

internal class XiaomiStoreHelper : OnPayProcessListener, OnLoginProcessListener {

    internal fun checkMiLogin() : Boolean {
        return MiCommplatform.isIsLoggedIn()
    }

    /**
     * Class.forName throws ClassNotFoundException when the SDK is absent, and catching Exception
     * turns that into false.
     */
    internal fun checkXiaomiSDKAvailable() : Boolean {
        return try {
            Class.forName("com.xiaomi.gamecenter.sdk.MiCommplatform")
            true
        } catch (e: Exception) {
            false
        }
    }

    internal fun createMiBuyInfo(productCode: String, count : Int) : MiBuyInfo {
        var miBuyInfo = MiBuyInfo()
        miBuyInfo.productCode = productCode
        miBuyInfo.count = count
        // A random UUID gives each order its own cpOrderId, which ends up in the stored receipt.
        miBuyInfo.cpOrderId = UUID.randomUUID().toString()
        return miBuyInfo
    }

    internal fun getXiaomiUid() : String? {
        val accountInfo = MiCommplatform.getInstance().miAccountInfo
        // Null when the SDK has no account info; otherwise the inner return exits with the
        // account's uid.
        return accountInfo?.let {  return it.uid }
    }

    override fun finishPayProcess(resultCode: Int) {
    }

    override fun finishLoginProcess(p0: Int, p1: MiAccountInfo?) {
    }
}
