/*
 * Implements in-app purchases for the vivo store on top of BaseMarketAPI by driving VivoUnionSDK.
 * A purchase has the backend sign the order fields, opens the vivo payment UI with the signed pay
 * info and turns the pay result into a pending TransactionInfo entry, which transactionFinish
 * later reports complete and removes. Before payment, each order's product JSON is kept in a
 * property file under its cpOrderNumber, so missed orders the SDK reports later can be rebuilt as
 * re-order transactions. The isPurchasing and isRestoring flags stop purchase and restore from
 * overlapping, and marketConnect must run first because it creates vivoStoreHelper and registers
 * the missed-order handler.
 */
package com.galvivo.iapv4.vivo

import android.app.Activity
import android.os.Handler
import android.os.Looper

import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveCoreInitProvider
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.PropertyManager
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager
import com.galvivo.HiveActivity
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
import com.galvivo.iapv4.IAPV4Impl.TransactionInfo
import com.galvivo.iapv4.IAPV4Network
import com.galvivo.standalone.HiveLifecycle
import com.vivo.unionsdk.open.MissOrderEventHandler
import com.vivo.unionsdk.open.OrderResultInfo
import com.vivo.unionsdk.open.VivoUnionSDK

import java.util.UUID

import org.json.JSONException
import org.json.JSONObject

internal object VivoStore : BaseMarketAPI() {

    /**
     * Name of the PropertyManager store that maps each in-flight cpOrderNumber to its product
     * JSON; entries are written before payV2 and removed once the order is settled by payResult,
     * handleMissOrder or transactionFinish.
     */
    private const val VIVO_PURCHASE_CONFIG = "vivopurchaseconfig.dat"
    /**
     * Created only in marketConnect, so purchase, handleMissOrder and transactionFinish fail on
     * the uninitialized lateinit if called before it.
     */
    internal lateinit var vivoStoreHelper: VivoStoreHelper
    /**
     * Registered with VivoUnionSDK in marketConnect; the SDK calls it with the results of
     * queryMissOrderResult.
     */
    private val missOrderEventHandler = MissOrderEventHandler { handleMissOrder(it) }
    /**
     * Set when internalPurchase starts an order and cleared by payResult, by the signature failure
     * paths and by transactionFinish; it blocks new purchases and restores and suppresses the
     * missed-order query in onResume.
     */
    internal var isPurchasing = false
    /**
     * Set only inside the delayed block in restore when a vivo transaction exists, and cleared by
     * finishRestoreTransaction or transactionFinish.
     */
    private var isRestoring = false

