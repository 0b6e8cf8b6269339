// Stand-in for Play Billing's BillingResult (com.android.billingclient:billing), not served by Maven Central.
package com.android.billingclient.api

class BillingResult private constructor(val responseCode: Int, val debugMessage: String) {

    class Builder internal constructor() {
        private var responseCode = BillingClient.BillingResponseCode.OK
        private var debugMessage = ""

        fun setResponseCode(responseCode: Int) = apply { this.responseCode = responseCode }
        fun setDebugMessage(debugMessage: String) = apply { this.debugMessage = debugMessage }
        fun build() = BillingResult(responseCode, debugMessage)
    }

    override fun toString() = "BillingResult($responseCode, $debugMessage)"

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()

        internal fun of(responseCode: Int, debugMessage: String) =
            newBuilder().setResponseCode(responseCode).setDebugMessage(debugMessage).build()
    }
}
