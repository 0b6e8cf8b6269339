// Stand-in for Huawei HMS IAP's OrderStatusCode (com.huawei.hms:iap), not served by Maven Central.
package com.huawei.hms.iap.entity

object OrderStatusCode {
    const val ORDER_STATE_SUCCESS = 0
    const val ORDER_STATE_FAILED = -1
    const val ORDER_STATE_CANCEL = 60000
    const val ORDER_HWID_NOT_LOGIN = 60050
    const val ORDER_PRODUCT_OWNED = 60051
    const val ORDER_PRODUCT_NOT_OWNED = 60052
}
