// Stand-in for Huawei HMS IAP's PurchaseResultInfo (com.huawei.hms:iap), not served by Maven Central.
package com.huawei.hms.iap.entity

class PurchaseResultInfo {
    var returnCode: Int = OrderStatusCode.ORDER_STATE_FAILED
    var errMsg: String = ""
    var inAppPurchaseData: String = ""
    var inAppDataSignature: String = ""
}
