/*
 * Connects the Lebi market to the IAPV2 purchase flow. Initialization loads the product list
 * through LebiStoreHelper and keeps it for shop info, purchase and restore lookups. A purchase
 * reads the balance first and opens a charge dialog when the price is higher. It then buys through
 * the helper, records a local transaction and reports the receipt to the HIVE server through
 * IAPV2Network. Restore sends each stored HIVE_LEBI transaction to the server on a background
 * thread and returns the products the server confirmed. The shared isPurchasing flag keeps
 * purchases and restores from overlapping, and initialize must run first because it assigns both
 * the helper and the product list.
 */
package com.galvivo.iapv2.lebi

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.Handler
import android.os.Looper

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.put
import com.galvivo.HiveActivity
import com.galvivo.IAP
import com.galvivo.IAP.IAPBalanceInfoListener
import com.galvivo.IAP.IAPMarketInfoListener
import com.galvivo.IAP.IAPShopInfoListener
import com.galvivo.IAP.IAPType
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.auth.AuthKeys
import com.galvivo.authv4.AuthV4Keys
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.iapv2.IAPV2BaseMarketAPI
import com.galvivo.iapv2.IAPV2Network
import com.galvivo.iapv4.IAPWebViewDialog
import com.galvivo.iapv4.MarketProduct
import com.galvivo.iapv4.lebi.LebiOnWXPay
import com.galvivo.iapv4.lebi.LebiStoreChargeDialog
import com.galvivo.iapv4.lebi.LebiStoreHelper
import com.galvivo.iapv4.lebi.LebiStoreProduct
import com.galvivo.iapv4.lebi.LebiStorePurchaseErrorDialog
import com.galvivo.iapv4.lebi.LebiStorePurchaseInfo
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import com.galvivo.ui.Util

import org.json.JSONObject

import unnamed.IAPV2Impl
import unnamed.IAPV2Impl.TransactionStore

/**
 * A single instance serves every caller, so the three fields below are process-wide state that
 * purchase, restore and their callbacks all share.
 */
object LebiStore: IAPV2BaseMarketAPI() {
    /**
     * Assigned at the start of each initialize call; balance, purchase and charge calls read it,
     * and reading it before initialize throws UninitializedPropertyAccessException.
     */
    private lateinit var mHelper: LebiStoreHelper
    /**
     * Assigned only when the helper reports success with a non-null item list; shop info, purchase
     * completion and restore matching all read it, and they write receipts into its entries.
     */
    private lateinit var lebiStoreProducts: ArrayList<LebiStoreProduct>
    /**
     * Set by purchase once its guards pass, or by restore when a stored Lebi transaction exists;
     * result paths and onDestroy clear it.
     */
    private var isPurchasing: Boolean = false

    init {
        LoggerImpl.d("[HiveIAP] create LebiStore")
    }

    override fun initialize(listener: IAPMarketInfoListener) {
        LoggerImpl.d("[HiveIAP] LebiStore marketConnect")
        // Created on the calling thread but bound to the main looper, so the helper's asynchronous
        // result is always delivered to the listener on the main thread.
        val handler = Handler(Looper.getMainLooper())

        mHelper = LebiStoreHelper()

        // Holds only HIVE_LEBI and goes with both the failure and the success report, so callers
        // always see this single market type.
        val fakeIapTypeList = ArrayList<IAP.IAPType>()
        fakeIapTypeList.add(IAP.IAPType.HIVE_LEBI)

        // Without market data from the base class, the call fails at once and synchronously on the
        // caller's thread, and the helper is never asked for products; mHelper has still been
        // replaced by a new instance.
        if (!isMarketValueInitialized) {
            LoggerImpl.e("[HiveIAP] LebiStore market data is nothing.")
            isInitialized = false

            listener.onIAPMarketInfo(ResultAPI(
                ResultAPI.NETWORK,
                ResultAPI.Code.IAPFailMarketInitialize,
                "[HiveIAP] LebiStore market data is nothing."),
                fakeIapTypeList)

            return
        }

        market.getPidList().orEmpty().forEach {
            LoggerImpl.i("[HiveIAP] LebiStore pid : $it")
        }

        // The helper result is passed to the listener unchanged, while isInitialized also requires
        // a non-null item list.
        mHelper.initialize { result, itemList ->
            LoggerImpl.i("[HiveIAP] LebiStore onLebiStoreInitializeListener: $result"
                    + ", itemList: ${itemList}")

            // A success result with a null item list leaves isInitialized false and the product
            // list unassigned, yet the listener still receives that success result.
            isInitialized = if (result.isSuccess && itemList != null) {
                LoggerImpl.i("[HiveIAP] LebiStore initialize success")
                lebiStoreProducts = itemList.lebiStoreProductList
                true
            } else {
                LoggerImpl.w("[HiveIAP] LebiStore initialize failed")
                false
            }

            handler.post {
                listener.onIAPMarketInfo(result, fakeIapTypeList)
            }
        }
    }

