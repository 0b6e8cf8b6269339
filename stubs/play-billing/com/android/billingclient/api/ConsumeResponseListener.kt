// Stand-in for Play Billing's ConsumeResponseListener (com.android.billingclient:billing), not served by Maven Central.
package com.android.billingclient.api

fun interface ConsumeResponseListener {
    fun onConsumeResponse(billingResult: BillingResult, purchaseToken: String)
}
