/*
 * Connects the Huawei in-app purchase service to the IAPV4 market interface, with every store call
 * going through one HuaweiStoreHelper. marketConnect fetches product details for the configured
 * consumable and subscription ids and caches them in huaweiStoreProducts, so the product-info,
 * purchase and transactionFinish calls give useful results only after a successful connect. A
 * purchase starts a Huawei purchase intent guarded by the isPurchasing flag, and its order status
 * is mapped to a ResultAPI plus an optional receipt for IAPV4Impl.onPurchaseFinish.
 * transactionFinish consumes an owned consumable through its purchase token but reports
 * subscriptions finished at once, and restore builds receipts from the owned purchases of one
 * price type.
 */
package com.galvivo.iapv4.huawei

import android.app.Activity
import android.content.Intent
import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.iapv4.BaseMarketAPI
import com.galvivo.iapv4.IAPV4Impl
import com.huawei.hms.iap.IapClient
import com.huawei.hms.iap.entity.InAppPurchaseData
import com.huawei.hms.iap.entity.OrderStatusCode

/**
 * A Kotlin object, so the cached products and the purchasing flag are shared by every caller in
 * the process.
 */
object Huawei : BaseMarketAPI() {
    /**
     * Performs all store queries, purchase intents and consumption asynchronously, and supplies
     * the carrierId and carrierCountry copied into every receipt built here.
     */
    private val huaweiStoreHelper = HuaweiStoreHelper()
    /**
     * Keyed by the store productId and filled only by marketConnect. A repeated id overwrites the
     * earlier entry, and nothing in this object removes entries, so a later connect adds to or
     * replaces what is already cached.
     */
    private val huaweiStoreProducts = mutableMapOf<String, HuaweiStoreProduct>()

    /**
     * Set just before a purchase intent is created and cleared in that intent's callback. While it
     * is true, internalPurchase rejects any new purchase with IN_PROGRESS.
     */
    private var isPurchasing = false
    override fun marketConnect(listener: IAPV4.IAPV4MarketInfoListener) {
        LoggerImpl.d("[Huawei] Huawei marketConnect")
        // Inside apply, `this` is this ArrayList holding market.iapType, not the Huawei object, so
        // every onIAPV4MarketInfo call below receives this one-entry list alongside its result.
        ArrayList<IAPV4.IAPV4Type>().apply {
            add(market.iapType)

            // With both pid lists empty there is nothing to query, so the connect fails at once
            // without contacting the store.
            if (market.marketPidList.isEmpty() && market.marketSubscriptionPidList.isEmpty()) {
                LoggerImpl.e("[HiveIAP] Huawei pids is nothing.")
                isInitialized = false
                listener.onIAPV4MarketInfo(
                    ResultAPI(
                        ResultAPI.NETWORK,
                        ResultAPI.Code.IAPV4FailMarketConnect,
                        "[HiveIAP] Huawei pids is nothing."
                    ),
                    this
                )
                return
            }

            // The environment check is asynchronous, and each branch below ends in a single
            // listener call with either success or IAPV4FailMarketConnect.
            huaweiStoreHelper.isHuaweiEnvReady { isHuaweiEnvReady ->
                if (isHuaweiEnvReady) {
                    // Consumable and subscription ids are requested in one call. The callback
                    // returns an overall status and one product list per kind.
                    huaweiStoreHelper.obtainProductInfo(
                        market.marketPidList,
                        market.marketSubscriptionPidList
                    ) { status, consumableProductList, subscriptionProductList ->
                        val result = if (status) {
                            // Guards the wrapping of store products. If an exception occurs
                            // partway through, the products added so far stay in the map, but
                            // isInitialized is left false.
                            try {
                                consumableProductList.forEach {
                                    huaweiStoreProducts[it.productId] = HuaweiStoreProduct(it).apply {
                                        LoggerImpl.d("[HiveIAP] Huawei consumable StoreProduct:\n $this")
                                    }
                                }

                                subscriptionProductList.forEach {
                                    huaweiStoreProducts[it.productId] = HuaweiStoreProduct(it).apply {
                                        LoggerImpl.d("[HiveIAP] Huawei subscription StoreProduct:\n $this")
                                    }
                                }

                                // Marked initialized only after both lists have been stored
                                // without an exception.
                                isInitialized = true

                                ResultAPI()
                            } catch (ex: Exception) {
                                "[HiveIAP] Huawei obtain ProductInfo exception($ex)."
                                    .let {
                                        LoggerImpl.e(it)

                                        isInitialized = false

                                        ResultAPI(
                                            ResultAPI.RESPONSE_FAIL,
                                            ResultAPI.Code.IAPV4FailMarketConnect,
                                            it
                                        )
                                    }
                            }
                        } else {
                            LoggerImpl.e("[HiveIAP] Huawei obtain ProductInfo failed.")

                            isInitialized = false

                            ResultAPI(
                                ResultAPI.RESPONSE_FAIL,
                                ResultAPI.Code.IAPV4FailMarketConnect,
                                "[HiveIAP] Huawei obtain ProductInfo failed."
                            )
                        }

                        listener.onIAPV4MarketInfo(result, this)
                    }
                } else {
                    LoggerImpl.e("[HiveIAP] Huawei env not ready.")

                    isInitialized = false

                    listener.onIAPV4MarketInfo(
                        ResultAPI(
                            ResultAPI.RESPONSE_FAIL,
                            ResultAPI.Code.IAPV4FailMarketConnect,
                            "[HiveIAP] Huawei env not ready."
                        ),
                        this
                    )
                }
            }
        }
    }

