// Stand-in for Huawei HMS IAP's IsEnvReadyResult (com.huawei.hms:iap), not served by Maven Central.
package com.huawei.hms.iap.entity

class IsEnvReadyResult(
    val accountFlag: Int = 0,
    val carrierId: String? = null,
    val country: String? = null,
)
