/*
 * Connects the in-app purchase layer to a Facebook cloud game store through an FBCloudGameHelper,
 * mapping each helper callback onto the shared IAPV4Impl finish routines. marketConnect must
 * succeed first: it fills the private product map from the store catalog and sets isInitialized.
 * Purchase, restore and transactionFinish look products up in that map and in the base class's
 * game product list, and build FBCloudGameReceipt objects only when both lookups succeed. Purchase
 * and restore share the isPurchasing and isRestoring flags, so only one of the two can be pending
 * at a time. Every outcome, including early rejections, is reported through the given listener.
 */
package com.galvivo.iapv4.facebook

import com.facebook.j0
import com.prilerex.hivecore.HiveCoreInitProvider
import com.galvivo.HiveActivity
import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.ResultAPI.Code
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.iapv4.BaseMarketAPI
import com.galvivo.iapv4.IAPV4Impl

/**
 * Facebook 클라우드 게임 마켓 연동
 */
object FBCloudGame : BaseMarketAPI() {
    /**
     * Hands the products cached by marketConnect's catalog fetch to the shared internalProductInfo
     * routine. Before a successful connect the map is empty, so the list passed is empty too. A
     * new ArrayList is built from the map's values, so the routine gets its own list rather than
     * the map's live values view.
     */
    override fun getProductInfo(listener: IAPV4.IAPV4ProductInfoListener) {
        LoggerImpl.i("[HiveIAP] FBCloudGame productInfo")
        internalProductInfo(
            subLogTag = "FBCloudGame",
            marketProductList = ArrayList<FBCloudGameProduct>(fbCloudGameProducts.values),
            listener = listener
        )
    }

