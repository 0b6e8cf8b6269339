/*
 * Wraps a callback-based billing client behind suspend functions and a single purchase callback,
 * building the client lazily and reconnecting whenever isConnected is false. Each await function
 * suspends with suspendCancellableCoroutine, launches work on the default dispatcher, switches to
 * the main dispatcher to call the client, and resumes from the client's listener. A purchase
 * started by purchaseFlow parks its listener in purchaseListener; the client-wide listener built
 * in getPurchaseClient delivers the outcome and clears it, and onResume fails it after a delay if
 * it is still unanswered. Results with response codes 10 and 11 go through handleErrorCode to
 * login or update flows. The client, isConnected and storeCode are mutable fields shared by
 * coroutines on both dispatchers.
 */
package com.galvivo.iapv4.onestore

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.lanrania.sdk.iap.AcknowledgeListener
import com.lanrania.sdk.iap.AcknowledgeParams
import com.lanrania.sdk.iap.BillingClient
import com.lanrania.sdk.iap.BillingResult
import com.lanrania.sdk.iap.ConnectionListener
import com.lanrania.sdk.iap.ConsumeListener
import com.lanrania.sdk.iap.ConsumeParams
import com.lanrania.sdk.iap.ProductDetails
import com.lanrania.sdk.iap.ProductDetailsListener
import com.lanrania.sdk.iap.ProductDetailsParams
import com.lanrania.sdk.iap.Purchase
import com.lanrania.sdk.iap.PurchaseParams
import com.lanrania.sdk.iap.PurchasesResponseListener
import com.lanrania.sdk.iap.StoreInfoListener
import com.galvivo.analytics.logger.LoggerImpl
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Holds the activity used to build the client and to launch the login and update flows, and the
 * key handed to setBase64PublicKey.
 */