    /**
     * Passes the product list loaded by initialize to the base class helper; if initialize never
     * succeeded, reading the lateinit list throws here.
     */
    override fun getShopInfo(locationCode: String, listener: IAPShopInfoListener) {
        LoggerImpl.d("[HiveIAP] LebiStore shopInfo")
        internalShopInfo("LebiStore", lebiStoreProducts, locationCode, listener)
    }

    override fun getBalanceInfo(listener: IAPBalanceInfoListener) {
        LoggerImpl.d("[HiveIAP] LebiStore balance")
        val handler = Handler(Looper.getMainLooper())

        // Any failure, or a success with no balance object, reports a balance of 0; a success with
        // a total of 25 reports 25. The report is always posted to the main thread.
        mHelper.balance { result, b ->
            handler.post {
                listener.onIAPBalance(result, if (result.isSuccess && b != null) b.total else 0)
            }
        }
    }

    override fun showMarketSelection(listener: IAPMarketInfoListener) {
        LoggerImpl.d("[HiveIAP] LebiStore showMarketSelection")
        LoggerImpl.w("[HiveIAP] LebiStore showMarketSelection not supported api")
        // Lebi offers no market choice, so the call answers NOT_SUPPORTED synchronously with a
        // null type list.
        listener.onIAPMarketInfo(
            ResultAPI(
                ResultAPI.NOT_SUPPORTED,
                ResultAPI.Code.IAPMarketNotSupportedAPI,
                "[HiveIAP] LebiStore showMarketSelection not supported api"
            ),
            null
        )
    }

    /**
     * The lock makes the isPurchasing check and set below atomic against other purchase calls, but
     * the callbacks that clear the flag run outside this lock.
     */
    @Synchronized
    override fun purchase(pid: String, listener: IAPV2Impl.PurchaseCallback) {
        LoggerImpl.d("[HiveIAP] LebiStore purchase")
        val handler = Handler(Looper.getMainLooper())

        // A second purchase while one is running gets IN_PROGRESS and leaves the first purchase's
        // state untouched.
        if (isPurchasing) {
            LoggerImpl.e("[HiveIAP] LebiStore purchase error: now Purchasing!")
            IAPV2Impl.notifyPurchaseFinish(
                ResultAPI(
                    ResultAPI.IN_PROGRESS,
                    ResultAPI.Code.IAPInProgressPurchasing,
                    "[HiveIAP] LebiStore purchase error: now Purchasing!"
                ),
                null,
                listener
            )
            return
        }

        val account = HiveLifecycle.account
        // Without a HIVE uid, an error dialog opens in a HiveUiActivity and the purchase ends
        // there. isPurchasing was never set on this path, so nothing needs clearing.
        if (account.uid.isNullOrBlank()) {
            LoggerImpl.e("[HiveIAP] LebiStore purchase error: Need to sync to HIVE!")
            val intent = Intent()
            // The hosting activity keeps the orientation of the most recent game activity, so the
            // dialog doesn't rotate the screen.
            intent.putExtra(
                "hive_ui_activity_orientation",
                if (Util.isPortrait(HiveActivity.recentActivity))
                    ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                else
                    ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)
            HiveUiActivity.launch(
                HiveActivity.recentActivity,
                intent,
                object : OnActivityLifecycle() {
                    // Assigned in onCreate. onDestroy below reads it and dismisses the dialog when
                    // isCalledFinish is false.
                    lateinit var dialog: LebiStorePurchaseErrorDialog

                    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                        super.onCreate(activity, savedInstanceState)

                        // Confirming the dialog reports IAPNeedLogin with an empty message, then
                        // finishes the hosting activity.
                        dialog = LebiStorePurchaseErrorDialog(activity) {
                            IAPV2Impl.notifyPurchaseFinish(
                                ResultAPI(
                                    ResultAPI.INVALID_SESSION,
                                    ResultAPI.Code.IAPNeedLogin,
                                    ""
                                ),
                                null,
                                listener
                            )

                            activity.finish()
                        }
                        dialog.show()
                    }

                    override fun onDestroy(activity: Activity) {
                        if (!isCalledFinish) {
                            dialog.dismiss()
                        }

                        super.onDestroy(activity)
                    }
                })
            return
        }
        // Set only after both guards pass, so every branch below has to clear it when it reports a
        // result.
        isPurchasing = true

