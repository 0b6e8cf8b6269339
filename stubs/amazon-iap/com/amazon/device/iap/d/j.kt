// Stand-in for the Amazon Appstore IAP SDK's UserData (shrunk name com.amazon.device.iap.d.j), not served by Maven Central.
package com.amazon.device.iap.d

class j(private val userId: String?, private val marketplace: String?) {
    /** marketplace */
    fun a(): String? = marketplace
    /** userId */
    fun c(): String? = userId

    override fun toString() = "UserData(userId=$userId, marketplace=$marketplace)"
}
