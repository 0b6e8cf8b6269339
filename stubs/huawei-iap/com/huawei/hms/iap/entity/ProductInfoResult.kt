// Stand-in for Huawei HMS IAP's ProductInfoResult (com.huawei.hms:iap), not served by Maven Central.
package com.huawei.hms.iap.entity

class ProductInfoResult(val productInfoList: List<ProductInfo> = emptyList())
