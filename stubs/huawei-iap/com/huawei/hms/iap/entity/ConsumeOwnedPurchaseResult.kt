// Stand-in for Huawei HMS IAP's ConsumeOwnedPurchaseResult (com.huawei.hms:iap), not served by Maven Central.
package com.huawei.hms.iap.entity

import com.huawei.hms.support.api.client.Status

class ConsumeOwnedPurchaseResult(val returnCode: Int, val errMsg: String?, val status: Status)
