/*
 * Adapts the OneStore billing service to the shared IAPV4 market interface. marketConnect opens
 * the billing connection, then loads consumable and subscription product details into
 * oneStoreProducts. purchase, purchaseSubscriptionUpdate and transactionFinish look up those
 * details, so marketConnect must succeed first or they report errors. The isPurchasing and
 * isRestoring flags keep purchases and restores from overlapping: each entry point checks both
 * before starting. Results go back through IAPV4Impl or the listener, and onDestroy clears every
 * flag and drops the helper so the next use rebuilds it.
 */
package com.galvivo.iapv4.onestore

import android.app.Activity
import com.lanrania.sdk.iap.BillingResult
import com.lanrania.sdk.iap.Purchase
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.put
import com.galvivo.HiveActivity
import com.galvivo.IAPV4.IAPV4MarketInfoListener
import com.galvivo.IAPV4.IAPV4ProductInfoListener
import com.galvivo.IAPV4.IAPV4PurchaseListener
import com.galvivo.IAPV4.IAPV4RestoreListener
import com.galvivo.IAPV4.IAPV4TransactionFinishListener
import com.galvivo.IAPV4.IAPV4Type
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.iapv4.BaseMarketAPI
import com.galvivo.iapv4.IAPV4Impl
import com.galvivo.standalone.HiveLifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * A single instance serves the whole process, so its product map, flags and helper persist across
 * activities until onDestroy clears them.
 */
object OneStore : BaseMarketAPI() {
    /**
     * Built on first use after start or after the last onDestroy, with whatever activity is most
     * recent at that moment.
     */
    private var oneStoreHelperInstance: OneStoreHelper? = null

    /**
     * onResume, purchase and the restore queries go through this getter, so any of them can create
     * the helper.
     */
    private val oneStoreHelper: OneStoreHelper
        // 사용 시점에 생성
        get() = oneStoreHelperInstance ?: OneStoreHelper(HiveActivity.recentActivity, market.licenseKey).also { oneStoreHelperInstance = it }

    /**
     * Maps product id to product. marketConnect fills it with consumables first and then
     * subscriptions, so a subscription with the same id as a consumable replaces it. In this
     * object, entries are only ever added or overwritten.
     */
    private val oneStoreProducts = HashMap<String, OneStoreProduct>()
    /**
     * Set by purchase and purchaseSubscriptionUpdate. Cleared by finishPurchase (reached from the
     * purchase flow callback) and by onDestroy.
     */
    private var isPurchasing = false
    /**
     * Set by internalRestore and cleared on each of its outcomes. finishPurchase and onDestroy
     * also clear it.
     */
    private var isRestoring = false

    /**
     * Helper awaits run on the Default dispatcher. marketConnect switches to Main only for the
     * listener calls made after a product query.
     */
    private val defaultDispatcher = Dispatchers.Default
    private val mainDispatcher = Dispatchers.Main

    init {
        LoggerImpl.d("[HiveIAP] create OneStore")
    }

    /**
     * super runs first, then the helper. Touching oneStoreHelper here creates the helper if
     * onDestroy dropped it earlier.
     */
    override fun onResume(activity: Activity) {
        super.onResume(activity)
        LoggerImpl.d("[HiveIAP] OneStore resume")
        oneStoreHelper.onResume()
    }

    /**
     * The helper is paused before super, the reverse of the order in onResume.
     */
    override fun onPause(activity: Activity) {
        LoggerImpl.d("[HiveIAP] OneStore pause")
        oneStoreHelper.onPause()
        super.onPause(activity)
    }

    /**
     * Resetting isInitialized makes the next marketConnect query products again instead of taking
     * the skip path. Clearing the flags stops a purchase or restore left unfinished from blocking
     * later calls with IN_PROGRESS.
     */
    override fun onDestroy(activity: Activity) {
        LoggerImpl.d("[HiveIAP] OneStore destroy")
        isInitialized = false
        isPurchasing = false
        isRestoring = false
        // This uses the backing field rather than the getter, so destroy never creates a helper
        // only to tear it down.
        oneStoreHelperInstance?.onDestroy()
        oneStoreHelperInstance = null
        super.onDestroy(activity)
    }