    override fun marketConnect(listener: IAPV4.IAPV4MarketInfoListener) {
        LoggerImpl.i("[HiveIAP] FBCloudGame marketConnect")
        // The same one-element type list goes with every callback of this method, on success and
        // on failure alike.
        val iapV4TypeList: ArrayList<IAPV4.IAPV4Type> = ArrayList<IAPV4.IAPV4Type>()
        iapV4TypeList.add(IAPV4.IAPV4Type.FACEBOOK_CLOUD_GAME)
        // It fails early only when both the consumable and the subscription id lists are empty.
        // The helper is never touched in that case, and clearing isInitialized means a later
        // connect will fetch the catalog again.
        if (market.marketPidList.isEmpty() && market.marketSubscriptionPidList.isEmpty()) {
            LoggerImpl.e("[HiveIAP] FBCloudGame product ids is nothing.")
            isInitialized = false
            listener.onIAPV4MarketInfo(
                ResultAPI(
                    ResultAPI.NETWORK,
                    Code.IAPV4FailMarketConnect,
                    "[HiveIAP] FBCloudGame Game pids is nothing"
                ),
                iapV4TypeList
            )
            return
        }
        for (pid in market.marketPidList) {
            LoggerImpl.i("[HiveIAP] FBCloudGame pid : $pid")
        }
        // onReady reports whether the helper came up. Only on true does the flow go on to the
        // catalog, so getCatalog is never called after a failed setup.
        fbCloudGameHelper.onReady(object: (Boolean) -> Unit {
            override fun invoke(setup: Boolean) {
                if (setup) {
                    // A repeated connect after a successful one reports success without
                    // refetching, which leaves the cached product map as it was.
                    if (isInitialized) {
                        LoggerImpl.d("[HiveIAP] FBCloudGame was isInitialized, skip.")
                        listener.onIAPV4MarketInfo(
                            ResultAPI(
                                ResultAPI.SUCCESS, Code.Success,
                                "[HiveIAP] FBCloudGame was isInitialized, skip."
                            ), iapV4TypeList
                        )
                        return
                    }
                    fbCloudGameHelper.getCatalog(object  : (Boolean,
                            ArrayList<FBCloudGameProduct>?
                        ) -> Unit {
                        override fun invoke(
                            success: Boolean,
                            products: ArrayList<FBCloudGameProduct>?
                        ) {
                            val response: ResultAPI
                            // A call that reports success but returns a null or empty product list
                            // is handled the same way as a failed call.
                            if (!success || products.isNullOrEmpty()) {
                                isInitialized = false
                                LoggerImpl.w("[HiveIAP] FBCloudGame getCatalog failed")
                                response = ResultAPI(
                                    ResultAPI.RESPONSE_FAIL, Code.IAPV4FailMarketConnect,
                                    "[HiveIAP] FBCloudGame getCatalog failed"
                                )
                            } else {
                                // Catalog products are keyed by productID, so a repeated id
                                // overwrites the earlier entry. Entries from earlier fetches stay,
                                // since the map is never cleared.
                                for (product in products) {
                                    fbCloudGameProducts[product.productID] = product
                                    LoggerImpl.d("[HiveIAP] FBCloudGame consumable Products [" + product.productID + "]: " + product)
                                }
                                // This loop only logs, so configured pids that are absent from the
                                // catalog do not fail the connect. For example, configured pids A
                                // and B with a catalog holding only A give one "does not exist"
                                // line for B, and the connect still reports success.
                                for (productId in market.marketPidList) {
                                    val sb = StringBuilder()
                                    if (fbCloudGameProducts.containsKey(productId)) {
                                        sb.append("[HiveIAP] FBCloudGame consumable Products[")
                                            .append(productId).append("]: ")
                                            .append(fbCloudGameProducts[productId])
                                    } else {
                                        sb.append("[HiveIAP] FBCloudGame consumable Products[")
                                            .append(productId)
                                            .append("]: does not exist")
                                    }
                                    LoggerImpl.d(sb.toString())
                                }
                                // This is the only place isInitialized becomes true, so later
                                // connects skip the catalog only after a fetch that returned
                                // products.
                                isInitialized = true
                                LoggerImpl.i("[HiveIAP] FBCloudGame getCatalog was successful. setup finished.")
                                response = ResultAPI(
                                    ResultAPI.SUCCESS, Code.Success,
                                    "[HiveIAP] FBCloudGame getCatalog was successful. setup finished."
                                )
                            }
                            // A single callback serves both catalog branches, with whichever
                            // response was built above.
                            listener.onIAPV4MarketInfo(response, iapV4TypeList)
                        }
                    })
                } else {
                    isInitialized = false
                    LoggerImpl.w("[HiveIAP] FBCloudGame connection failed")
                    listener.onIAPV4MarketInfo(
                        ResultAPI(
                            ResultAPI.RESPONSE_FAIL, Code.IAPV4FailMarketConnect,
                            "[HiveIAP] FBCloudGame connection failed"
                        ), iapV4TypeList
                    )
                }
            }
        })
    }

