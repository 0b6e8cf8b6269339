/*
 * Connects the shared IAPV4 market interface to a Galaxy Store helper through one object.
 * marketConnect loads product details into a map keyed by f() of each returned entry. Product-info
 * and purchase calls then read that map or the base-class product lookup, so marketConnect should
 * run first. Each store call is asynchronous, and its callback builds a ResultAPI and passes it to
 * the listener, either directly or through IAPV4Impl. The isPurchasing and isRestoring flags block
 * a second purchase or restore while one is pending, and onDestroy clears them along with
 * isInitialized.
 */
package com.galvivo.iapv4.samsung

import android.app.Activity
import com.prilerex.hivecore.HiveCoreInitProvider
import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.iapv4.BaseMarketAPI
import com.galvivo.iapv4.IAPV4Impl
import r.e.a.b.a.a.j.f

object GalaxyStore : BaseMarketAPI() {
    /**
     * Created once from HiveCoreInitProvider.initContext when the object is first initialized;
     * every store request in this object goes through this one instance.
     */
    private val galaxyStoreHelper = GalaxyStoreHelper(HiveCoreInitProvider.initContext)
    /**
     * Filled only by marketConnect and keyed by f() of each entry; entries are overwritten on a
     * repeat connect but never removed here, so products from an earlier connect stay.
     */
    private val galaxyStoreProducts: MutableMap<String, GalaxyStoreProduct> = mutableMapOf()

    init {
        LoggerImpl.d("[HiveIAP] create GalaxyStore")
    }

    override fun getProductInfo(listener: IAPV4.IAPV4ProductInfoListener) {
        LoggerImpl.d("[HiveIAP] GalaxyStore getProductInfo")
        // Copies the map values whose j() is "item" into a new list; an empty or not-yet-filled
        // map passes an empty list on to internalProductInfo.
        internalProductInfo("GalaxyStore", ArrayList(galaxyStoreProducts.values.filter { it.galaxyProduct.j() == "item" }), listener)
    }

    override fun getSubscriptionProductInfo(listener: IAPV4.IAPV4ProductInfoListener) {
        LoggerImpl.d("[HiveIAP] GalaxyStore getSubscriptionProductInfo")
        // Same as getProductInfo but keeps entries whose j() is "subscription"; an entry with any
        // other j() value appears in neither list.
        internalSubscriptionProductInfo("GalaxyStore", ArrayList(galaxyStoreProducts.values.filter { it.galaxyProduct.j() == "subscription" }), listener)
    }

    override fun marketConnect(listener: IAPV4.IAPV4MarketInfoListener) {
        LoggerImpl.i("[HiveIAP] GalaxyStore marketConnect")
        // This list holds only SAMSUNG_GALAXYSTORE and is passed to the listener on every outcome,
        // success or failure.
        val availableMarketList = ArrayList<IAPV4.IAPV4Type>()
        availableMarketList.add(IAPV4.IAPV4Type.SAMSUNG_GALAXYSTORE)

        // Fails without querying the store when neither consumable nor subscription ids are
        // configured, and resets isInitialized.
        if (market.marketPidList.isEmpty() && market.marketSubscriptionPidList.isEmpty()) {
            LoggerImpl.e("[HiveIAP] GalaxyStore product ids is nothing.")
            isInitialized = false
            listener.onIAPV4MarketInfo(
                ResultAPI(
                    ResultAPI.NETWORK,
                    ResultAPI.Code.IAPV4FailMarketConnect,
                    "[HiveIAP] GalaxyStore product ids is nothing"
                ), availableMarketList
            )
            return
        }

        market.marketPidList.forEach {
            LoggerImpl.i("[HiveIAP] GalaxyStore consumable pid : $it")
        }
        market.marketSubscriptionPidList.forEach {
            LoggerImpl.i("[HiveIAP] GalaxyStore subs pid : $it")
        }

        //#########################################
        // request all products info.
        //#########################################
        galaxyStoreHelper.getProductsDetails("") { error, productDataList ->
            val result: ResultAPI
            // A null or empty reply counts as a connect failure, and the message carries error.a()
            // from the helper's reply.
            if (productDataList == null || productDataList.isEmpty()) {
                isInitialized = false
                result = ResultAPI(
                    ResultAPI.RESPONSE_FAIL,
                    ResultAPI.Code.IAPV4FailMarketConnect,
                    "GalaxyStore response failed. ${error.a()}"
                )
            } else {
                try {
                    LoggerImpl.i("[HiveIAP] GalaxyStore productData Size: ${productDataList.size}")
                    productDataList.forEach {
                        // Each entry is stored under its f() key, so when two entries share a key
                        // the later one wins.
                        galaxyStoreProducts[it.f()] = GalaxyStoreProduct(it).also { product ->
                            LoggerImpl.d("[HiveIAP] GalaxyStore GalaxyStoreProduct: $product")
                        }
                    }
                    // The success path reports here and returns early, so the shared listener call
                    // at the end of the callback serves only the failure branches.
                    isInitialized = true
                    listener.onIAPV4MarketInfo(ResultAPI(), availableMarketList)
                    return@getProductsDetails
                } catch (e: Exception) {
                    // Entries added before the exception stay in the map even though the market is
                    // marked uninitialized.
                    isInitialized = false
                    result = ResultAPI(
                        ResultAPI.RESPONSE_FAIL,
                        ResultAPI.Code.IAPV4FailMarketConnect,
                        "GalaxyStore response exception. $e"
                    )
                }
            }

            listener.onIAPV4MarketInfo(result, availableMarketList)
        }
    }

