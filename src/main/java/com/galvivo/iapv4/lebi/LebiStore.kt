/*
 * Connects the app's IAPV4 layer to the Lebi store through a single LebiStoreHelper that
 * marketConnect creates, and loads the product list and the black-list URL list into shared
 * fields. A purchase reads the balance first. It then either opens a charge dialog, when the price
 * is higher than the balance, or buys directly. Each successful buy is saved in TransactionInfo
 * with its receipt JSON. transactionFinish, transactionMultiFinish and restore later turn those
 * saved entries back into LebiStoreReceipt objects. The shared isPurchasing and isRestoring flags
 * stop purchase and restore from overlapping; the finish paths or onDestroy clear them. Helper
 * callbacks are posted to the main looper before any listener runs.
 */
package com.galvivo.iapv4.lebi

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.prilerex.hivecore.Configuration
import com.galvivo.HiveActivity
import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.iapv4.BaseMarketAPI
import com.galvivo.iapv4.IAPV4Impl
import com.galvivo.iapv4.IAPV4Impl.TransactionInfo
import com.galvivo.iapv4.IAPWebViewDialog
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import com.galvivo.ui.Resource
import com.galvivo.ui.Util

/**
 * Being an object, its flags, helper and product list are shared by every caller in the process,
 * so one purchase or restore at a time is enforced across all of them.
 */
object LebiStore : BaseMarketAPI() {
    override fun marketConnect(listener: IAPV4.IAPV4MarketInfoListener)     {
        LoggerImpl.d("[HiveIAP] LebiStore marketConnect")

        // The handler is bound to the main looper, so the listener runs on the main thread
        // whatever thread the helper calls back on.
        val handler = Handler(Looper.getMainLooper())
        // Each connect replaces the helper, and later calls use the new one. Any call that reads
        // mHelper before the first connect fails, because the lateinit is still unset.
        mHelper = LebiStoreHelper()

        val typeList = arrayListOf<IAPV4.IAPV4Type>()
        typeList.add(IAPV4.IAPV4Type.HIVE_LEBI)
            
        // When market data is missing, the connect fails at once without touching the helper, and
        // the listener is called on the current thread rather than posted.
        if (!isMarketValueInitialized()) {
            LoggerImpl.e("[HiveIAP] LebiStore market data is nothing.")
            isInitialized = false
            listener.onIAPV4MarketInfo(ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPV4FailMarketConnect, "[HiveIAP] LebiStore market data is nothing."), typeList)
            return
        }

        for (pid in market.marketPidList) {
            LoggerImpl.i("[HiveIAP] LebiStore pid : $pid")
        }

        // lebiInitialize
        mHelper.initialize { result, itemList ->
            LoggerImpl.dL("[HiveIAP] LebiStore onLebiStoreInitializeListener: $result, itemList: $itemList")
            LoggerImpl.dR("[HiveIAP] LebiStore onLebiStoreInitializeListener: $result, itemList: ")

            // The code is converted before the listener sees it, so callers get IAPV4 codes rather
            // than the internal ones.
            lebiIAPV4ErrorCodeConvert(result)
            // Both a success result and a non-null item list are needed. A success with a null
            // list leaves isInitialized false, but the listener still receives the unchanged
            // success result.
            val initializeResult = if (result.isSuccess && itemList != null) {
                LoggerImpl.i("[HiveIAP] LebiStore initialize success")
                // This is the only place lebiStoreProducts is set. Until an initialize succeeds,
                // any product lookup reads an unset lateinit and throws.
                lebiStoreProducts = itemList.lebiStoreProductList
                true
            } else {
                LoggerImpl.w("[HiveIAP] LebiStore initialize failed")
                false
            }
            isInitialized = initializeResult
            handler.post {
                listener.onIAPV4MarketInfo(result, typeList)
            }
        }

