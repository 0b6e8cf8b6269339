// Stand-in for the Amazon Appstore IAP SDK's UserDataResponse (shrunk name com.amazon.device.iap.d.k), not served by Maven Central.
package com.amazon.device.iap.d

class k(private val requestId: i, private val status: a, private val userData: j) {
    enum class a { SUCCESSFUL, FAILED, NOT_SUPPORTED }

    /** requestStatus */
    fun b(): a = status
    /** userData */
    fun c(): j = userData

    override fun toString() = "UserDataResponse($requestId, $status, $userData)"
}