    /**
     * Only cached products whose price type is consumable are reported. Before a successful
     * connect the map is empty, so an empty list is handed on.
     */
    override fun getProductInfo(listener: IAPV4.IAPV4ProductInfoListener) {
        LoggerImpl.d("[HiveIAP] Huawei getProductInfo")
        internalProductInfo(
            "Huawei",
            ArrayList(huaweiStoreProducts.values.filter {
                it.huaweiProduct.priceType == IapClient.PriceType.IN_APP_CONSUMABLE
            }),
            listener
        )
    }

    /**
     * Same as getProductInfo, but keeps only the products whose price type is subscription.
     */
    override fun getSubscriptionProductInfo(listener: IAPV4.IAPV4ProductInfoListener) {
        LoggerImpl.d("[HiveIAP] Huawei getSubscriptionProductInfo")
        internalSubscriptionProductInfo(
            "Huawei",
            ArrayList(huaweiStoreProducts.values.filter {
                it.huaweiProduct.priceType == IapClient.PriceType.IN_APP_SUBSCRIPTION
            }),
            listener
        )
    }

    override fun purchase(
        marketPid: String,
        additionalInfo: String?,
        listener: IAPV4.IAPV4PurchaseListener
    ) {
        internalPurchase(marketPid, additionalInfo, listener)
    }

    /**
     * oldMarketPid is only logged. The update takes the same path as a new purchase of marketPid.
     */
    override fun purchaseSubscriptionUpdate(
        marketPid: String,
        oldMarketPid: String?,
        additionalInfo: String?,
        listener: IAPV4.IAPV4PurchaseListener
    ) {
        LoggerImpl.dL("[HiveIAP] Huawei purchaseSubscriptionUpdate: $marketPid, old: $oldMarketPid, additionalInfo: $additionalInfo")
        // Same line as above, but with additionalInfo left out of this logger variant.
        LoggerImpl.dR("[HiveIAP] Huawei purchaseSubscriptionUpdate: $marketPid, old: $oldMarketPid, additionalInfo: ")

        internalPurchase(marketPid, additionalInfo, listener)
    }

