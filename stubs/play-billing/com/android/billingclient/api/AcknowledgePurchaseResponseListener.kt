// Stand-in for Play Billing's AcknowledgePurchaseResponseListener (com.android.billingclient:billing), not served by Maven Central.
package com.android.billingclient.api

fun interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(billingResult: BillingResult)
}
