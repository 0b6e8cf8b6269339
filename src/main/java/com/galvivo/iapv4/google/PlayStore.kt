/*
 * Connects the app's purchase layer to Google Play Billing through PlayStoreHelper. marketConnect
 * opens the billing connection, queries product details for the configured consumable and
 * subscription ids, and caches them in playStoreProducts; every later call reads that cache.
 * purchase and purchaseSubscriptionUpdate launch a billing flow whose callback lands in
 * finishPurchase, which maps the billing response to a ResultAPI and hands a PlayStoreReceipt to
 * IAPV4Impl. restore and restoreSubscription query owned purchases, and transactionFinish consumes
 * items or acknowledges subscriptions. The isPurchasing and isRestoring flags are set when a
 * purchase or restore starts, checked by the other entry points, and cleared on the paths that
 * report the result.
 */
package com.galvivo.iapv4.google

import android.annotation.SuppressLint
import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.Purchase.PurchaseState
import com.galvivo.HiveActivity
import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.iapv4.BaseMarketAPI
import com.galvivo.iapv4.IAPV4Impl
import com.galvivo.standalone.HiveLifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Lint's static-field-leak check is suppressed because this singleton keeps a helper that is built
 * with an Activity reference.
 */
@SuppressLint("StaticFieldLeak")
internal object PlayStore : BaseMarketAPI() {
    /**
     * Billing queries, consumes and acknowledges run on this dispatcher. Some listeners are also
     * called from it: restore, transactionFinish and the connection-failure path of marketConnect.
     */
    private val defaultDispatcher = Dispatchers.Default
    /**
     * marketConnect switches here only to deliver the callbacks that come after its product-detail
     * queries.
     */
    private val mainDispatcher = Dispatchers.Main

    /**
     * Assigned once in init and used for every billing operation in this object.
     */
    private val playStoreHelper: PlayStoreHelper
    /**
     * Set just before a billing flow is launched. It is cleared in finishPurchase and onDestroy.
     * While it is true, purchase, purchaseSubscriptionUpdate and internalRestore answer
     * IN_PROGRESS at once.
     */
    private var isPurchasing = false
    /**
     * Set by internalRestore and cleared on each of its result paths, as well as in finishPurchase
     * and onDestroy. While it is true, new purchases are refused with IAPV4InProgressRestoring.
     */
    private var isRestoring = false
    /**
     * Keyed by Play product id. It is filled only by marketConnect, and only with products whose
     * one-time or subscription offer details are present.
     */
    private val playStoreProducts = HashMap<String, PlayStoreProduct>()

