/*
 * Connects the shared IAP v4 flow to the Xiaomi game-center payment SDK. marketConnect creates the
 * helper and decides whether the store is usable. purchase checks for overlapping work and Xiaomi
 * login, then calls miUniPay, whose callback stores a pending transaction and reports a receipt.
 * restore rebuilds receipts from the stored Xiaomi transactions, and the two finish methods remove
 * stored transactions and report a receipt for each. The flags isPurchasing and isRestoring are
 * shared by all these paths to refuse overlapping calls, and marketConnect must run before
 * purchase because only it assigns xiaomiStoreHelper.
 */
package com.galvivo.iapv4.xiaomi

import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.put
import com.galvivo.HiveActivity
import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.iapv4.BaseMarketAPI
import com.galvivo.iapv4.IAPV4Impl
import com.galvivo.iapv4.MarketProduct
import com.galvivo.standalone.HiveLifecycle
import com.xiaomi.gamecenter.sdk.MiCommplatform
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo
import org.json.JSONException
import org.json.JSONObject

/**
 * Being an object, one instance and one pair of busy flags exist for the whole process.
 */
internal object XiaomiStore : BaseMarketAPI() {

    /**
     * Assigned only in marketConnect; reading it before that throws
     * UninitializedPropertyAccessException, which purchase would do through checkMiLogin.
     */
    internal lateinit var xiaomiStoreHelper: XiaomiStoreHelper

    /**
     * Set just before the payment is handed to the SDK and cleared by handlePayResult or either
     * finish method; while set, purchase and restore both answer IN_PROGRESS.
     */
    private var isPurchasing = false
    /**
     * Set by restore once a stored Xiaomi transaction is found; cleared by
     * finishRestoreTransaction or either finish method, and blocks purchase and a second restore
     * meanwhile.
     */
    private var isRestoring = false

    /**
     * Builds restore receipts from every stored transaction with the Xiaomi market id whose
     * receipt parses and whose pid still has product info. Entries that fail either check are
     * logged and skipped but left in storage. The result is not-owned when no receipt survives,
     * otherwise success with the list, and isRestoring is cleared before either report.
     */
    private fun finishRestoreTransaction(restoreListener: IAPV4.IAPV4RestoreListener) {
        LoggerImpl.d("[HiveIAP] XiaomiStore finish restore transaction")

        val receipts = ArrayList<IAPV4.IAPV4Receipt>()
        for (transaction in IAPV4Impl.TransactionInfo.get()) {
            if (transaction.marketId == IAPV4.IAPV4Type.XIAOMI_APPSTORE.value) {
                var xsPurchaseInfo: XiaomiStorePurchaseInfo? = null
                try {
                    // A throwing constructor leaves xsPurchaseInfo null, so the entry is skipped
                    // by the check below.
                    xsPurchaseInfo = XiaomiStorePurchaseInfo(transaction.receipt)
                } catch (e: Exception) {
                    LoggerImpl.w("[HiveIAP] XiaomiStore invalid response data: $e")
                }

                val productInfo = getProductInfo(transaction.marketPid)
                if (productInfo != null && xsPurchaseInfo != null) {
                    // A missing additionalInfo is passed on as an empty string.
                    val receipt = XiaomiStoreReceipt(productInfo, xsPurchaseInfo, transaction.additionalInfo?: "")
                    receipts.add(receipt)
                } else {
                    LoggerImpl.w("[HiveIAP] XiaomiStore invalid response data")
                }
            }
        }

        // Reachable even though restore saw a Xiaomi transaction, when every such entry failed to
        // parse or lacked product info.
        if (receipts.isEmpty()) {
            LoggerImpl.i("[HiveIAP] XiaomiStore restore not owned.")
            isRestoring = false
            IAPV4Impl.onRestoreFinish(
                ResultAPI(
                    ResultAPI.RESTORE_NOT_OWNED,
                    ResultAPI.Code.IAPV4NothingToRestore,
                    "[HiveIAP] XiaomiStore restore not owned"
                ), null, restoreListener
            )
            return
        }

        isRestoring = false
        LoggerImpl.i("[HiveIAP] XiaomiStore restore success: ${receipts.size}")
        IAPV4Impl.onRestoreFinish(
            ResultAPI(
                ResultAPI.SUCCESS,
                ResultAPI.Code.Success,
                "[HiveIAP] XiaomiStore restore success: ${receipts.size}"
            ), receipts, restoreListener
        )
    }

