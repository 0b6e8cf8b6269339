// Stand-in for Xiaomi game center SDK's MiCommplatform (com.xiaomi.gamecenter.sdk), not served by Maven Central.
package com.xiaomi.gamecenter.sdk

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo

/**
 * No Xiaomi account is signed in, and a payment ends unpaid: the listener hears PAY_CANCELED on
 * the main thread.
 */
class MiCommplatform private constructor() {

    val miAccountInfo: MiAccountInfo? = null

    fun miUniPay(activity: Activity, buyInfo: MiBuyInfo, listener: OnPayProcessListener) {
        Handler(Looper.getMainLooper()).post { listener.finishPayProcess(PAY_CANCELED) }
    }

    companion object {
        const val PAY_CANCELED = -18004

        private val instance = MiCommplatform()

        @JvmStatic
        fun getInstance() = instance

        @JvmStatic
        fun isIsLoggedIn(): Boolean = instance.miAccountInfo != null
    }
}