    /**
     * Reports exactly once to the listener on every path. The missing-data case is reported at
     * once on the caller's thread; all other results come later from the launched coroutine.
     */
    override fun marketConnect(listener: IAPV4MarketInfoListener) {
        LoggerImpl.d("[HiveIAP] OneStore marketConnect")
        val types =
            ArrayList<IAPV4Type>().apply { add(IAPV4Type.ONESTORE) }

        // 마켓 정보가 없는 경우
        if (!isMarketValueInitialized() || market.marketPidList.isEmpty()) {
            LoggerImpl.e("[HiveIAP] OneStore market data is nothing.")
            isInitialized = false
            listener.onIAPV4MarketInfo(
                ResultAPI(
                    ResultAPI.NETWORK,
                    ResultAPI.Code.IAPV4FailMarketConnect,
                    "[HiveIAP] OneStore market data is nothing."
                ),
                types
            )
            return
        }

        market.marketPidList.forEach {
            LoggerImpl.i("[HiveIAP] OneStore pid : $it")
        }

        // Set up the connection to the billing service.
        CoroutineScope(defaultDispatcher).launch {
            LoggerImpl.i("[HiveIAP] OneStore starting setup")
            // The connection is awaited on every call, even when already initialized, so the skip
            // check below runs only after a live connection exists.
            if (!oneStoreHelper.awaitStartConnection()) {
                LoggerImpl.w("[HiveIAP] OneStore connection failed")
                isInitialized = false
                // Unlike the product-query results further down, this callback and the skip
                // callback are invoked directly on the Default dispatcher thread.
                listener.onIAPV4MarketInfo(
                    ResultAPI(
                        ResultAPI.RESPONSE_FAIL,
                        ResultAPI.Code.IAPV4OneStoreError,
                        "[HiveIAP] OneStore connection failed"
                    ),
                    types
                )
                return@launch
            }
            // A repeat call after a full setup reports success without querying products again, so
            // the map keeps what the first setup loaded.
            if (isInitialized) {
                LoggerImpl.i("[HiveIAP] OneStore was isInitialized, skip.")
                listener.onIAPV4MarketInfo(
                    ResultAPI(
                        ResultAPI.SUCCESS,
                        ResultAPI.Code.Success,
                        "[HiveIAP] OneStore success (skip)"
                    ),
                    types
                )
                return@launch
            }
            // product 가져오기 (consumables)
            val marketPids = ArrayList(market.marketPidList)
            // null means the query failed. An empty result is not null, so it counts as success
            // and simply adds no products.
            val productDetails = oneStoreHelper.awaitQueryConsumableProductDetails(marketPids)
            if (productDetails == null) {
                LoggerImpl.w("[HiveIAP] OneStore consumable query product detail error")
                isInitialized = false
                withContext(mainDispatcher) {
                    listener.onIAPV4MarketInfo(
                        ResultAPI(
                            ResultAPI.RESPONSE_FAIL,
                            ResultAPI.Code.IAPV4OneStoreError,
                            "[HiveIAP] OneStore consumable query product detail error"
                        ),
                        types
                    )
                }
                return@launch
            }

            // Keys come from the returned details, not the requested pids, so the map holds only
            // products the store actually returned.
            productDetails.forEach {
                oneStoreProducts[it.productId] = OneStoreProduct(it)
                LoggerImpl.d("[HiveIAP] OneStore consumable oneStoreProducts[${it.productId}]: $it")
            }
            // This loop only logs which requested pids the store did not return. Missing pids do
            // not fail the setup.
            market.marketPidList.forEach {
                if (oneStoreProducts.containsKey(it)) {
                    LoggerImpl.d("[HiveIAP] OneStore consumable oneStoreProducts[$it]: ${oneStoreProducts[it]}")
                } else {
                    LoggerImpl.d("[HiveIAP] OneStore consumable oneStoreProducts[$it]: does not exist")
                }
            }

            // product 가져오기 (subscription)
            if (market.marketSubscriptionPidList.isNotEmpty()) {
                val subsMarketPids = ArrayList(market.marketSubscriptionPidList)
                // This runs only when subscription pids are configured. If it fails, the
                // consumables stored above stay in the map while isInitialized stays false.
                val subsDetails = oneStoreHelper.awaitQuerySubsProductDetails(subsMarketPids)
                if (subsDetails == null) {
                    LoggerImpl.w("[HiveIAP] OneStore subs query product detail error")
                    isInitialized = false
                    withContext(mainDispatcher) {
                        listener.onIAPV4MarketInfo(
                            ResultAPI(
                                ResultAPI.RESPONSE_FAIL,
                                ResultAPI.Code.IAPV4OneStoreError,
                                "[HiveIAP] OneStore subs query product detail error"
                            ),
                            types
                        )
                    }
                    return@launch
                }
                subsDetails.forEach {
                    oneStoreProducts[it.productId] = OneStoreProduct(it)
                    LoggerImpl.d("[HiveIAP] OneStore subs oneStoreProducts[${it.productId}]: $it")
                }
                market.marketSubscriptionPidList.forEach {
                    if (oneStoreProducts.containsKey(it)) {
                        LoggerImpl.d("[HiveIAP] OneStore subs oneStoreProducts[$it]: ${oneStoreProducts[it]}")
                    } else {
                        LoggerImpl.d("[HiveIAP] OneStore subs oneStoreProducts[$it]: does not exist")
                    }
                }
            }

            LoggerImpl.i("[HiveIAP] OneStore Query inventory was successful. setup finished.")
            // Reached only after every requested query has succeeded, so isInitialized true means
            // the map has been filled at least once.
            isInitialized = true
            withContext(mainDispatcher) {
                listener.onIAPV4MarketInfo(
                    ResultAPI(
                        ResultAPI.SUCCESS,
                        ResultAPI.Code.Success,
                        "[HiveIAP] OneStore success"
                    ),
                    types
                )
            }
        }
    }

