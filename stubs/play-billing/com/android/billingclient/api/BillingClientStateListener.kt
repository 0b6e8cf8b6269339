// Stand-in for Play Billing's BillingClientStateListener (com.android.billingclient:billing), not served by Maven Central.
package com.android.billingclient.api

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}