    /**
     * Checks the pid, marks a purchase in progress, builds a one-unit order with a fresh
     * cpOrderId, and starts the SDK payment. The order, Xiaomi uid, product and listener are
     * captured for handlePayResult, which the SDK callback calls with its payment code.
     */
    private fun internalPurchase(marketPid: String, additionalInfo: String?, listener: IAPV4.IAPV4PurchaseListener) {
        val productInfo = getProductInfo(marketPid)
        LoggerImpl.i("[HiveIAP] XiaomiStore purchase marketPid: $marketPid")
        // A blank pid or one with no known product ends here with INVALID_PARAM; isPurchasing has
        // not been set yet, so nothing needs clearing.
        if (marketPid.isBlank() || productInfo == null) {
            LoggerImpl.w("[HiveIAP] XiaomiStore purchase error: need product info for market pid: $marketPid")
            IAPV4Impl.onPurchaseFinish(
                ResultAPI(
                    ResultAPI.INVALID_PARAM,
                    ResultAPI.Code.IAPV4EmptyParamMarketPID,
                    "[HiveIAP] XiaomiStore purchase error: need product info for market pid"
                ), null, listener
            )
            return
        }

        // Set before the SDK call so a purchase or restore arriving while the payment is open is
        // refused as in progress.
        isPurchasing = true
        val miBuyInfo = xiaomiStoreHelper.createMiBuyInfo(marketPid, 1)
        // Read before payment starts; it is null when the SDK has no account info and is stored in
        // the receipt as is.
        val xiaomiUid: String? = xiaomiStoreHelper.getXiaomiUid()

        LoggerImpl.d("[HiveIAP] XiaomiStore internalPurchase cpOrderId ${miBuyInfo.cpOrderId}, xiaomiUid $xiaomiUid")

        // The payment UI is shown on HiveActivity.recentActivity; the lambda receives the SDK's
        // result code.
        MiCommplatform.getInstance().miUniPay(HiveActivity.recentActivity,
            miBuyInfo) { paymentCode ->
                handlePayResult(miBuyInfo, xiaomiUid, marketPid
                    , productInfo, additionalInfo, listener, paymentCode)
            }
    }

    /**
     * On payment code 0, builds a JSON receipt from the order id, the Hive account uid and vid
     * (empty string when null), the product code and the Xiaomi uid. It then stores a pending
     * transaction and reports success with a receipt. Any other code reports IAPV4FailPayment with
     * the code in the message and stores nothing.
     */
    private fun handlePayResult(
        miBuyInfo: MiBuyInfo, xiaomiUid: String?,
        marketPid: String, product: IAPV4.IAPV4Product,
        additionalInfo: String?, listener: IAPV4.IAPV4PurchaseListener,
        paymentCode: Int
    ) {
        // 0 means the payment succeeded
        if (paymentCode == 0) {
            val receiptData = JSONObject()
            // A JSONException is printed and the receipt continues with whatever keys were already
            // put.
            try {
                receiptData.put(HiveKeys.KEY_cpOrderId, miBuyInfo.cpOrderId)
                receiptData.put(HiveKeys.KEY_uid, HiveLifecycle.account.uid ?: "")
                receiptData.put(HiveKeys.KEY_vid, HiveLifecycle.account.vid ?: "")
                receiptData.put(HiveKeys.KEY_productCode, miBuyInfo.productCode)
                receiptData.put(HiveKeys.KEY_xiaomiUid, xiaomiUid)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            val marketPurchase = XiaomiStorePurchaseInfo(receiptData.toString())

            // Keyed by the Xiaomi market id and pid, which is how restore and transactionFinish
            // find it later.
            var transaction = IAPV4Impl.TransactionInfo.Transaction(IAPV4.IAPV4Type.XIAOMI_APPSTORE.value, marketPid)
            transaction.serverId = Configuration.serverId
            transaction.additionalInfo = additionalInfo
            transaction.purchaseVid = marketPurchase.vid
            transaction.receipt = marketPurchase.originalJson

            // Kept until transactionFinish or transactionMultiFinish removes it, so an unfinished
            // purchase is still offered by restore.
            IAPV4Impl.TransactionInfo.add(transaction)

            var receipt = XiaomiStoreReceipt(product, marketPurchase, additionalInfo)

            // The no-argument ResultAPI serves as the success result here and in both finish
            // methods.
            val result = ResultAPI()
            IAPV4Impl.onPurchaseFinish(result, receipt, listener)
        } else {
            val result = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4FailPayment, "[HiveIAP] XiaomiStore purchase failed. $paymentCode")
            IAPV4Impl.onPurchaseFinish(result, null, listener)
        }

        // Cleared in both branches, but only after onPurchaseFinish has been called.
        isPurchasing = false
    }