    @Synchronized
    override fun purchase(
        marketPid: String,
        additionalInfo: String?,
        listener: IAPV4PurchaseListener
    ) {
        LoggerImpl.i("[HiveIAP] OneStore purchase: $marketPid")

        // Purchasing is checked before restoring. Either one reports IN_PROGRESS with a null
        // receipt through IAPV4Impl.onPurchaseFinish and starts nothing.
        if (isPurchasing) {
            LoggerImpl.e("[HiveIAP] OneStore purchase error: now Purchasing!")
            IAPV4Impl.onPurchaseFinish(
                ResultAPI(
                    ResultAPI.IN_PROGRESS,
                    ResultAPI.Code.IAPV4InProgressPurchasing,
                    "[HiveIAP] OneStore purchase error: now Purchasing!"
                ),
                null,
                listener
            )
            return
        }

        if (isRestoring) {
            LoggerImpl.e("[HiveIAP] OneStore purchase error: now Restoring!")
            IAPV4Impl.onPurchaseFinish(
                ResultAPI(
                    ResultAPI.IN_PROGRESS,
                    ResultAPI.Code.IAPV4InProgressRestoring,
                    "[HiveIAP] OneStore purchase error: now Restoring!"
                ),
                null,
                listener
            )
            return
        }
        // getProductInfo is inherited and returns the IAPV4 product. productDetail only exists if
        // marketConnect stored this pid, so a purchase attempted before a successful connect fails
        // here with INVALID_PARAM.
        val product = getProductInfo(marketPid)
        val productDetail = oneStoreProducts[marketPid]?.productDetail
        if (marketPid.isBlank() || product == null || productDetail == null) {
            LoggerImpl.w("[HiveIAP] OneStore purchase error: need product info for market pid: $marketPid")
            IAPV4Impl.onPurchaseFinish(
                ResultAPI(
                    ResultAPI.INVALID_PARAM,
                    ResultAPI.Code.IAPV4EmptyParamMarketPID,
                    "[HiveIAP] OneStore purchase error: need product info for market pid"
                ),
                null,
                listener
            )
            return
        }
        LoggerImpl.i("[HiveIAP] OneStore Purchasing: $marketPid")

        // The flag is set before the flow starts and is only cleared by finishPurchase, which runs
        // in the flow callback, or by onDestroy.
        isPurchasing = true
        // When additionalInfo is given, the payload is the JSON text of an object with the store
        // price and that info under HiveKeys keys. If a put throws, runCatching falls back to a
        // new empty JSONObject.
        val devPayload =
            JSONObject().run {
                kotlin.runCatching {
                    put(HiveKeys.KEY_price, productDetail.price)
                    additionalInfo?.let {
                        put(HiveKeys.KEY_additionalInfo, it)
                    }
                }.getOrDefault(JSONObject())
            }.toString()
        val obfuscatedAccountId = IAPV4Impl.getObfuscatedAccountId(HiveLifecycle.account)

        // newMarketPid is null here. purchaseSubscriptionUpdate passes oldMarketPid in this slot
        // instead. Every outcome goes to finishPurchase, which clears the flags and notifies.
        oneStoreHelper.purchaseFlow(
            activity = HiveActivity.recentActivity,
            productDetail = productDetail,
            newMarketPid = null,
            devPayload = devPayload,
            obfuscatedAccountId = obfuscatedAccountId
        ) { billingResult, purchaseData ->
            finishPurchase(billingResult, purchaseData, listener)
        }
    }

