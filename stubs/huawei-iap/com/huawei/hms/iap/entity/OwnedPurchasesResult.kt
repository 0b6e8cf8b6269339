// Stand-in for Huawei HMS IAP's OwnedPurchasesResult (com.huawei.hms:iap), not served by Maven Central.
package com.huawei.hms.iap.entity

class OwnedPurchasesResult(
    val itemList: List<String> = emptyList(),
    val inAppPurchaseDataList: List<String>? = emptyList(),
    val inAppSignature: List<String> = emptyList(),
    val continuationToken: String? = null,
)
