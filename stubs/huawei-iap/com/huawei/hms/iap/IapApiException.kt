// Stand-in for Huawei HMS IAP's IapApiException (com.huawei.hms:iap), not served by Maven Central.
package com.huawei.hms.iap

import com.huawei.hms.support.api.client.Status

class IapApiException(val status: Status) : Exception(status.statusMessage) {
    val statusCode: Int get() = status.statusCode
}
