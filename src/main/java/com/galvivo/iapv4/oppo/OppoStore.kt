/*
 * Sells, restores and finishes Oppo market in-app purchases by combining the Oppo game SDK with
 * the transaction store kept in IAPV4Impl. purchase looks up the Oppo account id when it is
 * unknown, then internalPurchase sends a PayInfo to doPay. On success, it builds a receipt JSON on
 * the device, stores it as a Transaction and reports it. restore and transactionFinish never call
 * the SDK; they rebuild receipts from stored Oppo transactions, and transactionFinish also deletes
 * the one it finishes. The isPurchasing and isRestoring flags stop a purchase and a restore from
 * overlapping, and transactionFinish clears both.
 */
package com.galvivo.iapv4.oppo

import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveCoreInitProvider
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager
import com.galvivo.IAPV4
import com.galvivo.IAPV4.IAPV4MarketInfoListener
import com.galvivo.IAPV4.IAPV4ProductInfoListener
import com.galvivo.IAPV4.IAPV4PurchaseListener
import com.galvivo.IAPV4.IAPV4RestoreListener
import com.galvivo.IAPV4.IAPV4TransactionFinishListener
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.iapv4.BaseMarketAPI
import com.galvivo.iapv4.IAPV4Impl
import com.galvivo.iapv4.MarketProduct
import com.galvivo.standalone.HiveLifecycle
import com.nearme.game.sdk.GameCenterSDK
import com.nearme.game.sdk.callback.ApiCallback
import com.nearme.game.sdk.common.model.biz.PayInfo
import java.util.UUID
import org.json.JSONException
import org.json.JSONObject

/**
 * Singleton, so oppoUid and both progress flags are shared by every caller and stay set across
 * calls until a path clears them.
 */
internal object OppoStore : BaseMarketAPI() {
    /**
     * Created anew on every marketConnect call and read only there, right after it is assigned.
     */
    private lateinit var oppoStoreHelper: OppoStoreHelper
    /**
     * Oppo ssoid fetched by purchase when blank; if the fetch or its parsing fails it stays as it
     * was, so purchases can run with it null.
     */
    internal var oppoUid: String? = null

    /**
     * Set by internalPurchase only after input checks pass; cleared by either doPay callback or by
     * transactionFinish.
     */
    private var isPurchasing = false
    /**
     * Set by restore when at least one Oppo transaction is stored, cleared by
     * finishRestoreTransaction or transactionFinish.
     */
    private var isRestoring = false

