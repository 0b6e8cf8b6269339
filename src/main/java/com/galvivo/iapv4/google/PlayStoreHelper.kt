/*
 * Wraps the Google Play Billing client so that callers can query products and purchases, buy
 * items, and acknowledge or consume purchases through suspend functions and callbacks. Each
 * callback API is bridged with suspendCancellableCoroutine, and every resume is guarded by
 * isActive so the continuation resumes at most once. All calls share one lazily built
 * BillingClient. Before each query, the code checks isReady and isConnected, and it reconnects
 * through awaitStartConnection when either is false. purchaseFlow stores the caller's listener in
 * purchaseListener, and the client's purchase-update callback delivers the result to it exactly
 * once. When no flow is waiting, that callback calls purchaseUpdateListener instead.
 */
package com.galvivo.iapv4.google

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetailsResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryRecord
import com.android.billingclient.api.PurchaseHistoryResponseListener
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchaseHistoryParams
import com.android.billingclient.api.QueryPurchasesParams
import com.galvivo.analytics.logger.LoggerImpl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume

/**
 * activity is used to build the BillingClient. purchaseUpdateListener takes no arguments and runs
 * on the main dispatcher whenever purchases update while no purchase flow is waiting for a result.
 */
internal class PlayStoreHelper(
    private val activity: Activity,
    private val purchaseUpdateListener: () -> Unit
) {

    /**
     * This is null until the client getter first runs. It is set back to null when the connection
     * is found disconnected or closed, when setup fails or the service disconnects, and in
     * onDestroy; the next access of client then builds a fresh instance.
     */
    private var billingClient: BillingClient? = null
    private val defaultDispatcher = Dispatchers.Default
    private val mainDispatcher = Dispatchers.Main
    /**
     * This holds the listener of the purchase flow in progress. It is set only after
     * launchBillingFlow returns OK, and it is cleared as soon as a result is delivered, either by
     * the purchase-update callback or by the onResume timeout. A second purchaseFlow that launches
     * before the first finishes replaces it, so the earlier listener is never called.
     */
    private var purchaseListener: ((BillingResult, Purchase?) -> Unit)? = null
    /**
     * The delayed check posted in onResume reads this flag when it runs, not when it is posted.
     */
    private var isPause: Boolean = false
    /**
     * This is true only after a setup callback reported OK. Queries treat it, together with
     * client.isReady, as the precondition for skipping a reconnect.
     */
    private var isConnected: Boolean = false

    fun onPause() {
        isPause = true
    }

    /**
     * Each onResume that finds a pending listener posts its own delayed check. The check reads
     * isPause and purchaseListener again when it fires. If the app paused again within the 5000
     * ms, or the update callback already delivered the result and cleared the listener, nothing
     * happens. Otherwise the listener receives an ERROR result with a null purchase.
     */
    fun onResume() {
        isPause = false
        if (purchaseListener != null) {
            // A purchase still pending 5 seconds after returning to the app is failed as a timeout
            val handler = Handler(Looper.getMainLooper())
            handler.postDelayed({
                if (isPause.not()) {
                    purchaseListener?.let {
                        val result = BillingResult.newBuilder()
                            .setResponseCode(BillingClient.BillingResponseCode.ERROR)
                            .setDebugMessage("PlayStoreHelper onResume purchase failed, timeout")
                            .build()

                        LoggerImpl.w("[HiveIAP] PlayStoreHelper onResume purchase failed, timeout")
                        it.invoke(result, null)
                        // Clearing the field means a purchase update arriving later for this flow
                        // goes to purchaseUpdateListener rather than to the listener that was
                        // already failed.
                        purchaseListener = null
                    }
                }
            }, 5000L)
        }
    }

    // Recreates the billing client when the current one is disconnected or closed
    private val client: BillingClient
        get() {
            // Both comparisons use safe calls, so when billingClient is null neither matches and
            // execution falls through to building a new client.
            if (billingClient?.connectionState == BillingClient.ConnectionState.DISCONNECTED || billingClient?.connectionState == BillingClient.ConnectionState.CLOSED) {
                billingClient = null
            }

            billingClient?.let { return it }

            // Pending purchases are enabled on the builder, so purchases that complete later are
            // still reported through the listener set below.
            val newBillingClient = BillingClient.newBuilder(activity)
                .enablePendingPurchases()
                .setListener { billingResult, purchases ->
                    CoroutineScope(defaultDispatcher).launch {
                        LoggerImpl.i("[HiveIAP] PlayStoreHelper billingResult: ${billingResult.responseCode} (${billingResult.debugMessage})")
                        val code = billingResult.responseCode
                        // The listener is read once here, before the switch to main. The branch
                        // chosen is therefore the one matching the flow that was pending when the
                        // update arrived.
                        val listener = purchaseListener
                        if (listener != null) {
                            // Result of a purchase started by purchaseFlow
                            withContext(mainDispatcher) {
                                if (code == BillingClient.BillingResponseCode.OK && purchases != null) {
                                    purchases?.forEach {
                                        LoggerImpl.dL("[HiveIAP] PlayStoreHelper Billing State Updated $it")
                                        LoggerImpl.dR("[HiveIAP] PlayStoreHelper Billing State Updated ")
                                    }
                                    // Only the first purchase in the list is passed on, and only
                                    // when the code is OK and the list is non-null. Any other
                                    // code, such as a user cancel, gives the listener a null
                                    // purchase.
                                    listener.invoke(billingResult, purchases!!.first())
                                } else {
                                    listener.invoke(billingResult, null)
                                }
                                // The listener is cleared after every delivery, whatever the
                                // response code, so each flow's listener is called once.
                                purchaseListener = null
                            }
                        } else {
                            // Purchase updated outside of a purchase flow, e.g. a promotion purchase
                            if (code == BillingClient.BillingResponseCode.OK && purchases != null) {
                                purchases?.forEach {
                                    LoggerImpl.iL("[HiveIAP] PlayStoreHelper PurchaseUpdated queued interwork://iap/iapupdated : $it")
                                    LoggerImpl.iR("[HiveIAP] PlayStoreHelper PurchaseUpdated queued interwork://iap/iapupdated")
                                }
                            }

                            // This callback is called for every response code, including failures
                            // and a null list. Because it receives no data, the receiver has to
                            // query purchases itself to see what changed.
                            withContext(mainDispatcher) {
                                purchaseUpdateListener()
                            }
                        }
                    }
                }
                .build()

            billingClient = newBillingClient
            return newBillingClient
        }

    /**
     * The coroutine runs on the main dispatcher, like startConnection and launchBillingFlow.
     * Nulling the field makes the next access of client build a new client instead of reusing the
     * ended one.
     */
    fun onDestroy() {
        CoroutineScope(mainDispatcher).launch {
            billingClient?.endConnection()
            billingClient = null
        }
    }

    /**
     * This suspends until setup finishes, the service disconnects, or starting throws. It returns
     * true only when setup reports OK, and false in every other case. startConnection is issued
     * from the main dispatcher, and reading client here may itself create a new BillingClient.
     */
    suspend fun awaitStartConnection(): Boolean {
        LoggerImpl.i("[HiveIAP] PlayStoreHelper awaitStartConnection")
        return suspendCancellableCoroutine<Boolean> { continuation ->
            CoroutineScope(mainDispatcher).launch {
                try {
                    client.startConnection(object : BillingClientStateListener {
                        override fun onBillingSetupFinished(billingResult: BillingResult) {
                            LoggerImpl.d("[HiveIAP] PlayStoreHelper setup Result: ${billingResult.responseCode} (${billingResult.debugMessage})")

                            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                                // These feature checks are only logged. They do not change the
                                // returned value or isConnected.
                                val productDetails =
                                    client.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS)
                                        .responseCode == BillingClient.BillingResponseCode.OK
                                val subscriptions =
                                    client.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS)
                                        .responseCode == BillingClient.BillingResponseCode.OK
                                val subscriptionsUpdate =
                                    client.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS_UPDATE)
                                        .responseCode == BillingClient.BillingResponseCode.OK
                                val priceChangeConfirmation =
                                    client.isFeatureSupported(BillingClient.FeatureType.PRICE_CHANGE_CONFIRMATION)
                                        .responseCode == BillingClient.BillingResponseCode.OK
                                val inAppMessaging =
                                    client.isFeatureSupported(BillingClient.FeatureType.IN_APP_MESSAGING)
                                        .responseCode == BillingClient.BillingResponseCode.OK

                                LoggerImpl.d(
                                    "[HiveIAP] PlayStoreHelper isSupported?" +
                                            "\n    PRODUCT_DETAILS : $productDetails" +
                                            "\n    SUBSCRIPTIONS : $subscriptions" +
                                            "\n    SUBSCRIPTIONS_UPDATE : $subscriptionsUpdate" +
                                            "\n    PRICE_CHANGE_CONFIRMATION : $priceChangeConfirmation" +
                                            "\n    IN_APP_MESSAGING : $inAppMessaging" +
                                            "\n"
                                )

                                // isConnected is set before resuming, so the caller's code after
                                // awaitStartConnection already sees the connected state.
                                isConnected = true
                                if (continuation.isActive) {
                                    continuation.resume(true)
                                }
                            } else {
                                LoggerImpl.e("[HiveIAP] PlayStoreHelper connecting failed")
                                isConnected = false
                                // A failed setup ends and drops this client, so the next reconnect
                                // attempt starts from a newly built client rather than this one.
                                billingClient?.endConnection()
                                billingClient = null
                                if (continuation.isActive) {
                                    continuation.resume(false)
                                }
                            }
                        }

                        // This can fire long after a successful setup. In that case the
                        // continuation is no longer active, so only the state reset happens, and
                        // the next query sees isConnected false and reconnects.
                        override fun onBillingServiceDisconnected() {
                            LoggerImpl.w("[HiveIAP] PlayStoreHelper onBillingServiceDisconnected")
                            isConnected = false
                            billingClient?.endConnection()
                            billingClient = null
                            if (continuation.isActive) {
                                continuation.resume(false)
                            }
                        }
                    })
                } catch (t: Throwable) {
                    // This catches exceptions thrown while building the client or calling
                    // startConnection. They are treated the same as a failed setup.
                    LoggerImpl.e("[HiveIAP] PlayStoreHelper connecting exception : $t")
                    isConnected = false
                    billingClient?.endConnection()
                    billingClient = null
                    if (continuation.isActive) {
                        continuation.resume(false)
                    }
                }
            }
        }
    }

    /**
     * On reconnect failure this returns SERVICE_UNAVAILABLE with a null list. On OK it returns the
     * library's list, which may be empty. On any other code it returns that result with a null
     * list, so callers must check the list for null, not only the code.
     */
    suspend fun queryPurchasesAsync(productType: String): Pair<BillingResult, List<Purchase>?> {
        LoggerImpl.i("[HiveIAP] PlayStoreHelper queryPurchasesAsync")
        // Reading client here can build a new, not yet ready client. That makes isReady false and
        // forces awaitStartConnection.
        if (client.isReady.not() || isConnected.not()) {
            if (awaitStartConnection().not()) {
                LoggerImpl.e("[HiveIAP] PlayStoreHelper queryPurchasesAsync reconnect failed")
                val reconnectFailedResult = BillingResult.newBuilder()
                    .setResponseCode(BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE)
                    .setDebugMessage("PlayStoreHelper queryPurchasesAsync reconnect failed")
                    .build()

                return reconnectFailedResult to null
            }
        }

        return suspendCancellableCoroutine { continuation ->
            client.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(productType).build(),
                object : PurchasesResponseListener {
                    override fun onQueryPurchasesResponse(
                        billingResult: BillingResult,
                        purchaseList: MutableList<Purchase>
                    ) {
                        LoggerImpl.d("HiveIAP] PlayStoreHelper queryPurchasesAsync Result: ${billingResult.responseCode} (${billingResult.debugMessage})")
                        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                            if (continuation.isActive)
                                continuation.resume(billingResult to purchaseList)
                        } else {
                            if (continuation.isActive)
                                continuation.resume(billingResult to null)
                        }
                    }
                }
            )
        }
    }

    /**
     * This fixes the product type to SUBS. The result is null on any failure.
     */
    suspend fun awaitQuerySubsProductDetails(productIdList: ArrayList<String>): List<ProductDetails>? {
        return queryProductDetailsAsync(productIdList, BillingClient.ProductType.SUBS)
    }

    /**
     * This fixes the product type to INAPP. The result is null on any failure.
     */
    suspend fun awaitQueryConsumableProductDetails(productIdList: ArrayList<String>): List<ProductDetails>? {
        return queryProductDetailsAsync(productIdList, BillingClient.ProductType.INAPP)
    }

    /**
     * The result is null when reconnecting fails, when the response code is not OK, or when the
     * query call throws. An OK response returns the library's list, which can be shorter than
     * productIdList if some ids are unknown.
     */
    private suspend fun queryProductDetailsAsync(
        productIdList: ArrayList<String>,
        productType: String
    ): List<ProductDetails>? {
        LoggerImpl.i("[HiveIAP] PlayStoreHelper queryProductDetailsAsync ProductType: ($productType)")
        if (client.isReady.not() || isConnected.not()) {
            if (awaitStartConnection().not()) {
                LoggerImpl.e("[HiveIAP] PlayStoreHelper queryProductDetailsAsync reconnect failed")
                return null
            }
        }

        // Each id becomes one Product entry with the same type. For example, ["a", "b"] with INAPP
        // gives two entries, both of type INAPP. Duplicate ids are passed through unchanged.
        val productList = productIdList.map { productId ->
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId(productId)
                .setProductType(productType)
                .build()
        }

        val queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
            .setProductList(productList)
            .build()

        return suspendCancellableCoroutine { continuation ->
            try {
                client.queryProductDetailsAsync(queryProductDetailsParams,
                    object : ProductDetailsResponseListener {
                        override fun onProductDetailsResponse(
                            billingResult: BillingResult,
                            productDetails: MutableList<ProductDetails>
                        ) {
                            LoggerImpl.d("[HiveIAP] PlayStoreHelper queryProductDetailsAsync Result: ${billingResult.responseCode} (${billingResult.debugMessage})")
                            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                                if (continuation.isActive)
                                    continuation.resume(productDetails)
                            } else {
                                if (continuation.isActive)
                                    continuation.resume(null)
                            }
                        }
                    })
            } catch (t: Throwable) {
                LoggerImpl.e("[HiveIAP] PlayStoreHelper queryProductDetailsAsync exception: $t")
                if (continuation.isActive)
                    continuation.resume(null)
            }
        }
    }

    /**
     * This returns immediately and reports only through listener. The reconnect-failure result is
     * delivered on a default-dispatcher thread. Launch failures and exceptions are delivered on
     * the main dispatcher. A successful launch defers the outcome to the purchase-update callback
     * or the onResume timeout.
     */
    fun purchaseFlow(
        activity: Activity,
        productDetails: ProductDetails,
        oldPurchase: Purchase?,
        obfuscatedAccountId: String?,
        listener: (BillingResult, Purchase?) -> Unit
    ) {

        LoggerImpl.i("[HiveIAP] PlayStoreHelper purchaseFlow: $productDetails\n    oldPurchase: ${oldPurchase}")

        CoroutineScope(defaultDispatcher).launch {
            // The reconnect check runs inside the coroutine, so a slow connection never blocks the
            // calling thread.
            if (client.isReady.not() || isConnected.not()) {
                if (awaitStartConnection().not()) {
                    LoggerImpl.e("[HiveIAP] PlayStoreHelper purchaseFlow reconnect failed")
                    val reconnectFailedResult = BillingResult.newBuilder()
                        .setResponseCode(BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE)
                        .setDebugMessage("PlayStoreHelper purchaseFlow reconnect failed")
                        .build()

                    listener(reconnectFailedResult, null)
                    return@launch
                }
            }

            // Each flow buys exactly one product, built from the given ProductDetails.
            val productDetailsParamsList =
                listOf(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails).apply {
                            // Subscriptions are bought with the first offer's token
                            val offerToken = productDetails.subscriptionOfferDetails?.get(0)?.offerToken
                            // For INAPP products no offer token is set, even if one is present.
                            // For SUBS, the token is set only when the first offer exists and has
                            // a non-null token.
                            if (productDetails.productType == BillingClient.ProductType.SUBS && offerToken != null) {
                                setOfferToken(offerToken)
                            }
                        }
                        .build()
                )

            val billingFlowParamsBuilder = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)

            // Passing oldPurchase turns the flow into a subscription replacement. The old purchase
            // token is used with the IMMEDIATE_WITH_TIME_PRORATION mode.
            oldPurchase?.let {
                billingFlowParamsBuilder.setSubscriptionUpdateParams(
                    BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                        .setOldPurchaseToken(it.purchaseToken)
                        .setReplaceProrationMode(
                            BillingFlowParams.ProrationMode.IMMEDIATE_WITH_TIME_PRORATION
                        )
                        .build()
                )
            }

            // The account id is added to the params only when it is non-null; otherwise the
            // builder's default is kept.
            obfuscatedAccountId?.let {
                billingFlowParamsBuilder.setObfuscatedAccountId(it)
            }

            val billingFlowParams = billingFlowParamsBuilder.build()
            // The Play Billing library expects launchBillingFlow to be called on the UI thread,
            // which is why this block switches to the main dispatcher.
            withContext(mainDispatcher) {
                try {
                    val billingResult = client.launchBillingFlow(activity, billingFlowParams)
                    LoggerImpl.d("HiveIAP] PlayStoreHelper purchaseFlow launchBillingFlow Result: ${billingResult.responseCode} (${billingResult.debugMessage})")

                    // OK only means the billing screen was launched, not that the purchase
                    // succeeded. The listener is stored only in that case, so a failed launch does
                    // not leave a listener waiting for an update that will not come.
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        purchaseListener = listener
                    } else {
                        listener(billingResult, null)
                    }

                } catch (t: Throwable) {
                    LoggerImpl.e("[HiveIAP] PlayStoreHelper purchaseFlow launchBillingFlow exception: $t")

                    // Any exception from launching is reported as BILLING_UNAVAILABLE with a null
                    // purchase.
                    val reconnectFailedResult = BillingResult.newBuilder()
                        .setResponseCode(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE)
                        .setDebugMessage("PlayStoreHelper purchaseFlow launchBillingFlow exception")
                        .build()

                    listener(reconnectFailedResult, null)
                }
            }
        }
    }

    /**
     * This looks up a SUBS purchase for productId and acknowledges its token. It returns the
     * acknowledge result paired with that purchase, or ITEM_NOT_OWNED with null when no purchase
     * is found. The found purchase can be rebuilt from history by awaitFindPurchase.
     */
    suspend fun awaitAcknowledgePurchase(productId: String): Pair<BillingResult, Purchase?> {
        LoggerImpl.i("[HiveIAP] PlayStoreHelper awaitAcknowledgePurchase: $productId")
        return suspendCancellableCoroutine<Pair<BillingResult, Purchase?>> { continuation ->
            CoroutineScope(defaultDispatcher).launch {
                val purchase = awaitFindPurchase(productId, BillingClient.ProductType.SUBS)
                if (purchase != null) {
                    val param = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.purchaseToken)
                        .build()
                    // There is no separate reconnect check here, because awaitFindPurchase has
                    // already connected, or has returned null, before this point.
                    client.acknowledgePurchase(param, object : AcknowledgePurchaseResponseListener {
                        override fun onAcknowledgePurchaseResponse(billingResult: BillingResult) {
                            LoggerImpl.i("[HiveIAP] PlayStoreHelper awaitAcknowledgePurchase Result: ${billingResult.responseCode} (${billingResult.debugMessage})")
                            if (continuation.isActive)
                                continuation.resume(billingResult to purchase)
                        }

                    })
                } else {
                    val result = BillingResult.newBuilder()
                        .setResponseCode(BillingClient.BillingResponseCode.ITEM_NOT_OWNED)
                        .setDebugMessage("PlayStoreHelper awaitAcknowledgePurchase item not owned: $productId")
                        .build()
                    if (continuation.isActive)
                        continuation.resume(result to null)
                }
            }
        }
    }

    /**
     * This mirrors awaitAcknowledgePurchase for INAPP products. It consumes the found purchase's
     * token and pairs the consume result with that purchase, or returns ITEM_NOT_OWNED with null
     * when nothing matches.
     */
    suspend fun awaitConsumePurchase(productId: String): Pair<BillingResult, Purchase?> {
        LoggerImpl.i("[HiveIAP] PlayStoreHelper awaitConsumePurchase: $productId")
        return suspendCancellableCoroutine<Pair<BillingResult, Purchase?>> { continuation ->
            CoroutineScope(defaultDispatcher).launch {
                val purchase = awaitFindPurchase(productId, BillingClient.ProductType.INAPP)
                if (purchase != null) {
                    val consumeParams = ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.purchaseToken)
                        .build()
                    client.consumeAsync(consumeParams, object : ConsumeResponseListener {
                        // The second parameter is ignored. The purchase found by the lookup is
                        // returned instead.
                        override fun onConsumeResponse(billingResult: BillingResult, p1: String) {
                            LoggerImpl.i("[HiveIAP] PlayStoreHelper awaitConsumePurchase Result: ${billingResult.responseCode} (${billingResult.debugMessage})")
                            if (continuation.isActive)
                                continuation.resume(billingResult to purchase)
                        }

                    })
                } else {
                    val result = BillingResult.newBuilder()
                        .setResponseCode(BillingClient.BillingResponseCode.ITEM_NOT_OWNED)
                        .setDebugMessage("PlayStoreHelper awaitConsumePurchase item not owned: $productId")
                        .build()
                    if (continuation.isActive)
                        continuation.resume(result to null)
                }
            }
        }
    }

    /**
     * Active purchases are searched first, then purchase history, both filtered by productType.
     * The result is null when reconnecting fails, when neither source has a match, or when the
     * history call throws.
     */
    private suspend fun awaitFindPurchase(productId: String, productType: String): Purchase? {
        LoggerImpl.d("[HiveIAP] PlayStoreHelper awaitFindPurchase: $productId")

        return suspendCancellableCoroutine<Purchase?> { continuation ->
            CoroutineScope(defaultDispatcher).launch {
                if (client.isReady.not() || isConnected.not()) {
                    if (awaitStartConnection().not()) {
                        LoggerImpl.e("[HiveIAP] PlayStoreHelper findPurchase reconnect failed")
                        if (continuation.isActive)
                            continuation.resume(null)
                        return@launch
                    }
                }

                val purchased = try {
                    // A purchase matches only by its first product id. A non-OK query yields a
                    // null list, so the search falls through to history, just as it does when
                    // nothing matches.
                    queryPurchasesAsync(productType).second?.firstOrNull {
                        it.products[0] == productId
                    }
                } catch (t: Throwable) {
                    // Falls back to the purchase history below
                    null
                }

                if (purchased != null) {
                    LoggerImpl.d("[HiveIAP] PlayStoreHelper awaitFindPurchase find on queryPurchases: $productId")
                    if (continuation.isActive)
                        continuation.resume(purchased)
                    return@launch
                }

                try {
                    client.queryPurchaseHistoryAsync(
                        QueryPurchaseHistoryParams.newBuilder().setProductType(productType)
                            .build(), object : PurchaseHistoryResponseListener {
                            override fun onPurchaseHistoryResponse(
                                billingResult: BillingResult,
                                purchases: MutableList<PurchaseHistoryRecord>?
                            ) {
                                // A null history list gives a null record, and the caller then
                                // receives null.
                                val record = purchases?.firstOrNull {
                                    it.products[0] == productId
                                }

                                LoggerImpl.d("[HiveIAP] PlayStoreHelper awaitFindPurchase queryPurchaseHistoryAsync $productType type: (${record?.products?.get(0)})\n    ${record?.originalJson}")

                                if (continuation.isActive)
                                    continuation.resume(
                                        record?.let {
                                            // The history record's JSON and signature are turned
                                            // into a Purchase, so callers get the same type
                                            // whichever source matched. That purchase's token is
                                            // then used by acknowledge or consume.
                                            Purchase(it.originalJson, it.signature)
                                        }
                                    )
                            }

                        })
                } catch (t: Throwable) {
                    LoggerImpl.w("[HiveIAP] PlayStoreHelper awaitFindPurchase queryPurchaseHistoryAsync exception: $t")
                    if (continuation.isActive)
                        continuation.resume(null)
                }
            }
        }
    }
}