    /**
     * Builds one VivoStoreReceipt per stored vivo transaction and reports them; a transaction is
     * skipped with a warning if its receipt JSON does not parse or its marketPid has no product
     * info, so a store holding only such entries ends as RESTORE_NOT_OWNED rather than success.
     */
    private fun finishRestoreTransaction(listener :IAPV4RestoreListener) {
        LoggerImpl.d("[HiveIAP] VivoStore finish restore transaction")
        val items = ArrayList<IAPV4Receipt>()
        for (it in TransactionInfo.get()) {
            if (it.marketId == IAPV4Type.VIVO_APPSTORE.value) {
                var purchaseInfo: VivoStorePurchaseInfo? = null
                try {
                    purchaseInfo = VivoStorePurchaseInfo(it.receipt)
                } catch (e: Exception) {
                    LoggerImpl.w("[HiveIAP] VivoStore invalid response data: $e")
                }

                val purchaseProduct = getProductInfo(it.marketPid)
                if (purchaseProduct != null && purchaseInfo != null) {
                    items.add(VivoStoreReceipt(purchaseProduct, purchaseInfo, it.additionalInfo ?: ""))
                } else {
                    LoggerImpl.w("[HiveIAP] VivoStore invalid response data")
                }
            }
        }
        // Both branches clear isRestoring before notifying, so a restore can be started again from
        // inside the listener.
        if (items.isEmpty()) {
            LoggerImpl.i("[HiveIAP] VivoStore restore not owned.")
            isRestoring = false
            IAPV4Impl.onRestoreFinish(ResultAPI(ResultAPI.RESTORE_NOT_OWNED, ResultAPI.Code.IAPV4NothingToRestore, "(VivoStore restore not owned)"), null, listener)
        } else {
            isRestoring = false
            LoggerImpl.i("[HiveIAP] VivoStore restore success: ${items.size}")
            IAPV4Impl.onRestoreFinish(ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "[HiveIAP] VivoStore restore success: ${items.size}"), items, listener)
        }
    }

    /**
     * Starts a payment in two asynchronous stages: the backend signs the order fields, and the
     * signed result is passed to VivoUnionSDK.payV2, whose result goes to payResult. A blank
     * marketPid or a product with no cached info fails at once with INVALID_PARAM and leaves
     * isPurchasing untouched.
     */
    private fun internalPurchase(marketPid: String, additionalInfo :String?, listener: IAPV4PurchaseListener) {
        val product = getProductInfo(marketPid)
        LoggerImpl.i("[HiveIAP] VivoStore purchase marketPid: $marketPid")
        if (marketPid.isNotBlank() && product != null) {
            isPurchasing = true
            val vivoAppId = Configuration.chinaMarketVivoAppId

            // A fresh random UUID per call serves as the order number that links the saved product
            // JSON, the pay result and any later missed-order report.
            val cpOrderNumber = UUID.randomUUID().toString()
            // The amount is sent as an integer count of hundredths of the product price, so a
            // price of 6 becomes "600" and 12.5 becomes "1250"; toInt drops any fraction left
            // after scaling.
            val vivoPrice = (product.price * 100).toInt().toString()
            val vivoCallbackUrl = UrlManager.ChinaMarketCallbackUrl.vivo
            val productName = product.title
            val productDesc = product.description
            // These fields are what the backend signs; the same values are passed again to
            // createPayInfo below, so a change to one set of values must be matched in the other.
            val signMap = JSONObject()
            try {
                signMap.put("appid", Configuration.appId)
                signMap.put("vivo_app_id", vivoAppId)
                signMap.put("cp_order_number", cpOrderNumber)
                signMap.put("order_amount", vivoPrice)
                signMap.put("product_name", productName)
                signMap.put("product_desc", productDesc)
                signMap.put("notify_url", vivoCallbackUrl)
                signMap.put("ext_info", marketPid)
            } catch (e: JSONException) {
                e.printStackTrace()
                val throwable = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4FailPayment, "(VivoStore purchase error: fail create signature data)")
                IAPV4Impl.onPurchaseFinish(throwable, null, listener)
                isPurchasing = false
                return
            }
            // On a null or empty signature the purchase fails with IAPV4FailPayment and
            // isPurchasing is cleared, and no product JSON is saved.
            IAPV4Network.signature(IAPV4Network.REQUEST_NETWORK_API.REQUEST_SIGNATURE, signMap) {
                if (it.isNullOrEmpty()) {
                    val throwable = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4FailPayment, "(VivoStore purchase error: fail create payInfo)")
                    IAPV4Impl.onPurchaseFinish(throwable, null, listener)
                    isPurchasing = false
                    return@signature
                }
                // The signature returned by the backend is the last argument.
                val payInfo = vivoStoreHelper.createPayInfo(vivoAppId, cpOrderNumber, productName, productDesc, vivoPrice, vivoCallbackUrl, marketPid, it)
                LoggerImpl.i("[HiveIAP] VivoStore purchase signature $it")
                LoggerImpl.i("[HiveIAP] VivoStore purchase payInfo $payInfo")
                // Saved before payV2 so that, if the result callback never arrives,
                // handleMissOrder can still find the product for this cpOrderNumber.
                saveVivoPurchaseConfig(cpOrderNumber, product.toJSON().toString())

                val activity = HiveActivity.recentActivity
                // The payment UI is shown on the most recent Activity; the callback forwards the
                // values captured here together with the SDK's result code and order info.
                VivoUnionSDK.payV2(activity, payInfo) { resultCode, orderResultInfo ->
                    payResult(marketPid, vivoPrice, product, additionalInfo, listener, cpOrderNumber, resultCode, orderResultInfo)
                }
            }
            LoggerImpl.i("[HiveIAP] VivoStore purchase productName: $productName")
            LoggerImpl.i("[HiveIAP] VivoStore purchase productDesc: $productDesc")
            LoggerImpl.i("[HiveIAP] VivoStore purchase callbackUrl: $vivoCallbackUrl")
        } else {
            // Reached when marketPid is blank or getProductInfo returns null for it.
            LoggerImpl.w("[HiveIAP] VivoStore purchase error: need product info for market pid: $marketPid")
            val throwable = ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.IAPV4EmptyParamMarketPID, "(VivoStore purchase error: need product info for market pid)")
            IAPV4Impl.onPurchaseFinish(throwable, null, listener)
        }
    }

    /**
     * Turns missed-order reports from the SDK into re-order transactions. For each OrderResultInfo
     * whose cpOrderNumber has saved product JSON, a transaction is added unless an existing vivo
     * transaction for that marketPid already carries the same cpOrderNumber; orders without saved
     * JSON are reported complete to vivo directly. Entries that are not OrderResultInfo are
     * dropped by the filter.
     */
    private fun handleMissOrder(resultList: List<*>?) {
        if (resultList.isNullOrEmpty()) return
        LoggerImpl.d("[HiveIAP] VivoStore missOrdmissOrdererEventHandler list : $resultList")
        LoggerImpl.d("[HiveIAP] VivoStore missOrderEventHandler list size : ${resultList.size}")

        //The Missorder result is called back
        val list = resultList.filterIsInstance<OrderResultInfo>()
        for (orderResultInfo in list) {
            LoggerImpl.i("[HiveIAP] VivoStore MissOrderEventHandler cpOrderNumber ${orderResultInfo.cpOrderNumber}")
            val property = PropertyManager.getInstance(VIVO_PURCHASE_CONFIG)
            // A null or empty value means this device holds no pending record for the order, so
            // the else branch below only reports it as complete.
            val productInfo: String? = property.get(orderResultInfo.cpOrderNumber)
            if (!productInfo.isNullOrEmpty()) {
                try {
                    LoggerImpl.d("[HiveIAP] VivoStore missOrderEventHandler product is not null.")
                    val productObject = JSONObject(productInfo)
                    val marketPid: String = productObject.optString("marketPid")
                    val price: String = productObject.optString("price")
                    // Only one transaction per market and marketPid is looked up, so the duplicate
                    // check compares that single transaction's cpOrderNumber with the reported
                    // one.
                    if (TransactionInfo.isContains(IAPV4Type.VIVO_APPSTORE.value, marketPid)) {
                        LoggerImpl.d("[HiveIAP] VivoStore missOrderEventHandler product has transaction, marketPid : $marketPid")
                        val oldTransaction = TransactionInfo.get(IAPV4Type.VIVO_APPSTORE.value, marketPid)
                        if (oldTransaction != null) {
                            LoggerImpl.d("[HiveIAP] VivoStore missOrderEventHandler product has transaction")
                            val vivoStorePurchaseInfo = VivoStorePurchaseInfo(oldTransaction.receipt)
                            // Matching example: if the stored receipt has cpOrderNumber "A" and
                            // the SDK reports "A", the order is already pending, so only its saved
                            // product JSON is removed.
                            if (vivoStorePurchaseInfo.cpOrderNumber.isNotEmpty() && vivoStorePurchaseInfo.cpOrderNumber == orderResultInfo.cpOrderNumber) {
                                LoggerImpl.d("[HiveIAP] VivoStore missOrderEventHandler product has transaction and cpOrderNumber exist ${vivoStorePurchaseInfo.cpOrderNumber}")
                                removeVivoPurchaseConfig(orderResultInfo.cpOrderNumber)
                                // This returns from handleMissOrder as a whole, so orders later in
                                // the same list are not handled during this call.
                                return
                            }
                        } else {
                            LoggerImpl.d("[HiveIAP] VivoStore missOrderEventHandler product has no transaction")
                        }
                    }
                    // The receipt is rebuilt from the SDK report plus the saved product JSON;
                    // productId and price are added only when the saved JSON had them.
                    val receiptObj = JSONObject()

                    try {
                        receiptObj.put(HiveKeys.KEY_transNo, orderResultInfo.transNo)
                        if (marketPid.isNotEmpty()) {
                            receiptObj.put(HiveKeys.KEY_productId, marketPid)
                        }
                        receiptObj.put(HiveKeys.KEY_cpOrderNumber, orderResultInfo.cpOrderNumber)
                        if (price.isNotEmpty()) {
                            receiptObj.put(HiveKeys.KEY_productPrice, price)
                        }
                        // The re-order flag is later passed by transactionFinish to
                        // reportOrderComplete.
                        receiptObj.put(HiveKeys.KEY_is_reorder, true)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                    // No additionalInfo is set here because the caller's value is not part of the
                    // saved product JSON, so restore later reports it as an empty string.
                    val purchaseInfo = VivoStorePurchaseInfo(receiptObj.toString())
                    val transaction = TransactionInfo.Transaction(IAPV4Type.VIVO_APPSTORE.value, marketPid)
                    with(transaction) {
                        serverId = Configuration.serverId
                        purchaseVid = purchaseInfo.vid
                        receipt = purchaseInfo.originalJson
                    }
                    TransactionInfo.add(transaction)
                    // Removing the saved entry after adding the transaction means a second report
                    // of the same order finds no product JSON and takes the reportOrderComplete
                    // branch.
                    removeVivoPurchaseConfig(orderResultInfo.cpOrderNumber)
                    LoggerImpl.d("[HiveIAP] VivoStore missOrderEventHandler add transaction $transaction")

                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            } else {
                vivoStoreHelper.reportOrderComplete(orderResultInfo.transNo, true)
                LoggerImpl.d("[HiveIAP] VivoStore missOrderEventHandler reportOrderComplete transNo $orderResultInfo")
            }
        }
    }

    /**
     * Deletes the saved product JSON for one order and writes the store at once.
     */
    fun removeVivoPurchaseConfig(cpOrderNumber: String) {
        val property = PropertyManager.getInstance(VIVO_PURCHASE_CONFIG)
        property.remove(cpOrderNumber)
        property.write()
    }

    /**
     * Handles the vivo pay callback: -1 is reported as canceled, 0 as success and any other code
     * as a payment failure. On every path the saved product JSON for cpOrderNumber is removed and
     * isPurchasing is cleared, after the listener has been notified.
     */
    internal fun payResult(marketPid: String, vivoPrice: String, purchaseProduct: IAPV4Product, additionalInfo: String?, listener: IAPV4PurchaseListener, cpOrderNumber: String, resultCode: Int, orderResultInfo: OrderResultInfo?) {

        when (resultCode) {
            -1 -> {
                val throwable = ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.IAPV4CancelPayment, "(VivoStore resultCode:$resultCode)")
                IAPV4Impl.onPurchaseFinish(throwable, null, listener)
            }
            // Requires a non-null orderResultInfo, since its transNo and cpOrderNumber are read
            // with !!.
            0 -> {
                LoggerImpl.i("[HiveIAP] VivoStore purchase onSuccess")
                val receiptObj = JSONObject()
                try {
                    // uid and vid are added only when the current account has non-blank values.
                    receiptObj.put(HiveKeys.KEY_transNo, orderResultInfo!!.transNo)
                    val uid = HiveLifecycle.account.uid
                    if (!uid.isNullOrBlank()) {
                        receiptObj.put(HiveKeys.KEY_uid, HiveLifecycle.account.uid)
                    }
                    val vid = HiveLifecycle.account.vid
                    if (!vid.isNullOrBlank()) {
                        receiptObj.put(HiveKeys.KEY_vid, HiveLifecycle.account.vid)
                    }
                    receiptObj.put(HiveKeys.KEY_productId, marketPid)
                    receiptObj.put(HiveKeys.KEY_cpOrderNumber, orderResultInfo.cpOrderNumber)
                    receiptObj.put(HiveKeys.KEY_productPrice, vivoPrice)
                    receiptObj.put(HiveKeys.KEY_is_reorder, false)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                val purchaseInfo = VivoStorePurchaseInfo(receiptObj.toString())
                // The transaction is stored before the listener is notified, so it stays pending
                // until transactionFinish reports it to vivo and removes it.
                with(TransactionInfo.Transaction(IAPV4Type.VIVO_APPSTORE.value, marketPid)) {
                    serverId = Configuration.serverId
                    this.additionalInfo = additionalInfo
                    purchaseVid = purchaseInfo.vid
                    receipt = purchaseInfo.originalJson
                    TransactionInfo.add(this)
                }
                val receipt = VivoStoreReceipt(purchaseProduct, purchaseInfo, additionalInfo)
                val throwable = ResultAPI()
                IAPV4Impl.onPurchaseFinish(throwable, receipt, listener)

                LoggerImpl.i("[HiveIAP] VivoStore purchase onSuccess transNo ${orderResultInfo!!.transNo}")
                LoggerImpl.i("[HiveIAP] VivoStore purchase onSuccess orderResultInfo $orderResultInfo")
            }
            else -> {
                val throwable = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4FailPayment, "(VivoStore resultCode:$resultCode)")
                IAPV4Impl.onPurchaseFinish(throwable, null, listener)
            }
        }
        // On success the order is now held by TransactionInfo, so its saved product JSON is no
        // longer needed for missed-order recovery.
        removeVivoPurchaseConfig(cpOrderNumber)
        isPurchasing = false
    }

    /**
     * Stores or replaces the product JSON for one order and writes the store at once.
     */
    fun saveVivoPurchaseConfig(cpOrderNumber: String, productInfo: String) {
        val property = PropertyManager.getInstance(VIVO_PURCHASE_CONFIG)
        property.set(cpOrderNumber, productInfo)
        property.write()
    }

    /**
     * Product info is loaded with an empty extra list, and then a missed-order query is started
     * whose results come back through missOrderEventHandler.
     */
    override fun getProductInfo(listener: IAPV4ProductInfoListener) {
        LoggerImpl.d("[HiveIAP] VivoStore getProductInfo")
        internalProductInfo("VivoStore", ArrayList(), listener)
        VivoUnionSDK.queryMissOrderResult(Configuration.chinaMarketVivoOpenId)
    }

    /**
     * Creates vivoStoreHelper and registers the missed-order handler before any check, so both
     * exist even when the market turns out to be unsupported. The listener always receives a list
     * holding VIVO_APPSTORE; only the result code shows whether setup succeeded.
     */
    override fun marketConnect(listener: IAPV4MarketInfoListener) {
        LoggerImpl.d("[HiveIAP] VivoStore marketConnect")

        vivoStoreHelper = VivoStoreHelper()
        VivoUnionSDK.registerMissOrderEventHandler(HiveCoreInitProvider.initContext, missOrderEventHandler)
        val marketList = ArrayList<IAPV4Type>()
        marketList.add(IAPV4Type.VIVO_APPSTORE)
        var throwable: ResultAPI
        if (!vivoStoreHelper.checkVivoSDKAvailable()) {
            LoggerImpl.e("[HiveIAP] VivoStore checkVivoSDKAvailable is false.")
            // Setup fails when the vivo SDK is unavailable, or with a NETWORK result when both the
            // consumable and subscription pid lists are empty.
            isInitialized = false
            throwable = ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.IAPV4NotSupportedMarket, "(VivoStore initialize not supported market)")
        } else if (market.marketPidList.isEmpty() && market.marketSubscriptionPidList.isEmpty()) {
            LoggerImpl.e("[HiveIAP] VivoStore pids is nothing.")
            isInitialized = false
            throwable = ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPV4FailMarketConnect, "(VivoStore pids is nothing)")
        } else {
            for (pid in market.marketPidList) {
                LoggerImpl.i(null, "[HiveIAP] VivoStore pid : $pid")
            }
            isInitialized = true
            throwable = ResultAPI()
        }
        listener.onIAPV4MarketInfo(throwable, marketList)
    }

    /**
     * After an Activity resumes, a missed-order query is started, but only once setup succeeded
     * and while no purchase is waiting for payResult.
     */
    override fun onResume(activity: Activity) {
        super.onResume(activity)
        if (isInitialized && !isPurchasing) {
            VivoUnionSDK.queryMissOrderResult(Configuration.chinaMarketVivoOpenId)
        }
    }

    /**
     * Rejects a new purchase while another purchase or a restore is in progress, with IN_PROGRESS
     * results that carry different codes.
     */
    override fun purchase(marketPid: String, additionalInfo :String?, listener: IAPV4PurchaseListener) {
        if (isPurchasing) {
            LoggerImpl.e("[HiveIAP] VivoStore purchase error: now Purchasing!")
            IAPV4Impl.onPurchaseFinish(ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.IAPV4InProgressPurchasing, "(VivoStore purchase error: now Purchasing!)"), null, listener)
            return
        }
        if (isRestoring) {
            LoggerImpl.e("[HiveIAP] VivoStore purchase error: now Restoring!")
            IAPV4Impl.onPurchaseFinish(ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.IAPV4InProgressRestoring, "(VivoStore purchase error: now Restoring!)"), null, listener)
            return
        }

        LoggerImpl.d("[HiveIAP] VivoStore purchase")
        internalPurchase(marketPid, additionalInfo, listener)
    }

    /**
     * Requests missed orders, then after 2000 ms on the main thread restores from whatever vivo
     * transactions are stored by then, so transactions added by handleMissOrder in that window are
     * included.
     */
    override fun restore(listener: IAPV4RestoreListener) {
        LoggerImpl.d("[HiveIAP] VivoStore restore")
        if (isPurchasing) {
            LoggerImpl.e("[HiveIAP] VivoStore restore error: now Purchasing!")
            IAPV4Impl.onRestoreFinish(ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.IAPV4InProgressPurchasing, "(VivoStore restore error: now Purchasing!)"), null, listener)
            return
        }
        if (isRestoring) {
            LoggerImpl.e("[HiveIAP] VivoStore restore error: now Restoring!")
            IAPV4Impl.onRestoreFinish(ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.IAPV4InProgressRestoring, "(VivoStore restore error: now Restoring!)"), null, listener)
            return
        }
        VivoUnionSDK.queryMissOrderResult(Configuration.chinaMarketVivoOpenId)
        // isRestoring is set only here, when at least one stored transaction belongs to
        // VIVO_APPSTORE; with none, the result is RESTORE_NOT_OWNED and the flag stays false.
        Handler(Looper.getMainLooper()).postDelayed({
            for (it in TransactionInfo.get()) {
                if (it.marketId == IAPV4Type.VIVO_APPSTORE.value) {
                    isRestoring = true
                }
            }
            if (isRestoring) {
                finishRestoreTransaction(listener)
            } else {
                LoggerImpl.i("[HiveIAP] VivoStore restore transaction is nothing")
                IAPV4Impl.onRestoreFinish(ResultAPI(ResultAPI.RESTORE_NOT_OWNED, ResultAPI.Code.IAPV4NothingToRestore, "(VivoStore RESTORE_NOT_OWNED)"), null, listener)
            }
        }, 2000)
    }


    /**
     * Completes the stored transaction for marketPid: the order is reported complete to vivo, its
     * saved product JSON is removed and the transaction is deleted even when its data is invalid.
     * Both flags are cleared on every path before the listener is called.
     */
    override fun transactionFinish(marketPid: String, listener: IAPV4TransactionFinishListener) {
        LoggerImpl.d("[HiveIAP] VivoStore transactionFinish : $marketPid")

        val transaction = TransactionInfo.get(IAPV4Type.VIVO_APPSTORE.value, marketPid)
        var throwable: ResultAPI
        var receipt: VivoStoreReceipt? = null
        if (transaction != null) {
            var purchaseInfo: VivoStorePurchaseInfo? = null
            try {
                purchaseInfo = VivoStorePurchaseInfo(transaction.receipt)
                // If the receipt JSON does not parse, this line and the removal below are skipped
                // and the result is IAPV4ResponseError.
                vivoStoreHelper.reportOrderComplete(purchaseInfo.transNo, purchaseInfo.isReOrder)
                removeVivoPurchaseConfig(purchaseInfo.cpOrderNumber)
            } catch (e: Exception) {
                LoggerImpl.w("[HiveIAP] VivoStore invalid transaction data: $e")
                purchaseInfo = null
            }

            val purchaseProduct = getProductInfo(transaction.marketPid)
            if (purchaseProduct != null && purchaseInfo != null) {
                LoggerImpl.dL("[HiveIAP] VivoStore transaction consume : $transaction")
                LoggerImpl.dR("[HiveIAP] VivoStore transaction consume : ${transaction.marketPid}")
                throwable = ResultAPI()
                receipt = VivoStoreReceipt(purchaseProduct, purchaseInfo, transaction.additionalInfo ?: "")
            } else {
                LoggerImpl.w("[HiveIAP] VivoStore invalid transaction data")
                throwable = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4ResponseError, "(VivoStore invalid response data)")
            }
            // The transaction is removed on success and on invalid data alike, so a failed finish
            // cannot be retried for the same marketPid.
            TransactionInfo.remove(transaction)
        } else {
            LoggerImpl.w("[HiveIAP] VivoStore transactionFinish consume - not owned purchase item : $marketPid")
            throwable = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4ResponseError, "(VivoStore transactionFinish - not owned purchase item : $marketPid)")
        }
        isPurchasing = false
        isRestoring = false
        IAPV4Impl.onTransactionFinish(throwable, marketPid, receipt, listener)
    }
}
