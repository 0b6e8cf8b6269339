// Stand-in for Huawei HMS IAP's Iap entry point (com.huawei.hms:iap), not served by Maven Central.
package com.huawei.hms.iap

import android.app.Activity

object Iap {
    @JvmStatic
    fun getIapClient(activity: Activity): IapClient = IapClientImpl
}