    override fun onDestroy(activity: Activity) {
        LoggerImpl.d("[HiveIAP] GalaxyStore destroy")
        // Clearing the in-flight flags means a later purchase or restore is not rejected as
        // already in progress.
        isInitialized = false
        isPurchasing = false
        isRestoring = false
        galaxyStoreHelper.disposeIapHelper()
        super.onDestroy(activity)
    }

    override fun purchase(
        marketPid: String,
        additionalInfo: String?,
        listener: IAPV4.IAPV4PurchaseListener
    ) {
        LoggerImpl.d("[HiveIAP] GalaxyStore purchase")
        internalPurchase(marketPid, additionalInfo, listener)
    }

    override fun purchaseSubscriptionUpdate(
        marketPid: String,
        oldMarketPid: String?,
        additionalInfo: String?,
        listener: IAPV4.IAPV4PurchaseListener
    ) {
        LoggerImpl.d("[HiveIAP] GalaxyStore purchaseSubscriptionUpdate")
        // Goes through the same path as a plain purchase; only marketPid and additionalInfo reach
        // the store helper.
        internalPurchase(marketPid, additionalInfo, listener)
    }

    override fun restore(listener: IAPV4.IAPV4RestoreListener) {
        LoggerImpl.d("[HiveIAP] GalaxyStore restore")
        // "item" here is the same literal that getProductInfo compares j() against, and
        // restoreSubscription uses "subscription" the same way.
        internalRestore("item", listener)
    }

    override fun restoreSubscription(listener: IAPV4.IAPV4RestoreListener) {
        LoggerImpl.d("[HiveIAP] GalaxyStore restoreSubscription")
        internalRestore("subscription", listener)
    }

    override fun transactionFinish(
        marketPid: String,
        listener: IAPV4.IAPV4TransactionFinishListener
    ) {
        LoggerImpl.d("[HiveIAP] GalaxyStore transactionFinish : $marketPid")
        // The callback always ends in IAPV4Impl.onTransactionFinish, on success or failure.
        galaxyStoreHelper.consumeItem(marketPid) { error, data ->
            val result: ResultAPI
            var receipt: GalaxyStoreReceipt? = null
            // Any nonzero b() or a null data is reported with code IAPV4FinishMarketPidEmpty and
            // no receipt.
            if (error.b() != 0 || data == null) {
                result = ResultAPI(
                    ResultAPI.RESPONSE_FAIL,
                    ResultAPI.Code.IAPV4FinishMarketPidEmpty,
                    "[HiveIAP] GalaxyStore transactionFinish - not owned purchase item($marketPid) : ${error.a()}"
                )
            } else {
                // A receipt is built only when the base-class lookup knows data.f(); otherwise the
                // result is still success but the receipt stays null.
                getProductInfo(data.f())?.let {
                    receipt = GalaxyStoreReceipt(it, f(data.k()))
                }

                result = ResultAPI()
            }

            IAPV4Impl.onTransactionFinish(result, marketPid, receipt, listener)
        }
    }

