// Stand-in for Huawei HMS IAP's ProductInfo (com.huawei.hms:iap), not served by Maven Central.
package com.huawei.hms.iap.entity

class ProductInfo {
    var productId: String = ""
    var priceType: Int = 0
    var price: String = ""
    var microsPrice: Long = 0
    var originalLocalPrice: String = ""
    var originalMicroPrice: Long = 0
    var currency: String = ""
    var productName: String = ""
    var productDesc: String = ""
    var subPeriod: String = ""
    var subSpecialPrice: String = ""
    var subSpecialPriceMicros: Long = 0
    var subSpecialPeriod: String = ""
    var subSpecialPeriodCycles: Int = 0
    var subFreeTrialPeriod: String = ""
    var subGroupId: String = ""
    var subGroupTitle: String = ""
    var subProductLevel: Int = 0
}
