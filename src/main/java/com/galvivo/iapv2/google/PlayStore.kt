/*
 * Connects an in-app purchase layer to Google Play Billing for consumable products. initialize
 * queries product details for the market's pid list and stores them in a map keyed by Google
 * product id, which getShopInfo, purchase and restore read later. purchase starts the billing flow
 * and hands the result to finishPurchase, which maps the billing response to a ResultAPI, sends
 * either a failure log or the receipt to the server, and consumes the item once the server reports
 * the transaction finished. restore queries owned "inapp" purchases, sends each to the server and
 * consumes those the server finished. The isPurchasing and isRestoring flags keep the two flows
 * from overlapping, and both flows clear them before every listener notification they make.
 */
package com.galvivo.iapv2.google

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveKeys.*
import com.prilerex.hivecore.put
import com.galvivo.HiveActivity
import com.galvivo.IAP
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.iapv2.IAPV2BaseMarketAPI
import com.galvivo.iapv2.IAPV2Network
import com.galvivo.iapv4.MarketProduct
import com.galvivo.iapv4.google.PlayStoreHelper
import com.galvivo.iapv4.google.PlayStoreProduct
import com.galvivo.standalone.HiveLifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import unnamed.IAPV2Impl
import java.util.ArrayList
import java.util.HashMap

/**
 * Singleton, so the helper, the flags and the product map are shared by every caller for the life
 * of the process.
 */
object PlayStore : IAPV2BaseMarketAPI() {
    /**
     * Built once in init and reused for connection, queries, purchase flows and consumption.
     */
    private val playStoreHelper: PlayStoreHelper
    /**
     * Billing awaits run on this dispatcher. Only initialize's product-query results switch to
     * mainDispatcher; the other callbacks in this object are made from default-dispatcher
     * coroutines or from the caller's thread.
     */
    private val defaultDispatcher = Dispatchers.Default
    private val mainDispatcher = Dispatchers.Main

    init {
        LoggerImpl.d("[HiveIAP] create PlayStore")
        // The helper is bound to whatever HiveActivity.recentActivity is when the object is first
        // touched. purchaseFlow is given the current recentActivity separately at each purchase.
        // The lambda routes a fixed interwork URI to HiveLifecycle.onProcessUri.
        playStoreHelper = PlayStoreHelper(HiveActivity.recentActivity) {
            HiveLifecycle.onProcessUri("interwork://hive/iapupdated")
        }
    }

    private var isRestoring = false
    private var isPurchasing = false

    // 고유한 키와 PlayStoreProduct를 저장할 HashMap
    private val playStoreProducts: HashMap<String, PlayStoreProduct> = HashMap()

    /**
     * Clearing isInitialized makes the next initialize query product details again. The product
     * map is kept, and its entries are overwritten per product id on the next query.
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
     * The helper pauses before the base class does, and on resume the base class resumes first, so
     * the helper runs inside the base lifecycle on both sides.
     */
    override fun onPause(activity: Activity) {
        LoggerImpl.d("[HiveIAP] PlayStore pause")
        playStoreHelper.onPause()
        super.onPause(activity)
    }

    override fun onResume(activity: Activity) {
        super.onResume(activity)
        LoggerImpl.d("[HiveIAP] PlayStore resume")
        playStoreHelper.onResume()
    }

    /**
     * Passes a new list built from the map's current values, so it is empty until a product query
     * has succeeded.
     */
    override fun getShopInfo(
        locationCode: String,
        listener: IAP.IAPShopInfoListener,
    ) {
        LoggerImpl.d("[HiveIAP] PlayStore shopInfo")
        internalShopInfo("PlayStore", ArrayList(playStoreProducts.values), locationCode, listener)
    }

    override fun initialize(
        listener: IAP.IAPMarketInfoListener,
    ) {
        LoggerImpl.i("[HiveIAP] PlayStore marketConnect")

        // The same one-element type list goes back with every initialize result, success or
        // failure.
        val iapTypeList = ArrayList<IAP.IAPType>()
        iapTypeList.add(IAP.IAPType.GOOGLE_PLAYSTORE)

        // A null pid list counts as empty. In that case initialize fails at once on the caller's
        // thread, without connecting to billing.
        if (market.getPidList().orEmpty().isEmpty()) {
            LoggerImpl.e("[HiveIAP] PlayStore pids is nothing.")

            isInitialized = false
            listener.onIAPMarketInfo(
                ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPFailMarketInitialize, "[HiveIAP] PlayStore pids is nothing"),
                iapTypeList,
            )
            return
        }

