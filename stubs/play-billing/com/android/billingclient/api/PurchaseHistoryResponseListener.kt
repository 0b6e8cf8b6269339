// Stand-in for Play Billing's PurchaseHistoryResponseListener (com.android.billingclient:billing), not served by Maven Central.
package com.android.billingclient.api

fun interface PurchaseHistoryResponseListener {
    fun onPurchaseHistoryResponse(billingResult: BillingResult, purchases: MutableList<PurchaseHistoryRecord>?)
}