    /**
     * True from the moment a store purchase is sent until its callback runs; onDestroy also resets
     * it.
     */
    private var isPurchasing = false
    private fun internalPurchase(
        marketPid: String,
        additionalInfo: String?,
        listener: IAPV4.IAPV4PurchaseListener
    ) {
        // A second purchase while one is pending is rejected with IN_PROGRESS and never reaches
        // the store.
        if (isPurchasing) {
            LoggerImpl.e("[HiveIAP] GalaxyStore purchase error: now Purchasing!")
            IAPV4Impl.onPurchaseFinish(
                ResultAPI(
                    ResultAPI.IN_PROGRESS,
                    ResultAPI.Code.IAPV4InProgressPurchasing,
                    "[HiveIAP] GalaxyStore purchase error: now Purchasing!"
                ), null, listener
            )
            return
        }

        val productInfo = getProductInfo(marketPid)
        // The map is looked up only when productInfo is non-null, so productDetail is null
        // whenever productInfo is.
        val productDetail = productInfo?.let {
            LoggerImpl.i("[HiveIAP] GalaxyStore purchase marketPid: $marketPid")
            galaxyStoreProducts[marketPid]
        }

        // A blank pid, or one unknown to either the base-class lookup or the map filled by
        // marketConnect, ends with INVALID_PARAM before isPurchasing is set.
        if (marketPid.isBlank() || productInfo == null || productDetail == null) {
            // The pid and both lookups go only to the wL log; the wR line carries the message
            // without them.
            LoggerImpl.wL("[HiveIAP] GalaxyStore purchase error: need product info for market pid: $marketPid, $productInfo, $productDetail")
            LoggerImpl.wR("[HiveIAP] GalaxyStore purchase error: need product info for market pid: ")
            IAPV4Impl.onPurchaseFinish(
                ResultAPI(
                    ResultAPI.INVALID_PARAM,
                    ResultAPI.Code.IAPV4EmptyParamMarketPID,
                    "[HiveIAP] GalaxyStore purchase error: need product info for market pid"
                ), null, listener
            )

            return
        }

        LoggerImpl.i("[HiveIAP] GalaxyStore Purchasing")
        // Set only after validation, so rejected calls never leave the flag set; afterwards only
        // the callback below or onDestroy clears it.
        isPurchasing = true
        // A null additionalInfo is sent as an empty string.
        galaxyStoreHelper.purchaseItem(marketPid, additionalInfo ?: "") { error, data ->
            val result: ResultAPI
            val receipt: GalaxyStoreReceipt?
            // store sdk error codes
            when (error.b()) {
                0 -> {
                    // With b() of 0 and non-null data, the receipt wraps productInfo and the
                    // result is success; with null data, a zero code is still reported as a
                    // payment failure.
                    receipt = data?.let { GalaxyStoreReceipt(productInfo, it) }
                    result = receipt?.let { ResultAPI() } ?: ResultAPI(
                        ResultAPI.RESPONSE_FAIL,
                        ResultAPI.Code.IAPV4FailPayment,
                        "[HiveIAP] GalaxyStore Purchase success but store sdk error. PurchaseVo not exist."
                    )
                }
                -1011, -1010, -1008 -> {
                    // These three codes map to a network error; every branch except 0 leaves the
                    // receipt null.
                    result = ResultAPI(
                        ResultAPI.NETWORK,
                        ResultAPI.Code.IAPV4NetworkError,
                        "[HiveIAP] GalaxyStore network of timeout error. : ${error.a()}"
                    )
                    receipt = null
                }
                1 -> {
                    result = ResultAPI(
                        ResultAPI.CANCELED,
                        ResultAPI.Code.IAPV4CancelPayment,
                        "[HiveIAP] GalaxyStore purchase canceled."
                    )
                    receipt = null
                }

                -1003 -> {
                    result = ResultAPI(
                        ResultAPI.NEED_RESTORE,
                        ResultAPI.Code.IAPV4NeedRestore,
                        "[HiveIAP] GalaxyStore need restore."
                    )
                    receipt = null
                }
                -1004 -> {
                    result = ResultAPI(
                        ResultAPI.IN_PROGRESS,
                        ResultAPI.Code.IAPV4InProgressPurchasing,
                        "[HiveIAP] GalaxyStore store in progress. : ${error.a()}"
                    )
                    receipt = null
                }
                -1002 -> {
                    // For -1002 the result depends on c(): a non-null c() containing "9010" is
                    // reported as NEED_RESTORE, like -1003, and anything else, including null,
                    // becomes a payment failure.
                    val responseMessage = error.c()
                    if (responseMessage != null && responseMessage.contains("9010")) {
                        result = ResultAPI(
                            ResultAPI.NEED_RESTORE,
                            ResultAPI.Code.IAPV4NeedRestore,
                            "[HiveIAP] GalaxyStore need restore.."
                        )
                        receipt = null
                    } else {
                        result = ResultAPI(
                            ResultAPI.RESPONSE_FAIL,
                            ResultAPI.Code.IAPV4FailPayment,
                            "[HiveIAP] GalaxyStore purchase common failed. : ${error.a()}"
                        )
                        receipt = null
                    }
                }
                else -> {
                    // Any code not listed above, such as 2, ends here as a generic payment failure
                    // carrying error.a().
                    result = ResultAPI(
                        ResultAPI.RESPONSE_FAIL,
                        ResultAPI.Code.IAPV4FailPayment,
                        "[HiveIAP] GalaxyStore purchase failed. : ${error.a()}"
                    )
                    receipt = null
                }
            }

            // The flag is cleared before the listener is notified, so a listener that starts a new
            // purchase from its callback is not rejected.
            isPurchasing = false
            IAPV4Impl.onPurchaseFinish(result, receipt, listener)
        }
    }

