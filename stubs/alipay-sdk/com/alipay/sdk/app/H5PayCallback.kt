// Stand-in for Alipay SDK's H5PayCallback (com.alipay.sdk.app), not served by Maven Central.
package com.alipay.sdk.app

import com.alipay.sdk.util.H5PayResultModel

fun interface H5PayCallback {
    fun onPayResult(result: H5PayResultModel)
}