    override fun purchase(
        marketPid: String,
        additionalInfo: String?,
        listener: IAPV4.IAPV4PurchaseListener
    ) {
        // Purchase and restore share two busy flags, so either one running blocks the other. A
        // rejected call is answered at once with IN_PROGRESS and leaves both flags unchanged.
        if (isPurchasing) {
            LoggerImpl.w("[HiveIAP] FBCloudGame purchase error: now Purchasing!")
            IAPV4Impl.onPurchaseFinish(
                ResultAPI(
                    ResultAPI.IN_PROGRESS, Code.IAPV4InProgressPurchasing,
                    "[HiveIAP] FBCloudGame purchase error: now Purchasing!"
                ), null, listener
            )
            return
        } else if (isRestoring) {
            LoggerImpl.w("[HiveIAP] FBCloudGame purchase error: now Restoring!")
            IAPV4Impl.onPurchaseFinish(
                ResultAPI(
                    ResultAPI.IN_PROGRESS, Code.IAPV4InProgressRestoring,
                    "[HiveIAP] FBCloudGame purchase error: now Restoring!"
                ), null, listener
            )
            return
        }
        // Two lookups are needed: the game-side product from the base class and the catalog entry
        // from marketConnect. A pid that is missing from either one, or that is blank, ends in the
        // IAPV4EmptyParamMarketPID branch below, and the helper is never called.
        val gameProduct = getProductInfo(marketPid)
        val fbCloudGameProduct = fbCloudGameProducts[marketPid]
        if (marketPid.isNotBlank() && gameProduct != null && fbCloudGameProduct != null) {
            LoggerImpl.i("[HiveIAP] FBCloudGame Purchasing. marketPid: $marketPid")
            // The flag is set before the async call and cleared only inside its callback. A second
            // purchase issued while the first is pending is therefore rejected by the guard above.
            isPurchasing = true
            fbCloudGameHelper.purchase(marketPid,
                additionalInfo,
                object  : (Boolean, j0?, FBCloudGamePurchase?) -> Unit {
                    override fun invoke(
                        success: Boolean,
                        error: j0?,
                        purchase: FBCloudGamePurchase?
                    ) {
                        var response: ResultAPI?
                        var receipt: FBCloudGameReceipt? = null
                        if (success) {
                            // A success flag that comes with no purchase object still fails, as
                            // IAPV4FailPayment, because a receipt cannot be built without it.
                            val iapDetail = purchase?.let {
                                FBCloudGameReceipt(gameProduct, fbCloudGameProduct, it)
                            }
                            if (iapDetail != null) {
                                receipt = iapDetail
                                response = ResultAPI()
                            } else {
                                response = null
                            }
                            if (response == null) {
                                LoggerImpl.w("[HiveIAP] FBCloudGame Purchase success but store sdk error. FBCloudGamePurchase not exist.")
                                response = ResultAPI(
                                    ResultAPI.RESPONSE_FAIL, Code.IAPV4FailPayment,
                                    "[HiveIAP] FBCloudGame Purchase success but store sdk error. FBCloudGamePurchase not exist."
                                )
                            }
                        } else {
                            // Failure is sorted by the error's a() value. The code handles 2581003
                            // as a network error, 2581004 as a user cancel and 2581006 as an
                            // invalid parameter. Anything else, including a null error, becomes a
                            // generic payment failure whose message carries the error's text.
                            if (error?.a() == 2581003) {
                                LoggerImpl.w("[HiveIAP] FBCloudGame purchase network failed.")
                                response = ResultAPI(
                                    ResultAPI.NETWORK, Code.IAPV4NetworkError,
                                    "[HiveIAP] FBCloudGame purchase network failed."
                                )
                            } else if (error?.a() == 2581004) {
                                LoggerImpl.d("[HiveIAP] FBCloudGame purchase user canceled.")
                                response = ResultAPI(
                                    ResultAPI.CANCELED, Code.IAPV4CancelPayment,
                                    "[HiveIAP] FBCloudGame purchase user canceled."
                                )
                            } else if (error?.a() == 2581006) {
                                response = ResultAPI(
                                    ResultAPI.INVALID_PARAM, Code.IAPV4FailPayment,
                                    "[HiveIAP] FBCloudGame purchase invalid param.\nerror: $error"
                                )
                                LoggerImpl.w(response.message)
                            } else {
                                response = ResultAPI(
                                    ResultAPI.RESPONSE_FAIL, Code.IAPV4FailPayment,
                                    "[HiveIAP] FBCloudGame purchase failed.\nerror: $error"
                                )
                                LoggerImpl.w(response.message)
                            }
                        }
                        // The flag is cleared before the finish call, so a purchase or restore
                        // started from within the listener is not rejected as in progress.
                        isPurchasing = false
                        IAPV4Impl.onPurchaseFinish(response, receipt, listener)
                    }
                })
        } else {
            LoggerImpl.wL("[HiveIAP] FBCloudGame purchase error: need product info for market pid: (marketPid: $marketPid, gameProduct: $gameProduct, marketProduct: $fbCloudGameProduct")
            LoggerImpl.wR("[HiveIAP] FBCloudGame purchase error: need product info for market pid")
            IAPV4Impl.onPurchaseFinish(
                ResultAPI(
                    ResultAPI.INVALID_PARAM,
                    Code.IAPV4EmptyParamMarketPID,
                    "[HiveIAP] FBCloudGame purchase error: need product info for market pid"
                ),
                null, listener
            )
        }
    }