        for (pid in market.getPidList().orEmpty()) {
            LoggerImpl.i("[HiveIAP] PlayStore pid : $pid")
        }

        // Everything after this point runs in a new coroutine, so initialize returns immediately
        // and the listener is called later.
        CoroutineScope(defaultDispatcher).launch {
            LoggerImpl.i("[HiveIAP] PlayStore starting setup")

            // Step 1: Connect
            if (!playStoreHelper.awaitStartConnection()) {
                // The connection is attempted even when already initialized. A failed connection
                // therefore clears isInitialized and reports failure even if products were loaded
                // before.
                val errorMsg = "[HiveIAP] PlayStore connection failed"
                LoggerImpl.w(errorMsg)
                isInitialized = false
                listener.onIAPMarketInfo(
                    ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPPlayStoreSetupFail, errorMsg),
                    iapTypeList,
                )
                return@launch
            }

            // After a successful reconnect, an initialized store skips the product query and
            // reports success. This call is made on the default dispatcher, not the main one.
            if (isInitialized) {
                LoggerImpl.i("[HiveIAP] PlayStore was isInitialized, skip.")
                listener.onIAPMarketInfo(ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "[HiveIAP] PlayStore success (skip)"), iapTypeList)
                return@launch
            }

            // Every market pid is queried as a consumable product. There is no separate handling
            // for other product types.
            val consumablePids = ArrayList<String>()
            for (pid in market.getPidList().orEmpty()) {
                consumablePids.add(pid)
            }

            // A null result is treated as a query failure. An empty list counts as success with no
            // products, and initialization still completes.
            val productDetailsList = playStoreHelper.awaitQueryConsumableProductDetails(consumablePids)
            var productDetailsSuccess = true
            if (productDetailsList != null) {
                for (productDetails in productDetailsList) {
                    val googleProductId = productDetails.productId
                    // Products are keyed by Google productId. purchase looks them up through the
                    // game product's marketPid, and restore and finishPurchase look them up
                    // through the purchase's first product id, so those values must equal Google
                    // product ids to be found.
                    playStoreProducts[googleProductId] = PlayStoreProduct(productDetails)
                    LoggerImpl.d("[HiveIAP] PlayStore consumable playStoreProducts[" + productDetails.productId + "]: " + productDetails)
                }
                // Logging only: reports which configured pids the query returned and which it did
                // not.
                for (pid in market.getPidList().orEmpty()) {
                    if (playStoreProducts.containsKey(pid)) {
                        val googleProduct = playStoreProducts[pid]
                        LoggerImpl.d("[HiveIAP] PlayStore consumable playStoreProducts[$pid]: $googleProduct")
                    } else {
                        LoggerImpl.d("[HiveIAP] PlayStore consumable playStoreProducts[$pid]: does not exist")
                    }
                }
            } else {
                productDetailsSuccess = false
            }

            if (!productDetailsSuccess) {
                val logMsg = "[HiveIAP] PlayStore consumable query product detail error"
                LoggerImpl.w(logMsg)
                isInitialized = false

                // The failure is delivered on the main thread, the same as the success result
                // below.
                withContext(mainDispatcher) {
                    listener.onIAPMarketInfo(
                        ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPPlayStoreQueryInventoryFail, logMsg),
                        iapTypeList,
                    )
                }

                return@launch
            }

            LoggerImpl.i("[HiveIAP] PlayStore Query inventory was successful. setup finished.")
            isInitialized = true

            withContext(mainDispatcher) {
                listener.onIAPMarketInfo(
                    ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "[HiveIAP] PlayStore success"),
                    iapTypeList,
                )
            }
        }
    }

    /**
     * Play Store has no balance API, so this always answers NOT_SUPPORTED with a balance of 0.
     * showCharge below does the same.
     */
    override fun getBalanceInfo(listener: IAP.IAPBalanceInfoListener) {
        LoggerImpl.d("[HiveIAP] PlayStore balance")

        val errorMsg = "[HiveIAP] PlayStore balance not supported api"
        LoggerImpl.w(errorMsg)
        listener.onIAPBalance(
            ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.IAPMarketNotSupportedAPI, errorMsg),
            0,
        )
    }

    override fun showCharge(listener: IAP.IAPBalanceInfoListener) {
        LoggerImpl.d("[HiveIAP] PlayStore showCharge")

        val errorMsg = "[HiveIAP] PlayStore showCharge not supported api"
        LoggerImpl.w(errorMsg)
        listener.onIAPBalance(
            ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.IAPMarketNotSupportedAPI, errorMsg),
            0,
        )
    }

    /**
     * Answers NOT_SUPPORTED with a null market list instead of the usual GOOGLE_PLAYSTORE list.
     */
    override fun showMarketSelection(listener: IAP.IAPMarketInfoListener) {
        LoggerImpl.d("[HiveIAP] PlayStore showPayment")

        val errorMsg = "[HiveIAP] PlayStore showPayment not supported api"
        LoggerImpl.w(errorMsg)
        listener.onIAPMarketInfo(
            ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.IAPMarketNotSupportedAPI, errorMsg),
            null,
        )
    }

    @Synchronized
    override fun purchase(
        pid: String,
        listener: IAPV2Impl.PurchaseCallback,
    ) {
        LoggerImpl.i("[HiveIAP] PlayStore purchase: $pid")
        // A second purchase is rejected with IN_PROGRESS while the first is waiting for its
        // billing result or its server response.
        if (isPurchasing) {
            val errorMsg = "[HiveIAP] PlayStore purchase error: now Purchasing!"
            LoggerImpl.e(errorMsg)
            IAPV2Impl.notifyPurchaseFinish(ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.IAPInProgressPurchasing, errorMsg), null, listener)
            return
        }

        if (isRestoring) {
            val errorMsg = "[HiveIAP] PlayStore purchase error: now Restoring!"
            LoggerImpl.e(errorMsg)
            IAPV2Impl.notifyPurchaseFinish(ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.IAPInProgressRestoring, errorMsg), null, listener)
            return
        }

        // Example: a pid "p1" whose game product has marketPid "m1" fails below with
        // IAPNeedShopInitialize if "m1" was not returned by the product query. If the game product
        // is null, the map lookup uses a null key and finds nothing.
        val gameProduct = getProductInfo(pid)
        val marketProduct = playStoreProducts[gameProduct?.marketPid]
        val productDetails = marketProduct?.getProductDetails()

        if (pid.isBlank() || gameProduct == null || productDetails == null) {
            val errorMsg = "[HiveIAP] PlayStore purchase error: need product info for pid"
            LoggerImpl.w("$errorMsg: $pid")
            IAPV2Impl.notifyPurchaseFinish(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.IAPNeedShopInitialize, errorMsg), null, listener)
            return
        }

        LoggerImpl.i("[HiveIAP] PlayStore Purchasing: $pid")
        // Set only after all checks pass. It is cleared in finishPurchase on every outcome that
        // notifies the listener.
        isPurchasing = true

        // The purchase is tagged with the hashed account id. The result callback carries forward
        // the gameProduct and marketProduct resolved here.
        playStoreHelper.purchaseFlow(
            HiveActivity.recentActivity,
            productDetails,
            null,
            IAPV2Impl.hashAccountId(HiveLifecycle.account),
        ) { billingResult, purchase ->
            finishPurchase(gameProduct, marketProduct, billingResult, purchase, listener)
        }
    }

    @Synchronized
    override fun restore(listener: IAPV2Impl.RestoreCallback) {
        // Only one-time ("inapp") purchases are restored. This value is used both for the query
        // and in the log messages.
        val productType = "inapp"
        LoggerImpl.i("[HiveIAP] PlayStore $productType restore")
        if (isPurchasing) {
            val errorMsg = "PlayStore $productType restore error: now Purchasing!"
            LoggerImpl.e("[HiveIAP] $errorMsg")
            IAPV2Impl.notifyRestoreFinish(ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.IAPInProgressPurchasing, "[HiveIAP] PlayStore restoreSubscription error: now Purchasing!"), null, listener)
            return
        }

        if (isRestoring) {
            val errorMsg = "PlayStore $productType restore error: now Restoring!"
            LoggerImpl.e("[HiveIAP] $errorMsg")
            IAPV2Impl.notifyRestoreFinish(ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.IAPInProgressRestoring, "[HiveIAP] PlayStore restoreSubscription error: now Restoring!"), null, listener)
            return
        }

        // Set before the coroutine starts, so a purchase or restore arriving while the query runs
        // is rejected.
        isRestoring = true

        CoroutineScope(defaultDispatcher).launch {
            try {
                // Step 1: Requests to Play Billing to get receipt
                val queryPurchaseResult = playStoreHelper.queryPurchasesAsync(productType)
                // The helper returns a pair of BillingResult and a nullable purchase list. Restore
                // continues only when the code is OK and the list is present.
                val purchaseList = queryPurchaseResult.second
                if (queryPurchaseResult.first.responseCode == BillingClient.BillingResponseCode.OK && purchaseList != null) {
                    LoggerImpl.d("[HiveIAP] PlayStore $productType restore query was successful.")
                } else {
                    val errorMsg = "[HiveIAP] PlayStore $productType restore queryPurchases failed: ${queryPurchaseResult.first.responseCode} (${queryPurchaseResult.first.debugMessage})"
                    LoggerImpl.w(errorMsg)
                    isRestoring = false

                    IAPV2Impl.notifyRestoreFinish(
                        ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPFailRestore, errorMsg),
                        null,
                        listener,
                    )
                    return@launch
                }

                // Step 2: Request Verification
                var finishRestoreTransactionResult = ResultAPI(ResultAPI.UNKNOWN, ResultAPI.Code.CommonUnknown, "UNKNOWN")
                // Collects a pair of server product and server transaction id for each purchase
                // the server reports as finished. Only these purchases are consumed in step 3.
                val responsePurchaseList = ArrayList<Pair<IAP.IAPProduct, String>>()

                for (purchase in purchaseList) {
                    try {
                        // Only the first product id of each purchase is used. A purchase whose id
                        // maps to no game product is skipped without any server request.
                        val marketProduct: IAP.IAPProduct? = getProductInfoByMarketPid(purchase?.products?.get(0) ?: "")
                        if (marketProduct == null) {
                            continue
                        }

                        val googleIAP = JSONObject()
                        googleIAP.put(KEY_purchase_data, purchase?.originalJson)
                        googleIAP.put(KEY_signature, purchase?.signature)

                        val googleInApp = JSONObject()
                        googleInApp.put(KEY_receipt, googleIAP)
                        googleInApp.put(KEY_pid, marketProduct.gamePid)
                        googleInApp.put(KEY_price, marketProduct.price)
                        googleInApp.put(KEY_currency, marketProduct.currency)
                        googleInApp.put(KEY_market_pid, purchase?.products?.get(0))
                        // Restore sends request_type 2, where finishPurchase sends 1. A status of
                        // 1 matches the successful receipt request in finishPurchase.
                        googleInApp.put(KEY_market_purchase_status, 1)
                        googleInApp.put(KEY_request_type, 2)
                        googleInApp.put(KEY_server_id, Configuration.serverId)
                        googleInApp.put(KEY_additionalinfo, JSONObject.NULL)

                        // The list and the result are read right after the loop. Only callbacks
                        // that have already run by the time purchaseSync returns are counted.
                        IAPV2Network.purchaseSync(googleInApp) { purchaseSyncResultApi, _, iapProduct, iapTransactionId, isTransactionFinish ->
                            LoggerImpl.i("[HiveIAP] PlayStore onRequestNetworkTaskListener REQUEST_PURCHASE: $purchaseSyncResultApi")
                            // A finished transaction always replaces the aggregate result. An
                            // unfinished one replaces it only when its errorCode is higher. For
                            // example, finished then unfinished with a higher code leaves the
                            // unfinished result, while unfinished then finished leaves the
                            // finished result.
                            if (isTransactionFinish && iapProduct != null && !iapTransactionId.isNullOrBlank()) {
                                LoggerImpl.i("[HiveIAP] PlayStore Restore synchronizedRequestNetworkTask response isTransactionFinish true")
                                responsePurchaseList.add(Pair(iapProduct, iapTransactionId))
                                finishRestoreTransactionResult = purchaseSyncResultApi
                            } else if (finishRestoreTransactionResult.errorCode < purchaseSyncResultApi.errorCode) {
                                finishRestoreTransactionResult = purchaseSyncResultApi
                            }
                        }
                    } catch (e: Exception) {
                        // A failure on one purchase is logged and the loop moves on, so the
                        // remaining purchases are still sent.
                        val errorMsg = "[HiveIAP] PlayStore Restore synchronizedRequestNetworkTask Exception: $e"
                        LoggerImpl.w(errorMsg)
                    }
                }

                // Empty when there were no purchases, none matched a game product, or the server
                // finished none of them. All three cases are reported as nothing to restore.
                if (responsePurchaseList.isEmpty()) {
                    LoggerImpl.i("[HiveIAP] PlayStore $productType restore not owned.")
                    isRestoring = false
                    IAPV2Impl.notifyRestoreFinish(
                        ResultAPI(ResultAPI.RESTORE_NOT_OWNED, ResultAPI.Code.IAPNothingToRestore, "[HiveIAP] PlayStore $productType restore not owned"),
                        null,
                        listener,
                    )
                    return@launch
                } else {
                    LoggerImpl.i("[HiveIAP] PlayStore $productType restore owned. : " + responsePurchaseList.size)
                }

                // Consumption runs in a separate coroutine, so the outer try/catch no longer
                // surrounds step 3.
                CoroutineScope(defaultDispatcher).launch {
                    // Step 3: Confirm result
                    val restoredProductList = ArrayList<MarketProduct>()
                    val paidIAPProductList = ArrayList<IAP.IAPProduct>()
                    val paidIAPProductReceipt = ArrayList<String>()
                    val paidProductTransactionIdList = ArrayList<String>()

                    for (responsePurchase in responsePurchaseList) {
                        // Consumes by the server product's marketPid. A purchase that fails to
                        // consume is left out of every result list but stays owned in Play.
                        val consumeResult = playStoreHelper.awaitConsumePurchase(responsePurchase.first.marketPid)

                        if (consumeResult.first.responseCode == BillingClient.BillingResponseCode.OK) {
                            LoggerImpl.i("[HiveIAP] PlayStore restore awaitConsumePurchase successful")
                            // A purchase that is consumed but missing from the product map is not
                            // reported. The four lists grow together, so the same index refers to
                            // the same restored purchase.
                            val playStoreProduct = playStoreProducts[responsePurchase.first.marketPid]
                            playStoreProduct?.receipt = consumeResult.second?.originalJson

                            playStoreProduct?.let {
                                restoredProductList.add(it)
                                paidIAPProductList.add(responsePurchase.first)
                                // This list receives the server transaction id from the pair, and
                                // the last list receives an empty string for each entry.
                                paidIAPProductReceipt.add(responsePurchase.second)
                                paidProductTransactionIdList.add("")
                            }
                        } else {
                            LoggerImpl.w("[HiveIAP] PlayStore restore transaction consume error")
                        }
                    }

                    LoggerImpl.i("[HiveIAP] PlayStore restore consume end: " + responsePurchaseList.size)
                    isRestoring = false
                    // The aggregate server result from step 2 is reported, even when some consumes
                    // failed.
                    IAPV2Impl.notifyRestoreFinish(finishRestoreTransactionResult, restoredProductList, paidIAPProductList, paidIAPProductReceipt, paidProductTransactionIdList, listener)
                }
            } catch (e: Throwable) {
                // Catches failures thrown during the query and verification steps, clears the flag
                // and reports IAPFailRestore with no products.
                val errorMsg = "[HiveIAP] PlayStore $productType restore queryPurchases exception: $e"
                LoggerImpl.w(errorMsg)
                isRestoring = false

                IAPV2Impl.notifyRestoreFinish(
                    ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPFailRestore, errorMsg),
                    null,
                    listener,
                )
            }
        }
    }

    // 결제 최종 응답 처리, 미소비 소모 처리, 서버 검증 요청
    private fun finishPurchase(
        iapProduct: IAP.IAPProduct,
        playStoreProduct: PlayStoreProduct?,
        billingResult: BillingResult,
        purchase: Purchase?,
        listener: IAPV2Impl.PurchaseCallback,
    ) {
        // Turns the billing result into a ResultAPI. It then either logs the failure to the server
        // and notifies the caller right away, or sends the receipt for verification, consumes the
        // item after the server finishes the transaction, and notifies the caller with the
        // server's product.
        LoggerImpl.i("[HiveIAP] PlayStore finishPurchase: ${billingResult.responseCode} (${billingResult.debugMessage})")
        LoggerImpl.iL("""
    purchase: $purchase""")

        // A purchase state is examined only when the response is OK and a purchase exists. OK with
        // a null purchase falls through to the last branch, giving "purchase failed: 0" with
        // RESPONSE_FAIL.
        val resultApi: ResultAPI = if (billingResult.responseCode == BillingClient.BillingResponseCode.OK &&
            purchase?.purchaseState != null
        ) {
            // The purchase state of the order. Possible values are UNSPECIFIED_STATE, PURCHASED, and PENDING.
            when (purchase?.purchaseState) {
                Purchase.PurchaseState.PENDING -> {
                    val pendingMessage = "[HiveIAP] PlayStore purchase PENDING"
                    LoggerImpl.d(pendingMessage)
                    ResultAPI(ResultAPI.ITEM_PENDING, ResultAPI.Code.IAPV4PlayStorePending, pendingMessage)
                }
                Purchase.PurchaseState.PURCHASED -> {
                    val successMessage = "[HiveIAP] PlayStore purchase successful"
                    LoggerImpl.d(successMessage)
                    ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, successMessage)
                }
                else -> {
                    val errorMsg = "[HiveIAP] PlayStore purchase UNSPECIFIED_STATE"
                    LoggerImpl.w(errorMsg)
                    ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPFailPayment, errorMsg)
                }
            }
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            val cancelMessage = "[HiveIAP] PlayStore purchase user canceled"
            LoggerImpl.w(cancelMessage)
            ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.IAPCancelPayment, cancelMessage)
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            val itemAlreadyOwnedMsg = "[HiveIAP] PlayStore purchase BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED"
            LoggerImpl.w(itemAlreadyOwnedMsg)
            // The item is still unconsumed in Play, so the caller is sent to restore, which
            // consumes purchases the server has finished.
            ResultAPI(ResultAPI.NEED_RESTORE, ResultAPI.Code.IAPNeedRestore, itemAlreadyOwnedMsg)
        } else {
            val errorMsg = "[HiveIAP] PlayStore purchase failed: ${billingResult.responseCode}"
            LoggerImpl.w(errorMsg)
            ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPFailPayment, errorMsg)
        }

        // Either a failure result or a missing purchase ends the flow here. The server gets a log
        // with a null receipt and status 0, and the caller gets the mapped result with no product.
        if (resultApi.isFailure || purchase == null) {
            // Request log to server
            try {
                val googleInApp = JSONObject()
                googleInApp.put(KEY_receipt, JSONObject.NULL)
                googleInApp.put(KEY_pid, iapProduct.gamePid)
                googleInApp.put(KEY_price, iapProduct.price)
                googleInApp.put(KEY_currency, iapProduct.currency)
                googleInApp.put(KEY_market_pid, playStoreProduct?.getProductId())
                googleInApp.put(KEY_market_purchase_status, 0)
                googleInApp.put(KEY_market_fail_msg, billingResult.debugMessage)
                googleInApp.put(KEY_request_type, 1)
                googleInApp.put(KEY_server_id, Configuration.serverId)
                googleInApp.put(KEY_additionalinfo, listener.getAdditionalInfo2())

                // The log request is not awaited. Its callback only logs, and the listener is
                // notified below without waiting for it.
                IAPV2Network.purchase(googleInApp) { purchaseResultApi, _, _, _, _ ->
                    LoggerImpl.i("[HiveIAP] PlayStore onRequestNetworkTaskListener REQUEST_PURCHASE(Fail log) : $purchaseResultApi")
                }
            } catch (e: Exception) {
                LoggerImpl.w("[HiveIAP] PlayStore REQUEST_PURCHASE(Fail log) error: $e")
            }

            isPurchasing = false
            isRestoring = false
            IAPV2Impl.notifyPurchaseFinish(resultApi, null, listener)
            return
        }

        // From here on the purchase exists, and the mapped result is not a failure.
        try {
            val googleIAP = JSONObject()
            // The server verifies the purchase from Play's original JSON and its signature.
            googleIAP.put(KEY_purchase_data, purchase.originalJson)
            googleIAP.put(KEY_signature, purchase.signature)

            val googleInApp = JSONObject()
            googleInApp.put(KEY_receipt, googleIAP)
            googleInApp.put(KEY_pid, iapProduct.gamePid)
            googleInApp.put(KEY_price, iapProduct.price)
            googleInApp.put(KEY_currency, iapProduct.currency)
            // Only the first product of the purchase is sent, and only that product is consumed
            // later.
            googleInApp.put(KEY_market_pid, purchase.products[0])
            googleInApp.put(KEY_market_purchase_status, 1)
            googleInApp.put(KEY_request_type, 1)
            googleInApp.put(KEY_server_id, Configuration.serverId)
            googleInApp.put(KEY_additionalinfo, listener.getAdditionalInfo2())

            // The callback's iapProduct shadows the function parameter. The notification at the
            // end carries the server's product, not the one passed in.
            IAPV2Network.purchase(googleInApp) { purchaseResultApi, _, iapProduct, iapTransactionId, isTransactionFinish ->
                LoggerImpl.i("[HiveIAP] PlayStore onRequestNetworkTaskListener REQUEST_PURCHASE: $resultApi")
                // A coroutine is needed because awaitConsumePurchase suspends.
                CoroutineScope(defaultDispatcher).launch {
                    // If the server did not finish the transaction, the purchase is not consumed,
                    // and the server's result is passed to the caller unchanged.
                    if (!isTransactionFinish) {
                        val errorMsgNetwork = "[HiveIAP] PlayStore REQUEST_PURCHASE error: $resultApi"
                        LoggerImpl.w(errorMsgNetwork)

                        isPurchasing = false
                        isRestoring = false
                        IAPV2Impl.notifyPurchaseFinish(purchaseResultApi, null, listener)
                        return@launch
                    }

                    LoggerImpl.d("[HiveIAP] PlayStore purchase isTransactionFinish : $isTransactionFinish")

                    // 미소비 소모 처리
                    val consumeResult = playStoreHelper.awaitConsumePurchase(purchase.products[0])
                    // A consume failure after server verification is reported as NEED_RESTORE. The
                    // item stays owned in Play, and a later restore can consume it.
                    val finalResultApi: ResultAPI
                    val googleProduct: PlayStoreProduct?
                    if (consumeResult.first.responseCode == BillingClient.BillingResponseCode.OK) {
                        LoggerImpl.i("[HiveIAP] PlayStore purchase successful")
                        finalResultApi = resultApi
                        googleProduct = playStoreProducts[purchase.products[0]]
                        // The receipt is stored on the shared PlayStoreProduct before the listener
                        // sees it. The listener receives that same product object.
                        googleProduct?.receipt = purchase.originalJson
                    } else {
                        val errorMsg = "[HiveIAP] PlayStore finish purchase transaction consume error"
                        LoggerImpl.w(errorMsg)

                        finalResultApi = ResultAPI(ResultAPI.NEED_RESTORE, ResultAPI.Code.IAPNeedRestore, errorMsg)
                        googleProduct = null
                    }

                    isPurchasing = false
                    isRestoring = false

                    IAPV2Impl.notifyPurchaseFinish(finalResultApi, googleProduct, iapProduct, iapTransactionId, listener)
                }
            }
        } catch (e: Exception) {
            // An exception while building or sending the request is reported as NEED_RESTORE, not
            // as a payment failure, because Play has already returned a purchase at this point.
            val errorMsgTransaction = "[HiveIAP] PlayStore HIVEIAP_PURCHASE_TRANSACTION_ERROR: $e"
            LoggerImpl.e(errorMsgTransaction)

            isPurchasing = false
            isRestoring = false
            IAPV2Impl.notifyPurchaseFinish(
                ResultAPI(ResultAPI.NEED_RESTORE, ResultAPI.Code.IAPNeedRestore, "[HiveIAP] PlayStore purchase Error : $e"),
                null,
                listener,
            )
        }
    }
}
