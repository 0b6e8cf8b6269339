// Stand-in for Huawei HMS IAP's ProductInfoReq (com.huawei.hms:iap), not served by Maven Central.
package com.huawei.hms.iap.entity

class ProductInfoReq {
    var priceType: Int = 0
    var productIds: List<String> = emptyList()
}