    override fun transactionFinish(
        marketPid: String,
        listener: IAPV4.IAPV4TransactionFinishListener
    ) {
        LoggerImpl.d("[HiveIAP] Huawei transactionFinish : $marketPid")

        // A pid that marketConnect did not cache falls through to the run block at the end and is
        // reported as IAPV4ProductNotExist.
        huaweiStoreProducts[marketPid]?.apply {
            // Subscriptions are not consumed here. They finish at once with success and no
            // receipt.
            if (huaweiProduct.priceType == IapClient.PriceType.IN_APP_SUBSCRIPTION) {

                LoggerImpl.d("[HiveIAP] Huawei transactionFinish subscription : $marketPid")
                IAPV4Impl.onTransactionFinish(ResultAPI(), marketPid, null, listener)
            } else {
                // Each owned entry is a triple. first is the product id, and second and third fill
                // the purchase-data and signature arguments of HuaweiReceipt, matching how
                // internalPurchase builds a receipt from its result.
                huaweiStoreHelper.obtainOwnedPurchases(huaweiProduct.priceType) { status, errorMsg, ownedPurchases ->
                    ownedPurchases.filter {
                        it.first == marketPid
                    }.let {
                        // When several owned entries share the pid, only the first one is
                        // consumed. A failed query or no match goes to the else branch.
                        if (status && it.isNotEmpty()) {
                            try {
                                // Parsing the purchase data string can throw. Any exception thrown
                                // synchronously here or by the consume call is turned into
                                // IAPV4ResponseError by the catch below.
                                val purchaseToken = InAppPurchaseData(it[0].second).purchaseToken
                                huaweiStoreHelper.consumeOwnedPurchase(purchaseToken) { status, errMsg ->
                                    if (status) {
                                        // After a successful consume, the receipt is rebuilt from
                                        // the owned purchase's data and signature. It is null if
                                        // the base class has no product for this pid.
                                        IAPV4Impl.onTransactionFinish(
                                            ResultAPI(),
                                            marketPid,
                                            getProductInfo(marketPid)?.let { product ->
                                                HuaweiReceipt(
                                                    market.iapType,
                                                    product,
                                                    it[0].second,
                                                    it[0].third,
                                                    huaweiStoreHelper.carrierId,
                                                    huaweiStoreHelper.carrierCountry
                                                )
                                            },
                                            listener
                                        )
                                    } else {
                                        "[HiveIAP] Huawei transactionFinish failed : $errMsg".let { msg ->
                                            LoggerImpl.w(msg)

                                            // A failed consume is reported with the helper's error
                                            // message, and no receipt is passed.
                                            IAPV4Impl.onTransactionFinish(
                                                ResultAPI(
                                                    ResultAPI.RESPONSE_FAIL,
                                                    ResultAPI.Code.IAPV4ResponseError,
                                                    msg
                                                ),
                                                marketPid,
                                                null,
                                                listener
                                            )
                                        }
                                    }
                                }
                            } catch (ex: Exception) {
                                "[HiveIAP] Huawei transactionFinish (exception)- $ex : $marketPid".let { msg ->
                                    LoggerImpl.w(msg)

                                    IAPV4Impl.onTransactionFinish(
                                        ResultAPI(
                                            ResultAPI.RESPONSE_FAIL,
                                            ResultAPI.Code.IAPV4ResponseError,
                                            msg
                                        ), marketPid, null, listener
                                    )
                                }
                            }
                        } else {
                            "[HiveIAP] Huawei transactionFinish - not owned purchase item : $marketPid, ($errorMsg)".let { msg ->
                                LoggerImpl.w(msg)

                                // Both a failed owned-purchases query and the absence of a
                                // matching purchase land here, with the helper's errorMsg appended
                                // to the message.
                                IAPV4Impl.onTransactionFinish(
                                    ResultAPI(
                                        ResultAPI.RESPONSE_FAIL,
                                        ResultAPI.Code.IAPV4FinishMarketPidEmpty,
                                        msg
                                    ), marketPid, null, listener
                                )
                            }
                        }
                    }
                }
            }
        } ?: run {
            "[HiveIAP] Huawei transactionFinish - store product missing : $marketPid".let { msg ->
                LoggerImpl.w(msg)

                IAPV4Impl.onTransactionFinish(
                    ResultAPI(
                        ResultAPI.RESPONSE_FAIL,
                        ResultAPI.Code.IAPV4ProductNotExist,
                        msg
                    ), marketPid, null, listener
                )
            }
        }
    }

