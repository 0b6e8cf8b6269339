/*
 * Connects the shared in-app purchase layer to the Amazon store through AmazonStoreHelper, and
 * reports every outcome as a ResultAPI to the caller's listener or through IAPV4Impl.
 * marketConnect must run first: it fills the amazonStoreProducts cache, and both the product-info
 * queries and purchase read that cache, so an empty cache makes every purchase fail with
 * INVALID_PARAM. Purchase, restore and transactionFinish each start from getPurchaseUpdates and
 * then filter the receipts it returns by the requested pid or product type. The isPurchasing flag
 * is shared object state and allows only one purchase flow at a time.
 */
package com.galvivo.iapv4.amazon

import android.app.Activity
import com.amazon.device.iap.c.h.f as UserDataBuilder
import com.amazon.device.iap.d.c
import com.amazon.device.iap.d.d
import com.amazon.device.iap.d.e
import com.amazon.device.iap.d.f
import com.amazon.device.iap.d.g
import com.galvivo.IAPV4.IAPV4MarketInfoListener
import com.galvivo.IAPV4.IAPV4Product
import com.galvivo.IAPV4.IAPV4ProductInfoListener
import com.galvivo.IAPV4.IAPV4PurchaseListener
import com.galvivo.IAPV4.IAPV4Receipt
import com.galvivo.IAPV4.IAPV4RestoreListener
import com.galvivo.IAPV4.IAPV4TransactionFinishListener
import com.galvivo.IAPV4.IAPV4Type
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.iapv4.BaseMarketAPI
import com.galvivo.iapv4.IAPV4Impl

object Amazon : BaseMarketAPI() {
    /**
     * A single helper instance is shared by every call on this object, so its pause and resume
     * state and the current user and marketplace apply to all flows.
     */
    private val amazonStoreHelper: AmazonStoreHelper = AmazonStoreHelper()
    /**
     * Keyed by the n() value of each product returned in marketConnect; entries are only added or
     * overwritten and never removed, so products from an earlier successful connect stay cached.
     */
    private val amazonStoreProducts = mutableMapOf<String, AmazonStoreProduct>()
    /**
     * Set just before the store calls start and cleared in each branch of their callbacks; while
     * it is true, a second purchase gets IN_PROGRESS at once.
     */
    private var isPurchasing: Boolean = false