    /**
     * Guards restore the same way isPurchasing guards purchase, and is shared by item and
     * subscription restores, so one of each cannot run at once.
     */
    private var isRestoring = false
    private fun internalRestore(productType: String, listener: IAPV4.IAPV4RestoreListener) {
        if (isRestoring) {
            LoggerImpl.e("[HiveIAP] GalaxyStore restore error: in progress restoring!")
            IAPV4Impl.onRestoreFinish(
                ResultAPI(
                    ResultAPI.IN_PROGRESS,
                    ResultAPI.Code.IAPV4InProgressRestoring,
                    "[HiveIAP] GalaxyStore restore error: in progress restoring!"
                ), null, listener
            )
            return
        }
        LoggerImpl.i("[HiveIAP] GalaxyStore Restoring")
        isRestoring = true
        galaxyStoreHelper.getOwnedList(productType) { error, data ->
            val result: ResultAPI
            // Stays null when b() is nonzero; on a zero code it is a list, possibly empty.
            var restoredItems: ArrayList<IAPV4.IAPV4Receipt>? = null
            when (error.b()) {
                0 -> {
                    val items = arrayListOf<IAPV4.IAPV4Receipt>()
                    restoredItems = items
                    // A zero code with null or no owned entries is reported as nothing to restore,
                    // with an empty list rather than null.
                    if (data == null || data.isEmpty()) {
                        result = ResultAPI(
                            ResultAPI.RESTORE_NOT_OWNED,
                            ResultAPI.Code.IAPV4NothingToRestore
                        )
                    } else {
                        // Counts only entries that became receipts: with three owned entries of
                        // which one has an f() the base-class lookup does not know, two receipts
                        // are added and the result is success, while if all three are unknown the
                        // result is RESTORE_NOT_OWNED.
                        var ownedItems = 0
                        // owned items.
                        data.forEach { ownedProduct ->
                            getProductInfo(ownedProduct.f())?.let {
                                items.add(GalaxyStoreReceipt(it, f(ownedProduct.k())))
                                ++ownedItems
                            }
                        }

                        result = if (ownedItems == 0) {
                            ResultAPI(
                                ResultAPI.RESTORE_NOT_OWNED,
                                ResultAPI.Code.IAPV4NothingToRestore
                            )
                        } else {
                            ResultAPI()
                        }
                    }
                }
                else -> {
                    result = ResultAPI(
                        ResultAPI.RESPONSE_FAIL,
                        ResultAPI.Code.IAPV4FailToRestore,
                        "[HiveIAP] GalaxyStore restore failed. ${error.a()}"
                    )
                }
            }

            // As with purchase, the flag is cleared before onRestoreFinish, so a restore started
            // from the listener is accepted.
            isRestoring = false
            IAPV4Impl.onRestoreFinish(result, restoredItems, listener)
        }
    }
}
