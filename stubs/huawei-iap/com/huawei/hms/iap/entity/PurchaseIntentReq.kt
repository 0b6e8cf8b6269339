// Stand-in for Huawei HMS IAP's PurchaseIntentReq (com.huawei.hms:iap), not served by Maven Central.
package com.huawei.hms.iap.entity

class PurchaseIntentReq {
    var productId: String? = null
    var priceType: Int = 0
    var developerPayload: String? = null
}