    private fun internalPurchase(
        marketPid: String,
        additionalInfo: String?,
        listener: IAPV4PurchaseListener
    ) {
        // This guard comes before any validation, so a second call during a purchase returns
        // IN_PROGRESS even with a blank or unknown pid, and it leaves the flag unchanged.
        if (isPurchasing) {
            LoggerImpl.e("[HiveIAP] Amazon purchase error: now Purchasing!")
            IAPV4Impl.onPurchaseFinish(
                ResultAPI(
                    ResultAPI.IN_PROGRESS,
                    ResultAPI.Code.IAPV4InProgressPurchasing,
                    "[HiveIAP] Amazon purchase error: now Purchasing!"
                ),
                null,
                listener
            )
            return
        }

        val productInfo: IAPV4Product? = getProductInfo(marketPid)
        // The cache is read only when product info exists, so a pid known to the base class but
        // missing from the cache still ends with storeProduct set to null.
        val storeProduct: AmazonStoreProduct? =
            if (productInfo != null) {
                LoggerImpl.i("[HiveIAP] Amazon purchase marketPid: $marketPid")
                amazonStoreProducts[marketPid]
            } else {
                null
            }

        // For example, a pid that is configured but was not returned by marketConnect passes the
        // first two checks, fails the cache lookup and is reported as INVALID_PARAM without
        // setting isPurchasing.
        if (marketPid.isBlank() || productInfo == null || storeProduct == null) {
            LoggerImpl.wL("[HiveIAP] Amazon purchase error: need product info for market pid: $marketPid, $productInfo, $storeProduct")
            LoggerImpl.wR("[HiveIAP] Amazon purchase error: need product info for market pid: ")
            IAPV4Impl.onPurchaseFinish(
                ResultAPI(
                    ResultAPI.INVALID_PARAM,
                    ResultAPI.Code.IAPV4EmptyParamMarketPID,
                    "[HiveIAP] Amazon purchase error: need product info for market pid"
                ),
                null,
                listener
            )
            return
        }

        LoggerImpl.i("[HiveIAP] Amazon Purchasing")
        isPurchasing = true

        amazonStoreHelper.getPurchaseUpdates { _, receipts ->
            // 이미 구매한 내역이 있는 경우 구매 플로우 수행 X 복구하라고 알려줌.
            if (receipts.any { it.e() == marketPid }) {
                isPurchasing = false
                IAPV4Impl.onPurchaseFinish(
                    ResultAPI(
                        ResultAPI.NEED_RESTORE,
                        ResultAPI.Code.IAPV4NeedRestore,
                        "[HiveIAP] Amazon need restore"
                    ),
                    null,
                    listener
                )
            } else {
                amazonStoreHelper.purchase(marketPid) { response ->
                    val result: ResultAPI
                    var purchasedInfo: IAPV4Receipt? = null

                    when (response.b()) {
                        f.a.SUCCESSFUL -> {
                            // Product info is looked up by the pid inside the response, not by
                            // marketPid, so a successful purchase whose pid has no product info
                            // becomes RESPONSE_FAIL with no receipt.
                            val info = getProductInfo(response.a().e())
                            result = if (info != null) {
                                purchasedInfo = AmazonReceipt(
                                    info, additionalInfo, response.c(), response.a()
                                )
                                ResultAPI()
                            } else {
                                ResultAPI(
                                    ResultAPI.RESPONSE_FAIL,
                                    ResultAPI.Code.IAPV4ProductNotExistInIAPServer,
                                    "[HiveIAP] Purchase success but product not exist in iap server."
                                )
                            }
                        }
                        f.a.ALREADY_PURCHASED -> {
                            result = ResultAPI(
                                ResultAPI.NEED_RESTORE,
                                ResultAPI.Code.IAPV4NeedRestore,
                                "[HiveIAP] Amazon need restore"
                            )
                        }
                        else -> {
                            result = ResultAPI(
                                ResultAPI.CANCELED,
                                ResultAPI.Code.IAPV4CancelPayment,
                                "[HiveIAP] Amazon purchase canceled. ${response.b()}"
                            )
                        }
                    }

                    // Clearing the flag before the finish callback lets a listener start a new
                    // purchase from inside that callback.
                    isPurchasing = false
                    IAPV4Impl.onPurchaseFinish(result, purchasedInfo, listener)
                }
            }
        }
    }

    /**
     * The callers pass CONSUMABLE or SUBSCRIPTION, and only receipts whose b() equals that type
     * are restored.
     */
    private fun internalRestore(productType: e, listener: IAPV4RestoreListener) {
        amazonStoreHelper.getPurchaseUpdates { response: g, receipts ->

            val result: ResultAPI
            var restoreReceipts: ArrayList<IAPV4Receipt>? = null

            if (response.b() == g.a.SUCCESSFUL) {
                // When the response is SUCCESSFUL, the list is non-null even if it ends up empty;
                // only a failed response passes null to onRestoreFinish.
                restoreReceipts = arrayListOf()
                if (receipts.isEmpty()) {
                    // 복구할 영수증 리스트가 비어있음
                    result = ResultAPI(
                        ResultAPI.RESTORE_NOT_OWNED,
                        ResultAPI.Code.IAPV4NothingToRestore
                    )
                } else {
                    // Amazon 응답 성공했을 때
                    for (addingRestoreReceipt in receipts) {
                        // For example, restoring consumables with three receipts, two
                        // subscriptions and one consumable that has no product info, yields an
                        // empty list and RESTORE_NOT_OWNED rather than an error.
                        if (addingRestoreReceipt.b() == productType) {
                            val productInfo: IAPV4Product =
                                getProductInfo(addingRestoreReceipt.e()) ?: continue

                            restoreReceipts.add(
                                AmazonReceipt(
                                    productInfo,
                                    "",
                                    response.c(),
                                    addingRestoreReceipt
                                )
                            )
                        }
                    }

                    if (restoreReceipts.isEmpty()) {
                        // restoreReceipts 가 비어있다면 여기서 필터링
                        // 즉, 아마존에 있는 아이템중 설정에서 등록한 아이템이 존재하지 않음
                        result = ResultAPI(
                            ResultAPI.RESTORE_NOT_OWNED,
                            ResultAPI.Code.IAPV4NothingToRestore
                        )
                    } else {
                        result = ResultAPI()
                    }
                }
            } else {
                // Amazon 응답 실패했을 때
                result = ResultAPI(
                    ResultAPI.RESPONSE_FAIL,
                    ResultAPI.Code.IAPV4FailToRestore,
                    "[HiveIAP] Amazon restore failed. ${response.b()}"
                )
            }

            IAPV4Impl.onRestoreFinish(result, restoreReceipts, listener)
        }
    }