    /**
     * Passes a copy of every stored product, consumables and subscriptions alike, so later map
     * updates do not change the list handed out.
     */
    override fun getProductInfo(listener: IAPV4ProductInfoListener) {
        LoggerImpl.d("[HiveIAP] OneStore getProductInfo")
        internalProductInfo("OneStore", ArrayList(oneStoreProducts.values), listener)
    }

    /**
     * Only the two flag checks run under the lock. The product lookup and setting isPurchasing
     * happen in the coroutine after this method has returned.
     */
    @Synchronized
    override fun purchaseSubscriptionUpdate(
        marketPid: String,
        oldMarketPid: String?,
        additionalInfo: String?,
        listener: IAPV4PurchaseListener
    ) {
        LoggerImpl.i("[HiveIAP] OneStore purchaseSubscriptionUpdate: $marketPid / $oldMarketPid")

        if (isPurchasing) {
            LoggerImpl.e("[HiveIAP] OneStore purchaseSubscriptionUpdate error: now Purchasing!")
            IAPV4Impl.onPurchaseFinish(
                ResultAPI(
                    ResultAPI.IN_PROGRESS,
                    ResultAPI.Code.IAPV4InProgressPurchasing,
                    "[HiveIAP] OneStore purchaseSubscriptionUpdate error: now Purchasing!"
                ),
                null,
                listener
            )
            return
        }

        if (isRestoring) {
            LoggerImpl.e("[HiveIAP] OneStore purchaseSubscriptionUpdate error: now Restoring!")
            IAPV4Impl.onPurchaseFinish(
                ResultAPI(
                    ResultAPI.IN_PROGRESS,
                    ResultAPI.Code.IAPV4InProgressRestoring,
                    "[HiveIAP] OneStore purchaseSubscriptionUpdate error: now Restoring!"
                ),
                null,
                listener
            )
            return
        }

        // Failures inside this coroutine are reported from the Default dispatcher thread, not from
        // the caller's thread.
        CoroutineScope(defaultDispatcher).launch {
            val product = getProductInfo(marketPid)
            val productDetail = oneStoreProducts[marketPid]?.productDetail
            // Same three requirements as purchase. The details looked up belong to the new
            // marketPid, not to oldMarketPid.
            if (marketPid.isBlank() || product == null || productDetail == null) {
                LoggerImpl.w("[HiveIAP] OneStore purchaseSubscriptionUpdate error: need product info for market pid: $marketPid")
                IAPV4Impl.onPurchaseFinish(
                    ResultAPI(
                        ResultAPI.INVALID_PARAM,
                        ResultAPI.Code.IAPV4EmptyParamMarketPID,
                        "[HiveIAP] OneStore purchaseSubscriptionUpdate error: need product info for market pid"
                    ),
                    null,
                    listener
                )
                return@launch
            }

            LoggerImpl.i("[HiveIAP] OneStore purchaseSubscriptionUpdate")
            isPurchasing = true
            val devPayload =
                JSONObject().run {
                    kotlin.runCatching {
                        put(HiveKeys.KEY_price, productDetail.price)
                        additionalInfo?.let {
                            put(HiveKeys.KEY_additionalInfo, it)
                        }
                    }.getOrDefault(JSONObject())
                }.toString()
            val obfuscatedAccountId = IAPV4Impl.getObfuscatedAccountId(HiveLifecycle.account)

            // oldMarketPid travels in the newMarketPid slot, while productDetail describes the
            // product being bought. The callback path is the same as in purchase.
            oneStoreHelper.purchaseFlow(
                activity = HiveActivity.recentActivity,
                productDetail = productDetail,
                newMarketPid = oldMarketPid,
                devPayload = devPayload,
                obfuscatedAccountId = obfuscatedAccountId
            ) { billingResult, purchaseData ->
                finishPurchase(billingResult, purchaseData, listener)
            }
        }
    }

