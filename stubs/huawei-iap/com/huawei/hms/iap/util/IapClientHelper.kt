// Stand-in for Huawei HMS IAP's IapClientHelper (com.huawei.hms:iap), not served by Maven Central.
package com.huawei.hms.iap.util

import android.content.Intent
import com.huawei.hms.iap.entity.OrderStatusCode

object IapClientHelper {
    /**
     * A missing intent or code counts as a failed order.
     */
    @JvmStatic
    fun parseRespCodeFromIntent(data: Intent?): Int =
        data?.getIntExtra("returnCode", OrderStatusCode.ORDER_STATE_FAILED) ?: OrderStatusCode.ORDER_STATE_FAILED

    @JvmStatic
    fun parseRespMessageFromIntent(data: Intent?): String? = data?.getStringExtra("errMsg")
}