    override fun restore(listener: IAPV4.IAPV4RestoreListener) {
        LoggerImpl.i("[HiveIAP] FBCloudGame restore")
        // This is the same mutual guard as in purchase, but logged at error level. The rejected
        // call returns a null receipt list.
        if (isPurchasing) {
            LoggerImpl.e("[HiveIAP] FBCloudGame restore error: now Purchasing!")
            IAPV4Impl.onRestoreFinish(
                ResultAPI(
                    ResultAPI.IN_PROGRESS,
                    Code.IAPV4InProgressPurchasing,
                    "[HiveIAP] FBCloudGame restore error: now Purchasing!"
                ),
                null,
                listener
            )
            return
        } else if (isRestoring) {
            LoggerImpl.e("[HiveIAP] FBCloudGame restore error: now Restoring!")
            IAPV4Impl.onRestoreFinish(
                ResultAPI(
                    ResultAPI.IN_PROGRESS,
                    Code.IAPV4InProgressRestoring,
                    "[HiveIAP] FBCloudGame restore error: now Restoring!"
                ),
                null,
                listener
            )
            return
        }
        // Set before the async fetch and cleared only in its callback, so a purchase or second
        // restore issued meanwhile is turned away.
        isRestoring = true
        fbCloudGameHelper.getPurchases(object  : (Boolean, j0?, ArrayList<FBCloudGamePurchase>?) -> Unit {
            override fun invoke(
                success: Boolean,
                error: j0?,
                purchases: ArrayList<FBCloudGamePurchase>?
            ) {
                val receipt: ArrayList<IAPV4.IAPV4Receipt>?
                val result: ResultAPI
                if (success) {
                    // A null or empty purchase list counts as nothing owned. This result carries
                    // no message, unlike the one for the case where every purchase is dropped.
                    if (purchases.isNullOrEmpty()) {
                        result =
                            ResultAPI(ResultAPI.RESTORE_NOT_OWNED, Code.IAPV4NothingToRestore)
                        receipt = null
                    } else {
                        receipt = ArrayList<IAPV4.IAPV4Receipt>()
                        // A purchase becomes a receipt only if both product lookups succeed;
                        // unknown ones are logged and dropped. For example, three purchases with
                        // one product missing from the catalog give SUCCESS with count 2. If all
                        // three are missing, the result is RESTORE_NOT_OWNED.
                        for (purchase in purchases) {
                            val gameProduct =
                                getProductInfo(purchase.productID)
                            val marketProduct = fbCloudGameProducts[purchase.productID]
                            if (gameProduct != null && marketProduct != null) {
                                receipt.add(
                                    FBCloudGameReceipt(
                                        gameProduct,
                                        marketProduct,
                                        purchase
                                    )
                                )
                            } else {
                                LoggerImpl.e("[HiveIAP] FBCloudGame restored but unknown product: (" + purchase.productID + ", " + gameProduct + ", " + marketProduct + ")")
                            }
                        }
                        if (receipt.isEmpty()) {
                            result = ResultAPI(
                                ResultAPI.RESTORE_NOT_OWNED, Code.IAPV4NothingToRestore,
                                "[HiveIAP] FBCloudGame restore not owned."
                            )
                            LoggerImpl.i(result.message)
                        } else {
                            result = ResultAPI(
                                ResultAPI.SUCCESS, Code.Success,
                                "[HiveIAP] FBCloudGame restore owned. count: " + receipt.size
                            )
                            LoggerImpl.i(result.message)
                        }
                    }
                } else {
                    // On a failed fetch the listener gets a null receipt list rather than an empty
                    // one, and the message carries the error's text.
                    receipt = null
                    result = ResultAPI(
                        ResultAPI.RESPONSE_FAIL, Code.IAPV4FailToRestore,
                        "[HiveIAP] FBCloudGame restore failed.\n error: $error"
                    )
                    LoggerImpl.w(result.message)
                }
                // Cleared before the finish call, for the same reason as in purchase.
                isRestoring = false
                IAPV4Impl.onRestoreFinish(result, receipt, listener)
            }
        })
    }