    /**
     * Always passes an empty MarketProduct list under the "XiaomiStore" name; the product lookup
     * itself is done by the base class.
     */
    override fun getProductInfo(listener: IAPV4.IAPV4ProductInfoListener) {
        LoggerImpl.d("[HiveIAP] XiaomiStore getProductInfo")
        val marketProductCodeList = ArrayList<MarketProduct>()
        internalProductInfo("XiaomiStore", marketProductCodeList, listener)
    }

    /**
     * Always creates a fresh helper and always reports a list holding only XIAOMI_APPSTORE,
     * whatever the result. There are three outcomes: SDK class missing gives NOT_SUPPORTED, no
     * pids at all gives IAPV4FailMarketConnect, otherwise isInitialized becomes true with a
     * success result.
     */
    override fun marketConnect(listener: IAPV4.IAPV4MarketInfoListener) {
        LoggerImpl.d("[HiveIAP] XiaomiStore marketConnect")
        val varketList = ArrayList<IAPV4.IAPV4Type>()

        var result = ResultAPI()
        xiaomiStoreHelper = XiaomiStoreHelper()
        varketList.add(IAPV4.IAPV4Type.XIAOMI_APPSTORE)

        // Detects the SDK by loading its class reflectively, so a missing SDK does not stop the
        // flow.
        if(!xiaomiStoreHelper.checkXiaomiSDKAvailable()) {
            LoggerImpl.e("[HiveIAP] XiaomiStore checkXiaomiSDKAvailable is false.")

            isInitialized = false
            result = ResultAPI(
                ResultAPI.NOT_SUPPORTED,
                ResultAPI.Code.IAPV4NotSupportedMarket,
                "[HiveIAP] XiaomiStore initialize not supported market"
            )
        } else if(market.marketPidList.isEmpty() && market.marketSubscriptionPidList.isEmpty()) {
            LoggerImpl.e("[HiveIAP] XiaomiStore pids is nothing.")

            // Fails only when both the normal and subscription pid lists are empty; subscription
            // pids alone are enough, though only the normal list is logged below.
            isInitialized = false
            result = ResultAPI(
                ResultAPI.NETWORK,
                ResultAPI.Code.IAPV4FailMarketConnect,
                "[HiveIAP] XiaomiStore pids is nothing"
            )
        } else {
            for (marketPid in market.marketPidList) {
                LoggerImpl.i(null, "[HiveIAP] XiaomiStore pid : $marketPid")
            }

            isInitialized = true
        }

        // The market list is sent even on failure, so callers must check the result.
        listener.onIAPV4MarketInfo(result, varketList)
    }