internal class OneStoreHelper(
    val activity: Activity,
    private val licenseKey: String
) {
    /**
     * Built on first use by getPurchaseClient and set back to null after endConnection on
     * disconnect, setup failure, a connect exception or onDestroy, so the next call builds a fresh
     * client.
     */
    private var purchaseClient: BillingClient? = null
    /**
     * Set only when launchPurchaseFlow reports success, and cleared by whichever path delivers a
     * result: the client listener or the onResume timeout.
     */
    private var purchaseListener: ((BillingResult, Purchase?) -> Unit)? = null
    /**
     * Read by the delayed onResume check, so a pause within the 5 second delay skips the timeout.
     */
    private var isPause: Boolean = false
    /**
     * Set true only after a successful setup; queryProductDetails, awaitQueryPurchases and
     * purchaseFlow check it and call awaitStartConnection first when it is false.
     */
    private var isConnected = false
    /**
     * Filled from awaitGetStoreInfo after each successful setup; it stays null until then, and it
     * is null whenever the store info reply carries no string.
     */
    internal var storeCode: String? = null
        private set
    private val defaultDispatcher = Dispatchers.Default
    private val mainDispatcher = Dispatchers.Main

    /**
     * Returns the cached client or builds one. The listener registered here is the only place
     * purchase updates arrive, so purchaseFlow just stores its callback and waits for this
     * listener.
     */
    private fun getPurchaseClient(): BillingClient {
        var client = purchaseClient
        if (client == null) {
            client = BillingClient.newBuilder(activity)
                .setBase64PublicKey(licenseKey)
                .setListener { iapResult, purchaseDataList ->
                    CoroutineScope(defaultDispatcher).launch {
                        LoggerImpl.i("[HiveIAP] OneStoreHelper iapResult: ${iapResult.responseCode} (${iapResult.message})")
                        // Error handling runs even when no purchase is pending, so a login or
                        // update flow can start for an update nobody is waiting on.
                        if (iapResult.isFailure) {
                            handleErrorCode(activity, iapResult)
                        }
                        // With no pending purchaseFlow callback, the update is only logged.
                        val listener = purchaseListener ?: return@launch
                        withContext(mainDispatcher) {
                            // On success only the first purchase goes to the listener; with a list
                            // of two purchases, the listener gets the first and the second is only
                            // logged.
                            if (iapResult.isSuccess && purchaseDataList != null) {
                                purchaseDataList.forEach { data ->
                                    LoggerImpl.iL("[HiveIAP] OneStoreHelper Purchase State Updated $data")
                                    LoggerImpl.iR("[HiveIAP] OneStoreHelper Purchase State Updated ")
                                }
                                listener.invoke(iapResult, purchaseDataList.firstOrNull())
                            } else {
                                listener.invoke(iapResult, null)
                            }
                            // Cleared after invoking, so a later update that arrives without a new
                            // purchaseFlow is dropped by the null check above.
                            purchaseListener = null
                        }
                    }
                }.build()
            purchaseClient = client
        }
        return client
    }

    /**
     * The login result is only logged; the call that hit the login error is not retried here.
     */
    private fun launchLoginFlowAsync(activity: Activity) {
        LoggerImpl.i("[HiveIAP] OneStoreHelper RESULT_NEED_LOGIN, launchLoginFlowAsync")
        CoroutineScope(mainDispatcher).launch {
            getPurchaseClient().launchLoginFlow(activity) { iapResult ->
                LoggerImpl.d("[HiveIAP] OneStoreHelper launchLoginFlowAsync Result: ${iapResult.responseCode} (${iapResult.message})")
            }
        }
    }

    /**
     * As with the login flow, the result is only logged and nothing is retried.
     */
    private fun launchUpdateOrInstallFlow(activity: Activity) {
        LoggerImpl.i("[HiveIAP] OneStoreHelper RESULT_NEED_UPDATE, launchUpdateOrInstallFlow")
        CoroutineScope(mainDispatcher).launch {
            getPurchaseClient().launchDownloadFlow(activity) { iapResult ->
                LoggerImpl.d("[HiveIAP] OneStoreHelper launchUpdateOrInstallFlow Result: ${iapResult.responseCode} (${iapResult.message})")
            }
        }
    }

    /**
     * Returns null when reconnecting fails or the client call throws. Otherwise it resumes with
     * whatever list the client gives, even on a failed result, and that list may itself be null.
     */
    private suspend fun queryProductDetails(
        list: ArrayList<String>,
        productType: String
    ): List<ProductDetails>? {
        LoggerImpl.i("[HiveIAP] OneStoreHelper queryProductDetails ProductType: ($productType)")

        if (!isConnected) {
            if (awaitStartConnection().not()) {
                LoggerImpl.e("[HiveIAP] OneStoreHelper queryProductDetails reconnect failed")
                return null
            }
        }

        val productDetailsParams = ProductDetailsParams.newBuilder()
            .setProductIdList(list)
            .setProductType(productType)
            .build()

        return suspendCancellableCoroutine { cont ->
            try {
                getPurchaseClient().queryProductDetailsAsync2(
                    productDetailsParams,
                    object : ProductDetailsListener {
                        override fun onProductDetailsResponse(
                            iapResult: BillingResult,
                            list: List<ProductDetails>?
                        ) {
                            LoggerImpl.d("[HiveIAP] OneStoreHelper queryProductDetailsAsync Result: ${iapResult.responseCode} (${iapResult.message})")
                            // Both branches only guard against a cancelled continuation; a failed
                            // result still resumes with the client's list once error handling has
                            // run.
                            if (iapResult.isFailure) {
                                handleErrorCode(activity, iapResult)
                                if(cont.isActive.not()) return
                            }else {
                                if(cont.isActive.not()) return
                            }
                            cont.resume(list)
                        }
                    })
            } catch (t: Throwable) {
                LoggerImpl.e("[HiveIAP] OneStoreHelper queryProductDetailsAsync exception: $t")
                // Resuming a continuation twice throws, so the isActive check protects against a
                // listener that has already resumed.
                if (cont.isActive) cont.resume(null)
            }
        }
    }

    /**
     * Resumes from the acknowledge listener with the client's result and purchase. When no owned
     * purchase matches, it resumes with a locally built result carrying response code 8 and no
     * purchase.
     */
    suspend fun awaitAcknowledgePurchase(productId: String): Pair<BillingResult, Purchase?> {
        return suspendCancellableCoroutine { cont ->
            LoggerImpl.i("[HiveIAP] OneStoreHelper awaitAcknowledgePurchase: $productId")
            CoroutineScope(defaultDispatcher).launch {
                // Acknowledge looks up owned purchases of type "auto", while consume below uses
                // "inapp". The first purchase whose productId equals productId is used.
                val (_, list) = awaitQueryPurchases("auto")
                val purchase = list?.find { it.productId == productId }
                if (purchase != null) {
                    LoggerImpl.d("[HiveIAP] OneStoreHelper find PurchaseData auto type: (${purchase.productId})\n    ${purchase.originalJson}")
                    // The acknowledge call runs on the main dispatcher, the same as every other
                    // client call in this class.
                    withContext(mainDispatcher) {
                        val acknowledgeParams = AcknowledgeParams.builder()
                            .setPurchase(purchase)
                            .build()
                        getPurchaseClient().acknowledgePurchaseAsync(acknowledgeParams, object : AcknowledgeListener {
                            override fun onAcknowledgeResponse(
                                iapResult: BillingResult,
                                purchase: Purchase?
                            ) {
                                LoggerImpl.i("[HiveIAP] OneStoreHelper awaitAcknowledgePurchase Result: ${iapResult.responseCode} (${iapResult.message})")
                                if (iapResult.isFailure) {
                                    handleErrorCode(activity, iapResult)
                                }
                                if (cont.isActive) cont.resume(iapResult to purchase)
                            }
                        })
                    }
                } else {
                    val iapResult = BillingResult.newBuilder()
                        .setResponseCode(8)
                        .setMessage("OneStoreHelper awaitConsumePurchase item not owned: $productId")
                        .build()
                    if (cont.isActive) cont.resume(iapResult to null)
                }
            }
        }
    }

    /**
     * Works like awaitAcknowledgePurchase, but for type inapp purchases and calling consumeAsync.
     * The query's own result is discarded, so a failed query and a missing item both produce the
     * locally built code 8 result.
     */
    suspend fun awaitConsumePurchase(productId: String): Pair<BillingResult, Purchase?> {
        return suspendCancellableCoroutine { cont ->
            LoggerImpl.i("[HiveIAP] OneStoreHelper awaitConsumePurchase: $productId")
            CoroutineScope(defaultDispatcher).launch {
                val (_, list) = awaitQueryPurchases("inapp")
                val purchase = list?.find { it.productId == productId }
                if (purchase != null) {
                    LoggerImpl.d("[HiveIAP] OneStoreHelper find PurchaseData inapp type: (${purchase.productId})\n    ${purchase.originalJson}")
                    withContext(mainDispatcher) {
                        val consumeParams = ConsumeParams.builder()
                            .setPurchase(purchase)
                            .build()
                        getPurchaseClient().consumeAsync(consumeParams, object : ConsumeListener {
                            override fun onConsumeResponse(
                                iapResult: BillingResult,
                                purchase: Purchase?
                            ) {
                                LoggerImpl.i("[HiveIAP] OneStoreHelper awaitConsumePurchase Result: ${iapResult.responseCode} (${iapResult.message})")
                                if (iapResult.isFailure) {
                                    handleErrorCode(activity, iapResult)
                                }
                                if (cont.isActive) {
                                    cont.resume(iapResult to purchase)
                                }
                            }
                        })
                    }
                } else {
                    val iapResult = BillingResult.newBuilder()
                        .setResponseCode(8)
                        .setMessage("OneStoreHelper awaitConsumePurchase item not owned: $productId")
                        .build()
                    if (cont.isActive) {
                        cont.resume(iapResult to null)
                    }
                }
            }
        }
    }

    /**
     * Does not check isConnected and has no failure branch. The caller gets the store info string,
     * or null, but never the response code. If the listener is never called, the caller stays
     * suspended.
     */
    suspend fun awaitGetStoreInfo(): String? {
        return suspendCancellableCoroutine { cont ->
            CoroutineScope(mainDispatcher).launch {
                getPurchaseClient().queryStoreInfo(object : StoreInfoListener {
                    override fun onStoreInfoResponse(iapResult: BillingResult, s: String?) {
                        LoggerImpl.d("[HiveIAP] OneStoreHelper awaitGetStoreInfo Result: ${iapResult.responseCode} (${iapResult.message})")
                        if(cont.isActive) cont.resume(s)
                    }
                })
            }
        }
    }

    /**
     * Fixes the product type to inapp; awaitQuerySubsProductDetails does the same with auto.
     */
    suspend fun awaitQueryConsumableProductDetails(list: ArrayList<String>): List<ProductDetails>? {
        return queryProductDetails(list, "inapp")
    }

    /**
     * When reconnecting fails, resumes with a locally built result carrying response code 2 and a
     * null list. Otherwise it resumes with the client's result and list, including on failure.
     */
    suspend fun awaitQueryPurchases(productType: String): Pair<BillingResult, List<Purchase>?> =
        suspendCancellableCoroutine { cont ->
            LoggerImpl.i("[HiveIAP] OneStoreHelper queryPurchases")
            CoroutineScope(defaultDispatcher).launch {
                if (isConnected.not()) {
                    val reconnectResult = awaitStartConnection()
                    if (reconnectResult.not()) {
                        LoggerImpl.e("[HiveIAP] OneStoreHelper queryPurchases reconnect failed")
                        val iapResult = BillingResult.newBuilder()
                            .setResponseCode(2)
                            .setMessage("OneStoreHelper queryPurchases reconnect failed")
                            .build()
                        if (cont.isActive) cont.resume(iapResult to null)
                        return@launch
                    }
                }
                // The outer launch ends once the query is issued; the continuation resumes later
                // from the listener.
                withContext(mainDispatcher) {
                    getPurchaseClient().queryPurchasesAsync(productType,
                        object : PurchasesResponseListener {
                            override fun onPurchasesResponse(
                                iapResult: BillingResult,
                                list: List<Purchase>?
                            ) {
                                LoggerImpl.d("[HiveIAP] OneStoreHelper queryPurchases Result: ${iapResult.responseCode} (${iapResult.message})")
                                // As in queryProductDetails, a failed result still resumes with
                                // the client's list after error handling.
                                if (iapResult.isFailure) {
                                    handleErrorCode(activity, iapResult)
                                    if(cont.isActive.not()) return
                                }else {
                                    if(cont.isActive.not()) return
                                }

                                cont.resume(iapResult to list)
                            }
                        })
                }
            }
        }

    /**
     * Fixes the product type to auto for the shared product query.
     */
    suspend fun awaitQuerySubsProductDetails(list: ArrayList<String>): List<ProductDetails>? {
        return queryProductDetails(list, "auto")
    }

    /**
     * Resumes true only after setup succeeds and awaitGetStoreInfo returns, so storeCode is set
     * before the caller goes on. Any failure ends the connection, drops the client and resumes
     * false.
     */
    suspend fun awaitStartConnection(): Boolean {
        return suspendCancellableCoroutine { cont ->
            LoggerImpl.i("[HiveIAP] OneStoreHelper awaitStartConnection")

            try {
                CoroutineScope(mainDispatcher).launch {
                    getPurchaseClient().startConnection(object : ConnectionListener {
                        // May run after setup has already resumed the continuation. In that case
                        // only the state reset happens, because the isActive check skips a second
                        // resume.
                        override fun onServiceDisconnected() {
                            LoggerImpl.w("[HiveIAP] OneStoreHelper onServiceDisconnected")
                            isConnected = false
                            purchaseClient?.endConnection()
                            purchaseClient = null
                            if(cont.isActive) cont.resume(false)
                        }

                        override fun onSetupFinished(iapResult: BillingResult) {
                            LoggerImpl.d("[HiveIAP] OneStoreHelper setup Result: ${iapResult.responseCode} (${iapResult.message})")
                            // A coroutine is needed here because awaitGetStoreInfo suspends and
                            // this listener is a plain callback.
                            CoroutineScope(defaultDispatcher).launch {
                                if (iapResult.isSuccess.not()) {
                                    LoggerImpl.e("[HiveIAP] OneStoreHelper connecting failed")
                                    isConnected = false
                                    handleErrorCode(activity, iapResult)
                                    purchaseClient?.endConnection()
                                    purchaseClient = null
                                    if(cont.isActive) cont.resume(false)
                                    return@launch
                                }

                                // Set before the store info query, which does not read it, so a
                                // caller resumed with true always sees a connected state.
                                isConnected = true

                                val storeCode = awaitGetStoreInfo()
                                LoggerImpl.e("[HiveIAP] OneStoreHelper storeCode $storeCode")
                                this@OneStoreHelper.storeCode = storeCode
                                if(cont.isActive) cont.resume(true)
                            }
                        }
                    })
                }
            } catch (t: Throwable) {
                // Only the launch call sits inside this try; exceptions thrown inside the launched
                // coroutine or the listener are not caught by this block.
                LoggerImpl.e("[HiveIAP] OneStoreHelper connecting exception : $t")
                isConnected = false
                purchaseClient?.endConnection()
                purchaseClient = null
                if(cont.isActive) cont.resume(false)
            }
        }
    }

    /**
     * Any response code other than 10 or 11 does nothing.
     */
    fun handleErrorCode(activity: Activity, iapResult: BillingResult) {
        // 10: login required, 11: update or install required
        when (iapResult.responseCode) {
            10 ->
                launchLoginFlowAsync(activity)

            11 ->
                launchUpdateOrInstallFlow(activity)
        }
    }

    /**
     * Runs on the main dispatcher like the other client calls; the next getPurchaseClient call
     * builds a new client.
     */
    fun onDestroy() {
        CoroutineScope(mainDispatcher).launch {
            purchaseClient?.endConnection()
            purchaseClient = null
        }
    }

    fun onPause() {
        isPause = true
    }

    /**
     * Example: the app resumes at time 0 with a purchase still pending. If no update arrives and
     * the app is not paused again by 5000 ms, the listener gets response code 1009 with a null
     * purchase and is cleared.
     */
    fun onResume() {
        isPause = false
        if (purchaseListener == null) return
        // Fails a pending purchase that got no result within 5 seconds of returning to the app
        Handler(Looper.getMainLooper()).postDelayed({
            // A pause during the delay cancels this check; the next onResume schedules a fresh
            // one.
            if (isPause) return@postDelayed
            purchaseListener?.let {
                val iapResult = BillingResult.newBuilder()
                    .setResponseCode(1009)
                    .setMessage("OneStoreHelper onResume purchase failed, timeout")
                    .build()
                LoggerImpl.w("[HiveIAP] OneStoreHelper onResume purchase failed, timeout")
                it.invoke(iapResult, null)
                purchaseListener = null
            }
        }, 5000)
    }

    /**
     * Reconnects if needed, builds purchase params from the product details and launches the
     * purchase on the main dispatcher. The listener is called directly with code 2 on reconnect
     * failure, with the client's result on launch failure, and with code 3 on an exception.
     * Otherwise it is called later through purchaseListener.
     */
    fun purchaseFlow(
        activity: Activity,
        productDetail: ProductDetails,
        newMarketPid: String?,
        devPayload: String?,
        obfuscatedAccountId: String?,
        listener: (BillingResult, Purchase?) -> Unit
    ) {
        LoggerImpl.i("[HiveIAP] OneStoreHelper purchaseFlow: $productDetail\n    newMarketPid: $newMarketPid")
        CoroutineScope(defaultDispatcher).launch {
            if (isConnected.not()) {
                val reconnectResult = awaitStartConnection()
                if (reconnectResult.not()) {
                    LoggerImpl.e("[HiveIAP] OneStoreHelper purchaseFlow reconnect failed")
                    val iapResult = BillingResult.newBuilder()
                        .setResponseCode(2)
                        .setMessage("OneStoreHelper purchaseFlow reconnect failed")
                        .build()
                    // This call happens on the default dispatcher, while the other paths call the
                    // listener on the main dispatcher.
                    listener.invoke(iapResult, null)
                    return@launch
                }
            }
            val flowParams = PurchaseParams.newBuilder()
                .setProductId(productDetail.productId)
                .setProductType(productDetail.type)
                .setProductName(productDetail.title).apply {
                    // Optional fields are added to the builder only when the caller supplies them.
                    devPayload?.let {
                        setDeveloperPayload(it)
                    }
                    obfuscatedAccountId?.let {
                        setGameUserId(it)
                    }
                    // A blank newMarketPid is never passed; the !! holds because isNullOrBlank
                    // returned false.
                    if (newMarketPid.isNullOrBlank().not()) {
                        setOldProductId(newMarketPid!!)
                    }
                }.build()
            withContext(mainDispatcher) {
                try {
                    // A successful result here means the flow started; the purchase outcome is
                    // delivered later by the client listener built in getPurchaseClient.
                    val iapResult = getPurchaseClient().launchPurchaseFlow(activity, flowParams)
                    LoggerImpl.d("HiveIAP] OneStoreHelper purchaseFlow launchPurchaseFlow Result: ${iapResult.responseCode} (${iapResult.message})")

                    if (iapResult.isSuccess) {
                        // Replaces any listener still pending from an earlier purchase, and that
                        // earlier listener then receives no result.
                        purchaseListener = listener
                    } else {
                        // Runs before the listener, so a login or update flow is already queued
                        // when the caller sees the failure.
                        handleErrorCode(activity, iapResult)
                        listener.invoke(iapResult, null)
                    }
                } catch (t: Throwable) {
                    LoggerImpl.e("[HiveIAP] OneStoreHelper purchaseFlow launchPurchaseFlow exception: $t")
                    val billingResult = BillingResult.newBuilder()
                        .setResponseCode(3)
                        .setMessage("OneStoreHelper purchaseFlow launchPurchaseFlow exception")
                        .build()
                    listener.invoke(billingResult, null)
                }
            }
        }
    }
}
