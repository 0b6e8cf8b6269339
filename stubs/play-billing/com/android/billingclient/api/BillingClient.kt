// Stand-in for Play Billing's BillingClient (com.android.billingclient:billing), not served by Maven Central.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

/**
 * Connects at once and answers like a Play account that owns nothing: product queries return the
 * products of [catalog] that they ask for, purchase queries return empty lists, consume and
 * acknowledge find nothing owned, and a launched purchase flow ends unpaid (USER_CANCELED) without a
 * purchase.
 */
class BillingClient private constructor(private val listener: PurchasesUpdatedListener?) {

    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
        const val SERVICE_UNAVAILABLE = 2
        const val BILLING_UNAVAILABLE = 3
        const val ITEM_UNAVAILABLE = 4
        const val DEVELOPER_ERROR = 5
        const val ERROR = 6
        const val ITEM_ALREADY_OWNED = 7
        const val ITEM_NOT_OWNED = 8
    }

    object ConnectionState {
        const val DISCONNECTED = 0
        const val CONNECTED = 2
        const val CLOSED = 3
    }

    object ProductType {
        const val INAPP = "inapp"
        const val SUBS = "subs"
    }

    object FeatureType {
        const val SUBSCRIPTIONS = "subscriptions"
        const val SUBSCRIPTIONS_UPDATE = "subscriptionsUpdate"
        const val PRICE_CHANGE_CONFIRMATION = "priceChangeConfirmation"
        const val IN_APP_MESSAGING = "inAppMessaging"
        const val PRODUCT_DETAILS = "productDetails"
    }

    class Builder internal constructor(private val context: Context) {
        private var listener: PurchasesUpdatedListener? = null
        fun enablePendingPurchases() = this
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        fun build() = BillingClient(listener)
    }

    var connectionState: Int = ConnectionState.DISCONNECTED
        private set

    val isReady: Boolean
        get() = connectionState == ConnectionState.CONNECTED

    private val ok get() = BillingResult.of(BillingResponseCode.OK, "")

    private fun notConnected(): BillingResult? =
        if (isReady) null else BillingResult.of(BillingResponseCode.SERVICE_UNAVAILABLE, "Billing client is not connected")

    fun startConnection(listener: BillingClientStateListener) {
        connectionState = ConnectionState.CONNECTED
        listener.onBillingSetupFinished(ok)
    }

    fun endConnection() {
        connectionState = ConnectionState.CLOSED
    }

    fun isFeatureSupported(feature: String): BillingResult = notConnected() ?: ok

    fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
        val asked = params.productList.map { it.productId to it.productType }
        listener.onProductDetailsResponse(notConnected() ?: ok,
            if (isReady) catalog.filter { (it.productId to it.productType) in asked }.toMutableList() else mutableListOf())
    }

    fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) {
        listener.onQueryPurchasesResponse(notConnected() ?: ok, mutableListOf())
    }

    fun queryPurchaseHistoryAsync(params: QueryPurchaseHistoryParams, listener: PurchaseHistoryResponseListener) {
        listener.onPurchaseHistoryResponse(notConnected() ?: ok, mutableListOf())
    }

    /**
     * The flow starts (OK) and the purchases listener then hears that it ended without payment.
     */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        notConnected()?.let { return it }
        Handler(Looper.getMainLooper()).post {
            listener?.onPurchasesUpdated(BillingResult.of(BillingResponseCode.USER_CANCELED, "No payment was made"), null)
        }
        return ok
    }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        listener.onAcknowledgePurchaseResponse(notConnected() ?: BillingResult.of(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned"))
    }

    fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) {
        listener.onConsumeResponse(notConnected() ?: BillingResult.of(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned"), params.purchaseToken)
    }

    companion object {
        /** The products the app's Play console lists; empty until a test fills it. */
        val catalog = mutableListOf<ProductDetails>()

        @JvmStatic
        fun newBuilder(context: Context) = Builder(context)
    }
}