    /**
     * "inapp" is the same type string that transactionFinish compares against to decide between
     * consume and acknowledge.
     */
    @Synchronized
    override fun restore(listener: IAPV4RestoreListener) {
        internalRestore("inapp", listener)
    }

    /**
     * Uses the same restore path, with "auto" passed as the purchase type to query.
     */
    @Synchronized
    override fun restoreSubscription(listener: IAPV4RestoreListener) {
        internalRestore("auto", listener)
    }

    /**
     * Shares the in-progress guards with purchase but reports them through onRestoreFinish. The
     * guard messages say restoreSubscription even when called from restore.
     */
    private fun internalRestore(productType: String, listener: IAPV4RestoreListener) {
        LoggerImpl.i("[HiveIAP] OneStore $productType restore")

        if (isPurchasing) {
            LoggerImpl.e("[HiveIAP] OneStore $productType restore error: now Purchasing!")
            IAPV4Impl.onRestoreFinish(
                ResultAPI(
                    ResultAPI.IN_PROGRESS,
                    ResultAPI.Code.IAPV4InProgressPurchasing,
                    "[HiveIAP] OneStore restoreSubscription error: now Purchasing!"
                ),
                null,
                listener
            )
            return
        }

        if (isRestoring) {
            LoggerImpl.e("[HiveIAP] OneStore $productType restore error: now Restoring!")
            IAPV4Impl.onRestoreFinish(
                ResultAPI(
                    ResultAPI.IN_PROGRESS,
                    ResultAPI.Code.IAPV4InProgressRestoring,
                    "[HiveIAP] OneStore restoreSubscription error: now Restoring!"
                ),
                null,
                listener
            )
            return
        }
        // Set before launching and while still holding the lock from restore or
        // restoreSubscription, so a second call sees it. Every branch below, the catch included,
        // clears it before calling onRestoreFinish.
        isRestoring = true
        CoroutineScope(defaultDispatcher).launch {
            try {
                val (billingResult, purchaseResult) =
                    oneStoreHelper.awaitQueryPurchases(productType)
                // Fails when the billing result is not a success or the purchase list is null. The
                // message carries the response code and text for the log and the listener.
                if (!billingResult.isSuccess || purchaseResult == null) {
                    val msg =
                        "[HiveIAP] OneStore $productType restore queryPurchases failed: ${billingResult.responseCode} (${billingResult.message})"
                    LoggerImpl.w(msg)
                    isRestoring = false
                    IAPV4Impl.onRestoreFinish(
                        ResultAPI(
                            ResultAPI.RESPONSE_FAIL,
                            ResultAPI.Code.IAPV4FailToRestore,
                            msg
                        ),
                        null,
                        listener
                    )
                } else {
                    LoggerImpl.d("[HiveIAP] OneStore $productType restore query was successful.")

                    val purchaseList = arrayListOf<com.galvivo.IAPV4.IAPV4Receipt>()

                    // A purchase is kept only if its id is in oneStoreProducts and getProductInfo
                    // knows it. For example, if the query returns A and B but marketConnect only
                    // loaded A, the list holds A's receipt alone.
                    purchaseResult.forEach {
                        if (it.productId in oneStoreProducts.keys) {
                            val productInfo = getProductInfo(it.productId)
                            if (productInfo == null) {
                                LoggerImpl.e("[HiveIAP] OneStore $productType restored but unknown product: (${it.productId})")
                            } else {
                                // Each receipt carries the helper's storeCode along with the
                                // product and the raw purchase.
                                purchaseList.add(
                                    OneStoreReceipt(
                                        productInfo,
                                        it,
                                        oneStoreHelper.storeCode
                                    )
                                )
                            }
                        } else {
                            LoggerImpl.e("[HiveIAP] OneStore $productType restored but unknown product: (${it.productId})")
                        }
                    }

                    // An empty list gives RESTORE_NOT_OWNED, even when the store returned
                    // purchases whose products were unknown here.
                    if (purchaseList.isEmpty()) {
                        LoggerImpl.i("[HiveIAP] OneStore $productType restore not owned.")
                        isRestoring = false
                        IAPV4Impl.onRestoreFinish(
                            ResultAPI(
                                ResultAPI.RESTORE_NOT_OWNED,
                                ResultAPI.Code.IAPV4NothingToRestore,
                                "[HiveIAP] OneStore $productType restore not owned"
                            ),
                            null,
                            listener
                        )
                    } else {
                        LoggerImpl.i("[HiveIAP] OneStore $productType restore owned. : ${purchaseList.size}")
                        isRestoring = false
                        // The no-argument ResultAPI is passed as the success result, together with
                        // the filtered receipts.
                        IAPV4Impl.onRestoreFinish(
                            ResultAPI(),
                            purchaseList,
                            listener
                        )
                    }
                }
            } catch (throwable: Throwable) {
                // Catching Throwable means any exception from the helper query still clears
                // isRestoring and reaches the listener as a restore failure.
                val msg =
                    "[HiveIAP] OneStore $productType restore queryPurchases exception: $throwable"
                LoggerImpl.w(msg)
                isRestoring = false
                IAPV4Impl.onRestoreFinish(
                    ResultAPI(
                        ResultAPI.RESPONSE_FAIL,
                        ResultAPI.Code.IAPV4FailToRestore,
                        msg
                    ),
                    null,
                    listener
                )
            }
        }
    }