        // The balance result code is not checked: a failed balance read arrives as 0, so any
        // product with a positive price opens the charge dialog.
        getBalanceInfo(object : IAPBalanceInfoListener {
            override fun onIAPBalance(result: ResultAPI, balance: Int) {
                val productInfo = getProductInfo(pid)
                val marketPid = productInfo?.marketPid
                // raw price
                val productPrice = productInfo?.price ?: 0.0
                LoggerImpl.i("[HiveIAP] LebiStore purchase marketPid: $marketPid")

                // A pid missing from the shop data, or one without a market pid, ends the purchase
                // with IAPNeedShopInitialize and releases the flag.
                if (marketPid.isNullOrBlank() || productInfo == null) {
                    LoggerImpl.w("[HiveIAP] LebiStore purchase error: need product info for market pid: ${marketPid}")
                    IAPV2Impl.notifyPurchaseFinish(
                        ResultAPI(
                            ResultAPI.INVALID_PARAM,
                            ResultAPI.Code.IAPNeedShopInitialize,
                            "[HiveIAP] LebiStore purchase error: need product info for market pid"
                        ), null, listener
                    )
                    isPurchasing = false
                    return
                }

                LoggerImpl.i("[HiveIAP] LebiStore purchase - productPrice : $productPrice, balance : $balance")
                // Compares the raw price with the integer balance. A price of 30.0 against a
                // balance of 25 opens the charge dialog; 25.0 against 25 buys directly.
                if (productPrice > balance) {
                    val intent = Intent()
                    intent.putExtra(
                        "hive_ui_activity_orientation",
                        if (Util.isPortrait(HiveActivity.recentActivity))
                            ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                        else
                            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                    )
                    HiveUiActivity.launch(
                        HiveActivity.recentActivity,
                        intent,
                        object : OnActivityLifecycle() {
                            lateinit var dialog: LebiStoreChargeDialog

                            override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                                super.onCreate(activity, savedInstanceState)

                                // The dialog shows the balance that was just read, so the user can
                                // see why a charge is needed.
                                dialog = LebiStoreChargeDialog(
                                    activity,
                                    balance,
                                    object : LebiStoreChargeDialog.LebiChargeListener {
                                        // Opens the charge web view and finishes this dialog's
                                        // activity at once. The purchase starts when showCharge
                                        // delivers a balance, and that balance and its result are
                                        // not compared with the price again.
                                        override fun onCharge() {
                                            showCharge(object : IAPBalanceInfoListener {
                                                override fun onIAPBalance(
                                                    resultApi: ResultAPI,
                                                    balance: Int
                                                ) {
                                                    // Same purchase and transaction recording as the
                                                    // direct path below; only the trigger differs,
                                                    // coming after a charge.
                                                    mHelper.purchase(
                                                        pid,
                                                        marketPid,
                                                        listener.getAdditionalInfo2()
                                                    ) { result2, pid2, marketPid2, additionalInfo2, signature2 ->
                                                        handler.post {
                                                            // Records the transaction only on a successful
                                                            // purchase with a signature, before the server
                                                            // report, so restore can resend it if that report
                                                            // never completes.
                                                            if (result2.isSuccess && signature2 != null) {
                                                                val transaction =
                                                                    TransactionStore.Transaction()
                                                                transaction.setMarketId(
                                                                    IAPType.HIVE_LEBI.value)
                                                                transaction.setMarketPid(marketPid2)
                                                                transaction.setGamePid(pid2)
                                                                transaction.setServerId(
                                                                    ConfigurationImpl.getServerId())
                                                                transaction.setAdditionalInfo(
                                                                    additionalInfo2)
                                                                transaction.setReceipt(
                                                                    signature2.originalJson)
                                                                IAPV2Impl.TransactionStore.addTransaction(
                                                                    transaction
                                                                )
                                                            }
                                                            // Runs for success and failure alike; on failure it
                                                            // sends a failure log and reports the market result
                                                            // to the caller.
                                                            finishPurchaseTransaction(
                                                                result2,
                                                                pid2,
                                                                marketPid2,
                                                                signature2,
                                                                listener
                                                            )
                                                        }
                                                    }
                                                }
                                            })
                                            activity.finish()
                                        }

                                        // Closing the charge popup without charging ends the
                                        // purchase as CANCELED and releases the flag.
                                        override fun onCancel() {
                                            LoggerImpl.w("[HiveIAP] LebiStore purchase error: lebi charge popup user canceled.")
                                            IAPV2Impl.notifyPurchaseFinish(
                                                ResultAPI(
                                                    ResultAPI.CANCELED,
                                                    ResultAPI.Code.IAPCancelPayment,
                                                    "[HiveIAP] LebiStore purchase error: lebi charge popup user canceled."
                                                ), null, listener
                                            )
                                            isPurchasing = false
                                            activity.finish()
                                        }
                                    })
                                dialog.show()
                            }

                            override fun onDestroy(activity: Activity) {
                                if (!isCalledFinish) {
                                    dialog.dismiss()
                                }

                                super.onDestroy(activity)
                            }
                        })
                } else {
                    // The balance covers the price, so the purchase goes to the helper without any
                    // dialog.
                    mHelper.purchase(pid, marketPid, listener.getAdditionalInfo2()) {
                            result2, pid2, marketPid2, additionalInfo2, signature2 ->

                        handler.post {
                            // The saved receipt is the purchase info's originalJson.
                            // finishPurchaseTransaction removes the transaction only when the
                            // server marks the request done.
                            if (result2.isSuccess && signature2 != null) {
                                val transaction = TransactionStore.Transaction()
                                transaction.setMarketId(IAPType.HIVE_LEBI.value)
                                transaction.setMarketPid(marketPid2)
                                transaction.setGamePid(pid2)
                                transaction.setServerId(ConfigurationImpl.getServerId())
                                transaction.setAdditionalInfo(additionalInfo2)
                                transaction.setReceipt(signature2.originalJson)
                                IAPV2Impl.TransactionStore.addTransaction(transaction)
                            }

                            finishPurchaseTransaction(
                                result2,
                                pid2,
                                marketPid2,
                                signature2,
                                listener
                            )
                        }
                    }
                }
            }
        })
    }

    // Lebi 결제 후에 HIVE 지급 서버와 통신 파트
    private fun finishPurchaseTransaction(
        response: ResultAPI,
        pid: String,
        marketPid: String,
        signature: LebiStorePurchaseInfo?,
        listener: IAPV2Impl.PurchaseCallback
    ) {
        // On success it builds a receipt from the purchase info and asks the server to grant the
        // item, reporting to the caller from the network callback. On failure it sends a
        // fire-and-forget failure log and reports the market result directly.
        LoggerImpl.d("[HiveIAP] LebiStore finish purchase transaction: $response")

        // Stays null when the success request is sent, since that report comes later from the
        // network callback. It is set by the failure branch or by an exception while building the
        // success request.
        var finalResult: ResultAPI? = null
        if (response.isSuccess && signature != null) {
            try {
                val jsonLebiData = JSONObject()
                jsonLebiData.put(HiveKeys.KEY_uid, signature.uid)
                jsonLebiData.put(HiveKeys.KEY_vid, signature.vid)
                val account = HiveLifecycle.account
                // vid_type is added only when the purchase info's vid, as a string, equals the
                // signed-in account's vid.
                if (signature.vid.toString() == account.vid) {
                    jsonLebiData.put(HiveKeys.KEY_vid_type, account.vidType)
                }
                jsonLebiData.put(HiveKeys.KEY_tradeno, signature.tradeNo)
                jsonLebiData.put(HiveKeys.KEY_billitemid, signature.billItemId)

                val inputData = JSONObject()
                inputData.put(HiveKeys.KEY_receipt, jsonLebiData)
                inputData.put(HiveKeys.KEY_pid, pid)
                // The market pid sent to the server is the purchase info's billItemId, not the
                // marketPid argument.
                inputData.put(HiveKeys.KEY_market_pid, signature.billItemId)
                // Status 1 marks the market purchase as completed.
                inputData.put(HiveKeys.KEY_market_purchase_status, 1)
                inputData.put(HiveKeys.KEY_request_type, 1)  // HIVE server 지급 로직 요청
                inputData.put(HiveKeys.KEY_additionalinfo, listener.getAdditionalInfo2())

                IAPV2Network.purchase(
                    inputData
                ) { result2, request2, responseCode2, errorMsg2, done2 ->
                    LoggerImpl.i("[HiveIAP] LebiStore onRequestNetworkTaskListener REQUEST_PURCHASE: $result2")

                    // The stored transaction is removed by market id, market pid and game pid only
                    // when the server marks the request done; otherwise it stays for restore.
                    if (done2) {
                        IAPV2Impl.TransactionStore.removeTransactionById(
                            IAPType.HIVE_LEBI.value,
                            marketPid,
                            pid
                        )
                    }

                    if (result2.isSuccess) {
                        // The product is found by the marketPid argument. The request itself
                        // carried signature.billItemId as its market pid.
                        for (item in lebiStoreProducts) {
                            // The first product whose market pid matches gets the receipt JSON and
                            // is reported. With no match, the loop falls through to a report with
                            // a null product.
                            if (marketPid == item.marketPid) {
                                item.receipt = jsonLebiData.toString()

                                isPurchasing = false
                                IAPV2Impl.notifyPurchaseFinish(
                                    result2,
                                    item,
                                    responseCode2,
                                    errorMsg2,
                                    listener
                                )
                                // Leaves only the network callback lambda, so the fallback report
                                // below is skipped for the matched product.
                                return@purchase
                            }
                        }
                    }

                    // Reached when the server result is a failure or no loaded product matches the
                    // market pid.
                    isPurchasing = false
                    IAPV2Impl.notifyPurchaseFinish(result2, null, responseCode2, errorMsg2, listener)
                }
            } catch (e: Exception) {
                // A failure while building or sending the request lands here; setting finalResult
                // sends control to the synchronous report at the end.
                LoggerImpl.e("[HiveIAP] LebiStore HIVEIAP_PURCHASE_TRANSACTION_ERROR: $e")

                finalResult = ResultAPI(
                    ResultAPI.NEED_RESTORE,
                    ResultAPI.Code.IAPNeedRestore,
                    "[HiveIAP] LebiStore purchase Error : $e"
                )
            }
        } else {
            try {
                val inputData = JSONObject()
                // The failure log carries a JSON null receipt, status 0 and the market's failure
                // message, so the server can record the failed attempt.
                inputData.put(HiveKeys.KEY_receipt, JSONObject.NULL)
                inputData.put(HiveKeys.KEY_pid, pid)
                inputData.put(HiveKeys.KEY_market_pid, marketPid)
                inputData.put(HiveKeys.KEY_market_purchase_status, 0)
                inputData.put(HiveKeys.KEY_market_fail_msg, response.message)
                inputData.put(HiveKeys.KEY_request_type, 1)
                inputData.put(HiveKeys.KEY_additionalinfo, listener.getAdditionalInfo2())

                // Only the response of this failure log is logged. The caller's report does not
                // wait for it.
                IAPV2Network.purchase(
                    inputData
                ) { result2, request2, responseCode2, errorMsg2, done2 ->
                    LoggerImpl.i("[HiveIAP] LebiStore onRequestNetworkTaskListener REQUEST_PURCHASE(Fail log): $result2")
                }
            } catch (e: Exception) {
                LoggerImpl.w("[HiveIAP] LebiStore REQUEST_PURCHASE(Fail log) error: $e")
            }
            // The caller receives the market's own failure result, not the failure log's outcome.
            finalResult = response
        }

        // Releases the flag and reports synchronously; on the success branch this only happens
        // when building the request threw.
        if (null != finalResult) {
            isPurchasing = false
            IAPV2Impl.notifyPurchaseFinish(response, null, listener)
        }
    }

    override fun restore(listener: IAPV2Impl.RestoreCallback) {
        LoggerImpl.d("[HiveIAP] LebiStore restore")

        // Restore and purchase share one flag, so a restore during a purchase is refused with
        // IN_PROGRESS.
        if (isPurchasing) {
            LoggerImpl.e("[HiveIAP] LebiStore restore error: now Purchasing!")
            IAPV2Impl.notifyRestoreFinish(
                ResultAPI(
                    ResultAPI.IN_PROGRESS,
                    ResultAPI.Code.IAPInProgressPurchasing,
                    "[HiveIAP] LebiStore restore error: now Purchasing!"
                ),
                null,
                listener
            )
            return
        }

        // local store
        for (receipt in IAPV2Impl.TransactionStore.getTransactions()) {
            // Here the flag also records that a Lebi transaction exists. Any stored HIVE_LEBI
            // transaction sets it, which blocks purchases until the restore thread clears it.
            if (receipt.getMarketId() == IAPType.HIVE_LEBI.value) {
                isPurchasing = true
            }
        }

        if (isPurchasing) {
            finishRestoreTransaction(listener)
        } else {
            // No stored Lebi transaction exists, so the call reports RESTORE_NOT_OWNED
            // synchronously and leaves the flag false.
            LoggerImpl.i("[HiveIAP] LebiStore restore transaction is nothing")

            IAPV2Impl.notifyRestoreFinish(
                ResultAPI(
                    ResultAPI.RESTORE_NOT_OWNED,
                    ResultAPI.Code.IAPNothingToRestore,
                    "[HiveIAP] LebiStore restore HIVEIAP_RESTORE_NOT_OWNED"
                ),
                null,
                listener
            )
        }
    }

    /**
     * Works on a background thread and handles each stored Lebi transaction in turn with
     * purchaseSync. It keeps the server-confirmed ones and the worst result seen, then reports
     * once at the end.
     */
    private fun finishRestoreTransaction(restoreListener: IAPV2Impl.RestoreCallback) {
        LoggerImpl.d("[HiveIAP] LebiStore finish restore transaction")

        Thread {
            // Keeps the result with the highest errorCode seen so far. Codes 0 and then 5 leave 5,
            // and 5 and then 0 also leave 5.
            var finishRestoreTransactionResult: ResultAPI? = null

            // Each entry holds the product info, the string and the stored transaction returned by
            // a confirmed server request. These later fill the parallel lists passed to
            // notifyRestoreFinish.
            val restoredProducts =
                ArrayList<Triple<IAP.IAPProduct, String?, TransactionStore.Transaction?>>()
            for (receipt in IAPV2Impl.TransactionStore.getTransactions()) {
                if (receipt.getMarketId() == IAPType.HIVE_LEBI.value) {
                    var signature: LebiStorePurchaseInfo? = null
                    try {
                        // A receipt that can't be parsed sets a network error result, and the loop
                        // goes on to the next transaction.
                        signature = LebiStorePurchaseInfo(receipt.getReceipt())
                    } catch (e: Exception) {
                        LoggerImpl.w("[HiveIAP] LebiStore invalid response data: $e")
                        finishRestoreTransactionResult = ResultAPI(
                            ResultAPI.NETWORK,
                            ResultAPI.Code.IAPLebiRestoreNetworkError,
                            "[HiveIAP] LebiStore create LebiStorePurchaseInfo, invalid response data: $e"
                        )
                    }

                    // A null here can only follow the parse failure above, which already set a
                    // result; this overwrites it with a message that has no exception text.
                    if (null == signature) {
                        LoggerImpl.w("[HiveIAP] LebiStore invalid response data")
                        finishRestoreTransactionResult = ResultAPI(
                            ResultAPI.NETWORK,
                            ResultAPI.Code.IAPLebiRestoreNetworkError,
                            "[HiveIAP] LebiStore create LebiStorePurchaseInfo, invalid response data"
                        )
                    } else {
                        val jsonLebiData = JSONObject()
                        try {
                            jsonLebiData.put(HiveKeys.KEY_uid, signature.uid)
                            jsonLebiData.put(HiveKeys.KEY_vid, signature.vid)
                            val account = HiveLifecycle.account
                            if (signature.vid.toString() == account.vid) {
                                jsonLebiData.put(HiveKeys.KEY_vid_type, account.vidType)
                            }
                            jsonLebiData.put(HiveKeys.KEY_tradeno, signature.tradeNo)
                            jsonLebiData.put(HiveKeys.KEY_billitemid, signature.billItemId)

                            val inputData = JSONObject()
                            inputData.put(HiveKeys.KEY_receipt, jsonLebiData)
                            // The request replays the stored game pid, server id and additional
                            // info from the original purchase, with request type 2 instead of 1.
                            inputData.put(HiveKeys.KEY_pid, receipt.getGamePid())
                            inputData.put(HiveKeys.KEY_market_pid, signature.billItemId)
                            inputData.put(HiveKeys.KEY_market_purchase_status, 1)
                            inputData.put(HiveKeys.KEY_request_type, 2)  // restore
                            inputData.put(HiveKeys.KEY_server_id, receipt.getServerId())
                            inputData.put(HiveKeys.KEY_additionalinfo, receipt.getAdditionalInfo())

                            // The collected products and the result are read after this loop on
                            // the same thread.
                            IAPV2Network.purchaseSync(
                                inputData
                            ) { result2, request2, responseCode2, errorMsg2, done2 ->
                                LoggerImpl.i("[HiveIAP] LebiStore restore REQUEST_PURCHASE was: $result2")

                                // A transaction leaves the store and counts as restored only when
                                // the server marks it done and returns a non-null product and a
                                // non-blank string. Otherwise it stays stored for the next
                                // restore.
                                if (done2 && null != responseCode2 && null != errorMsg2) {
                                    if (!errorMsg2.isNullOrBlank()) {
                                        IAPV2Impl.TransactionStore.removeTransaction(receipt)
                                        // The receipt JSON is kept on the transaction object after
                                        // removal so the matching product can carry it below.
                                        receipt.setSignature(jsonLebiData.toString())
                                        restoredProducts.add(
                                            Triple(responseCode2, errorMsg2, receipt)
                                        )
                                    }
                                }

                                // Each server response, including successes, goes through this
                                // comparison; an earlier parse error with a higher code therefore
                                // survives a later success.
                                if (finishRestoreTransactionResult == null ||
                                    finishRestoreTransactionResult!!.errorCode < result2.errorCode
                                ) {
                                    finishRestoreTransactionResult = result2
                                }

                                LoggerImpl.i("[HiveIAP] LebiStore restore finishRestoreTransactionResult : $finishRestoreTransactionResult")
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            val errorMsg = "[HiveIAP] LebiStore restore HIVEIAP_PURCHASE_TRANSACTION_ERROR: $e"
                            LoggerImpl.e(errorMsg)
                            finishRestoreTransactionResult = ResultAPI(
                                ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPFailRestore,
                                errorMsg
                            )
                        }
                    }
                }
            }

            // Any confirmed transaction makes the whole restore a SUCCESS, even if other
            // transactions recorded errors.
            if (restoredProducts.isNotEmpty()) {
                val receivedProductList = ArrayList<MarketProduct>()
                val receivedProductSignatureList = ArrayList<String>()
                val receivedProductInfoList = ArrayList<IAP.IAPProduct>()
                val receivedProductAdditionalInfoList = ArrayList<String>()

                for (outerPair in restoredProducts) {
                    // The label sits on the inner loop, so break@outer only stops the product
                    // search and moves on to the next restored entry.
                    outer@ for (product in lebiStoreProducts) {
                        val receipt = outerPair.third
                        // Each restored transaction maps to the first loaded product with the same
                        // market pid. Unmatched transactions are left out of the lists but still
                        // counted in the log, so 3 restored with 2 matched logs 3 and reports 2.
                        if (receipt!!.getMarketPid() == product.marketPid) {
                            product.receipt = receipt.getSignature()
                            receivedProductList.add(product)
                            receivedProductSignatureList.add(outerPair.second!!)
                            receivedProductInfoList.add(outerPair.first!!)
                            receivedProductAdditionalInfoList.add(
                                if (null == receipt.getAdditionalInfo()) "" else receipt.getAdditionalInfo()!!
                            )
                            break@outer
                        }
                    }
                }

                isPurchasing = false
                LoggerImpl.i("[HiveIAP] LebiStore restore success: " + restoredProducts.size)
                IAPV2Impl.notifyRestoreFinish(
                    ResultAPI(
                        ResultAPI.SUCCESS,
                        ResultAPI.Code.Success,
                        "[HiveIAP] LebiStore restore success: " + receivedProductList.size
                    ),
                    receivedProductList,
                    receivedProductInfoList,
                    receivedProductSignatureList,
                    receivedProductAdditionalInfoList,
                    restoreListener
                )
            } else {
                // The result can still be null here only if the loop met no HIVE_LEBI transaction,
                // because every processed transaction sets it.
                if (finishRestoreTransactionResult == null) {
                    LoggerImpl.i("[HiveIAP] LebiStore restore transaction is nothing.")
                    finishRestoreTransactionResult = ResultAPI(
                        ResultAPI.RESTORE_NOT_OWNED,
                        ResultAPI.Code.IAPNothingToRestore,
                        "[HiveIAP] LebiStore restore HIVEIAP_RESTORE_NOT_OWNED"
                    )
                } else {
                    LoggerImpl.w("[HiveIAP] LebiStore restore error: $finishRestoreTransactionResult")
                }

                // The flag set by restore is cleared on this thread before the report.
                isPurchasing = false
                IAPV2Impl.notifyRestoreFinish(
                    finishRestoreTransactionResult!!,
                    null,
                    restoreListener
                )
            }
        }.start()
    }

    /**
     * Builds a form-style parameter string from the account, configuration and stored properties,
     * and shows the charge page at mHelper.chargeUrl in a web view dialog. When the dialog's
     * callback fires, the balance is re-read and passed to the given listener.
     */
    override fun showCharge(listener: IAPBalanceInfoListener) {
        LoggerImpl.d("[HiveIAP] LebiStore showCharge")

        // 충전 팝업 띄우기
        val account = HiveLifecycle.account
        val map = HashMap<String, String?>()
        // A null account field becomes an empty string, so every key appears in the parameters.
        map["uid"] = if (account.uid != null) account.uid else ""
        map["sessionKey_hive"] =
            if (account.uidSession != null) account.uidSession else ""
        map["vid"] = if (account.vid != null) account.vid else ""
        map["vid_type"] = if (account.vidType != null) account.vidType else ""
        map["sessionKey_lc"] =
            if (account.accessToken != null) account.accessToken else ""
        map["appid"] = ConfigurationImpl.getAppId()
        map["did"] = Property.INSTANCE.getValue(AuthKeys.DID) ?: ""

        // isWcht is Y only when the WeChat app id and payment key are both non-blank and the
        // WeChat app is installed; wid is sent in either case.
        if (LebiOnWXPay.wechatAppId.isNotBlank()
            && LebiOnWXPay.wechatPaymentKey.isNotBlank()
            && LebiOnWXPay.isWechatAppInstalled(HiveActivity.recentActivity)
        ) {
            map["isWcht"] = "Y"
            map["wid"] = LebiOnWXPay.wechatAppId
        } else {
            map["isWcht"] = "N"
            map["wid"] = LebiOnWXPay.wechatAppId
        }
        map["accType"] = "i"
        // The session key depends on the vid type. v1 reads the account session key property, v4
        // reads the HIVE session property, and any other or blank type sends an empty value.
        map["sessionkey"] = if (account.vidType == null || account.vidType!!.isBlank()) {
            ""
        } else if (account.vidType == "v1") {
            Property.INSTANCE.getValue(AuthKeys.ACCOUNT_SESSION_KEY, "")
        } else if (account.vidType == "v4") {
            Property.INSTANCE.getValue(AuthV4Keys.HIVE_SESSION, "")
        } else {
            ""
        }
        map["enable_cookie"] = "no"
        // Joins the pairs as key=value separated by &, such as uid=...&vid=...; since HashMap
        // order is not fixed, the parameter order is not fixed either.
        val postParameters = map.entries.joinToString("&") {
            it.key + "=" + it.value
        }

        val intent = Intent()
        intent.putExtra("hive_ui_clear_background", true)
        HiveUiActivity.launch(
            HiveActivity.recentActivity,
            intent,
            object : OnActivityLifecycle() {
                lateinit var dialog: IAPWebViewDialog

                override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                    super.onCreate(activity, savedInstanceState)

                    // The dialog's callback triggers the balance read, which is how the purchase's
                    // charge path resumes with mHelper.purchase.
                    dialog = IAPWebViewDialog(
                        activity,
                        IAPWebViewDialog.ACTION_TYPE.ACTION_LEBISTORE,
                        mHelper.chargeUrl,
                        postParameters
                    ) {
                        // balance check, result > purchase
                        getBalanceInfo(listener)
                    }
                    dialog.show()
                }

                // Dismisses the web view dialog when isCalledFinish is false.
                override fun onDestroy(activity: Activity) {
                    if (!isCalledFinish) {
                        dialog.dismiss()
                    }

                    super.onDestroy(activity)
                }
            })
    }

    /**
     * Clears both flags so the next initialize and purchase start over; the helper and the product
     * list stay assigned.
     */
    override fun onDestroy(activity: Activity) {
        LoggerImpl.d("[HiveIAP] LebiStore destroy")

        isInitialized = false
        isPurchasing = false
        super.onDestroy(activity)
    }
}
