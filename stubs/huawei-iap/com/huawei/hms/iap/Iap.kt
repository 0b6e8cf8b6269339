// Stand-in for Huawei HMS IAP's Iap entry point (com.huawei.hms:iap), not served by Maven Central.
package com.huawei.hms.iap

import android.app.Activity

object Iap {
    /** The products the app lists in AppGallery; empty until a test fills it. */
    val catalog = mutableListOf<com.huawei.hms.iap.entity.ProductInfo>()

    @JvmStatic
    fun getIapClient(activity: Activity): IapClient = IapClientImpl
}