    /**
     * Runs in the purchaseFlow callback, on whatever thread the helper uses. It is the only place
     * in this object that clears isPurchasing after a purchase flow has started.
     */
    private fun finishPurchase(
        billingResult: BillingResult,
        purchaseData: Purchase?,
        listener: IAPV4PurchaseListener
    ) {
        LoggerImpl.i("[HiveIAP] OneStore finishPurchase: ${billingResult.responseCode} (${billingResult.message})")
        LoggerImpl.iL("\n    purchaseData: $purchaseData")

        // Counts as success only when isSuccess is true and purchase data is present. Otherwise the code
        // from responseCode picks the result.
        val resultApi = if (billingResult.isSuccess && purchaseData != null) {
            LoggerImpl.d("[HiveIAP] OneStore purchase successful")
            ResultAPI(
                ResultAPI.SUCCESS,
                ResultAPI.Code.Success,
                "[HiveIAP] OneStore purchase successful"
            )
        } else {
            // Reached when the billing result failed or data is null, whatever the code. For
            // example, code 7 gives NEED_RESTORE with a null receipt, and code 3 gives
            // RESPONSE_FAIL with "purchase failed: 3".
            when (billingResult.responseCode) {
                1 -> {
                    LoggerImpl.w("[HiveIAP] OneStore purchase user canceled")
                    ResultAPI(
                        ResultAPI.CANCELED,
                        ResultAPI.Code.IAPV4CancelPayment,
                        "[HiveIAP] OneStore purchase user canceled"
                    )
                }

                7 -> {
                    LoggerImpl.w("[HiveIAP] OneStore purchase RESULT_ITEM_ALREADY_OWNED")
                    ResultAPI(
                        ResultAPI.NEED_RESTORE,
                        ResultAPI.Code.IAPV4NeedRestore,
                        "[HiveIAP] OneStore purchase RESULT_ITEM_ALREADY_OWNED"
                    )
                }

                else -> {
                    val msg = "[HiveIAP] OneStore purchase failed: ${billingResult.responseCode}"
                    LoggerImpl.w(msg)
                    ResultAPI(
                        ResultAPI.RESPONSE_FAIL,
                        ResultAPI.Code.IAPV4FailPayment,
                        msg
                    )
                }
            }
        }

        // Even on success, the receipt is null if getProductInfo does not know the purchased id,
        // so the listener can get SUCCESS with no receipt.
        val product = if (resultApi.isSuccess && purchaseData != null) {
            val productInfo = getProductInfo(purchaseData.productId)
            productInfo?.let { OneStoreReceipt(it, purchaseData, oneStoreHelper.storeCode) }
        } else null

        // Both flags are cleared, although only isPurchasing was set on the purchase path.
        isPurchasing = false
        isRestoring = false
        IAPV4Impl.onPurchaseFinish(resultApi, product, listener)
    }

