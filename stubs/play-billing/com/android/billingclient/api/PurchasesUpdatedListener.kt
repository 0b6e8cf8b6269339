// Stand-in for Play Billing's PurchasesUpdatedListener (com.android.billingclient:billing), not served by Maven Central.
package com.android.billingclient.api

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?)
}