    override fun transactionFinish(
        marketPid: String,
        listener: IAPV4.IAPV4TransactionFinishListener
    ) {
        LoggerImpl.d("[HiveIAP] GalaxyStore transactionFinish : $marketPid")
        // The consume request is sent for the pid without checking either product cache first. The
        // product lookup happens only in the callback, after the consume call has already been
        // made.
        fbCloudGameHelper.consumePurchase(marketPid,
            object  : (Boolean, j0?, FBCloudGamePurchase?) -> Unit {
                override fun invoke(
                    success: Boolean,
                    error: j0?,
                    purchase: FBCloudGamePurchase?
                ) {
                    val gameProduct =
                        getProductInfo(marketPid)
                    val marketProduct = fbCloudGameProducts[marketPid]
                    val response: ResultAPI
                    val receipt: FBCloudGameReceipt?
                    if (gameProduct != null && marketProduct != null) {
                        // The null purchase is checked before the success flag, so a reported
                        // success without a purchase object still fails with IAPV4ResponseError.
                        if (purchase == null) {
                            LoggerImpl.w("[HiveIAP] FBCloudGame transactionFinish consume failed.")
                            response = ResultAPI(
                                ResultAPI.RESPONSE_FAIL, Code.IAPV4ResponseError,
                                "[HiveIAP] FBCloudGame transactionFinish consume failed."
                            )
                            receipt = null
                        } else if (success) {
                            receipt = FBCloudGameReceipt(gameProduct, marketProduct, purchase)
                            response = ResultAPI()
                        } else {
                            response = ResultAPI(
                                ResultAPI.RESPONSE_FAIL, Code.IAPV4ResponseError,
                                "[HiveIAP] FBCloudGame transactionFinish consume failed.\nerror: $error"
                            )
                            LoggerImpl.w(response.message)
                            receipt = null
                        }
                    } else {
                        LoggerImpl.w("[HiveIAP] FBCloudGame transactionFinish consume failed.")
                        response = ResultAPI(
                            ResultAPI.RESPONSE_FAIL, Code.IAPV4ProductNotExist,
                            "[HiveIAP] FBCloudGame transactionFinish consume failed."
                        )
                        receipt = null
                    }
                    // The pid is passed back on every branch, so the listener can match the result
                    // even when no receipt exists.
                    IAPV4Impl.onTransactionFinish(
                        response, marketPid, receipt,
                        listener
                    )
                }
            })
    }

    /**
     * These flags are shared by purchase and restore. They are set before each helper call and
     * cleared only in that call's callback.
     */
    private var isPurchasing = false
    private var isRestoring = false
    /**
     * This map is filled only by marketConnect's catalog fetch and read by every other flow. It is
     * keyed by store productID, and nothing here ever removes entries.
     */
    private val fbCloudGameProducts: HashMap<String, FBCloudGameProduct> = HashMap()
    /**
     * The helper is built on first use, by whichever of marketConnect, purchase, restore or
     * transactionFinish runs first. It takes the application context from HiveCoreInitProvider and
     * falls back to the most recent activity's application context when that one is null.
     */
    private val fbCloudGameHelper: FBCloudGameHelper by lazy {
        FBCloudGameHelper(
            HiveCoreInitProvider.initContext.applicationContext
                ?: HiveActivity.recentActivity.applicationContext)
    }

    /**
     * Kotlin runs this block once, when the object is first accessed.
     */
    init {
        LoggerImpl.d("[HiveIAP] create FBCloudGame")
    }
}