    /**
     * The lock covers only launching the coroutine. Lookups, the store call and the callback all
     * run afterwards on the Default dispatcher.
     */
    @Synchronized
    override fun transactionFinish(
        marketPid: String,
        listener: IAPV4TransactionFinishListener
    ) {
        LoggerImpl.d("[HiveIAP] OneStore transactionFinish : $marketPid")
        CoroutineScope(defaultDispatcher).launch {
            // This holds the OneStoreProduct map entry; its productDetail field supplies the
            // product type below.
            val productDetail = oneStoreProducts[marketPid]
            val product = getProductInfo(marketPid)

            // Starts at 0 and is replaced either by the fixed value below or by the store's
            // response code.
            var statusCode = 0
            var transactionFinishResponse: OneStoreReceipt? = null

            if (productDetail == null || product == null) {
                // 4 is neither 0 nor 8, so a pid missing from the map or unknown to getProductInfo
                // ends in the else branch as "consume failed: 4" without calling the helper.
                statusCode = 4
            } else {
                // Type "inapp" is consumed. Any other type, such as a subscription, is
                // acknowledged instead.
                val result = if (productDetail.productDetail.type == "inapp") {
                    oneStoreHelper.awaitConsumePurchase(marketPid)
                } else {
                    oneStoreHelper.awaitAcknowledgePurchase(marketPid)
                }

                val billingResult = result.first
                val purchaseData = result.second

                // The receipt is built only when isSuccess is true and data is present. The status code
                // comes from responseCode either way.
                if (billingResult.isSuccess && purchaseData != null) {
                    transactionFinishResponse =
                        OneStoreReceipt(product, purchaseData, oneStoreHelper.storeCode)
                }
                // The status comes from responseCode even when no receipt was built, so code 0
                // with null purchase data reports success with a null receipt.
                statusCode = billingResult.responseCode
            }
            // 0 gives SUCCESS, 8 gives NOT_OWNED, and any other value gives RESPONSE_FAIL. Both
            // failure results use IAPV4OneStoreFinishFail.
            val resultApi = when (statusCode) {
                0 -> {
                    LoggerImpl.i("[HiveIAP] OneStore transactionFinish successful")
                    ResultAPI(
                        ResultAPI.SUCCESS,
                        ResultAPI.Code.Success,
                        "[HiveIAP] OneStore transactionFinish successful"
                    )
                }

                8 -> {
                    val continueMsg =
                        "[HiveIAP] OneStore transactionFinish - not owned purchase item : $marketPid"
                    LoggerImpl.d(continueMsg)
                    ResultAPI(
                        ResultAPI.NOT_OWNED,
                        ResultAPI.Code.IAPV4OneStoreFinishFail,
                        continueMsg
                    )
                }

                else -> {
                    val msg = "[HiveIAP] OneStore transactionFinish consume failed: $statusCode"
                    LoggerImpl.w(msg)
                    ResultAPI(
                        ResultAPI.RESPONSE_FAIL,
                        ResultAPI.Code.IAPV4OneStoreFinishFail,
                        msg
                    )
                }
            }
            // The listener receives the original pid plus a receipt that is null on every path
            // except a successful store call that returned data.
            IAPV4Impl.onTransactionFinish(resultApi, marketPid, transactionFinishResponse, listener)
        }
    }

    /**
     * Passes the same full copy of the product map as getProductInfo, consumables included.
     */
    override fun getSubscriptionProductInfo(listener: IAPV4ProductInfoListener) {
        LoggerImpl.d("[HiveIAP] OneStore getSubscriptionProductInfo(subscription)")
        internalSubscriptionProductInfo(
            "OneStore",
            ArrayList(oneStoreProducts.values),
            listener
        )
    }
}