    override fun restore(listener: IAPV4.IAPV4RestoreListener) {
        LoggerImpl.d("[HiveIAP] Huawei restore")
        // Restores owned consumables only. Subscriptions use restoreSubscription.
        internalRestore(IapClient.PriceType.IN_APP_CONSUMABLE, listener)
    }

    override fun restoreSubscription(listener: IAPV4.IAPV4RestoreListener) {
        LoggerImpl.d("[HiveIAP] Huawei restoreSubscription")
        internalRestore(IapClient.PriceType.IN_APP_SUBSCRIPTION, listener)
    }

    private fun internalPurchase(
        marketPid: String,
        additionalInfo: String?,
        listener: IAPV4.IAPV4PurchaseListener
    ) {
        // Only one purchase may run at a time. A second call while an intent is pending is
        // answered immediately and does not touch the flag.
        if (isPurchasing) {
            "[HiveIAP] Huawei purchase error: now Purchasing!"
                .let {
                    LoggerImpl.e(it)

                    IAPV4Impl.onPurchaseFinish(
                        ResultAPI(
                            ResultAPI.IN_PROGRESS,
                            ResultAPI.Code.IAPV4InProgressPurchasing,
                            it
                        ), null, listener
                    )
                }

            return
        }

        // Comes from the base class and may be null for an unknown pid. A null here skips the
        // store lookup on the next lines.
        val product = getProductInfo(marketPid)

        // The store product is only looked up once the game product is known
        (if (product != null) {
            LoggerImpl.i("[HiveIAP] Huawei purchase marketPid: $marketPid")
            huaweiStoreProducts[marketPid]
        } else null).let { huaweiStoreProduct ->
            if (marketPid.isBlank().not() && product != null && huaweiStoreProduct != null) {
                LoggerImpl.iL("[HiveIAP] Huawei purchase: $marketPid, additionalInfo: $additionalInfo")
                LoggerImpl.iR("[HiveIAP] Huawei purchase: $marketPid, additionalInfo: ")

                // Set before the asynchronous intent so that calls made while the purchase screen
                // is open are rejected.
                isPurchasing = true
                huaweiStoreHelper.createPurchaseIntent(
                    huaweiStoreProduct.huaweiProduct,
                    additionalInfo
                ) { status, errorMsg, result ->

                    var receipt: HuaweiReceipt? = null
                    // A false status or a null result is treated as a payment failure carrying the
                    // helper's errorMsg, without inspecting any return code.
                    val r = if (status && result != null) {
                        // Each order status maps to a result category. For example,
                        // ORDER_PRODUCT_OWNED becomes NEED_RESTORE, so the caller is pointed to
                        // restore instead of buying again. An unlisted code is a payment failure
                        // with the numeric code in the message.
                        when (result.returnCode) {
                            OrderStatusCode.ORDER_STATE_SUCCESS -> {
                                // Only a successful order produces a receipt. Every other outcome
                                // passes a null receipt to onPurchaseFinish.
                                receipt = HuaweiReceipt(
                                    market.iapType,
                                    product,
                                    result.inAppPurchaseData,
                                    result.inAppDataSignature,
                                    huaweiStoreHelper.carrierId,
                                    huaweiStoreHelper.carrierCountry
                                )

                                ResultAPI()
                            }
                            OrderStatusCode.ORDER_PRODUCT_OWNED -> {
                                ResultAPI(
                                    ResultAPI.NEED_RESTORE,
                                    ResultAPI.Code.IAPV4NeedRestore,
                                    "[HiveIAP] Huawei need restore. ${result.errMsg}"
                                )
                            }
                            OrderStatusCode.ORDER_STATE_CANCEL -> {
                                ResultAPI(
                                    ResultAPI.CANCELED,
                                    ResultAPI.Code.IAPV4CancelPayment,
                                    "[HiveIAP] Huawei purchase canceled. ${result.errMsg}"
                                )
                            }
                            OrderStatusCode.ORDER_STATE_FAILED -> {
                                ResultAPI(
                                    ResultAPI.RESPONSE_FAIL,
                                    ResultAPI.Code.IAPV4FailPayment,
                                    "[HiveIAP] Huawei purchase failed. ${result.errMsg}"
                                )
                            }
                            else -> {
                                ResultAPI(
                                    ResultAPI.RESPONSE_FAIL,
                                    ResultAPI.Code.IAPV4FailPayment,
                                    "[HiveIAP] Huawei purchase failed.(${result.returnCode}): ${result.errMsg}"
                                )
                            }
                        }
                    } else {
                        "[HiveIAP] Huawei purchase failed: $errorMsg".let {
                            LoggerImpl.w(it)
                            ResultAPI(
                                ResultAPI.RESPONSE_FAIL,
                                ResultAPI.Code.IAPV4FailPayment,
                                it
                            )
                        }
                    }

                    // Cleared before onPurchaseFinish, so a listener that starts another purchase
                    // from inside the callback is not rejected as already purchasing.
                    isPurchasing = false

                    IAPV4Impl.onPurchaseFinish(r, receipt, listener)
                }
            } else {
                "[HiveIAP] Huawei purchase error: need product info for market pid: $marketPid, $product, $huaweiStoreProduct"
                    .let {
                        // The full message with the product details goes to this logger variant,
                        // and the shorter message to the next one.
                        LoggerImpl.wL(it)
                        LoggerImpl.wR("[HiveIAP] Huawei purchase error: need product info for market pid:")

                        IAPV4Impl.onPurchaseFinish(
                            ResultAPI(
                                ResultAPI.INVALID_PARAM,
                                ResultAPI.Code.IAPV4EmptyParamMarketPID,
                                it
                            ), null, listener
                        )
                    }
            }
        }
    }

