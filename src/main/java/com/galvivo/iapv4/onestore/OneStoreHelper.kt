package com.galvivo.iapv4.onestore

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.lanrania.sdk.iap.a
import com.lanrania.sdk.iap.b
import com.lanrania.sdk.iap.e
import com.lanrania.sdk.iap.f
import com.lanrania.sdk.iap.l
import com.lanrania.sdk.iap.o
import com.lanrania.sdk.iap.p
import com.lanrania.sdk.iap.q_2
import com.lanrania.sdk.iap.r_2
import com.lanrania.sdk.iap.t_2
import com.lanrania.sdk.iap.u
import com.lanrania.sdk.iap.v
import com.lanrania.sdk.iap.w
import com.lanrania.sdk.iap.z
import com.galvivo.analytics.logger.LoggerImpl
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

internal class OneStoreHelper(
    val activity: Activity,
    private val licenseKey: String
) {
    private var purchaseClient: r_2? = null
    private var purchaseListener: ((l, u?) -> Unit)? = null
    private var isPause: Boolean = false
    private var isConnected = false
    internal var storeCode: String? = null
        private set
    private val defaultDispatcher = Dispatchers.Default
    private val mainDispatcher = Dispatchers.Main

    /**
     * The client is built once, with the license key and the purchase callback, and cached.
     * Disconnect, failed setup and onDestroy clear it, so the next call builds a fresh client that
     * is not connected until awaitStartConnection runs again.
     */
    private fun getPurchaseClient(): r_2 {
        var client = purchaseClient
        if (client == null) {
            client = r_2.a(activity)
                .a(licenseKey)
                .a { iapResult, purchaseDataList ->
                    CoroutineScope(defaultDispatcher).launch {
                        LoggerImpl.i("[HiveIAP] OneStoreHelper iapResult: ${iapResult.b()} (${iapResult.a()})")
                        if (iapResult.c()) {
                            handleErrorCode(activity, iapResult)
                        }
                        // With no pending purchaseFlow, the result is only logged and passed to
                        // handleErrorCode; nothing else is told.
                        val listener = purchaseListener ?: return@launch
                        // Switching to main means the stored listener always runs on the main
                        // thread on this path.
                        withContext(mainDispatcher) {
                            if (iapResult.d() && purchaseDataList != null) {
                                purchaseDataList.forEach { data ->
                                    LoggerImpl.iL("[HiveIAP] OneStoreHelper Purchase State Updated $data")
                                    LoggerImpl.iR("[HiveIAP] OneStoreHelper Purchase State Updated ")
                                }
                                // Only the first entry of purchaseDataList reaches the listener;
                                // any others are only logged.
                                listener.invoke(iapResult, purchaseDataList.firstOrNull())
                            } else {
                                listener.invoke(iapResult, null)
                            }
                            // The listener is single-shot. Clearing it stops the onResume timeout
                            // from firing afterwards and drops any later callback.
                            purchaseListener = null
                        }
                    }
                }.a()
            purchaseClient = client
        }
        return client
    }

    private fun launchLoginFlowAsync(activity: Activity) {
        LoggerImpl.i("[HiveIAP] OneStoreHelper RESULT_NEED_LOGIN, launchLoginFlowAsync")
        CoroutineScope(mainDispatcher).launch {
            getPurchaseClient().a(activity) { iapResult ->
                LoggerImpl.d("[HiveIAP] OneStoreHelper launchLoginFlowAsync Result: ${iapResult.b()} (${iapResult.a()})")
            }
        }
    }

    private fun launchUpdateOrInstallFlow(activity: Activity) {
        LoggerImpl.i("[HiveIAP] OneStoreHelper RESULT_NEED_UPDATE, launchUpdateOrInstallFlow")
        CoroutineScope(mainDispatcher).launch {
            getPurchaseClient().b(activity) { iapResult ->
                LoggerImpl.d("[HiveIAP] OneStoreHelper launchUpdateOrInstallFlow Result: ${iapResult.b()} (${iapResult.a()})")
            }
        }
    }

    private suspend fun queryProductDetails(
        list: ArrayList<String>,
        productType: String
    ): List<o>? {
        LoggerImpl.i("[HiveIAP] OneStoreHelper queryProductDetails ProductType: ($productType)")

        // Connects lazily; a failed reconnect yields null, the same as a thrown exception below.
        if (!isConnected) {
            if (awaitStartConnection().not()) {
                LoggerImpl.e("[HiveIAP] OneStoreHelper queryProductDetails reconnect failed")
                return null
            }
        }

        val productDetailsParams = q_2.c()
            .a(list)
            .a(productType)
            .a()

        return suspendCancellableCoroutine { cont ->
            try {
                getPurchaseClient().a(
                    productDetailsParams,
                    object : p {
                        override fun onProductDetailsResponse(
                            iapResult: l,
                            list: List<o>?
                        ) {
                            LoggerImpl.d("[HiveIAP] OneStoreHelper queryProductDetailsAsync Result: ${iapResult.b()} (${iapResult.a()})")
                            if (iapResult.c()) {
                                handleErrorCode(activity, iapResult)
                                // Resume only while the continuation is active, so a cancelled or
                                // already resumed caller is never resumed twice.
                                if(cont.isActive.not()) return
                            }else {
                                if(cont.isActive.not()) return
                            }
                            cont.resume(list)
                        }
                    })
            } catch (t: Throwable) {
                LoggerImpl.e("[HiveIAP] OneStoreHelper queryProductDetailsAsync exception: $t")
                if (cont.isActive) cont.resume(null)
            }
        }
    }

    suspend fun awaitAcknowledgePurchase(productId: String): Pair<l, u?> {
        return suspendCancellableCoroutine { cont ->
            LoggerImpl.i("[HiveIAP] OneStoreHelper awaitAcknowledgePurchase: $productId")
            CoroutineScope(defaultDispatcher).launch {
                // Acknowledge looks up owned purchases of type "auto", while consume below uses
                // "inapp". The first purchase whose f() equals productId is used.
                val (_, list) = awaitQueryPurchases("auto")
                val purchase = list?.find { it.f() == productId }
                if (purchase != null) {
                    LoggerImpl.d("[HiveIAP] OneStoreHelper find PurchaseData auto type: (${purchase.f()})\n    ${purchase.d()}")
                    withContext(mainDispatcher) {
                        val acknowledgeParams = b.c()
                            .a(purchase)
                            .a()
                        getPurchaseClient().a(acknowledgeParams, object : a {
                            override fun onAcknowledgeResponse(
                                iapResult: l,
                                purchase: u?
                            ) {
                                LoggerImpl.i("[HiveIAP] OneStoreHelper awaitAcknowledgePurchase Result: ${iapResult.b()} (${iapResult.a()})")
                                if (iapResult.c()) {
                                    handleErrorCode(activity, iapResult)
                                }
                                if (cont.isActive) cont.resume(iapResult to purchase)
                            }
                        })
                    }
                } else {
                    // Built locally without a store call; code 8 goes back with a null purchase.
                    val iapResult = l.e()
                        .a(8)
                        .a("OneStoreHelper awaitConsumePurchase item not owned: $productId")
                        .a()
                    if (cont.isActive) cont.resume(iapResult to null)
                }
            }
        }
    }

    suspend fun awaitConsumePurchase(productId: String): Pair<l, u?> {
        return suspendCancellableCoroutine { cont ->
            LoggerImpl.i("[HiveIAP] OneStoreHelper awaitConsumePurchase: $productId")
            CoroutineScope(defaultDispatcher).launch {
                val (_, list) = awaitQueryPurchases("inapp")
                val purchase = list?.find { it.f() == productId }
                if (purchase != null) {
                    LoggerImpl.d("[HiveIAP] OneStoreHelper find PurchaseData inapp type: (${purchase.f()})\n    ${purchase.d()}")
                    withContext(mainDispatcher) {
                        val consumeParams = f.c()
                            .a(purchase)
                            .a()
                        getPurchaseClient().a(consumeParams, object : e {
                            override fun onConsumeResponse(
                                iapResult: l,
                                purchase: u?
                            ) {
                                LoggerImpl.i("[HiveIAP] OneStoreHelper awaitConsumePurchase Result: ${iapResult.b()} (${iapResult.a()})")
                                if (iapResult.c()) {
                                    handleErrorCode(activity, iapResult)
                                }
                                if (cont.isActive) {
                                    cont.resume(iapResult to purchase)
                                }
                            }
                        })
                    }
                } else {
                    val iapResult = l.e()
                        .a(8)
                        .a("OneStoreHelper awaitConsumePurchase item not owned: $productId")
                        .a()
                    if (cont.isActive) {
                        cont.resume(iapResult to null)
                    }
                }
            }
        }
    }

    suspend fun awaitGetStoreInfo(): String? {
        return suspendCancellableCoroutine { cont ->
            CoroutineScope(mainDispatcher).launch {
                getPurchaseClient().a(object : z {
                    override fun onStoreInfoResponse(iapResult: l, s: String?) {
                        LoggerImpl.d("[HiveIAP] OneStoreHelper awaitGetStoreInfo Result: ${iapResult.b()} (${iapResult.a()})")
                        if(cont.isActive) cont.resume(s)
                    }
                })
            }
        }
    }

    suspend fun awaitQueryConsumableProductDetails(list: ArrayList<String>): List<o>? {
        return queryProductDetails(list, "inapp")
    }

    suspend fun awaitQueryPurchases(productType: String): Pair<l, List<u>?> =
        suspendCancellableCoroutine { cont ->
            LoggerImpl.i("[HiveIAP] OneStoreHelper queryPurchases")
            CoroutineScope(defaultDispatcher).launch {
                // If reconnecting fails, the caller gets code 2 and a null list instead of a store
                // query.
                if (isConnected.not()) {
                    val reconnectResult = awaitStartConnection()
                    if (reconnectResult.not()) {
                        LoggerImpl.e("[HiveIAP] OneStoreHelper queryPurchases reconnect failed")
                        val iapResult = l.e()
                            .a(2)
                            .a("OneStoreHelper queryPurchases reconnect failed")
                            .a()
                        if (cont.isActive) cont.resume(iapResult to null)
                        return@launch
                    }
                }
                withContext(mainDispatcher) {
                    getPurchaseClient().a(productType,
                        object : w {
                            override fun onPurchasesResponse(
                                iapResult: l,
                                list: List<u>?
                            ) {
                                LoggerImpl.d("[HiveIAP] OneStoreHelper queryPurchases Result: ${iapResult.b()} (${iapResult.a()})")
                                if (iapResult.c()) {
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

    suspend fun awaitQuerySubsProductDetails(list: ArrayList<String>): List<o>? {
        return queryProductDetails(list, "auto")
    }

    /**
     * Suspends until setup succeeds (true) or fails, disconnects or throws (false). Every failure
     * path releases and clears the client so it is rebuilt on the next use.
     */
    suspend fun awaitStartConnection(): Boolean {
        return suspendCancellableCoroutine { cont ->
            LoggerImpl.i("[HiveIAP] OneStoreHelper awaitStartConnection")

            try {
                CoroutineScope(mainDispatcher).launch {
                    getPurchaseClient().a(object : t_2 {
                        // This can fire long after setup. By then the continuation is finished, so
                        // only the teardown takes effect.
                        override fun onServiceDisconnected() {
                            LoggerImpl.w("[HiveIAP] OneStoreHelper onServiceDisconnected")
                            isConnected = false
                            purchaseClient?.a()
                            purchaseClient = null
                            if(cont.isActive) cont.resume(false)
                        }

                        override fun onSetupFinished(iapResult: l) {
                            LoggerImpl.d("[HiveIAP] OneStoreHelper setup Result: ${iapResult.b()} (${iapResult.a()})")
                            CoroutineScope(defaultDispatcher).launch {
                                if (iapResult.d().not()) {
                                    LoggerImpl.e("[HiveIAP] OneStoreHelper connecting failed")
                                    isConnected = false
                                    handleErrorCode(activity, iapResult)
                                    purchaseClient?.a()
                                    purchaseClient = null
                                    if(cont.isActive) cont.resume(false)
                                    return@launch
                                }

                                isConnected = true

                                // The store code is fetched before resuming true, so callers see
                                // storeCode set once the connection is reported.
                                val storeCode = awaitGetStoreInfo()
                                LoggerImpl.e("[HiveIAP] OneStoreHelper storeCode $storeCode")
                                this@OneStoreHelper.storeCode = storeCode
                                if(cont.isActive) cont.resume(true)
                            }
                        }
                    })
                }
            } catch (t: Throwable) {
                LoggerImpl.e("[HiveIAP] OneStoreHelper connecting exception : $t")
                isConnected = false
                purchaseClient?.a()
                purchaseClient = null
                if(cont.isActive) cont.resume(false)
            }
        }
    }

    fun handleErrorCode(activity: Activity, iapResult: l) {
        // 10: login required, 11: update or install required
        when (iapResult.b()) {
            10 ->
                launchLoginFlowAsync(activity)

            11 ->
                launchUpdateOrInstallFlow(activity)
        }
    }

    fun onDestroy() {
        // Release runs on main, like every other client call in this class.
        CoroutineScope(mainDispatcher).launch {
            purchaseClient?.a()
            purchaseClient = null
        }
    }

    fun onPause() {
        isPause = true
    }

    fun onResume() {
        isPause = false
        // A timeout is only scheduled while a purchase is awaiting its result.
        if (purchaseListener == null) return
        // Fails a pending purchase that got no result within 5 seconds of returning to the app
        Handler(Looper.getMainLooper()).postDelayed({
            // If the app was paused again within the 5000 ms, this run is skipped and the next
            // onResume schedules another. Earlier runnables are not cancelled; only the first to
            // find a listener reports, because it clears it.
            if (isPause) return@postDelayed
            purchaseListener?.let {
                val iapResult = l.e()
                    .a(1009)
                    .a("OneStoreHelper onResume purchase failed, timeout")
                    .a()
                LoggerImpl.w("[HiveIAP] OneStoreHelper onResume purchase failed, timeout")
                it.invoke(iapResult, null)
                purchaseListener = null
            }
        }, 5000)
    }

    fun purchaseFlow(
        activity: Activity,
        productDetail: o,
        oldProductId: String?,
        payload: String?,
        gameUserId: String?,
        listener: (l, u?) -> Unit
    ) {
        LoggerImpl.i("[HiveIAP] OneStoreHelper purchaseFlow: $productDetail\n    oldProductId: $oldProductId")
        // On a failed reconnect, the listener is invoked from this default-dispatcher coroutine,
        // not from main.
        CoroutineScope(defaultDispatcher).launch {
            if (isConnected.not()) {
                val reconnectResult = awaitStartConnection()
                if (reconnectResult.not()) {
                    LoggerImpl.e("[HiveIAP] OneStoreHelper purchaseFlow reconnect failed")
                    val iapResult = l.e()
                        .a(2)
                        .a("OneStoreHelper purchaseFlow reconnect failed")
                        .a()
                    listener.invoke(iapResult, null)
                    return@launch
                }
            }
            val flowParams = v.g()
                .d(productDetail.e())
                .f(productDetail.g())
                .e(productDetail.f()).apply {
                    payload?.let {
                        a(it)
                    }
                    gameUserId?.let {
                        b(it)
                    }
                    // A blank oldProductId is never passed; the !! holds because isNullOrBlank
                    // returned false.
                    if (oldProductId.isNullOrBlank().not()) {
                        c(oldProductId!!)
                    }
                }.a()
            withContext(mainDispatcher) {
                try {
                    val iapResult = getPurchaseClient().a(activity, flowParams)
                    LoggerImpl.d("HiveIAP] OneStoreHelper purchaseFlow launchPurchaseFlow Result: ${iapResult.b()} (${iapResult.a()})")

                    // On success the listener is stored and answered later by the purchase
                    // callback in getPurchaseClient. Otherwise it is answered at once and never
                    // stored.
                    if (iapResult.d()) {
                        purchaseListener = listener
                    } else {
                        handleErrorCode(activity, iapResult)
                        listener.invoke(iapResult, null)
                    }
                } catch (t: Throwable) {
                    LoggerImpl.e("[HiveIAP] OneStoreHelper purchaseFlow launchPurchaseFlow exception: $t")
                    // A thrown launch reports code 3 with a null purchase, and the listener is not
                    // stored.
                    val billingResult = l.e()
                        .a(3)
                        .a("OneStoreHelper purchaseFlow launchPurchaseFlow exception")
                        .a()
                    listener.invoke(billingResult, null)
                }
            }
        }
    }
}
