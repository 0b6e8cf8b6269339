// Stand-in for Huawei HMS IAP's ConsumeOwnedPurchaseReq (com.huawei.hms:iap), not served by Maven Central.
package com.huawei.hms.iap.entity

class ConsumeOwnedPurchaseReq {
    var purchaseToken: String? = null
}