    /**
     * Turns every stored Oppo transaction into an OppoStoreReceipt and reports them together;
     * stored entries are read, not removed. Example: three stored Oppo entries, one with an
     * unknown pid, give a success result with a list of two receipts.
     */
    private fun finishRestoreTransaction(restoreListener: IAPV4RestoreListener) {
        LoggerImpl.d("[HiveIAP] OppoStore finish restore transaction")
        val transactionInfo = IAPV4Impl.TransactionInfo.get()
        val restoreList: ArrayList<IAPV4.IAPV4Receipt> = arrayListOf()

        transactionInfo.forEach {
            // Transactions of other markets share the same store and are skipped here.
            if (it.marketId != IAPV4.IAPV4Type.OPPO_APPMARKET.value) { return@forEach }

            var purchaseInfo: OppoStorePurchaseInfo? = null
            // The constructor throws on a null, blank or non-JSON receipt; catching it makes only
            // that entry be skipped, not the whole restore.
            try {
                purchaseInfo = OppoStorePurchaseInfo(it.receipt)
            } catch (e: Exception) {
                LoggerImpl.w("[HiveIAP] OppoStore invalid response data: $e")
            }

            // A pid unknown to the loaded product list also skips the entry, even when its receipt
            // parsed.
            val skuProductInfo: IAPV4.IAPV4Product? = getProductInfo(it.marketPid)
            if (skuProductInfo != null && purchaseInfo != null) {
                // A missing additionalInfo is passed on as an empty string so the receipt never
                // carries null.
                val additionalInfo = if (it.additionalInfo != null) it.additionalInfo!! else ""

                val receipt = OppoStoreReceipt(skuProductInfo, purchaseInfo, additionalInfo)
                restoreList.add(receipt)
            } else {
                LoggerImpl.w("[HiveIAP] OppoStore invalid response data")
            }
        }

        // Both branches clear isRestoring before calling onRestoreFinish; the empty case reports
        // RESTORE_NOT_OWNED rather than success with an empty list.
        if (restoreList.isEmpty()) {
            LoggerImpl.i("[HiveIAP] OppoStore restore not owned.")
            isRestoring = false
            IAPV4Impl.onRestoreFinish(ResultAPI(ResultAPI.RESTORE_NOT_OWNED, ResultAPI.Code.IAPV4NothingToRestore,"(OppoStore restore not owned)"), null, restoreListener)
        } else {
            isRestoring = false
            LoggerImpl.i("[HiveIAP] OppoStore restore success: ${restoreList.count()}")
            IAPV4Impl.onRestoreFinish(ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "[HiveIAP] OppoStore restore success: ${restoreList.count()}"), restoreList, restoreListener)
        }
    }

    /**
     * Does the actual payment after purchase has dealt with the flags and oppoUid; it reports
     * through onPurchaseFinish on every path.
     */
    private fun internalPurchase(marketPid: String, additionalInfo: String?, listener: IAPV4PurchaseListener) {
        val productInfo: IAPV4.IAPV4Product? = getProductInfo(marketPid)
        LoggerImpl.i("[HiveIAP] OppoStore purchase marketPid: $marketPid")

        // Failing here, before isPurchasing is set, leaves no flag stuck when the pid is blank or
        // has no loaded product.
        if (marketPid.isBlank() || productInfo == null) {
            LoggerImpl.w("[HiveIAP] OppoStore purchase error: need product info for market pid: $marketPid")
            IAPV4Impl.onPurchaseFinish(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.IAPV4EmptyParamMarketPID,"(OppoStore purchase error: need product info for market pid)"), null, listener)
            return
        }

        isPurchasing = true

        // Oppo expects the amount in cents
        val price: Int = (productInfo.price * 100).toInt()

        // The amount sent is productInfo.price times 100 cut toward zero by toInt, so a price of
        // 6.0 becomes 600; both values are logged for comparison.
        LoggerImpl.i("[HiveIAP] OppoStore purchase price: ${productInfo.price}")
        LoggerImpl.i("[HiveIAP] OppoStore purchase amount: $price")

        // Extra data sent with the order as a JSON string; an unknown oppoUid is written as JSON
        // null, not left out. A JSONException only prints a trace and the payment goes on with
        // whatever was added.
        val attachInfo = JSONObject()
        try {
            attachInfo.put(HiveKeys.KEY_market_pid, marketPid)
            attachInfo.put(HiveKeys.KEY_oppoUid, oppoUid ?: JSONObject.NULL)
            attachInfo.put(HiveKeys.KEY_appId, Configuration.appId)
            LoggerImpl.i("[HiveIAP] OppoStore purchase attachInfo: $attachInfo")
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        // A fresh random order number per purchase; the same value is later stored in the receipt
        // as orderId, which ties the local receipt to this order.
        val orderNo: String = UUID.randomUUID().toString()

        val info = PayInfo(orderNo, attachInfo.toString(), price)
        info.productName = productInfo.title
        info.productDesc = productInfo.description
        info.callbackUrl = UrlManager.ChinaMarketCallbackUrl.oppo

        LoggerImpl.i("[HiveIAP] OppoStore purchase orderId: $orderNo")
        LoggerImpl.i("[HiveIAP] OppoStore purchase productName: ${productInfo.title}")
        LoggerImpl.i("[HiveIAP] OppoStore purchase productDesc: ${productInfo.description}")
        LoggerImpl.i("[HiveIAP] OppoStore purchase callbackUrl: ${UrlManager.ChinaMarketCallbackUrl.oppo}")

        // The result comes back only through one of the two callbacks below, and each of them
        // clears isPurchasing.
        GameCenterSDK.getInstance().doPay(HiveCoreInitProvider.initContext, info, object : ApiCallback {
            override fun onSuccess(resultMsg: String) {
                LoggerImpl.i("[HiveIAP] OppoStore purchase onSuccess resultMsg : $resultMsg")

                // The receipt is built from local values, not from resultMsg; uid, vid and oppoUid
                // are added only when not blank.
                var oppoPurchaseInfo = JSONObject()
                try {
                    oppoPurchaseInfo.put(HiveKeys.KEY_orderId, orderNo)
                    if (!HiveLifecycle.account.uid.isNullOrBlank()) { oppoPurchaseInfo.put(HiveKeys.KEY_uid, HiveLifecycle.account.uid) }
                    if (!HiveLifecycle.account.vid.isNullOrBlank()) { oppoPurchaseInfo.put(HiveKeys.KEY_vid, HiveLifecycle.account.vid) }
                    oppoPurchaseInfo.put(HiveKeys.KEY_productId, marketPid)
                    if (!oppoUid.isNullOrBlank()) {oppoPurchaseInfo.put(HiveKeys.KEY_oppoUid, oppoUid)}
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

                // Parsing JSON built just above, which is never blank, so this constructor has no
                // reason to throw.
                val purchaseInfo = OppoStorePurchaseInfo(oppoPurchaseInfo.toString())

                // The purchase is stored before it is reported, so restore or transactionFinish
                // can find it later even if the caller never finishes it.
                val transaction = IAPV4Impl.TransactionInfo.Transaction(IAPV4.IAPV4Type.OPPO_APPMARKET.value, marketPid)
                transaction.serverId = Configuration.serverId
                transaction.additionalInfo = additionalInfo
                transaction.purchaseVid = purchaseInfo.vid
                transaction.receipt = purchaseInfo.originalJson
                IAPV4Impl.TransactionInfo.add(transaction)

                val receipt = OppoStoreReceipt(productInfo, purchaseInfo, additionalInfo)
                IAPV4Impl.onPurchaseFinish(ResultAPI(), receipt, listener)

                // Cleared only after onPurchaseFinish returns.
                isPurchasing = false
            }

            override fun onFailure(resultMsg: String, resultCode: Int) {
                LoggerImpl.i("[HiveIAP] OppoStore purchase onFailure resultMsg : $resultMsg, resultCode : $resultCode")

                // 1004 is reported when the user cancels the payment
                val result: ResultAPI = if (1004 != resultCode) {
                    // Every result code other than 1004 becomes a payment failure; the raw code is
                    // kept in the message in both cases.
                    ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4FailPayment,"(OppoStore resultCode:$resultCode)")
                } else {
                    ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.IAPV4CancelPayment,"(OppoStore resultCode:$resultCode)")
                }
                // No transaction is stored on failure, so there is nothing to restore or finish
                // afterwards.
                IAPV4Impl.onPurchaseFinish(result, null, listener)

                isPurchasing = false
            }
        })
    }

    // region SubClass Implements
    override fun marketConnect(listener: IAPV4MarketInfoListener) {
        // Checks run in order: first SDK availability, then whether any pid is configured; the
        // first failing check sets the result and marks the market not initialized.
        LoggerImpl.d("[HiveIAP] OppoStore marketConnect")

        oppoStoreHelper = OppoStoreHelper()
        val marketList: ArrayList<IAPV4.IAPV4Type> = arrayListOf()
        marketList.add(IAPV4.IAPV4Type.OPPO_APPMARKET)

        val result = when {
            oppoStoreHelper.checkOppoSDKAvailable() == false -> {
                LoggerImpl.e("[HiveIAP] OppoStore checkOppoSDKAvailable is false.")
                isInitialized = false
                ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.IAPV4NotSupportedMarket,"(OppoStore initialize not supported market)")
            }
            // Fails only when both the normal and the subscription pid lists are empty; one
            // non-empty list is enough.
            market.marketPidList.isEmpty() && market.marketSubscriptionPidList.isEmpty() -> {
                LoggerImpl.e("[HiveIAP] OppoStore pids is nothing.")
                isInitialized = false
                ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPV4FailMarketConnect,"(OppoStore pids is nothing)")
            }
            else -> {
                market.marketPidList.forEach { LoggerImpl.i(null, "[HiveIAP] OppoStore pid : $it") }
                isInitialized = true
                ResultAPI()
            }
        }

        // The list always holds OPPO_APPMARKET, whatever the result.
        listener.onIAPV4MarketInfo(result, marketList)
    }

    override fun getProductInfo(listener: IAPV4ProductInfoListener) {
        LoggerImpl.d("[HiveIAP] OppoStore getProductInfo")
        // Hands the work to the base class helper with an empty MarketProduct list and the
        // "OppoStore" label.
        internalProductInfo("OppoStore", arrayListOf<MarketProduct>(), listener)
    }

    override fun purchase(marketPid: String, additionalInfo: String?, listener: IAPV4PurchaseListener) {
        // A purchase is refused while another purchase or a restore is in progress, each with its
        // own IN_PROGRESS code.
        if (isPurchasing) {
            LoggerImpl.e("[HiveIAP] OppoStore purchase error: now Purchasing!")
            IAPV4Impl.onPurchaseFinish(ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.IAPV4InProgressPurchasing,"(OppoStore purchase error: now Purchasing!)"), null, listener)
            return
        } else if(isRestoring) {
            LoggerImpl.e("[HiveIAP] OppoStore purchase error: now Restoring!")
            IAPV4Impl.onPurchaseFinish(ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.IAPV4InProgressRestoring,"(OppoStore purchase error: now Restoring!)"), null, listener)
            return
        }

        LoggerImpl.d("[HiveIAP] OppoStore purchase")

        // The ssoid is fetched only when it is not yet known; both callbacks go on to
        // internalPurchase, so a failed fetch never blocks the purchase.
        if (oppoUid.isNullOrBlank()) {
            GameCenterSDK.getInstance().doGetTokenAndSsoid(object : ApiCallback {
                override fun onSuccess(resultMsg: String) {
                    LoggerImpl.i("[HiveIAP] OppoStore getOppoUid success")
                    try {
                        val json = JSONObject(resultMsg)
                        LoggerImpl.i("[HiveIAP] OppoStore getOppoUid json")
                        // Reads the ssoid field of the SDK result; a missing field or bad JSON
                        // throws, is caught, and leaves oppoUid unchanged.
                        oppoUid = json.getString("ssoid")
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                    internalPurchase(marketPid, additionalInfo, listener)
                }

                override fun onFailure(content: String, resultCode: Int) {
                    LoggerImpl.i("[HiveIAP] OppoStore getOppoUid fail content : $content, resultCode : $resultCode")
                    internalPurchase(marketPid, additionalInfo, listener)
                }
            })
        } else {
            internalPurchase(marketPid, additionalInfo, listener)
        }
    }

    /**
     * Restore works only on stored transactions and does not ask the Oppo SDK about past orders.
     */
    override fun restore(listener: IAPV4RestoreListener) {
        LoggerImpl.d("[HiveIAP] OppoStore restore")

        when {
            isPurchasing -> {
                LoggerImpl.e("[HiveIAP] OppoStore restore error: now Purchasing!")
                IAPV4Impl.onRestoreFinish(ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.IAPV4InProgressPurchasing,"(OppoStore restore error: now Purchasing!)"), null, listener)
            }
            isRestoring -> {
                LoggerImpl.e("[HiveIAP] OppoStore restore error: now Restoring!")
                IAPV4Impl.onRestoreFinish(ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.IAPV4InProgressRestoring,"(OppoStore restore error: now Restoring!)"), null, listener)
            }
            else -> {
                // Scans the whole list without stopping; isRestoring ends up true if any stored
                // entry belongs to Oppo.
                for (transaction in IAPV4Impl.TransactionInfo.get().iterator()) {
                    if (transaction.marketId == IAPV4.IAPV4Type.OPPO_APPMARKET.value) {
                        isRestoring = true
                    }
                }

                // isRestoring doubles as the "found" flag; finishRestoreTransaction clears it
                // again before reporting.
                if (isRestoring) {
                    finishRestoreTransaction(listener)
                } else {
                    LoggerImpl.i("[HiveIAP] OppoStore restore transaction is nothing")
                    // Nothing Oppo-related is stored, so isRestoring was never set and needs no
                    // clearing.
                    IAPV4Impl.onRestoreFinish(ResultAPI(ResultAPI.RESTORE_NOT_OWNED, ResultAPI.Code.IAPV4NothingToRestore,"(OppoStore RESTORE_NOT_OWNED)"), null, listener)
                }
            }
        }
    }

    /**
     * Finishes one stored purchase by pid: it rebuilds its receipt for the result and removes it
     * from the store.
     */
    override fun transactionFinish(marketPid: String, listener: IAPV4TransactionFinishListener) {
        LoggerImpl.d("[HiveIAP] OppoStore transactionFinish : $marketPid")

        var result: ResultAPI
        var oppoReceipt: OppoStoreReceipt? = null

        // Looks up a stored transaction by market id and pid; null means no matching purchase is
        // stored.
        val consumeTransaction = IAPV4Impl.TransactionInfo.get(IAPV4.IAPV4Type.OPPO_APPMARKET.value, marketPid)

        if (consumeTransaction != null) {
            var purchaseInfo: OppoStorePurchaseInfo? = null

            try {
                purchaseInfo = OppoStorePurchaseInfo(consumeTransaction.receipt)
            } catch (e: Exception) {
                LoggerImpl.w("[HiveIAP] OppoStore invalid transaction data: $e")
            }

            val skuProductInfo: IAPV4.IAPV4Product? = getProductInfo(consumeTransaction!!.marketPid)
            // The receipt is returned only when the receipt JSON parses and the pid still matches
            // a loaded product; otherwise the result is RESPONSE_FAIL without a receipt.
            if (skuProductInfo != null && purchaseInfo != null) {
                LoggerImpl.dL("[HiveIAP] OppoStore transaction consume : $consumeTransaction")
                LoggerImpl.dR("[HiveIAP] OppoStore transaction consume : ${consumeTransaction!!.marketPid}")

                result = ResultAPI()
                val additionalInfo = if (consumeTransaction.additionalInfo != null) consumeTransaction.additionalInfo!! else ""
                oppoReceipt = OppoStoreReceipt(skuProductInfo, purchaseInfo, additionalInfo)
            } else {
                LoggerImpl.w("[HiveIAP] OppoStore invalid transaction data")
                result = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4ResponseError,"(OppoStore invalid response data)")
            }

            // Removed in both the valid and the invalid case, so a broken entry is not returned by
            // later restores.
            IAPV4Impl.TransactionInfo.remove(consumeTransaction)
        } else {
            LoggerImpl.w("[HiveIAP] OppoStore transactionFinish consume - not owned purchase item : $marketPid")
            result = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4ResponseError,"(OppoStore transactionFinish - not owned purchase item : $marketPid)")
        }

        // Both flags are cleared whatever the outcome, which unblocks the next purchase or
        // restore.
        isPurchasing = false
        isRestoring = false
        IAPV4Impl.onTransactionFinish(result, marketPid, oppoReceipt, listener)
    }
    // endregion
}
