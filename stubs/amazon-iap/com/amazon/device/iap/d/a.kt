// Stand-in for the Amazon Appstore IAP SDK's CoinsReward (shrunk name com.amazon.device.iap.d.a), not served by Maven Central.
package com.amazon.device.iap.d

class a(private val amount: Int) {
    /** amount */
    fun a(): Int = amount
}
