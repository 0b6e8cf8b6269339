// Stand-in for Alipay SDK's PayTask (com.alipay.sdk.app), not served by Maven Central.
package com.alipay.sdk.app

import android.app.Activity

/**
 * Without the Alipay app no page is taken over: every URL is left to the web view.
 */
class PayTask(private val activity: Activity) {
    fun payInterceptorWithUrl(url: String, isShowPayLoading: Boolean, callback: H5PayCallback): Boolean = false
}
