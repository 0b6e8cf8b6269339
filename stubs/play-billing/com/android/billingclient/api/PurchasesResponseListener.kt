// Stand-in for Play Billing's PurchasesResponseListener (com.android.billingclient:billing), not served by Maven Central.
package com.android.billingclient.api

fun interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(billingResult: BillingResult, purchaseList: MutableList<Purchase>)
}