    /**
     * Reads only the cache, so before a successful marketConnect the list passed on is empty; the
     * filter result is copied into an ArrayList for internalProductInfo.
     */
    override fun getProductInfo(listener: IAPV4ProductInfoListener) {
        LoggerImpl.d("[HiveIAP] Amazon getProductInfo")
        internalProductInfo(
            "Amazon",
            ArrayList(amazonStoreProducts.values.filter {
                it.amazonProduct.k() == e.CONSUMABLE
            }),
            listener
        )
    }

    override fun getSubscriptionProductInfo(listener: IAPV4ProductInfoListener) {
        LoggerImpl.d("[HiveIAP] Amazon getSubscriptionProductInfo")
        internalSubscriptionProductInfo(
            "Amazon",
            ArrayList(amazonStoreProducts.values.filter {
                it.amazonProduct.k() == e.SUBSCRIPTION
            }),
            listener
        )
    }

    override fun marketConnect(listener: IAPV4MarketInfoListener) {
        LoggerImpl.d("[Amazon] Amazon marketConnect")
        // The same list holding only AMAZON_APPSTORE is passed to the listener on every path,
        // failures included.
        val successTypes = arrayListOf<IAPV4Type>().apply {
            add(IAPV4Type.AMAZON_APPSTORE)
        }

        // With no pids in either list, no store request is made and the failure is reported at
        // once.
        if (market.marketPidList.isEmpty() && market.marketSubscriptionPidList.isEmpty()) {
            LoggerImpl.e("[HiveIAP] Amazon pids is nothing.")
            isInitialized = false
            listener.onIAPV4MarketInfo(
                ResultAPI(
                    ResultAPI.NETWORK,
                    ResultAPI.Code.IAPV4FailMarketConnect,
                    "[HiveIAP] Amazon pids is nothing"
                ),
                successTypes
            )
            return
        }

        // Consumable pids come first and subscription pids after them, so both kinds are fetched
        // in one getProductData request.
        val combinePidList = mutableListOf<String>()
        combinePidList.run {
            addAll(market.marketPidList)
            addAll(market.marketSubscriptionPidList)
        }
        LoggerImpl.i(null, "[HiveIAP] Amazon pid (${combinePidList.size} size) : $combinePidList")
        amazonStoreHelper.getProductData(combinePidList) { response ->
            val result: ResultAPI
            if (response.b() == d.a.SUCCESSFUL) {
                try {
                    LoggerImpl.i(null, "[HiveIAP] Amazon productData Size: ${response.a().size}")
                    response.a().values.forEach { productData: c ->
                        val amazonStoreProduct = AmazonStoreProduct(productData)
                        LoggerImpl.d("[HiveIAP] Amazon AmazonStoreProduct: $amazonStoreProduct")
                        // If the constructor throws partway through, products added before the
                        // failure remain in the cache even though isInitialized becomes false.
                        amazonStoreProducts[productData.n()] = amazonStoreProduct
                    }

                    isInitialized = true
                    listener.onIAPV4MarketInfo(
                        ResultAPI(),
                        successTypes
                    )
                    // Returning here skips the shared listener call at the end, so the listener
                    // gets exactly one callback per response.
                    return@getProductData
                } catch (e: Exception) {
                    isInitialized = false
                    result = ResultAPI(
                        ResultAPI.RESPONSE_FAIL,
                        ResultAPI.Code.IAPV4FailMarketConnect,
                        "Amazon response exception. $e"
                    )
                }
            } else {
                isInitialized = false
                result = ResultAPI(
                    ResultAPI.RESPONSE_FAIL,
                    ResultAPI.Code.IAPV4FailMarketConnect,
                    "Amazon response failed. ${response.b()}"
                )
            }
            listener.onIAPV4MarketInfo(result, successTypes)
        }
    }

