// Stand-in for Play Billing's ProductDetailsResponseListener (com.android.billingclient:billing), not served by Maven Central.
package com.android.billingclient.api

fun interface ProductDetailsResponseListener {
    fun onProductDetailsResponse(billingResult: BillingResult, productDetails: MutableList<ProductDetails>)
}
