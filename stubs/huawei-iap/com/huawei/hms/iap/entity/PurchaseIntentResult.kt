// Stand-in for Huawei HMS IAP's PurchaseIntentResult (com.huawei.hms:iap), not served by Maven Central.
package com.huawei.hms.iap.entity

import com.huawei.hms.support.api.client.Status

class PurchaseIntentResult(val status: Status)