    override fun onPause(activity: Activity) {
        LoggerImpl.d("[HiveIAP] Amazon pause")
        // The helper is paused before the base class and resumed after it, so the base class's
        // work always runs while the helper is active.
        amazonStoreHelper.onPause()
        super.onPause(activity)
    }

    override fun onResume(activity: Activity) {
        super.onResume(activity)
        LoggerImpl.d("[HiveIAP] Amazon resume")
        amazonStoreHelper.onResume()
    }

    override fun purchase(marketPid: String, additionalInfo: String?, listener: IAPV4PurchaseListener) {
        LoggerImpl.d("[HiveIAP] Amazon purchase")
        internalPurchase(marketPid, additionalInfo, listener)
    }

    override fun purchaseSubscriptionUpdate(
        marketPid: String,
        oldMarketPid: String?,
        additionalInfo: String?,
        listener: IAPV4PurchaseListener
    ) {
        LoggerImpl.d("[HiveIAP] Amazon purchaseSubscriptionUpdate")
        // This follows the same path as a new purchase, with the same in-progress guard and
        // product checks.
        internalPurchase(marketPid, additionalInfo, listener)
    }

    override fun restore(listener: IAPV4RestoreListener) {
        LoggerImpl.d("[HiveIAP] Amazon restore")
        internalRestore(e.CONSUMABLE, listener)
    }

    override fun restoreSubscription(listener: IAPV4RestoreListener) {
        LoggerImpl.d("[HiveIAP] Amazon restoreSubscription")
        internalRestore(e.SUBSCRIPTION, listener)
    }

    override fun transactionFinish(marketPid: String, listener: IAPV4TransactionFinishListener) {
        LoggerImpl.d("[HiveIAP] Amazon transactionFinish : $marketPid")
        // The response argument is not read, so the result depends only on whether a receipt with
        // a matching e() appears in the returned list.
        amazonStoreHelper.getPurchaseUpdates { _, receipts ->
            val result: ResultAPI
            val purchase = receipts.filter {
                it.e() == marketPid
            }

            var removedInfo: IAPV4Receipt? = null
            if (purchase.isNotEmpty()) {
                // Only the first matching receipt is fulfilled, even when several receipts share
                // the pid.
                amazonStoreHelper.notifyFulfillment(purchase[0].d())
                val info: IAPV4Product? = getProductInfo(marketPid)
                if (info != null) {
                    removedInfo = AmazonReceipt(
                        info, null,
                        UserDataBuilder()
                            .also { td ->
                                with(amazonStoreHelper) {
                                    td.b(currentAmazonUserId)
                                    td.a(currentMarketPlace)
                                }
                            }.a(), purchase[0]
                    )
                }

                // Success is reported even when the pid has no product info; in that case the
                // finish callback gets a null receipt.
                result = ResultAPI()
            } else {
                result = ResultAPI(
                    ResultAPI.RESPONSE_FAIL,
                    ResultAPI.Code.IAPV4FinishMarketPidEmpty,
                    "[HiveIAP] Amazon transactionFinish - not owned purchase item : $marketPid"
                )
            }
            IAPV4Impl.onTransactionFinish(
                result,
                marketPid,
                removedInfo,
                listener
            )
        }
    }
}