        // lebi Black list
        mHelper.requestBlackListScheme { blackListUrlList ->
            lebiBlackListUrl = blackListUrlList
        }
    }

    override fun onDestroy(activity: Activity) {
        LoggerImpl.d("[HiveIAP] LebiStore destroy")
        // Only the flags are reset here; the helper and the loaded product list stay in place for
        // the next session.
        isInitialized = false
        isPurchasing = false
        isRestoring = false
        super.onDestroy(activity)
    }

    override fun getProductInfo(listener: IAPV4.IAPV4ProductInfoListener) {
        LoggerImpl.d("[HiveIAP] LebiStore shopInfo")
        internalProductInfo("LebiStore", lebiStoreProducts, listener)
    }

    /**
     * The flag checks and the setting of isPurchasing happen under the object's monitor, so two
     * concurrent calls cannot both pass the checks.
     */
    @Synchronized
    override fun purchase(marketPid: String, additionalInfo: String?, listener: IAPV4.IAPV4PurchaseListener) {
        LoggerImpl.d("[HiveIAP] LebiStore purchase")
        val handler = Handler(Looper.getMainLooper())

        // An ongoing purchase is checked before an ongoing restore. When both flags are set, the
        // caller gets IAPV4InProgressPurchasing.
        if (isPurchasing) {
            LoggerImpl.e("[HiveIAP] LebiStore purchase error: now Purchasing!")
            IAPV4Impl.onPurchaseFinish(ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.IAPV4InProgressPurchasing, "[HiveIAP] LebiStore purchase error: now Purchasing!"), null, listener)
            return
        }
        if (isRestoring) {
            LoggerImpl.e("[HiveIAP] LebiStore purchase error: now Restoring!")
            IAPV4Impl.onPurchaseFinish(ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.IAPV4InProgressRestoring, "[HiveIAP] LebiStore purchase error: now Restoring!"), null, listener)
            return
        }

        // Without a uid and session, an error dialog opens in its own UI activity, and
        // isPurchasing stays false. The listener gets IAPV4NeedSignIn only when the dialog runs
        // its callback, which also finishes the activity.
        if (HiveLifecycle.account.uid.isNullOrBlank() || HiveLifecycle.account.uidSession.isNullOrBlank()) {
            LoggerImpl.e("[HiveIAP] LebiStore purchase error: Need to sync to HIVE!")
            
            val intent = Intent()
            // The sensor portrait or sensor landscape orientation is chosen to match the most
            // recent activity, so the dialog does not rotate the screen.
            intent.putExtra("hive_ui_activity_orientation",
                if (Util.isPortrait(HiveActivity.recentActivity)) ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT else ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)
            HiveUiActivity.launch(HiveActivity.recentActivity, intent, object: OnActivityLifecycle() {
                // This is assigned in onCreate and read in onDestroy, so the activity must be
                // created before it is destroyed.
                lateinit var dialog: LebiStorePurchaseErrorDialog

                override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                    super.onCreate(activity, savedInstanceState)

                    dialog = LebiStorePurchaseErrorDialog(activity) {
                        IAPV4Impl.onPurchaseFinish(ResultAPI(ResultAPI.INVALID_SESSION, ResultAPI.Code.IAPV4NeedSignIn, ""), null, listener)
                        activity.finish()
                    }
                    dialog.show()
                }

                override fun onDestroy(activity: Activity) {
                    // The dialog is dismissed only when the activity goes away while
                    // isCalledFinish is false. On the finish() path the dialog callback has
                    // already run.
                    if (!isCalledFinish)
                        dialog.dismiss()
                    super.onDestroy(activity)
                }
            })

            return;
        }
        // The flag is set before the asynchronous balance lookup, so a second purchase made while
        // the balance is loading is rejected.
        isPurchasing = true

        getBalanceInfo(object: IAPV4.IAPV4BalanceInfoListener {
            override fun onIAPV4Balance(result: ResultAPI, balance: Int) {
                // The balance result is not inspected. When the balance call fails, balance
                // arrives as 0, so any product with a positive price takes the charge path.
                val row = getProductInfo(marketPid)
                // The 0.0 default is only reached when the product is unknown, and in that case
                // the else branch below rejects the purchase anyway.
                val productPrice = row?.price ?: 0.0

                LoggerImpl.i("[HiveIAP] ${"LebiStore"} purchase marketPid: $marketPid")
                if (marketPid.isNotBlank() && row != null) {
                    LoggerImpl.iL("[HiveIAP] ${"LebiStore"} purchase - productPrice : $productPrice, balance : $balance")
                    LoggerImpl.iR("[HiveIAP] ${"LebiStore"} purchase - productPrice : $productPrice, balance : ")
                    // Example: a price of 100.0 with a balance of 80 opens the charge dialog,
                    // while a price of 80.0 with a balance of 80 buys directly, because an equal
                    // balance is enough. isPurchasing stays true while the dialog is open.
                    if (productPrice > balance) {
                        val intent = Intent()
                        intent.putExtra("hive_ui_activity_orientation",
                            if (Util.isPortrait(HiveActivity.recentActivity)) ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT else ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)
                        HiveUiActivity.launch(HiveActivity.recentActivity, intent, object: OnActivityLifecycle() {
                            lateinit var dialog: LebiStoreChargeDialog

                            override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                                super.onCreate(activity, savedInstanceState)

                                // The charge dialog is given everything needed to continue this
                                // purchase later, including the main-thread handler and the
                                // caller's listener.
                                dialog = LebiStoreChargeDialog(activity, balance, LebiStorePurchaseChargeCallback(activity, marketPid, additionalInfo, handler, listener))
                                dialog.show()
                            }

                            override fun onDestroy(activity: Activity) {
                                if (!isCalledFinish)
                                    dialog.dismiss()
                                super.onDestroy(activity)
                            }
                        })

                    } else {
                        mHelper.purchase(marketPid, marketPid, additionalInfo) { result, pid, transactionId, subTransactionId, purchaseInfo ->
                            lebiIAPV4ErrorCodeConvert(result)
                            handler.post {
                                // An entry is stored only on success with purchase info. It is
                                // keyed by the HIVE_LEBI market id and the transactionId, and
                                // keeps the subTransactionId in additionalInfo and the raw JSON in
                                // receipt, which transactionFinish and restore later parse back.
                                if (result.isSuccess && purchaseInfo != null) {
                                    val transaction = IAPV4Impl.TransactionInfo.Transaction(IAPV4.IAPV4Type.HIVE_LEBI.value, transactionId)
                                    transaction.serverId = Configuration.serverId
                                    transaction.additionalInfo = subTransactionId
                                    transaction.purchaseVid = purchaseInfo.vid.toString()
                                    transaction.receipt = purchaseInfo.originalJson
                                    TransactionInfo.add(transaction)
                                }
                                // This runs on both success and failure, so isPurchasing is always
                                // cleared once the helper answers.
                                finishPurchaseTransaction(result, transactionId, subTransactionId, purchaseInfo, listener)
                            }
                        }

                    }
                } else {
                    LoggerImpl.w("[HiveIAP] ${"LebiStore"} purchase error: need product info for market pid: $marketPid")
                    // A blank pid or a pid missing from the loaded product list ends the purchase
                    // here and releases the flag.
                    IAPV4Impl.onPurchaseFinish(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.IAPV4EmptyParamMarketPID, "[HiveIAP] LebiStore purchase error: need product info for market pid"), null, listener)
                    isPurchasing = false
                }
            }
        })
    }

    override fun restore(listener: IAPV4.IAPV4RestoreListener) {
        LoggerImpl.d("[HiveIAP] LebiStore restore")
        if (isPurchasing) {
            LoggerImpl.e("[HiveIAP] LebiStore restore error: now Purchasing!")
            IAPV4Impl.onRestoreFinish(ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.IAPV4InProgressPurchasing, "[HiveIAP] LebiStore restore error: now Purchasing!"), null, listener)
        } else if (isRestoring) {
            LoggerImpl.e("[HiveIAP] LebiStore restore error: now Restoring!")
            IAPV4Impl.onRestoreFinish(ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.IAPV4InProgressRestoring, "[HiveIAP] LebiStore restore error: now Restoring!"), null, listener)
        } else {
            // Restore does not query the store. It only checks whether any locally stored
            // transaction belongs to HIVE_LEBI, and it sets isRestoring on the first match.
            for (transaction in TransactionInfo.get()) {
                if (transaction.marketId == IAPV4.IAPV4Type.HIVE_LEBI.value) {
                    isRestoring = true
                }
            }

            if (isRestoring) {
                // This runs synchronously and clears isRestoring before returning.
                finishRestoreTransaction(listener)
            } else {
                LoggerImpl.i("[HiveIAP] LebiStore restore transaction is nothing")
                IAPV4Impl.onRestoreFinish(ResultAPI(ResultAPI.RESTORE_NOT_OWNED, ResultAPI.Code.IAPV4NothingToRestore, "[HiveIAP] LebiStore restore HIVEIAP_RESTORE_NOT_OWNED"), null, listener)
            }
        }
    }

    override fun getBalanceInfo(listener: IAPV4.IAPV4BalanceInfoListener) {
        LoggerImpl.d("[HiveIAP] ${"LebiStore"} balance")
        val handler = Handler(Looper.getMainLooper())

        mHelper.balance { result, balance ->
            lebiIAPV4ErrorCodeConvert(result)
            handler.post {
                // The total is passed on success with a non-null balance; every other case reports
                // 0 together with the converted result.
                listener.onIAPV4Balance(result, if (result.isSuccess && balance != null) balance.total else 0)
            }
        }
    }

    override fun showCharge(listener: IAPV4.IAPV4BalanceInfoListener) {
        LoggerImpl.d("[HiveIAP] ${"LebiStore"} showCharge")

        // This is the same sign-in gate as purchase. Here the listener gets IAPV4NeedSignIn with a
        // balance of 0 once the error dialog calls back.
        if (HiveLifecycle.account.uid.isNullOrBlank() || HiveLifecycle.account.uidSession.isNullOrBlank()) {
            LoggerImpl.e("[HiveIAP] LebiStore purchase error: Need to sync to HIVE!")

            val intent = Intent()
            intent.putExtra("hive_ui_activity_orientation",
                if (Util.isPortrait(HiveActivity.recentActivity)) ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT else ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)
            HiveUiActivity.launch(HiveActivity.recentActivity, intent, object: OnActivityLifecycle() {
                lateinit var dialog: LebiStorePurchaseErrorDialog

                override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                    super.onCreate(activity, savedInstanceState)

                    dialog = LebiStorePurchaseErrorDialog(activity) {
                        listener.onIAPV4Balance(ResultAPI(ResultAPI.INVALID_SESSION, ResultAPI.Code.IAPV4NeedSignIn, ""), 0)
                        activity.finish()
                    }
                    dialog.show()
                }

                override fun onDestroy(activity: Activity) {
                    if (!isCalledFinish)
                        dialog.dismiss()
                    super.onDestroy(activity)
                }
            })

            return
        }

        // A null account field becomes an empty string, so every key is always present in the
        // request body.
        val params = HashMap<String, String>().apply {
            put("uid", HiveLifecycle.account.uid ?: "")
            put("sessionKey_hive", HiveLifecycle.account.uidSession ?: "")
            put("vid", HiveLifecycle.account.vid ?: "")
            put("vid_type", HiveLifecycle.account.vidType ?: "")
            put("sessionKey_lc", HiveLifecycle.account.accessToken ?: "")
            put("appid", Configuration.appId)
            put("did", HiveLifecycle.account.did ?: "")
            put("wid", LebiOnWXPay.wechatAppId ?: "")
            // The flag is Y only when both LebiOnWXPay values are non-blank and the app check on
            // the recent activity passes; otherwise it is N.
            put("isWcht", if (!LebiOnWXPay.wechatAppId.isNullOrBlank() && !LebiOnWXPay.wechatPaymentKey.isNullOrBlank() && LebiOnWXPay.isWechatAppInstalled(HiveActivity.recentActivity)) "Y" else "N")
            put("accType", "i")
            put("sessionkey", HiveLifecycle.account.uidSession ?: "")
            put("enable_cookie", "no")
        }

        // Each pair is joined as key=value with '&', and values are used as they are. For example,
        // uid 7 and accType i give "uid=7&accType=i", in whatever order the HashMap iterates.
        val body = params.map { "${it.key}=${it.value}" }.joinToString("&")

        val intent = Intent()
        intent.putExtra("hive_ui_clear_background", true)

        HiveUiActivity.launch(HiveActivity.recentActivity, intent, object: OnActivityLifecycle() {
            lateinit var dialog: IAPWebViewDialog

            override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                super.onCreate(activity, savedInstanceState)
                
                // When the web view dialog calls back, the balance is fetched again, so the
                // listener receives the balance read after charging rather than the one from
                // before.
                dialog = IAPWebViewDialog(activity, IAPWebViewDialog.ACTION_TYPE.ACTION_LEBISTORE, mHelper.chargeUrl, body) {
                    getBalanceInfo(listener)
                }

                dialog.show()
            }

            override fun onDestroy(activity: Activity) {
                if (!isCalledFinish)
                    dialog.dismiss()
                super.onDestroy(activity)
            }
        })
    }

    override fun showMarketSelection(listener: IAPV4.IAPV4MarketInfoListener) {
        LoggerImpl.d("[HiveIAP] LebiStore showPayment")
        LoggerImpl.w("[HiveIAP] LebiStore showPayment not supported mIWXAPI")
        // Market selection is never offered for this store; the listener always gets NOT_SUPPORTED
        // and a null type list.
        listener.onIAPV4MarketInfo(ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.IAPV4MarketNotSupportedAPI, "[HiveIAP] LebiStore showPayment not supported mIWXAPI"), null)
    }

    override fun transactionFinish(marketPid: String, listener: IAPV4.IAPV4TransactionFinishListener) {
        LoggerImpl.d("[HiveIAP] LebiStore transactionFinish : $marketPid")
        var resultApi: ResultAPI
        var purchaseResponse: LebiStoreReceipt? = null

        // The lookup uses the HIVE_LEBI market id together with the given pid, so entries from
        // other markets are never matched.
        val transaction = TransactionInfo.get(IAPV4.IAPV4Type.HIVE_LEBI.value, marketPid)
        if (transaction != null) {
            // Receipt JSON that fails to parse is treated the same as an unknown product: the call
            // reports IAPV4LebiFinishFail and returns no receipt.
            val purchaseInfo = try {
                LebiStorePurchaseInfo(transaction.receipt)
            } catch (exception: Exception) {
                LoggerImpl.w("[HiveIAP] LebiStore invalid transaction data: $exception")
                null
            }
            val row = getProductInfo(transaction.marketPid)
            if (row != null && purchaseInfo != null) {
                LoggerImpl.dL("[HiveIAP] LebiStore transaction consume : $transaction")
                LoggerImpl.dR("[HiveIAP] LebiStore transaction consume : ${transaction.marketPid}")
                resultApi = ResultAPI()
                purchaseResponse = LebiStoreReceipt(row, transaction.additionalInfo ?: "", purchaseInfo)
            } else {
                LoggerImpl.w("[HiveIAP] LebiStore invalid transaction data")
                resultApi = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4LebiFinishFail, "[HiveIAP] LebiStore invalid response data")
            }
            // The entry is removed whether or not it was valid, so a malformed entry cannot come
            // back in a later restore.
            TransactionInfo.remove(transaction)
        } else {
            LoggerImpl.w("[HiveIAP] LebiStore transactionFinish consume - not owned purchase item : $marketPid")
            resultApi = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4LebiFinishFail, "[HiveIAP] LebiStore transactionFinish - not owned purchase item : $marketPid")
        }

        // Both flags are cleared even when the pid was not owned, which ends any purchase or
        // restore in progress.
        isPurchasing = false
        isRestoring = false

        IAPV4Impl.onTransactionFinish(resultApi, marketPid, purchaseResponse, listener)
    }

    override fun transactionMultiFinish(marketPidList: ArrayList<String>, listener: IAPV4.IAPV4TransactionMultiFinishListener) {
        LoggerImpl.d("[HiveIAP] LebiStore transactionMultiFinish")

        val resultApiList = arrayListOf<ResultAPI>()
        val purchaseResponseList = arrayListOf<IAPV4.IAPV4Receipt?>()
        // Each pid is handled on its own. resultApiList and purchaseResponseList stay aligned by
        // index with marketPidList, with a null receipt at each failed position.
        for (marketPid in marketPidList) {
            var resultApi: ResultAPI
            var purchaseResponse: LebiStoreReceipt? = null

            LoggerImpl.d("[HiveIAP] LebiStore transactionMultiFinish : $marketPid")
            val transaction = TransactionInfo.get(IAPV4.IAPV4Type.HIVE_LEBI.value, marketPid)
            if (transaction != null) {
                val purchaseInfo = try {
                    LebiStorePurchaseInfo(transaction.receipt)
                } catch (exception: Exception) {
                    LoggerImpl.w("[HiveIAP] LebiStore invalid transaction data: $exception")
                    null
                }
                val row = getProductInfo(transaction.marketPid)
                if (row != null && purchaseInfo != null) {
                    LoggerImpl.dL("[HiveIAP] LebiStore transaction consume : $transaction")
                    LoggerImpl.dR("[HiveIAP] LebiStore transaction consume : ")
                    resultApi = ResultAPI()
                    purchaseResponse = LebiStoreReceipt(row, transaction.additionalInfo ?: "", purchaseInfo)
                } else {
                    LoggerImpl.w("[HiveIAP] LebiStore invalid transaction data")
                    resultApi = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4LebiFinishFail, "[HiveIAP] LebiStore invalid response data")
                }
                TransactionInfo.remove(transaction)
            } else {
                LoggerImpl.w("[HiveIAP] LebiStore transactionFinish consume - not owned purchase item : $marketPid")
                resultApi = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4LebiFinishFail, "[HiveIAP] LebiStore transactionFinish - not owned purchase item : $marketPid")
            }

            resultApiList.add(resultApi)
            purchaseResponseList.add(purchaseResponse)
        }

        // The flags are cleared once after the whole list, before the single combined callback.
        isPurchasing = false
        isRestoring = false

        IAPV4Impl.onTransactionMultiFinish(resultApiList, marketPidList, purchaseResponseList, listener)
    }

    internal fun finishPurchaseTransaction(result: ResultAPI, transactionId: String, subTransactionId: String?, purchaseInfo: LebiStorePurchaseInfo?, purchaseListener: IAPV4.IAPV4PurchaseListener) {
        LoggerImpl.d("[HiveIAP] LebiStore finish purchase transaction: $result")
        val row = getProductInfo(transactionId)
        // A receipt is built only when the result succeeded, a product row was found and
        // purchaseInfo is present; otherwise the listener gets a null receipt along with the
        // result.
        val purchaseResponse = if (result.isSuccess && row != null && purchaseInfo != null) LebiStoreReceipt(row, subTransactionId, purchaseInfo) else null

        // The flag is cleared before notifying, so the listener can start another purchase from
        // inside its callback.
        isPurchasing = false

        IAPV4Impl.onPurchaseFinish(result, purchaseResponse, purchaseListener)
    }

    /**
     * Receipts are built from stored entries without removing them. The entries stay until
     * transactionFinish or transactionMultiFinish consumes them, so a later restore returns them
     * again.
     */
    private fun finishRestoreTransaction(restoreListener: IAPV4.IAPV4RestoreListener) {
        LoggerImpl.d("[HiveIAP] LebiStore finish restore transaction")
        var resultApi: ResultAPI

        val receipt = arrayListOf<IAPV4.IAPV4Receipt>()
        for (transaction in TransactionInfo.get()) {
            if (transaction.marketId == IAPV4.IAPV4Type.HIVE_LEBI.value) {
                var purchaseInfo: LebiStorePurchaseInfo? = null
                try {
                    purchaseInfo = LebiStorePurchaseInfo(transaction.receipt)
                } catch (exception: Exception) {
                    LoggerImpl.w("[HiveIAP] LebiStore invalid response data: $exception")
                }

                val row = getProductInfo(transaction.marketPid)
                // Entries that fail to parse, or whose product is no longer in the loaded list,
                // are skipped, and the remaining ones are still returned.
                if (row != null && purchaseInfo != null) {
                    receipt.add(LebiStoreReceipt(row, transaction.additionalInfo ?: "", purchaseInfo))
                } else {
                    LoggerImpl.w("[HiveIAP] LebiStore invalid response data")
                }
            }
        }

        // This can happen even after restore found Lebi entries, when every one of them was
        // skipped above.
        if (receipt.isEmpty()) {
            LoggerImpl.i("[HiveIAP] LebiStore restore not owned.")
            resultApi = ResultAPI(ResultAPI.RESTORE_NOT_OWNED, ResultAPI.Code.IAPV4NothingToRestore, "[HiveIAP] LebiStore restore not owned")
            isRestoring = false
            IAPV4Impl.onRestoreFinish(resultApi, null, restoreListener)
            return
        }

        isRestoring = false
        LoggerImpl.i("[HiveIAP] LebiStore restore success: ${receipt.size}")
        resultApi = ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "[HiveIAP] LebiStore restore success: ${receipt.size}")

        IAPV4Impl.onRestoreFinish(resultApi, receipt, restoreListener)
    }

    /**
     * These two flags are shared by purchase, restore, the finish methods, the charge listener and
     * onDestroy.
     */
    internal var isPurchasing: Boolean = false
    internal var isRestoring: Boolean = false

    internal lateinit var mHelper: LebiStoreHelper
    private lateinit var lebiStoreProducts: ArrayList<LebiStoreProduct>
    
    /**
     * This is filled asynchronously by the black-list request in marketConnect, and reading it
     * before that callback arrives throws.
     */
    internal lateinit var lebiBlackListUrl: ArrayList<String>

    init {
        LoggerImpl.d("[HiveIAP] create LebiStore")
    }

    /**
     * The result is changed in place. Unlisted codes return early and keep their code and message.
     * A mapped code, such as IAPLebiBalanceNetworkError becoming IAPV4LebiBalanceNetworkError,
     * also gets its message from Resource, or the code name when no string exists.
     */
    internal fun lebiIAPV4ErrorCodeConvert(result: ResultAPI) {
        result.code = when(result.code) {
            ResultAPI.Code.IAPLebiInitializeNetworkError -> ResultAPI.Code.IAPV4LebiInitializeNetworkError
            ResultAPI.Code.IAPLebiInitializeJsonException -> ResultAPI.Code.IAPV4LebiInitializeJsonException
            ResultAPI.Code.IAPLebiPurchaseNetworkError -> ResultAPI.Code.IAPV4LebiPurchaseNetworkError
            ResultAPI.Code.IAPLebiPurchaseJsonException -> ResultAPI.Code.IAPV4LebiPurchaseJsonException
            ResultAPI.Code.IAPLebiVerifyOrderNetworkError -> ResultAPI.Code.IAPV4LebiVerifyOrderNetworkError
            ResultAPI.Code.IAPLebiVerifyOrderJsonException -> ResultAPI.Code.IAPV4LebiVerifyOrderJsonException
            ResultAPI.Code.IAPLebiBalanceNetworkError -> ResultAPI.Code.IAPV4LebiBalanceNetworkError
            ResultAPI.Code.IAPLebiBalanceParamJsonException -> ResultAPI.Code.IAPV4LebiBalanceParamJsonException
            ResultAPI.Code.IAPLebiPostException -> ResultAPI.Code.IAPV4LebiPostException
            ResultAPI.Code.IAPLebiInternalRequestException -> ResultAPI.Code.IAPV4LebiInternalRequestException
            ResultAPI.Code.IAPLebiRestoreNetworkError -> ResultAPI.Code.IAPV4LebiRestoreNetworkError
            else -> return
        }
        result.message = Resource.getString(result.code.key) ?: result.code.name
    }
}