    private fun internalRestore(priceType: Int, listener: IAPV4.IAPV4RestoreListener) {
        // Asks the store for every owned purchase of the given price type. The callback reports
        // status, an error message and the owned entries.
        huaweiStoreHelper.obtainOwnedPurchases(priceType) { status, errorMsg, ownedPurchases ->
            val list = ArrayList<IAPV4.IAPV4Receipt>()

            val r = if (status) {
                // A successful query with no owned purchases is reported as nothing to restore,
                // with an empty list.
                if (ownedPurchases.isEmpty()) {
                    ResultAPI(
                        ResultAPI.RESTORE_NOT_OWNED,
                        ResultAPI.Code.IAPV4NothingToRestore
                    )
                } else {
                    // Owned purchases whose id the base class does not know are skipped silently.
                    // For example, three owned entries with one unknown id give two receipts and a
                    // success result.
                    ownedPurchases.forEach { iap ->
                        getProductInfo(iap.first)?.apply {
                            list.add(
                                HuaweiReceipt(
                                    market.iapType,
                                    this,
                                    iap.second,
                                    iap.third,
                                    huaweiStoreHelper.carrierId,
                                    huaweiStoreHelper.carrierCountry
                                )
                            )
                        }
                    }

                    // If every owned entry was skipped, the result is the same as owning nothing.
                    if (list.isEmpty()) ResultAPI(
                        ResultAPI.RESTORE_NOT_OWNED,
                        ResultAPI.Code.IAPV4NothingToRestore
                    ) else ResultAPI()
                }
            } else {
                ResultAPI(
                    ResultAPI.RESPONSE_FAIL,
                    ResultAPI.Code.IAPV4FailToRestore,
                    "[HiveIAP] Huawei restore failed. $errorMsg"
                )
            }

            // The receipt list is passed only when the query succeeded. A failed query reports
            // IAPV4FailToRestore with a null list.
            IAPV4Impl.onRestoreFinish(r, if (status) list else null, listener)
        }
    }

    override fun onActivityResult(
        activity: Activity,
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        // Forwards every activity result unchanged to the helper. No request code is filtered
        // here.
        huaweiStoreHelper.onActivityResult(activity, requestCode, resultCode, data)
    }
}