    /**
     * Runs three checks in order: purchase in progress, restore in progress, then Xiaomi login.
     * The first that fails reports and returns without touching any state.
     */
    override fun purchase(marketPid: String, additionalInfo: String?, listener: IAPV4.IAPV4PurchaseListener) {
        if (isPurchasing) {
            LoggerImpl.e("[HiveIAP] XiaomiStore purchase error: now Purchasing!")
            IAPV4Impl.onPurchaseFinish(
                ResultAPI(
                    ResultAPI.IN_PROGRESS,
                    ResultAPI.Code.IAPV4InProgressPurchasing,
                    "[HiveIAP] XiaomiStore purchase error: now Purchasing!"
                ), null, listener
            )
            return
        }

        if (isRestoring) {
            LoggerImpl.e("[HiveIAP] XiaomiStore purchase error: now Restoring!")
            IAPV4Impl.onPurchaseFinish(
                ResultAPI(
                    ResultAPI.IN_PROGRESS,
                    ResultAPI.Code.IAPV4InProgressRestoring,
                    "[HiveIAP] XiaomiStore purchase error: now Restoring!"
                ), null, listener
            )
            return
        }

        // Needs xiaomiStoreHelper, so marketConnect must have run first.
        if (!xiaomiStoreHelper.checkMiLogin()) {
            LoggerImpl.e("[HiveIAP] XiaomiStore purchase error: need Xiaomi SignIn")
            IAPV4Impl.onPurchaseFinish(
                ResultAPI(
                    ResultAPI.INVALID_SESSION,
                    ResultAPI.Code.IAPV4NeedSignIn,
                    "[HiveIAP] XiaomiStore purchase error: need Xiaomi SignIn"
                ), null, listener
            )
            return
        }

        LoggerImpl.d("[HiveIAP] XiaomiStore purchase")
        internalPurchase(marketPid, additionalInfo, listener)
    }

    /**
     * Refuses while either flag is set; otherwise scans stored transactions, and any with the
     * Xiaomi market id sets isRestoring, which then also serves as the found flag. For example,
     * with one entry from another market and one Xiaomi entry, isRestoring becomes true and
     * finishRestoreTransaction builds the receipts.
     */
    override fun restore(listener: IAPV4.IAPV4RestoreListener) {
        LoggerImpl.d("[HiveIAP] XiaomiStore restore")

        if (isPurchasing) {
            LoggerImpl.e("[HiveIAP] XiaomiStore restore error: now Purchasing!")
            IAPV4Impl.onRestoreFinish(
                ResultAPI(
                    ResultAPI.IN_PROGRESS,
                    ResultAPI.Code.IAPV4InProgressPurchasing,
                    "[HiveIAP] XiaomiStore restore error: now Purchasing!"
                ), null, listener
            )
        } else if (isRestoring) {
            LoggerImpl.e("[HiveIAP] XiaomiStore restore error: now Restoring!")
            IAPV4Impl.onRestoreFinish(
                ResultAPI(
                    ResultAPI.IN_PROGRESS,
                    ResultAPI.Code.IAPV4InProgressRestoring,
                    "[HiveIAP] XiaomiStore restore error: now Restoring!"
                ), null, listener
            )
        } else {
            // The loop does not stop at the first match; further matches only set the flag again.
            for (transaction in IAPV4Impl.TransactionInfo.get()) {
                if (transaction.marketId == IAPV4.IAPV4Type.XIAOMI_APPSTORE.value) {
                    isRestoring = true
                }
            }

            if (isRestoring) {
                finishRestoreTransaction(listener)
            } else {
                // isRestoring is still false here, so no flag needs clearing.
                LoggerImpl.i("[HiveIAP] XiaomiStore restore transaction is nothing")
                IAPV4Impl.onRestoreFinish(
                    ResultAPI(
                        ResultAPI.RESTORE_NOT_OWNED,
                        ResultAPI.Code.IAPV4NothingToRestore,
                        "[HiveIAP] XiaomiStore restore HIVEIAP_RESTORE_NOT_OWNED"
                    ), null, listener
                )
            }
        }
    }

