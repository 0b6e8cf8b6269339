// Stand-in for Huawei HMS IAP's OwnedPurchasesReq (com.huawei.hms:iap), not served by Maven Central.
package com.huawei.hms.iap.entity

class OwnedPurchasesReq {
    var priceType: Int = 0
    var continuationToken: String? = null
}