    /**
     * Shared by restore and restoreSubscription, which differ only in the product type they pass.
     * Owned purchases are queried in the background, and a receipt is built only for each
     * PURCHASED entry whose first product id is cached and known to getProductInfo. For example,
     * if three purchases come back (one PENDING, one with an uncached id, one purchased and
     * known), the listener gets success with a list of one.
     */
    private fun internalRestore(productType: String, listener: IAPV4.IAPV4RestoreListener) {
        LoggerImpl.i("[HiveIAP] PlayStore $productType restore")
        // A running purchase is reported ahead of a running restore when both flags are true.
        if (isPurchasing) {
            val result = ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.IAPV4InProgressPurchasing,
                "[HiveIAP] PlayStore restoreSubscription error: now Purchasing!")
            LoggerImpl.e("[HiveIAP] PlayStore $productType restore error: now Purchasing!")
            IAPV4Impl.onRestoreFinish(result, null, listener)
            return
        } else if (isRestoring) {
            val result = ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.IAPV4InProgressRestoring,
                "[HiveIAP] PlayStore restoreSubscription error: now Restoring!")
            LoggerImpl.e("[HiveIAP] PlayStore $productType restore error: now Restoring!")
            IAPV4Impl.onRestoreFinish(result, null, listener)
            return
        }
        // The flag is set before the coroutine starts. Both callers are @Synchronized, so this
        // check-and-set happens under the object's lock.
        isRestoring = true
        CoroutineScope(defaultDispatcher).launch {
            runCatching {
                // The pair holds the BillingResult and a nullable list of purchases.
                val queriedResult = playStoreHelper.queryPurchasesAsync(productType)
                val list = queriedResult.second
                // A successful query with an empty list goes down this path as well and ends as
                // "not owned" below.
                if (queriedResult.first.responseCode == BillingClient.BillingResponseCode.OK && list != null) {
                    LoggerImpl.d("[HiveIAP] PlayStore $productType restore query was successful.")
                    val restoredProduct = list.mapNotNull { purchase ->
                        if (purchase != null) {
                            if (purchase.purchaseState == PurchaseState.PURCHASED) {
                                // Only the first product id of each purchase is used to look up
                                // the cached product and its info.
                                val product = playStoreProducts[purchase.products[0]]
                                val info = this@PlayStore.getProductInfo(purchase.products[0])
                                if (product != null && info != null) {
                                    PlayStoreReceipt(info, product, purchase)
                                } else {
                                    LoggerImpl.e("[HiveIAP] PlayStore $productType restored but unknown product: ("
                                            + purchase.products[0] + ")")
                                    null
                                }
                            } else null // when not PURCHASED
                        } else null // when purchase is null
                    }

                    // When nothing is restorable, the result is RESTORE_NOT_OWNED with a null
                    // list, not a success with an empty list.
                    if (restoredProduct.isEmpty()) {
                        LoggerImpl.i("[HiveIAP] PlayStore $productType restore not owned.")
                        // The flag is cleared before the listener runs, so the listener can start
                        // another purchase or restore straight away.
                        isRestoring = false
                        IAPV4Impl.onRestoreFinish(ResultAPI(ResultAPI.RESTORE_NOT_OWNED,
                            ResultAPI.Code.IAPV4NothingToRestore,
                            "[HiveIAP] PlayStore $productType restore not owned"), null, listener)
                    } else {
                        LoggerImpl.i("[HiveIAP] PlayStore $productType restore owned. : ${restoredProduct.size}")
                        isRestoring = false
                        IAPV4Impl.onRestoreFinish(ResultAPI(), ArrayList(restoredProduct), listener)
                    }
                } else {
                    // The failure message carries both the billing response code and the library's
                    // debug message.
                    val msg = "[HiveIAP] PlayStore $productType restore queryPurchases failed: " +
                            "${queriedResult.first.responseCode} (${queriedResult.first.debugMessage})"
                    LoggerImpl.w(msg)
                    isRestoring = false
                    IAPV4Impl.onRestoreFinish(ResultAPI(ResultAPI.RESPONSE_FAIL,
                        ResultAPI.Code.IAPV4FailToRestore, msg), null, listener)
                }
            }.onFailure { e ->
                val msg = "[HiveIAP] PlayStore $productType restore queryPurchases exception: $e"
                // Any exception thrown inside the runCatching block ends here. It is reported as a
                // restore failure, and the flag is cleared.
                LoggerImpl.w(msg)
                isRestoring = false
                IAPV4Impl.onRestoreFinish(ResultAPI(ResultAPI.RESPONSE_FAIL,
                    ResultAPI.Code.IAPV4FailToRestore, msg), null, listener)
            }
        }
    }

    /**
     * Runs once, on first access to the object, so the helper is bound to whichever Activity is
     * most recent at that moment. The lambda is a callback handed to the helper; when the helper
     * invokes it, the fixed uri is passed to HiveLifecycle.onProcessUri.
     */
    init {
        LoggerImpl.d("[HiveIAP] create ${PlayStore::class.java.simpleName}")
        playStoreHelper = PlayStoreHelper(HiveActivity.recentActivity) {
            HiveLifecycle.onProcessUri("interwork://hive/iapupdated")
        }
    }

    /**
     * Answers from the cache alone, keeping only in-app products. Until marketConnect has filled
     * the cache, the result is a failure with a null list and a count of 0.
     */
    override fun getProductInfo(listener: IAPV4.IAPV4ProductInfoListener) {
        LoggerImpl.i("[HiveIAP] PlayStore productInfo")
        // Products whose details are null drop out, because a null type never equals INAPP.
        val map = playStoreProducts.filter {
            it.value.getProductDetails()?.productType == BillingClient.ProductType.INAPP
        }
        if (map.isEmpty()) {
            val msg = "[HiveIAP] PlayStore getProductInfo product detail is empty."
            LoggerImpl.w(msg)
            listener.onIAPV4ProductInfo(
                ResultAPI(ResultAPI.RESPONSE_FAIL,
                ResultAPI.Code.IAPV4PlayStoreQueryInventoryFail, msg), null, 0)
        } else {
            internalProductInfo("PlayStore", ArrayList(map.values), listener)
        }
    }

    /**
     * Mirrors getProductInfo, keeping only subscription products and passing them to the inherited
     * subscription handler.
     */
    override fun getSubscriptionProductInfo(listener: IAPV4.IAPV4ProductInfoListener) {
        LoggerImpl.i("[HiveIAP] PlayStore getSubscriptionProductInfo")
        val map = playStoreProducts.filter {
            it.value.getProductDetails()?.productType == BillingClient.ProductType.SUBS
        }
        if (map.isEmpty()) {
            val msg = "[HiveIAP] PlayStore getSubscriptionProductInfo product detail is empty."
            LoggerImpl.w(msg)
            listener.onIAPV4ProductInfo(ResultAPI(ResultAPI.RESPONSE_FAIL,
                ResultAPI.Code.IAPV4PlayStoreQueryInventoryFail, msg), null, 0)
        } else {
            internalSubscriptionProductInfo("PlayStore", ArrayList(map.values), listener)
        }
    }

    /**
     * The reported market list holds GOOGLE_PLAYSTORE on every path, including failures. If both
     * pid lists are empty, the method fails at once with a NETWORK code and never touches the
     * billing connection.
     */
    override fun marketConnect(listener: IAPV4.IAPV4MarketInfoListener) {
        LoggerImpl.i("[HiveIAP] PlayStore marketConnect")
        val availableMarketList = ArrayList<IAPV4.IAPV4Type>().apply {
            add(IAPV4.IAPV4Type.GOOGLE_PLAYSTORE)
        }

        // 구글 플레이스토어 등록된 pid 가 1개도 없으면 fail 반환.
        if (market.marketPidList.isEmpty() && market.marketSubscriptionPidList.isEmpty()) {
            val msg = "[HiveIAP] PlayStore pids is nothing."
            LoggerImpl.e(msg)
            // isInitialized is inherited. Only a cache that ends up non-empty below sets it to
            // true.
            isInitialized = false
            listener.onIAPV4MarketInfo(ResultAPI(ResultAPI.NETWORK,
                ResultAPI.Code.IAPV4FailMarketConnect, "[HiveIAP] PlayStore pids is nothing"), availableMarketList)

            return
        } else {
            // Only the consumable pids are logged here.
            for (pid in market.marketPidList) {
                LoggerImpl.i("[HiveIAP] PlayStore pid : $pid")
            }
        }

        // Everything from the connection onward runs off the caller's thread, so marketConnect
        // returns before the listener is called.
        CoroutineScope(defaultDispatcher).launch {
            LoggerImpl.i("[HiveIAP] PlayStore starting setup")
            // On a connection failure the listener is called directly on the background
            // dispatcher, unlike the later failure paths.
            if (!playStoreHelper.awaitStartConnection()) {
                val msg = "[HiveIAP] PlayStore connection failed"
                LoggerImpl.w(msg)
                isInitialized = false
                listener.onIAPV4MarketInfo(ResultAPI(ResultAPI.RESPONSE_FAIL,
                    ResultAPI.Code.IAPV4PlayStoreSetupFail, msg), availableMarketList)

                return@launch
            }

            val consumableProductIds = arrayListOf<String>().apply { // item productIds
                for (pid in market.marketPidList) {
                    add(pid)
                }
            }

            // inApp item query async
            val consumableProductDetailsList = playStoreHelper.awaitQueryConsumableProductDetails(consumableProductIds)
            // A null result means the query itself failed. An empty list is not a failure here and
            // simply caches nothing.
            if (consumableProductDetailsList == null) {
                val msg = "[HiveIAP] PlayStore consumable query product detail error"
                LoggerImpl.w(msg)
                isInitialized = false
                withContext(mainDispatcher) { // 예외상황은 빠르게 콜백 날려버려서 연결 종료처리
                    listener.onIAPV4MarketInfo(ResultAPI(ResultAPI.RESPONSE_FAIL,
                        ResultAPI.Code.IAPV4PlayStoreQueryInventoryFail, msg), availableMarketList)
                }

                return@launch
            }

            // playStoreProducts 에 데이터 주입
            for (productDetails in consumableProductDetailsList) { // inApp
                // Only products with one-time offer details are cached. For example, if the
                // configured pids are [a, b] and Play returns usable details only for a, then a is
                // cached and b is logged as not existing.
                if (productDetails.oneTimePurchaseOfferDetails != null) {
                    playStoreProducts[productDetails.productId] = PlayStoreProduct(productDetails)
                    LoggerImpl.d("[HiveIAP] PlayStore consumable playStoreProducts[${productDetails.productId}]: $productDetails")
                } else {
                    LoggerImpl.w("[HiveIAP] PlayStore consumable playStoreProducts[${productDetails.productId}] is not available")
                }
            }
            // This loop only logs; it does not change the cache or the outcome.
            for (pid in market.marketPidList) {
                if (playStoreProducts.containsKey(pid)) {
                    LoggerImpl.d("[HiveIAP] PlayStore consumable playStoreProducts[$pid]: ${playStoreProducts[pid]}")
                } else {
                    LoggerImpl.d("[HiveIAP] PlayStore consumable playStoreProducts[$pid]: does not exist")
                }
            }

            // The subscription query is skipped entirely when no subscription pids are configured.
            if (market.marketSubscriptionPidList.isNotEmpty()) {
                val subsProductIds = arrayListOf<String>().apply { // subs productIds
                    for (pid in market.marketSubscriptionPidList) {
                        add(pid)
                    }
                }

                // subs item query async
                val subsProductDetailsList = playStoreHelper.awaitQuerySubsProductDetails(subsProductIds)
                // A failed subscription query fails the whole connect, even after consumables were
                // cached. Those cached entries stay in the map.
                if (subsProductDetailsList == null) {
                    val msg = "[HiveIAP] PlayStore subs query product detail error"
                    LoggerImpl.w(msg)
                    isInitialized = false
                    withContext(mainDispatcher) { // 예외상황은 빠르게 콜백 날려버려서 연결 종료처리
                        listener.onIAPV4MarketInfo(ResultAPI(ResultAPI.RESPONSE_FAIL,
                            ResultAPI.Code.IAPV4PlayStoreQueryInventoryFail, msg), availableMarketList)
                    }

                    return@launch
                }

                // playStoreProducts 에 데이터 주입
                for (productDetails in subsProductDetailsList) { // subs
                    // A subscription is cached only when it has subscription offer details, since
                    // the purchase flow needs them.
                    if (productDetails.subscriptionOfferDetails != null) {
                        playStoreProducts[productDetails.productId] = PlayStoreProduct(productDetails)
                        LoggerImpl.d("[HiveIAP] PlayStore subs playStoreProducts[${productDetails.productId}]: $productDetails")
                    } else {
                        LoggerImpl.w("[HiveIAP] PlayStore subs playStoreProducts[${productDetails.productId}] is not available")
                    }
                }
                for (pid in market.marketSubscriptionPidList) {
                    if (playStoreProducts.containsKey(pid)) {
                        LoggerImpl.d("[HiveIAP] PlayStore subs playStoreProducts[$pid]: ${playStoreProducts[pid]}")
                    } else {
                        LoggerImpl.d("[HiveIAP] PlayStore subs playStoreProducts[$pid]: does not exist")
                    }
                }
            }

            if (playStoreProducts.isNotEmpty()) { // playStoreProducts 1개 이상만 주입 되어 있으면 정상처리.
                LoggerImpl.i("[HiveIAP] PlayStore Query inventory was successful. setup finished.")
                // isInitialized becomes true only on this path, once at least one product is
                // cached.
                isInitialized = true

                withContext(mainDispatcher) {
                    listener.onIAPV4MarketInfo(ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success,
                        "[HiveIAP] PlayStore success"), availableMarketList)
                }
            } else {
                // Reached when both queries succeeded but no product had usable offer details.
                val msg = "[HiveIAP] PlayStore query product detail is all empty"
                LoggerImpl.w(msg)
                isInitialized = false

                withContext(mainDispatcher) {
                    listener.onIAPV4MarketInfo(ResultAPI(ResultAPI.RESPONSE_FAIL,
                        ResultAPI.Code.IAPV4PlayStoreQueryInventoryFail, msg), availableMarketList)
                }
            }
        }
    }

    /**
     * Clearing both flags means a flow cut off by the Activity being destroyed does not leave
     * later purchases or restores refused as in progress.
     */
    override fun onDestroy(activity: Activity) {
        LoggerImpl.d("[HiveIAP] PlayStore destroy")
        isInitialized = false
        isPurchasing = false
        isRestoring = false
        playStoreHelper.onDestroy()
        super.onDestroy(activity)
    }

    /**
     * The helper is paused before the base class handles the pause.
     */
    override fun onPause(activity: Activity) {
        LoggerImpl.d("[HiveIAP] PlayStore pause")
        playStoreHelper.onPause()
        super.onPause(activity)
    }

    /**
     * On resume the base class runs first, and the helper afterwards.
     */
    override fun onResume(activity: Activity) {
        super.onResume(activity)
        LoggerImpl.d("[HiveIAP] PlayStore resume")
        playStoreHelper.onResume()
    }

    /**
     * The flag checks, the validation and setting isPurchasing all happen under the object's lock.
     * This keeps two synchronized entry points from both seeing the flags as false.
     */
    @Synchronized
    override fun purchase(marketPid: String, additionalInfo: String?, listener: IAPV4.IAPV4PurchaseListener) {
        LoggerImpl.i("[HiveIAP] PlayStore purchase: $marketPid")
        if (isPurchasing) {
            val result = ResultAPI(ResultAPI.IN_PROGRESS,
                ResultAPI.Code.IAPV4InProgressPurchasing, "[HiveIAP] PlayStore purchase error: now Purchasing!")
            LoggerImpl.e("[HiveIAP] PlayStore purchase error: now Purchasing!")
            IAPV4Impl.onPurchaseFinish(result, null, listener)
            return
        } else if (isRestoring) {
            val result = ResultAPI(ResultAPI.IN_PROGRESS,
                ResultAPI.Code.IAPV4InProgressRestoring, "[HiveIAP] PlayStore purchase error: now Restoring!")
            LoggerImpl.e("[HiveIAP] PlayStore purchase error: now Restoring!")
            IAPV4Impl.onPurchaseFinish(result, null, listener)
            return
        } else {
            // The inherited lookup gives the configured info for this pid, or null. The purchase
            // needs both that info and the cached Play details.
            val productInfo = getProductInfo(marketPid)
            val product = playStoreProducts[marketPid]
            val productDetails = product?.getProductDetails()
            // If any requirement is missing, the result is INVALID_PARAM and no flag is set.
            if (marketPid.isBlank() || productInfo == null || productDetails == null) {
                val result = ResultAPI(ResultAPI.INVALID_PARAM,
                    ResultAPI.Code.IAPV4EmptyParamMarketPID, "[HiveIAP] PlayStore purchase error: need product info for market pid")
                LoggerImpl.w("[HiveIAP] PlayStore purchase error: need product info for market pid: $marketPid")
                IAPV4Impl.onPurchaseFinish(result, null, listener)
                return
            } else {
                LoggerImpl.i("[HiveIAP] PlayStore Purchasing: $marketPid")
                // Cleared again in finishPurchase when the helper's callback reports the outcome.
                isPurchasing = true
                // Passing null as the old purchase makes this a fresh purchase. The account id
                // comes from IAPV4Impl, based on the current HiveLifecycle account.
                playStoreHelper.purchaseFlow(HiveActivity.recentActivity,
                    productDetails, null, IAPV4Impl.getObfuscatedAccountId(HiveLifecycle.account)) { billingResult, purchases ->
                    finishPurchase(product, billingResult, purchases, listener)
                }
            }
        }
    }

    /**
     * Only the flag checks run under the lock here. The lookups, the owned-subscription query and
     * setting isPurchasing happen later, inside the coroutine, after this method has returned.
     */
    @Synchronized
    override fun purchaseSubscriptionUpdate(marketPid: String, oldMarketPid: String?, additionalInfo: String?,
                                            listener: IAPV4.IAPV4PurchaseListener) {
        LoggerImpl.i("[HiveIAP] PlayStore purchaseSubscriptionUpdate: $marketPid / $oldMarketPid")
        if (isPurchasing) {
            val result = ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.IAPV4InProgressPurchasing,
                "[HiveIAP] PlayStore purchaseSubscriptionUpdate error: now Purchasing!")
            LoggerImpl.e("[HiveIAP] PlayStore purchaseSubscriptionUpdate error: now Purchasing!")
            IAPV4Impl.onPurchaseFinish(result, null, listener)
            return
        } else if (isRestoring) {
            val result = ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.IAPV4InProgressRestoring,
                "[HiveIAP] PlayStore purchaseSubscriptionUpdate error: now Restoring!")
            LoggerImpl.e("[HiveIAP] PlayStore purchaseSubscriptionUpdate error: now Restoring!")
            IAPV4Impl.onPurchaseFinish(result, null, listener)
            return
        } else {
            CoroutineScope(defaultDispatcher).launch {
                val productInfo = this@PlayStore.getProductInfo(marketPid)
                val product = playStoreProducts[marketPid]
                val productDetails = product?.getProductDetails()

                // Owned subscriptions are queried to find the purchase that is being replaced.
                val queriedOldResult = playStoreHelper.queryPurchasesAsync(BillingClient.ProductType.SUBS)
                val oldPurchasesList = queriedOldResult.second
                var oldPurchase: Purchase? = null // 기존 넘어온 구독정보를 확인.
                if (oldPurchasesList != null) {
                    for (purchase in oldPurchasesList) {
                        // The match is on the first product id. If oldMarketPid is null, not
                        // owned, or the query returned no list, oldPurchase stays null and the
                        // helper receives null, just as it does in purchase.
                        if (purchase?.products?.get(0) == oldMarketPid) {
                            oldPurchase = purchase
                            break
                        }
                    }
                }

                // Validation happens after the owned query, so an invalid pid still costs one
                // purchases query before it is rejected.
                if (marketPid.isBlank() || productInfo == null || productDetails == null) {
                    val result = ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.IAPV4EmptyParamMarketPID,
                        "[HiveIAP] PlayStore purchaseSubscriptionUpdate error: need product info for market pid")
                    LoggerImpl.w("[HiveIAP] PlayStore purchaseSubscriptionUpdate error: need product info for market pid: $marketPid")
                    IAPV4Impl.onPurchaseFinish(result, null, listener)
                    return@launch
                } else {
                    LoggerImpl.i("[HiveIAP] PlayStore purchaseSubscriptionUpdate")
                    isPurchasing = true
                    playStoreHelper.purchaseFlow(HiveActivity.recentActivity, productDetails, oldPurchase,
                        IAPV4Impl.getObfuscatedAccountId(HiveLifecycle.account)) { billingResult, purchases ->
                        finishPurchase(product, billingResult, purchases, listener)
                    }
                }
            }
        }
    }

    /**
     * Restores in-app purchases. The shared path in internalRestore does the work.
     */
    @Synchronized
    override fun restore(listener: IAPV4.IAPV4RestoreListener) {
        internalRestore(BillingClient.ProductType.INAPP, listener)
    }

    /**
     * Restores subscriptions through the same shared path.
     */
    @Synchronized
    override fun restoreSubscription(listener: IAPV4.IAPV4RestoreListener) {
        internalRestore(BillingClient.ProductType.SUBS, listener)
    }

    /**
     * Consumes in-app items or acknowledges subscriptions, based on the cached product's type.
     * This path neither checks nor changes the purchasing and restoring flags.
     */
    @Synchronized
    override fun transactionFinish(marketPid: String, listener: IAPV4.IAPV4TransactionFinishListener) {
        LoggerImpl.d("[HiveIAP] PlayStore transactionFinish : $marketPid")
        CoroutineScope(defaultDispatcher).launch {
            val productInfo = this@PlayStore.getProductInfo(marketPid)
            val product = playStoreProducts[marketPid]
            // Each branch below overwrites this value before the when uses it.
            var responseCode = 0
            var purchase: PlayStoreReceipt? = null
            if (product == null || productInfo == null) {
                // For an uncached or unknown pid, ITEM_UNAVAILABLE falls to the else branch of the
                // when. The listener therefore gets RESPONSE_FAIL with that code in the message.
                responseCode = BillingClient.BillingResponseCode.ITEM_UNAVAILABLE
            } else {
                // Any type other than INAPP is treated as a subscription and acknowledged.
                val productType = product.getType()
                if (productType == BillingClient.ProductType.INAPP) { // item
                    // The helper returns a pair of the BillingResult and the purchase it acted on,
                    // if any.
                    val consumeResult = playStoreHelper.awaitConsumePurchase(marketPid)
                    if (consumeResult.first.responseCode == BillingClient.BillingResponseCode.OK) {
                        // A receipt is built only for an OK result with a purchase. An OK result
                        // without one still reports success, with a null receipt.
                        consumeResult.second?.let {
                            purchase = PlayStoreReceipt(productInfo, product, it)
                        }
                    }
                    responseCode = consumeResult.first.responseCode
                } else { // subs
                    val acknowledgeResult = playStoreHelper.awaitAcknowledgePurchase(marketPid)
                    if (acknowledgeResult.first.responseCode == BillingClient.BillingResponseCode.OK) {
                        acknowledgeResult.second?.let {
                            purchase = PlayStoreReceipt(productInfo, product, it)
                        }
                    }
                    responseCode = acknowledgeResult.first.responseCode
                }
            }

            val result: ResultAPI =
            when (responseCode) {
                BillingClient.BillingResponseCode.OK -> {
                    LoggerImpl.i("[HiveIAP] PlayStore transactionFinish successful")
                    ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success,
                        "[HiveIAP] PlayStore transactionFinish successful")
                }
                // An item that is not owned gets its own NOT_OWNED result instead of the generic
                // failure.
                BillingClient.BillingResponseCode.ITEM_NOT_OWNED -> {
                    val msg = "[HiveIAP] PlayStore transactionFinish - not owned purchase item : $marketPid"
                    LoggerImpl.d(msg)
                    ResultAPI(ResultAPI.NOT_OWNED, ResultAPI.Code.IAPV4PlayStoreFinishFail, msg)
                }
                else -> {
                    val msg = "[HiveIAP] PlayStore transactionFinish consume failed: $responseCode"
                    LoggerImpl.w(msg)
                    ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4PlayStoreFinishFail, msg)
                }
            }

            // Called on the background dispatcher, with the receipt possibly null.
            IAPV4Impl.onTransactionFinish(result, marketPid, purchase, listener)
        }
    }

    // 결제 콜백에서 몇가지 프로세스를 거친뒤 결제 프로세스를 완료 시킨다.
    private fun finishPurchase(product: PlayStoreProduct?, billingResult: BillingResult, purchase: Purchase?,
                       listener: IAPV4.IAPV4PurchaseListener) {
        // Maps the callback to a result. OK with PURCHASED gives SUCCESS; OK with PENDING gives
        // ITEM_PENDING and no receipt; OK with any other state gives RESPONSE_FAIL. OK with a null
        // purchase skips the first branch, matches neither named code, and so gives RESPONSE_FAIL
        // with code 0 in the message.
        LoggerImpl.i("[HiveIAP] PlayStore finishPurchase: ${billingResult.responseCode} (${billingResult.debugMessage})")
        LoggerImpl.iL("""
    purchase: $purchase""")
        val result: ResultAPI = if (billingResult.responseCode == BillingResponseCode.OK && purchase != null) {
            when (purchase.purchaseState) {
                PurchaseState.PURCHASED -> {
                    LoggerImpl.d("[HiveIAP] PlayStore purchase successful")
                    ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "[HiveIAP] PlayStore purchase successful")
                }
                PurchaseState.PENDING -> {
                    LoggerImpl.d("[HiveIAP] PlayStore purchase PENDING")
                    ResultAPI(ResultAPI.ITEM_PENDING, ResultAPI.Code.IAPV4PlayStorePending,
                        "[HiveIAP] PlayStore purchase PENDING")
                }
                else -> {
                    LoggerImpl.w("[HiveIAP] PlayStore purchase UNSPECIFIED_STATE")
                    ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4FailPayment,
                        "[HiveIAP] PlayStore purchase UNSPECIFIED_STATE")
                }
            }
        } else when (billingResult.responseCode) {
            // An item that is already owned is reported as NEED_RESTORE, which points the caller
            // to restore instead of buying again.
            BillingResponseCode.ITEM_ALREADY_OWNED -> {
                LoggerImpl.w("[HiveIAP] PlayStore purchase BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED")
                ResultAPI(ResultAPI.NEED_RESTORE, ResultAPI.Code.IAPV4NeedRestore,
                    "[HiveIAP] PlayStore purchase BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED")
            }
            BillingResponseCode.USER_CANCELED -> {
                LoggerImpl.w("[HiveIAP] PlayStore purchase user canceled")
                ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.IAPV4CancelPayment,
                    "[HiveIAP] PlayStore purchase user canceled")
            }
            else -> {
                val msg = "[HiveIAP] PlayStore purchase failed: ${billingResult.responseCode}"
                LoggerImpl.w(msg)
                ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4FailPayment, msg)
            }
        }

        // A receipt is built only for a successful purchase in the PURCHASED state. product is
        // non-null here because both callers launch the flow only after finding productDetails,
        // and that comes from product.
        val purchaseInfo: PlayStoreReceipt? = if (result.isSuccess && purchase != null && purchase.purchaseState == PurchaseState.PURCHASED) {
            val productInfo = getProductInfo(purchase.products[0])
            if (productInfo != null) {
                PlayStoreReceipt(productInfo, product!!, purchase)
            } else {
                null
            }
        } else null

        // Both flags are cleared before the callback, so the listener may start another purchase
        // or restore right away.
        isPurchasing = false
        isRestoring = false
        IAPV4Impl.onPurchaseFinish(result, purchaseInfo, listener)
    }
}