    /**
     * Looks up the stored Xiaomi transaction by pid. If it is found, it rebuilds the receipt for
     * the report and removes the transaction whether or not the receipt was valid. If none is
     * found, it reports RESPONSE_FAIL with a null receipt. It always clears both flags before
     * reporting.
     */
    override fun transactionFinish(marketPid: String, listener: IAPV4.IAPV4TransactionFinishListener) {
        LoggerImpl.d("[HiveIAP] XiaomiStore transactionFinish : $marketPid")

        // transaction finish '마켓 상품 번호' 기준으로 처리
        val transaction = IAPV4Impl.TransactionInfo.get(IAPV4.IAPV4Type.XIAOMI_APPSTORE.value, marketPid)
        var result: ResultAPI
        var iapReceipt: XiaomiStoreReceipt? = null

        if (transaction != null) {
            var xsPurchaseInfo: XiaomiStorePurchaseInfo? = null
            try {
                xsPurchaseInfo = XiaomiStorePurchaseInfo(transaction.receipt)
            } catch (e: Exception) {
                LoggerImpl.w("[HiveIAP] XiaomiStore invalid transaction data: $e")
            }

            val productInfo = getProductInfo(transaction.marketPid)

            if (productInfo != null && xsPurchaseInfo != null) {
                LoggerImpl.dL("[HiveIAP] XiaomiStore transaction consume : $transaction")
                LoggerImpl.dR("[HiveIAP] XiaomiStore transaction consume : ${transaction.marketPid}")

                result = ResultAPI()
                iapReceipt = XiaomiStoreReceipt(productInfo, xsPurchaseInfo, transaction.additionalInfo ?: "")
            } else {
                LoggerImpl.w("[HiveIAP] XiaomiStore invalid transaction data")
                result = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4ResponseError, "[HiveIAP] XiaomiStore invalid response data")
            }
            // Removed even when its data is invalid, so restore no longer offers it.
            IAPV4Impl.TransactionInfo.remove(transaction)
        } else {
            LoggerImpl.w("[HiveIAP] XiaomiStore transactionFinish consume - not owned purchase item : $marketPid")
            result = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4ResponseError,"[HiveIAP] XiaomiStore transactionFinish - not owned purchase item : $marketPid")
        }

        // Cleared regardless of which flow set them, so a finish call also ends any purchase or
        // restore still flagged.
        isPurchasing = false
        isRestoring = false

        IAPV4Impl.onTransactionFinish(result, marketPid, iapReceipt, listener)
    }

    /**
     * Applies the transactionFinish logic to each pid in turn. The result and receipt lists stay
     * parallel to marketPidList, so index i belongs to pid i, with a null receipt on failure. An
     * empty input still reports empty lists and clears both flags.
     */
    override fun transactionMultiFinish(marketPidList: ArrayList<String>,
                                        listener: IAPV4.IAPV4TransactionMultiFinishListener) {
        LoggerImpl.d("[HiveIAP] XiaomiStore transactionMultiFinish")

        val resultList = ArrayList<ResultAPI>()
        val iapReceiptList = ArrayList<IAPV4.IAPV4Receipt?>()

        for (marketPid in marketPidList) {
            LoggerImpl.d("[HiveIAP] XiaomiStore transactionMultiFinish : $marketPid")

            // transaction finish '마켓 상품 번호' 기준으로 처리
            val transaction = IAPV4Impl.TransactionInfo.get(IAPV4.IAPV4Type.XIAOMI_APPSTORE.value, marketPid)
            var result: ResultAPI
            var iapReceipt: XiaomiStoreReceipt? = null

            if (transaction != null) {
                var xsPurchaseInfo: XiaomiStorePurchaseInfo? = null
                try {
                    xsPurchaseInfo = XiaomiStorePurchaseInfo(transaction.receipt)
                } catch (e: Exception) {
                    LoggerImpl.w("[HiveIAP] XiaomiStore invalid transaction data: $e")
                }

                val productInfo = getProductInfo(transaction.marketPid)

                if (productInfo != null && xsPurchaseInfo != null) {
                    LoggerImpl.dL("[HiveIAP] XiaomiStore transaction consume : $transaction")
                    LoggerImpl.dR("[HiveIAP] XiaomiStore transaction consume : ")

                    result = ResultAPI()
                    iapReceipt = XiaomiStoreReceipt(productInfo, xsPurchaseInfo, transaction.additionalInfo ?: "")
                } else {
                    LoggerImpl.w("[HiveIAP] XiaomiStore invalid transaction data")
                    result = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4ResponseError, "[HiveIAP] XiaomiStore invalid response data")
                }
                // Each found transaction is removed inside the loop, before the next pid is looked
                // up.
                IAPV4Impl.TransactionInfo.remove(transaction)
            } else {
                LoggerImpl.w("[HiveIAP] XiaomiStore transactionFinish consume - not owned purchase item : $marketPid")
                result = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4ResponseError,"[HiveIAP] XiaomiStore transactionFinish - not owned purchase item : $marketPid")
            }

            resultList.add(result)
            iapReceiptList.add(iapReceipt)
        }

        isPurchasing = false
        isRestoring = false

        IAPV4Impl.onTransactionMultiFinish(resultList, marketPidList, iapReceiptList, listener)
    }
}
