/*
 * Routes the game's in-app purchase calls to one store implementation, kept in a table keyed by
 * store type, after a shared chain of checks: SDK setup, market connection, a signed-in account
 * and an initialized selected store. Connecting fills the table, and selectedMarket, which the
 * store-selection callback sets, is what every purchase, restore, balance and finish call depends
 * on; 0 means no store is chosen, and those calls fail with IAPV4NeedMarketConnect. The on*Finish
 * methods handle purchase, restore and finish outcomes: they send purchase logs to the server
 * unless the listener is a Void wrapper, then post the game's listener to the main thread.
 * TransactionInfo persists pending transactions in Property storage so purchase can refuse a
 * product that still needs restoring, and IAPV4Market parses one store's JSON configuration.
 * Activity and SDK lifecycle events reach this object through listeners registered when it is
 * created.
 */
package com.galvivo.iapv4

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.SparseArray
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.Crypto
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.HiveKeys.KEY_currency
import com.prilerex.hivecore.HiveKeys.KEY_game_language
import com.prilerex.hivecore.HiveKeys.KEY_hiveiap_receipt
import com.prilerex.hivecore.HiveKeys.KEY_language
import com.prilerex.hivecore.HiveKeys.KEY_market_pid
import com.prilerex.hivecore.HiveKeys.KEY_original_price
import com.prilerex.hivecore.HiveKeys.KEY_price
import com.prilerex.hivecore.HiveKeys.KEY_purchase_vid
import com.prilerex.hivecore.HiveKeys.KEY_receipt_level
import com.prilerex.hivecore.HiveKeys.KEY_request_time_ms
import com.prilerex.hivecore.HiveKeys.KEY_request_type
import com.prilerex.hivecore.HiveKeys.KEY_user_id_hash
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.StringUtil
import com.prilerex.hivecore.put
import com.prilerex.hivecore.putCheck
import com.galvivo.HiveActivity
import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.ResultAPI.Code
import com.galvivo.ResultAPI.Companion.FAIL
import com.galvivo.ResultAPI.Companion.INVALID_PARAM
import com.galvivo.ResultAPI.Companion.INVALID_SESSION
import com.galvivo.ResultAPI.Companion.IN_PROGRESS
import com.galvivo.ResultAPI.Companion.MARKET_EMPTY
import com.galvivo.ResultAPI.Companion.NEED_INITIALIZE
import com.galvivo.ResultAPI.Companion.NEED_RESTORE
import com.galvivo.ResultAPI.Companion.RESPONSE_FAIL
import com.galvivo.ResultAPI.Companion.RESTORE_NOT_OWNED
import com.galvivo.ResultAPI.Companion.SUCCESS
import com.galvivo.ResultAPI.Companion.TIMEOUT
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Android
import com.galvivo.base.DataModel
import com.galvivo.base.Property
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import java.io.Serializable
import java.text.NumberFormat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object IAPV4Impl : BaseMarketAPI() {
    /**
     * Holds one store implementation per IAPV4Type value. init fills every type with
     * NotSupportMarket, so a lookup by a declared type's value finds an entry, and isExistMarket
     * treats that placeholder as absent.
     */
    internal val markets: SparseArray<BaseMarketAPI> = SparseArray()
    /**
     * Product id handed over by setPromotePurchaseMarketPid. checkPromotePurchase reports it once
     * and then clears it, so a second check gets RESTORE_NOT_OWNED.
     */
    private var promotePurchaseMarketPid: String? = null
    /**
     * Read once at the start of showMarketSelection; when it is blank the selection dialog is not
     * opened.
     */
    internal var marketSelectUrl: String? = null  // 결제수단 선택 URL
    /**
     * Set when the store-selection dialog is launched and cleared on the main thread by the
     * selection callbacks, so a second showMarketSelection while the dialog is open gets
     * IN_PROGRESS.
     */
    internal var isShowPayment = false
    /**
     * True between onPause and onResume of the tracked activity.
     */
    private var isPause: Boolean = false
    /**
     * Guards marketConnect against overlapping requests. It is set before the network call and
     * cleared in the connection callback, including when posting that callback throws.
     */
    internal var isMarketConnecting: Boolean = false

    /**
     * Store type value of the chosen store, or 0 when none is chosen. It is reset to 0 by
     * onDestroy and by a parsed store-selection reply, and each API that talks to a store tests it
     * before delegating.
     */
    var selectedMarket = 0
        internal set

    /**
     * The only store type for which the multi-finish task consumes products; any other selected
     * store gets FAIL for each pid.
     */
    private val MARKET_GOOGLE = IAPV4.IAPV4Type.GOOGLE_PLAYSTORE.value

    /**
     * 마켓 연결이 진행 중인지 확인
     */
    fun isMarketConnecting(): Boolean {
        return isMarketConnecting
    }

    /**
     * Wraps the game's listener for the market-list response, and everything runs on the handler's
     * thread. isMarketConnecting is cleared first, and a failure forwards a null list. A success
     * initializes each listed store in turn with receiptLevel and forwards each store's own
     * initialize result, so the game's listener is called once per listed store. A success with a
     * null list is forwarded unchanged.
     */
    private fun marketConnectCallback(handler: Handler, listener: IAPV4.IAPV4MarketInfoListener): IAPV4.IAPV4MarketInfoListener {
        return object: IAPV4.IAPV4MarketInfoListener {
            override fun onIAPV4MarketInfo(result: ResultAPI, marketList: ArrayList<IAPV4.IAPV4Type>?) {
                try {
                    handler.post {
                        isMarketConnecting = false
                        if(!result.isSuccess) {
                            LoggerImpl.e("[HiveIAP] onIAPV4MarketInfo : " + result + "\nmarketList : " + marketList)
                            listener.onIAPV4MarketInfo(result, null)
                            return@post
                        }
                        if(result.isSuccess && marketList != null) {
                            for (market in marketList) {
                                markets[market.value].initialize(receiptLevel, null, object : IAPV4.IAPV4MarketInfoListener {
                                    override fun onIAPV4MarketInfo(result: ResultAPI, marketList: ArrayList<IAPV4.IAPV4Type>?) {
                                        handler.post {
                                            listener.onIAPV4MarketInfo(result, marketList)
                                        }
                                    }
                                })
                            }
                        } else {
                            listener.onIAPV4MarketInfo(result, marketList)
                        }
                        LoggerImpl.d("[HiveIAP] onIAPV4MarketInfo")
                    }
                } catch (t: Throwable) {
                    LoggerImpl.w("[HiveIAP] onIAPV4MarketInfo throwable : " + t)
                    isMarketConnecting = false
                }
            }
        }
    }

    /**
     * Runs once, when the object is first accessed, so the table and lifecycle hooks exist before
     * any API call.
     */
    init {
        LoggerImpl.d("[HiveIAP] create HiveIAP")
        // Filling the table first gives markets[type.value] an entry for each declared type before
        // any store is connected.
        IAPV4.IAPV4Type.values().forEach { type ->
            markets.put(type.value, NotSupportMarket)
        }
        // Forwards HiveActivity events to the matching overrides below, which fan them out to
        // every store in the table.
        HiveActivity.registerHiveActivityLifecycleListeners(object : OnActivityLifecycle() {
            override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
                this@IAPV4Impl.onActivityResult(activity, requestCode, resultCode, data)
            }

            override fun onDestroy(activity: Activity) {
                this@IAPV4Impl.onDestroy(activity)
            }

            override fun onPause(activity: Activity) {
                this@IAPV4Impl.onPause(activity)
            }

            override fun onResume(activity: Activity) {
                this@IAPV4Impl.onResume(activity)
            }

            override fun onStart(activity: Activity) {
                this@IAPV4Impl.onStart(activity)
            }
        })
        // An SDK reset drops the persisted pending transactions and calls IAPV4LogSender.reset.
        HiveLifecycle.registerHiveLifecycleListeners(object : HiveLifecycle.HiveLifecycleListener {
            override fun onReset() {
                TransactionInfo.reset()
                IAPV4LogSender.reset()
            }
        })
    }

    /**
     * Runs the checks shared by the store APIs in a fixed order and returns the first failure.
     * Missing SDK setup gives NEED_INITIALIZE, no market connection gives RESPONSE_FAIL, and an
     * account with both vid and uid blank gives INVALID_SESSION. A selected store that is missing
     * or not initialized gives RESPONSE_FAIL. A selectedMarket of 0 passes, so callers test it
     * themselves afterwards.
     */
    private fun checkParams(api: String, listener: Any): ResultAPI {
        LoggerImpl.i("[HiveIAP] checkParams: $api")
        if (!HiveLifecycle.isSdkSetup()) {
            LoggerImpl.e("[HiveIAP] $api need auth initialize")
            return ResultAPI(NEED_INITIALIZE, Code.IAPV4NotInitialize, "[HiveIAP] $api need auth initialize")
        }

        if (!isInitialized) {
            LoggerImpl.e("[HiveIAP] $api need market initialize")
            return ResultAPI(RESPONSE_FAIL, Code.IAPV4NeedMarketConnect, "[HiveIAP] $api need market initialize")
        }

        HiveLifecycle.account.let { account ->
            if (account.vid.isNullOrBlank() && account.uid.isNullOrBlank()) {
                Logger.e("[HiveIAP] $api need login")
                return ResultAPI(INVALID_SESSION, Code.IAPV4NeedSignIn, "[HiveIAP] $api need login")
            }
        }

        if (selectedMarket != 0) {
            val market = markets[selectedMarket]
            if (market == null || !market.isInitialized) {
                LoggerImpl.e("[HiveIAP] $api need market initialize")
                return ResultAPI(RESPONSE_FAIL, Code.IAPV4NeedMarketConnect, "[HiveIAP] $api need market initialize")
            }
        }

        return ResultAPI(SUCCESS, Code.Success, "[HiveIAP] success")
    }

    /**
     * Builds one server log per receipt and hands it to IAPV4Network.purchase together with that
     * receipt. request_type is set only for REQUEST_PURCHASE, as 2 for restore and 1 otherwise.
     * original_price is added only when the product has a display string for it, and the buyer id
     * prefers vid over uid. Every key in the receipt's own purchaseLog is copied in last through
     * putCheck.
     */
    private fun sendPurchaseLog(isRestore: Boolean, api: IAPV4Network.REQUEST_NETWORK_API, vararg iapv4Receipts: IAPV4.IAPV4Receipt) {
        LoggerImpl.d("[HiveIAP] sendPurchaseLog")
        for(receipt: IAPV4.IAPV4Receipt in iapv4Receipts) {
            val json = JSONObject()
            json.put(KEY_hiveiap_receipt, receipt.hiveiapReceipt)
            json.put(KEY_price, receipt.product.price)
            if(receipt.product.displayOriginalPrice.isNotEmpty())
                json.put(KEY_original_price, receipt.product.originalPrice)
            json.put(KEY_currency, receipt.product.currency)
            if(IAPV4Network.REQUEST_NETWORK_API.REQUEST_PURCHASE == api)
                json.put(KEY_request_type, if(isRestore) 2 else 1)
            json.put(KEY_receipt_level, receipt.receiptLevel)
            json.put(KEY_request_time_ms, System.currentTimeMillis())
            json.put(KEY_purchase_vid, HiveLifecycle.account.vid ?: HiveLifecycle.account.uid)
            json.put(KEY_user_id_hash, getObfuscatedAccountId(receipt.account))
            for (key in receipt.purchaseLog.keys()) {
                json.putCheck(key, receipt.purchaseLog.get(key))
            }
            IAPV4Network.purchase(api, json, receipt)
        }
    }

    /**
     * Check failures and a missing selected store reach the listener synchronously with a null
     * pid.
     */
    fun checkPromotePurchase(listener: IAPV4.IAPV4CheckPromotePurchaseListener) {
        LoggerImpl.d("[HiveIAP] checkPromotePurchase")
        val result = checkParams("checkPromotePurchase", listener)
        if (result.isFailure) {
            listener.onIAPV4CheckPromotePurchase(result, null)
            return
        }
        if (selectedMarket == 0) {
            LoggerImpl.w("[HiveIAP] purchase no selected market")
            listener.onIAPV4CheckPromotePurchase(ResultAPI(RESPONSE_FAIL, Code.IAPV4NeedMarketConnect, "[HiveIAP] purchase need initialize, getProductInfo or showPayment API"), null)
            return
        }

        // A blank or unset pid counts as nothing to promote.
        if (promotePurchaseMarketPid.isNullOrBlank()) {
            listener.onIAPV4CheckPromotePurchase(ResultAPI(RESTORE_NOT_OWNED, Code.IAPV4PromoteMarketPidEmpty, "[HIVEIAP] Promote purchase MarketPid is empty or null"), null)
        } else {
            listener.onIAPV4CheckPromotePurchase(ResultAPI(), promotePurchaseMarketPid)
            // Cleared after reporting, so the same promoted product is handed out only once.
            promotePurchaseMarketPid = null
        }
    }

    /**
     * Converts a receipt into an analytics revenue record, or returns null when no store is
     * selected. Example: price 2.5 with currency "USD" gives amountMicros 2500000, price "2.5" and
     * formattedString "USD 2.5" under a locale whose decimal separator is a dot. NumberFormat
     * follows the device locale, so the text can differ elsewhere.
     */
    internal fun createAnalyticsRevenue(iapv4Receipt: IAPV4.IAPV4Receipt): AnalyticsImpl.AnalyticsRevenue? {
        if (selectedMarket == 0) {
            LoggerImpl.e("[HiveIAP] sendIapAnalyticsLog no selected market")
            return null
        }
        val analyticsRevenue = AnalyticsImpl.AnalyticsRevenue().apply {
            // toLong drops any fraction left after scaling; it does not round.
            amountMicros = (iapv4Receipt.product.price * 1000000L).toLong()
            currency = iapv4Receipt.product.currency
            price = NumberFormat.getInstance().format(iapv4Receipt.product.price)
            formattedString = String.format("%s %s", currency, price)
            description = iapv4Receipt.product.description
            itemCount = 1
            pid = iapv4Receipt.product.marketPid
            refId = iapv4Receipt.uniqueId
            title = iapv4Receipt.product.title
        }
        return analyticsRevenue
    }

    /**
     * Failures reach the listener synchronously with a balance of 0; otherwise the selected store
     * answers.
     */
    override fun getBalanceInfo(listener: IAPV4.IAPV4BalanceInfoListener) {
        LoggerImpl.d("[HiveIAP] getBalanceInfo")
        val result = checkParams("balance", listener)
        if (result.isFailure) {
            listener.onIAPV4Balance(result, 0)
            return
        }
        if (selectedMarket == 0) {
            LoggerImpl.w("[HiveIAP] balance no selected market")
            listener.onIAPV4Balance(ResultAPI(RESPONSE_FAIL, Code.IAPV4NeedMarketConnect, "[HiveIAP] getBalanceInfo need initialize, getProductInfo or showPayment API"), 0)
            return
        }
        markets[selectedMarket].getBalanceInfo(listener)
    }

    /**
     * Hashes the account's vid, or its uid when vid is null, with SHA-256 and returns the hex
     * text. The result is null when both ids are null or when hashing returns null.
     */
    internal fun getObfuscatedAccountId(account: HiveLifecycle.HiveAccount): String? {
        return (account.vid ?: account.uid)?.toByteArray()?.let {
            Crypto.sha256(it)?.let { hash -> with(StringUtil) { hash.toHexString() } }
        }
    }

    /**
     * The checks run on the calling background thread and report failures there directly; only the
     * store call is posted to the handler.
     */
    private fun productInfoTask(listener: IAPV4.IAPV4ProductInfoListener, handler: Handler): Runnable {
        return Runnable {
            val result = checkParams("getProductInfo", listener)
            if (result.isFailure) {
                listener.onIAPV4ProductInfo(result, null, 0)
                return@Runnable
            }
            if (selectedMarket == 0) {
                LoggerImpl.w("[HiveIAP] getProductInfo no selected market")
                listener.onIAPV4ProductInfo(ResultAPI(RESPONSE_FAIL, Code.IAPV4NeedMarketConnect, "[HiveIAP] getProductInfo need initialize, getProductInfo or showPayment API"), null, 0)
                return@Runnable
            }
            handler.post {
                LoggerImpl.d("[HiveIAP] getProductInfo")
                markets[selectedMarket].getProductInfo(listener)
            }
        }
    }

    /**
     * The checks run in a coroutine on Dispatchers.Default and the store call is posted back to
     * the main looper, so the listener can be called from either thread depending on the outcome.
     */
    override fun getProductInfo(listener: IAPV4.IAPV4ProductInfoListener) {
        LoggerImpl.d("[HiveIAP] getProductInfo")
        val handler = Handler(Looper.getMainLooper())
        CoroutineScope(Dispatchers.Default).launch {
            productInfoTask(listener, handler).run()
        }
    }

    /**
     * Same shape as productInfoTask, but for the subscription product list.
     */
    private fun subscriptionProductInfoTask(listener: IAPV4.IAPV4ProductInfoListener, handler: Handler): Runnable {
        return Runnable {
            val result = checkParams("getSubscriptionProductInfo", listener)
            if (result.isFailure) {
                listener.onIAPV4ProductInfo(result, null, 0)
                return@Runnable
            }
            if (selectedMarket == 0) {
                LoggerImpl.w("[HiveIAP] getSubscriptionProductInfo no selected market")
                listener.onIAPV4ProductInfo(ResultAPI(RESPONSE_FAIL, Code.IAPV4NeedMarketConnect, "[HiveIAP] getSubscriptionProductInfo need initialize, getProductInfo or showPayment API"), null, 0)
                return@Runnable
            }

            handler.post {
                LoggerImpl.d("[HiveIAP] getSubscriptionProductInfo")
                markets[selectedMarket].getSubscriptionProductInfo(listener)
            }
        }
    }

    /**
     * Same threading as getProductInfo: checks in the background, the store call on the main
     * looper.
     */
    override fun getSubscriptionProductInfo(listener: IAPV4.IAPV4ProductInfoListener) {
        LoggerImpl.d("[HiveIAP] getSubscriptionProductInfo")
        val handler = Handler(Looper.getMainLooper())
        CoroutineScope(Dispatchers.Default).launch {
            subscriptionProductInfoTask(listener, handler).run()
        }
    }

    /**
     * Connects to the stores by asking the server for the market list, and each early exit reaches
     * the listener through the main-thread handler. Without SDK setup it also marks the object
     * uninitialized. While a connect is pending, a second call gets IN_PROGRESS instead of
     * starting another request.
     */
    override fun marketConnect(listener: IAPV4.IAPV4MarketInfoListener) {
        LoggerImpl.d("[HiveIAP] initialize")
        val handler = Handler(Looper.getMainLooper())
        if (!HiveLifecycle.isSdkSetup()) { // auth initialize 에러 처리
            isInitialized = false
            handler.post {
                LoggerImpl.e("[HiveIAP] initialize : need auth initialize")
                // auth initialize 가 필요하다는 result.
                listener.onIAPV4MarketInfo(ResultAPI(NEED_INITIALIZE, Code.IAPV4NotInitialize, "[HiveIAP] initialize : need auth initialize"), null)
            }
            return
        } else if (isMarketConnecting) {
            handler.post {
                LoggerImpl.e("[HiveIAP] initialize : Already market connect in progress")
                listener.onIAPV4MarketInfo(ResultAPI(IN_PROGRESS, Code.IAPV4InProgressMarketConnect, "[HiveIAP] initialize : Already market connect in progress"), null)
            }
            return
        }

        // Set before the request so that a call arriving while it is pending is rejected.
        isMarketConnecting = true
        IAPV4Network.market("subscription", SubscriptionMarketCallback(handler, listener))
    }

    /**
     * Every entry in the table receives the activity result, whichever store started the activity,
     * before the base class handles it.
     */
    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        LoggerImpl.d("[HiveIAP] onActivityResult")
        for (i in 0 until markets.size()) {
            markets.valueAt(i)?.onActivityResult(activity, requestCode, resultCode, data)
        }
        super.onActivityResult(activity, requestCode, resultCode, data)
    }

    /**
     * After every store is torn down, the selection and connection state are cleared, so the game
     * must connect again before any store call passes checkParams.
     */
    override fun onDestroy(activity: Activity) {
        LoggerImpl.d("[HiveIAP] destroy")
        for (i in 0 until markets.size()) {
            markets.valueAt(i)?.onDestroy(activity)
        }
        selectedMarket = 0
        isInitialized = false
        super.onDestroy(activity)
    }

    /**
     * isPause is set even without a connection; stores are paused only once initialized.
     */
    override fun onPause(activity: Activity) {
        isPause = true
        if (isInitialized) {
            LoggerImpl.d("[HiveIAP] pause")
            for (i in 0 until markets.size()) {
                markets.valueAt(i)?.onPause(activity)
            }
        }
        super.onPause(activity)
    }

    /**
     * Sends a REQUEST_PURCHASE log on success with a receipt unless the listener is a
     * VoidPurchaseListener, then posts the listener call to the main looper. Every failure
     * detected inside purchase goes through here, so the game hears of it on a later main-thread
     * turn.
     */
    fun onPurchaseFinish(result: ResultAPI, iapv4Receipt: IAPV4.IAPV4Receipt?, listener: IAPV4.IAPV4PurchaseListener?) {
        LoggerImpl.dL("[HiveIAP] onPurchaseFinish \nResultAPI: $result\nIAPV4Receipt: $iapv4Receipt")
        // Repeats the message without the receipt text.
        LoggerImpl.dR("[HiveIAP] onPurchaseFinish \nResultAPI: $result\nIAPV4Receipt: ")
        if(result.isSuccess && iapv4Receipt != null && listener !is BaseMarketAPI.VoidPurchaseListener) {
            sendPurchaseLog(false, IAPV4Network.REQUEST_NETWORK_API.REQUEST_PURCHASE, iapv4Receipt)
        }
        Handler(Looper.getMainLooper()).post {
            listener?.onIAPV4Purchase(result, iapv4Receipt)
        }
    }

    /**
     * Restore counterpart: a successful list is logged with request_type 2, with all receipts sent
     * through one sendPurchaseLog call. A success with a null list sends nothing.
     */
    fun onRestoreFinish(result: ResultAPI, iapv4ReceiptList: ArrayList<IAPV4.IAPV4Receipt>?, listener: IAPV4.IAPV4RestoreListener?) {
        LoggerImpl.d("[HiveIAP] onRestoreFinish: ${result}")
        if(result.isSuccess && iapv4ReceiptList != null && listener !is BaseMarketAPI.VoidRestoreListener) {
            sendPurchaseLog(true, IAPV4Network.REQUEST_NETWORK_API.REQUEST_PURCHASE, *iapv4ReceiptList.toTypedArray())
        }
        Handler(Looper.getMainLooper()).post {
            listener?.onIAPV4Restore(result, iapv4ReceiptList)
        }
    }

    override fun onResume(activity: Activity) {
        // super runs first here, while onPause calls it last.
        super.onResume(activity)
        isPause = false
        if (isInitialized) {
            LoggerImpl.d("[HiveIAP] resume")
            for (i in 0 until markets.size()) {
                markets.valueAt(i)?.onResume(activity)
            }
        }
    }

    /**
     * Starts IAPV4LogSender.doWork only after a market connection.
     */
    fun onStart(activity: Activity) {
        if (isInitialized) {
            IAPV4LogSender.doWork()
        }
    }

    /**
     * Logged as REQUEST_POST_PURCHASE, so the log carries no request_type field.
     */
    fun onTransactionFinish(result: ResultAPI, marketPid: String, iapv4Receipt: IAPV4.IAPV4Receipt?, listener: IAPV4.IAPV4TransactionFinishListener?) {
        LoggerImpl.d("[HiveIAP] onTransactionFinish : $result\nmarketPid : $marketPid\niapv4Receipt : $iapv4Receipt")
        if(result.isSuccess && iapv4Receipt != null && listener !is BaseMarketAPI.VoidTransactionFinishListener) {
            sendPurchaseLog(false, IAPV4Network.REQUEST_NETWORK_API.REQUEST_POST_PURCHASE, iapv4Receipt)
        }
        Handler(Looper.getMainLooper()).post {
            listener?.onIAPV4TransactionFinish(result, marketPid)
        }
    }

    fun onTransactionMultiFinish(resultList: ArrayList<ResultAPI>, marketPidList: ArrayList<String>, iapv4ReceiptList: ArrayList<IAPV4.IAPV4Receipt?>, listener: IAPV4.IAPV4TransactionMultiFinishListener?) {
        // 실제 데이터 array size 가 더 작을 수 있으므로 예외처리 한다.
        LoggerImpl.d("[HiveIAP] onTransactionMultiFinish")
        // The loop is driven by resultList. Example: three results with two pids makes index 2
        // throw IndexOutOfBoundsException, which the catch logs, while indexes 0 and 1 are still
        // logged.
        for (i in 0 until resultList.size) {
            try {
                val result = resultList[i]
                val marketPid = marketPidList[i]
                val iapv4Receipt = iapv4ReceiptList[i]
                LoggerImpl.dL("\n[HiveIAP] onTransactionMultiFinish [$i] : \nresult : $result\nmarketPid : $marketPid\niapv4Receipt : $iapv4Receipt")
                LoggerImpl.dR("\n[HiveIAP] onTransactionMultiFinish [$i] : \nresult : $result\nmarketPid : $marketPid\niapv4Receipt : ")
                if(result.isSuccess && iapv4Receipt != null) {
                    sendPurchaseLog(false, IAPV4Network.REQUEST_NETWORK_API.REQUEST_POST_PURCHASE, iapv4Receipt)
                }
            } catch(e: Exception) {
                LoggerImpl.w("[HiveIAP] onTransactionMultiFinish exception : $e")
                e.printStackTrace()
            }
        }
        // The listener receives the lists exactly as passed in, including items that were not
        // logged.
        Handler(Looper.getMainLooper()).post {
            listener?.onIAPV4TransactionMultiFinish(resultList, marketPidList)
        }
    }

    @Synchronized
    override fun purchase(marketPid: String, additionalInfo: String?, listener: IAPV4.IAPV4PurchaseListener) {
        LoggerImpl.dL("[HiveIAP] purchase marketPid: $marketPid, additionalInfo: $additionalInfo")
        LoggerImpl.dR("[HiveIAP] purchase marketPid: $marketPid, additionalInfo: ")

        // initialize, 로그인, 마켓 체크
        val result = checkParams("purchase", listener)
        if (result.isFailure) {
            onPurchaseFinish(result, null, listener)
            return
        }

        // marketPid empty 체크
        if(marketPid.isBlank()) {
            LoggerImpl.e("[HiveIAP] purchase marketPid is empty")
            onPurchaseFinish(ResultAPI(INVALID_PARAM, Code.IAPV4EmptyParamMarketPID, "[HiveIAP] purchase need marketPid"), null, listener)
            return
        }

        // 선택된 마켓 체크
        if (selectedMarket == 0) {
            LoggerImpl.w("[HiveIAP] purchase no selected market")
            onPurchaseFinish(ResultAPI(RESPONSE_FAIL, Code.IAPV4NeedMarketConnect, "[HiveIAP] purchase need initialize, getProductInfo or showPayment API"), null, listener)
            return
        }

        // product list 에 해당 marketPid 가 있는지 체크
        val product = markets[selectedMarket].getProductInfo(marketPid)
        // The product must already be in the selected store's loaded list, from getProductInfo;
        // otherwise INVALID_PARAM.
        if(product == null) {
            LoggerImpl.e("[HiveIAP] purchase check error: need product info for marketPid: $marketPid")
            onPurchaseFinish(ResultAPI(INVALID_PARAM, Code.IAPV4ProductNotExist, "[HiveIAP] purchase check error: need product info for marketPid: $marketPid"), null, listener)
            return
        }

        // 프리젠테이션 로그
        val json = JSONObject().apply {
            try {
                put(KEY_market_pid, marketPid)
                put(KEY_price, product.price)
                put(KEY_currency, product.currency)
                put(KEY_request_time_ms, System.currentTimeMillis())
            } catch (e: JSONException) {
                LoggerImpl.e("[HiveIAP] purchase marketPid error")
                onPurchaseFinish(ResultAPI(INVALID_PARAM, Code.IAPV4PurchaseParamJsonException, "[HiveIAP] purchase marketPid error: $marketPid"), null, listener)
                // Because apply is inline, this return leaves purchase itself, and neither the
                // presentation log nor the store call follows.
                return
            }
        }

        // A stored transaction for the same store and product, compared by marketId and marketPid,
        // must be restored first, so the purchase is refused with NEED_RESTORE.
        if (TransactionInfo.isContains(selectedMarket, marketPid)) {
            LoggerImpl.i("[HiveIAP] purchase transaction market id: ${IAPV4.IAPV4Type.findValue(selectedMarket)}")
            onPurchaseFinish(ResultAPI(NEED_RESTORE, Code.IAPV4NeedRestore, "[HiveIAP] purchase need restore, market id: ${IAPV4.IAPV4Type.findValue(selectedMarket)}"), null, listener)
            return
        }

        if(listener !is BaseMarketAPI.VoidPurchaseListener) { // VoidPurchase 는 프리젠테이션 로그를 보내지 않음
            IAPV4Network.purchase(IAPV4Network.REQUEST_NETWORK_API.REQUEST_PRE_PURCHASE, json)
        }
        // The store reports its outcome later; this method does nothing more itself.
        markets[selectedMarket].purchase(marketPid, additionalInfo, listener)
    }

    /**
     * Same checks and order as purchase. oldMarketPid is passed through unchecked and may be null,
     * and the presentation log here is sent for every listener, Void wrappers included.
     */
    @Synchronized
    override fun purchaseSubscriptionUpdate(marketPid: String, oldMarketPid: String?, additionalInfo: String?, listener: IAPV4.IAPV4PurchaseListener) {
        LoggerImpl.dL("[HiveIAP] purchaseSubscriptionUpdate marketPid: $marketPid, additionalInfo: $additionalInfo")
        LoggerImpl.dR("[HiveIAP] purchaseSubscriptionUpdate marketPid: $marketPid, additionalInfo: ")

        // initialize, 로그인, 마켓 체크
        val result = checkParams("purchaseSubscriptionUpdate", listener)
        if (result.isFailure) {
            onPurchaseFinish(result, null, listener)
            return
        }

        // marketPid empty 체크
        if(marketPid.isBlank()) {
            LoggerImpl.e("[HiveIAP] purchaseSubscriptionUpdate marketPid is empty")
            onPurchaseFinish(ResultAPI(INVALID_PARAM, Code.IAPV4EmptyParamMarketPID, "[HiveIAP] purchase need marketPid"), null, listener)
            return
        }

        // 선택된 마켓 체크
        if (selectedMarket == 0) {
            LoggerImpl.w("[HiveIAP] purchaseSubscriptionUpdate no selected market")
            onPurchaseFinish(ResultAPI(RESPONSE_FAIL, Code.IAPV4NeedMarketConnect, "[HiveIAP] purchase need initialize, getProductInfo or showPayment API"), null, listener)
            return
        }

        // product list 에 해당 marketPid 가 있는지 체크
        val product = markets[selectedMarket].getProductInfo(marketPid)
        if(product == null) {
            LoggerImpl.e("[HiveIAP] purchaseSubscriptionUpdate check error: need product info for marketPid: $marketPid")
            onPurchaseFinish(ResultAPI(INVALID_PARAM, Code.IAPV4ProductNotExist, "[HiveIAP] purchase check error: need product info for marketPid: $marketPid"), null, listener)
            return
        }

        // 프리젠테이션 로그
        val json = JSONObject().apply {
            try {
                put(KEY_market_pid, marketPid)
                put(KEY_price, product.price)
                put(KEY_currency, product.currency)
                put(KEY_request_time_ms, System.currentTimeMillis())
            } catch (e: JSONException) {
                LoggerImpl.e("[HiveIAP] purchaseSubscriptionUpdate marketPid error")
                onPurchaseFinish(ResultAPI(INVALID_PARAM, Code.IAPV4PurchaseParamJsonException, "[HiveIAP] purchase marketPid error: $marketPid"), null, listener)
                // Leaves purchaseSubscriptionUpdate itself, as in purchase.
                return
            }
        }

        if (TransactionInfo.isContains(selectedMarket, marketPid)) {
            LoggerImpl.i("[HiveIAP] purchaseSubscriptionUpdate transaction market id: ${IAPV4.IAPV4Type.findValue(selectedMarket)}")
            onPurchaseFinish(ResultAPI(NEED_RESTORE, Code.IAPV4NeedRestore, "[HiveIAP] purchase need restore, market id: ${IAPV4.IAPV4Type.findValue(selectedMarket)}"), null, listener)
            return
        }

        IAPV4Network.purchase(IAPV4Network.REQUEST_NETWORK_API.REQUEST_PRE_PURCHASE, json)
        markets[selectedMarket].purchaseSubscriptionUpdate(marketPid, oldMarketPid, additionalInfo, listener)
    }

    /**
     * If the selected store has not loaded its consumable product list yet, the list is fetched
     * first and restoreCallback then starts the restore; otherwise restore goes straight to the
     * store. Failures go through onRestoreFinish, so the listener is posted to the main thread.
     */
    @Synchronized
    override fun restore(listener: IAPV4.IAPV4RestoreListener) {
        LoggerImpl.d("[HiveIAP] restore")
        val result = checkParams("restore", listener)
        if (result.isFailure) {
            onRestoreFinish(result, null, listener)
            return
        }
        if (selectedMarket == 0) {
            LoggerImpl.w("[HiveIAP] restore no selected market")
            onRestoreFinish(ResultAPI(RESPONSE_FAIL, Code.IAPV4NeedMarketConnect, "[HiveIAP] restore need initialize, getProductInfo or showPayment API"), null, listener)
        } else {
            if(!markets[selectedMarket].isGetConsumableProductList()) {
                LoggerImpl.w("[HiveIAP] restore product list is empty. try internal getProductInfo().")
                markets[selectedMarket].getProductInfo(restoreCallback(listener))
            } else {
                markets[selectedMarket].restore(listener)
            }
        }
    }

    /**
     * Same as restore, but it gates on the subscription product list and restores subscriptions.
     */
    @Synchronized
    override fun restoreSubscription(listener: IAPV4.IAPV4RestoreListener) {
        LoggerImpl.d("[HiveIAP] restoreSubscription")
        val result = checkParams("restoreSubscription", listener)
        if (result.isFailure) {
            onRestoreFinish(result, null, listener)
            return
        }
        if (selectedMarket == 0) {
            LoggerImpl.w("[HiveIAP] restoreSubscription no selected market")
            onRestoreFinish(ResultAPI(RESPONSE_FAIL, Code.IAPV4NeedMarketConnect, "[HiveIAP] restore need initialize, getProductInfo or showPayment API"), null, listener)
        } else {
            if(!markets[selectedMarket].isGetSubscriptionProductList()) {
                LoggerImpl.w("[HiveIAP] restoreSubscription product list is empty. try internal getProductInfo().")
                markets[selectedMarket].getSubscriptionProductInfo(restoreSubscriptionCallback(listener))
            } else {
                markets[selectedMarket].restoreSubscription(listener)
            }
        }
    }

    /**
     * Starts the restore only when the internal product fetch succeeded with at least one product.
     * Example: success with an empty list finishes the restore with that success result and a null
     * receipt list, so no restore log is sent. The store used is whichever is selected when the
     * callback runs.
     */
    private fun restoreCallback(listener: IAPV4.IAPV4RestoreListener) : IAPV4.IAPV4ProductInfoListener {
        return object : IAPV4.IAPV4ProductInfoListener {
            override fun onIAPV4ProductInfo(result: ResultAPI, listProduct: ArrayList<IAPV4.IAPV4Product>?, balance: Int) {
                if(result.isSuccess && !listProduct.isNullOrEmpty())
                    markets[selectedMarket].restore(listener)
                else
                    onRestoreFinish(result, null, listener)
            }
        }
    }

    /**
     * Same rule as restoreCallback, applied to the subscription product list.
     */
    private fun restoreSubscriptionCallback(listener: IAPV4.IAPV4RestoreListener) : IAPV4.IAPV4ProductInfoListener {
        return object : IAPV4.IAPV4ProductInfoListener {
            override fun onIAPV4ProductInfo(result: ResultAPI, listProduct: ArrayList<IAPV4.IAPV4Product>?, balance: Int) {
                if(result.isSuccess && !listProduct.isNullOrEmpty())
                    markets[selectedMarket].restoreSubscription(listener)
                else
                    onRestoreFinish(result, null, listener)
            }
        }
    }

    /**
     * A type counts as an existing market once a store other than NotSupportMarket is kept for it.
     */
    internal fun isExistMarket(iapV4Type: IAPV4.IAPV4Type): Boolean {
        val market = markets[iapV4Type.value]
        return market != null && market !== NotSupportMarket
    }

    /**
     * Overwrites any pid not yet picked up by checkPromotePurchase.
     */
    fun setPromotePurchaseMarketPid(marketPID: String) {
        LoggerImpl.w("[HiveIAP] SetPromotePurchaseMarketpid : $marketPID")
        promotePurchaseMarketPid = marketPID
    }

    /**
     * Failures reach the listener synchronously with a balance of 0; otherwise the selected
     * store's showCharge takes over.
     */
    override fun showCharge(listener: IAPV4.IAPV4BalanceInfoListener) {
        LoggerImpl.d("[HiveIAP] showCharge")
        // init, 로그인 체크
        val resultAPI = checkParams("showCharge", listener)
        if (resultAPI.isFailure) {
            listener.onIAPV4Balance(resultAPI, 0)
            return
        }
        if (selectedMarket == 0) {
            LoggerImpl.w("[HiveIAP] showCharge no selected market")
            listener.onIAPV4Balance(ResultAPI(RESPONSE_FAIL, Code.IAPV4NeedMarketConnect, "[HiveIAP] showCharge need initialize, getProductInfo or showPayment API"), 0)
            return
        }
        markets[selectedMarket].showCharge(listener)
    }

    /**
     * This does not run checkParams, so no login is needed. With a selected market and no
     * selection URL, the current market is returned as a success and nothing is shown.
     * isShowPayment blocks a second dialog and is cleared only by MarketSelectionSchemeHandler.
     */
    override fun showMarketSelection(listener: IAPV4.IAPV4MarketInfoListener) {
        LoggerImpl.d("[HiveIAP] showMarketSelection")
        // Copied once, so the checks and the dialog use the same URL even if marketSelectUrl
        // changes meanwhile.
        val selectUrl = marketSelectUrl

        // initialize 체크
        if (!isInitialized) {
            // initialize 필요
            LoggerImpl.e("[HiveIAP] showMarketSelection need initialize")
            listener.onIAPV4MarketInfo(ResultAPI(RESPONSE_FAIL, Code.IAPV4NeedMarketConnect, "[HiveIAP] showMarketSelection need initialize"), null)
            return
        }

        // 선택한 마켓이 있는지 체크
        if (selectedMarket != 0 && selectUrl.isNullOrBlank()) {
            LoggerImpl.i("[HiveIAP] showMarketSelection auto selected: ${selectedMarket}")
            listener.onIAPV4MarketInfo(ResultAPI(SUCCESS, Code.Success, "success"), arrayListOf(IAPV4.IAPV4Type.findValue(selectedMarket)))
            return
        }

        if (selectUrl.isNullOrBlank()) {
            listener.onIAPV4MarketInfo(ResultAPI(RESPONSE_FAIL, Code.IAPV4EmptyMarketURL, "Market selection URL is empty or null"), null)
            return
        }

        if (isShowPayment) {
            listener.onIAPV4MarketInfo(ResultAPI(IN_PROGRESS, Code.IAPV4InProgressMarketSelect, "ShowPayment is already in progress"), null)
            return
        }
        // Set before posting, so a second call made before the dialog appears is already rejected.
        isShowPayment = true

        // Market Selection Webview Params json
        val gameLanguage: String = Configuration.gameLanguage.let {
            if (it.isBlank()) ""
            else it
        }
        val language: String = Android.getLanguage().let {
            if (it.isNullOrBlank()) ""
            else it
        }

        val json = JSONObject().apply {
            try {
                put(KEY_game_language, gameLanguage)
                put(KEY_language, language)
            } catch (e: JSONException) {
                LoggerImpl.w("[HiveIAP] showPayment create param failed, json exception. : $e")
            }
        }

        val jsonParams = json.toString()

        val handler = Handler(Looper.getMainLooper())
        // The dialog is opened on the main thread inside a HiveUiActivity launched over the most
        // recent activity, with an extra asking for a clear background.
        handler.post {
            val intent = Intent().apply {
                putExtra("hive_ui_clear_background", true)
            }
            HiveUiActivity.launch(HiveActivity.recentActivity, intent, object: OnActivityLifecycle() {
                lateinit var dialog: IAPWebViewDialog

                // The dialog needs the new activity, so it is built here. Its outcome goes to
                // MarketSelectionSchemeHandler with the same handler and listener.
                override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                    super.onCreate(activity, savedInstanceState)
                    dialog =
                        IAPWebViewDialog(activity, IAPWebViewDialog.ACTION_TYPE.ACTION_PAYMENT, selectUrl, jsonParams, MarketSelectionSchemeHandler(handler, listener))
                    dialog.show()
                }

                override fun onDestroy(activity: Activity) {
                    // Dismissing the dialog before its host activity is destroyed avoids Android's
                    // leaked-window error; this is skipped when isCalledFinish is set.
                    if (!isCalledFinish) {
                        dialog.dismiss()
                    }
                    super.onDestroy(activity)
                }
            })
        }
    }

    /**
     * Dialog callback that turns the web page's reply into a selected store. Both paths clear
     * isShowPayment on the handler thread before reporting.
     */
    private fun marketSelectionCallback(handler: Handler, listener: IAPV4.IAPV4MarketInfoListener): IAPWebViewDialog.Callback {
        return object : IAPWebViewDialog.Callback {
            override fun onComplete(data: String?) {
                handler.post {
                    isShowPayment = false
                    LoggerImpl.d("[HiveIAP] showMarketSelection onComplete")
                    // 마켓 선택 창에서 선택한 마켓이 없습니다. 즉 마켓선택버튼으로 선택한 마켓이 없는 경우 임의의 마켓을 선택하도록 한다.
                    if (data.isNullOrBlank()) {
                        // market list 에 대해서 가장 먼저 사용 가능한 마켓을 선택해두도록 한다.
                        val list: ArrayList<IAPV4.IAPV4Type> = ArrayList()
                        for (iapV4Type in IAPV4.IAPV4Type.values()) {
                            if (isExistMarket(iapV4Type)) {
                                list.add(iapV4Type)
                            }
                        }
                        // Even after a store is picked this way, the result code is MARKET_EMPTY;
                        // the candidate list is passed along so the game can see what was chosen.
                        if(list.isNotEmpty()) {
                            selectedMarket = list[0].value
                            listener.onIAPV4MarketInfo(ResultAPI(MARKET_EMPTY, Code.IAPV4EmptyMarketToSelect, "ShowMarketList is empty or null"), list)
                        } else {
                            listener.onIAPV4MarketInfo(ResultAPI(MARKET_EMPTY, Code.IAPV4EmptyMarketToSelect, "ShowMarketList is empty or null"), null)
                        }
                        return@post
                    }

                    // 선택한 마켓 파싱
                    var marketData = ""
                    val list: ArrayList<IAPV4.IAPV4Type> = ArrayList()
                    try {
                        // The expected reply has a status equal to HiveKeys.CODE_SUCCESS and a
                        // data array of objects, each with a market_id. Example: ids for types X,
                        // X and Y give the list [X, Y]. Ids that findValue maps to NOT_SELECTED
                        // are dropped, and duplicates are kept once, in reply order.
                        val json = JSONObject(data)
                        val status = json.optInt("status")
                        if (HiveKeys.CODE_SUCCESS == status) {
                            // A missing data array throws here and ends in the catch below as
                            // MARKET_EMPTY.
                            val jsonArray = json.optJSONArray("data")!!
                            for (i in 0 until jsonArray.length()) {
                                val jsonObject: JSONObject = jsonArray.getJSONObject(i)
                                val value: Int = jsonObject.getInt("market_id")
                                val marketType: IAPV4.IAPV4Type = IAPV4.IAPV4Type.findValue(value)
                                if (IAPV4.IAPV4Type.NOT_SELECTED == marketType) {
                                    Logger.w("[HIVEIAP] Unknown market type. please add market type in IAPV4.kt")
                                } else {
                                    if (list.contains(marketType)) {
                                        Logger.w("[HIVEIAP] Duplicated market type. Ignored $marketType")
                                    } else {
                                        list.add(marketType)
                                    }
                                }
                            }

                            // 마켓 선택창에서 X 버튼을 누르고 팝업을 닫을 경우 제외하고는 마켓 선택 효과가 일회성이기에 마켓 리스트 없애도록 한다.
                            markets[selectedMarket].clearProductList()
                            // From here until the chosen store finishes initializing, no store is
                            // selected, so store APIs fail with IAPV4NeedMarketConnect.
                            selectedMarket = 0
                        } else { // 결제수단 선택 에러
                            listener.onIAPV4MarketInfo(ResultAPI(MARKET_EMPTY, Code.IAPV4EmptyMarketToSelect, "ShowMarketList is empty or null"), null)
                            return@post
                        }
                        // The chosen store's initialize receives this raw data array text, not the
                        // parsed list.
                        val jsonArray = json.optJSONArray("data")
                        if (jsonArray != null && jsonArray.length() > 0) {
                            marketData = json.optString("data")
                        }
                    } catch (e: java.lang.Exception) {
                        // Any parse error, such as a missing market_id, is reported as
                        // MARKET_EMPTY with no list.
                        listener.onIAPV4MarketInfo(ResultAPI(MARKET_EMPTY, Code.IAPV4EmptyMarketToSelect, "ShowMarketList is empty or null"), null)
                        return@post
                    }

                    if(list.isEmpty()) {// 일단은 나오지않을 경우 - shwolist 가 비었을경우
                        listener.onIAPV4MarketInfo(ResultAPI(MARKET_EMPTY, Code.IAPV4EmptyMarketToSelect, "ShowMarketList is empty or null"), null)
                    } else {
                        // Only the first store in the reply is initialized. Whatever its
                        // initialize reports, the callback then selects it and reports SUCCESS
                        // with the full parsed list.
                        markets[list[0].value].initialize(receiptLevel, marketData, object: IAPV4.IAPV4MarketInfoListener {
                            override fun onIAPV4MarketInfo(result: ResultAPI, marketList: ArrayList<IAPV4.IAPV4Type>?) {
                                handler.post {
                                    selectedMarket = list[0].value
                                    listener.onIAPV4MarketInfo(ResultAPI(SUCCESS, Code.Success, "success"), list)
                                }
                            }
                        })
                    }
                }
            }

            /**
             * A web view error also clears isShowPayment and reports RESPONSE_FAIL with no list.
             */
            override fun onException(resultCode: Int, msg: String?) {
                handler.post {
                    isShowPayment = false
                    LoggerImpl.d("[HiveIAP] showMarketSelection onError")
                    listener.onIAPV4MarketInfo(ResultAPI(RESPONSE_FAIL, Code.IAPV4EmptyMarketToSelect, "ShowMarketList is empty or null"), null)
                }
            }
        }
    }

    /**
     * Failures reach the listener directly on the calling thread, not posted. A blank pid gives
     * INVALID_PARAM with the pid echoed back; finish logging happens later in onTransactionFinish.
     */
    @Synchronized
    override fun transactionFinish(marketPid: String, listener: IAPV4.IAPV4TransactionFinishListener) {
        LoggerImpl.d("[HiveIAP] transactionFinish marketPid: $marketPid")
        val result = checkParams("transactionFinish", listener)
        if (result.isFailure) {
            listener.onIAPV4TransactionFinish(result, marketPid)
            return
        }
        if(marketPid.isBlank()) {
            LoggerImpl.e("[HiveIAP] transactionFinish marketPid is empty")
            listener.onIAPV4TransactionFinish(ResultAPI(INVALID_PARAM, Code.IAPV4FinishMarketPidEmpty, "[HiveIAP] transactionFinish need marketPid"), marketPid)
            return
        }
        if (selectedMarket == 0) {
            LoggerImpl.w("[HiveIAP] transactionFinish no selected market")
            listener.onIAPV4TransactionFinish(ResultAPI(RESPONSE_FAIL, Code.IAPV4NeedMarketConnect, "[HiveIAP] transactionFinish need initialize, productInfo or showPayment API"), marketPid)
        } else {
            markets[selectedMarket].transactionFinish(marketPid, listener)
        }
    }

    /**
     * Result list lengths differ by case. A check failure repeats the same result once per pid,
     * but an empty pid list or no selected store yields a one-element list. Store work runs
     * through Android.executeAsync with 30_000, and the trailing block reports TIMEOUT once per
     * pid.
     */
    @Synchronized
    override fun transactionMultiFinish(marketPidList: ArrayList<String>, listener: IAPV4.IAPV4TransactionMultiFinishListener) {
        LoggerImpl.d("[HiveIAP] transactionMultiFinish")
        val result = checkParams("transactionMultiFinish", listener)
        if (result.isFailure) {
            ArrayList<ResultAPI>().run {
                marketPidList.forEach { _ ->
                    this.add(result)
                }
                listener.onIAPV4TransactionMultiFinish(this, marketPidList)
            }
            return
        }
        if(marketPidList.isEmpty()) {
            LoggerImpl.e("[HiveIAP] transactionMultiFinish marketPid is empty")
            listener.onIAPV4TransactionMultiFinish(ArrayList<ResultAPI>().run {
                this.add(ResultAPI(INVALID_PARAM, Code.IAPV4FinishMarketPidEmpty, "[HiveIAP] transactionMultiFinish need marketPid"))
                return@run this
            }, marketPidList)
            return
        }
        if (selectedMarket == 0) {
            LoggerImpl.w("[HiveIAP] transactionMultiFinish no selected market")
            listener.onIAPV4TransactionMultiFinish(ArrayList<ResultAPI>().run {
                this.add(ResultAPI(RESPONSE_FAIL, Code.IAPV4NeedMarketConnect, "[HiveIAP] transactionMultiFinish need initialize, productInfo or showPayment API"))
                return@run this
            }, marketPidList)
        } else {
            Android.executeAsync(TransactionMultiFinishTask(marketPidList, listener), 30_000) {
                listener.onIAPV4TransactionMultiFinish(ArrayList<ResultAPI>().run {
                    marketPidList.forEach { _ ->
                        this.add(ResultAPI(TIMEOUT, Code.IAPV4ResponseError))
                    }
                    return@run this
                }, marketPidList)
            }
        }
    }

    /**
     * For the Google store, the results consumeMulti delivers are appended to the list that is
     * then handed to the listener. Any other store yields FAIL for each pid.
     */
    private fun transactionMultiFinishTask(marketPidList: ArrayList<String>, listener: IAPV4.IAPV4TransactionMultiFinishListener) = Runnable {
        listener.onIAPV4TransactionMultiFinish(ArrayList<ResultAPI>().apply {
            if (selectedMarket != MARKET_GOOGLE) {
                marketPidList.forEach { _ ->
                    this.add(ResultAPI(FAIL, Code.Fail))
                }
            } else {
                (markets[selectedMarket] as IAPV4GoogleMarketAPI).consumeMulti(marketPidList, object: IAPV4.IAPV4ConsumeMultiListener {
                    override fun onIAPV4ConsumeMulti(resultList: List<ResultAPI>) {
                        this@apply.addAll(resultList)
                    }
                })
            }
        }, marketPidList)
    }


    /**
     * Wraps the listener in VoidPurchaseListener with isVoid set, so purchase skips the
     * presentation log and onPurchaseFinish skips the purchase log. Calling the synchronized
     * purchase from here works because a JVM monitor is reentrant for the thread already holding
     * it.
     */
    @Synchronized
    fun voidPurchase(marketPid: String, additionalInfo: String?, listener: IAPV4.IAPV4PurchaseListener) {
        LoggerImpl.d("[HiveIAP] voidPurchase marketPid: $marketPid, additionalInfo: $additionalInfo")
        purchase(marketPid, additionalInfo, BaseMarketAPI.VoidPurchaseListener(listener).apply { this.isVoid = true })
    }

    /**
     * The VoidRestoreListener wrapper makes onRestoreFinish skip the restore log while the game's
     * listener still gets the result.
     */
    @Synchronized
    fun voidRestore(listener: IAPV4.IAPV4RestoreListener) {
        LoggerImpl.d("[HiveIAP] voidRestore")
        restore(BaseMarketAPI.VoidRestoreListener(listener).apply { this.isVoid = true })
    }

    /**
     * The VoidTransactionFinishListener wrapper makes onTransactionFinish skip the
     * REQUEST_POST_PURCHASE log.
     */
    @Synchronized
    fun voidTransactionFinish(marketPid: String, listener: IAPV4.IAPV4TransactionFinishListener) {
        LoggerImpl.d("[HiveIAP] voidTransactionFinish marketPid: $marketPid")
        transactionFinish(marketPid, BaseMarketAPI.VoidTransactionFinishListener(listener).apply { this.isVoid = true })
    }

    /**
     * Keeps pending transactions in one list shared through the companion and persisted as
     * serialized text under the Property key "iapv4.purchase_transaction_info". Every accessor
     * reloads from storage when the in-memory list is empty, and every change that alters the list
     * writes it back.
     */
    class TransactionInfo : DataModel() {
        companion object {
            /**
             * Filled on first access to the companion; load() also assigns this field itself.
             */
            private var transactions: ArrayList<Transaction> = load()

            /**
             * Falls back to an empty list when nothing is stored or when deserializing the stored
             * text throws.
             */
            private fun load(): ArrayList<Transaction> {
                val data: String? = Property.INSTANCE.getValue("iapv4.purchase_transaction_info")
                if(data.isNullOrBlank()) {
                    transactions = arrayListOf()
                } else {
                    try {
                        transactions = Android.deserialize(data) as ArrayList<Transaction>
                    } catch (e: Exception) {
                        LoggerImpl.w("[HiveIAP] Transaction load failed. $e")
                        transactions = arrayListOf()
                    }
                }
                return transactions
            }

            /**
             * Writes and flushes only when serialization yields non-blank text, and returns that
             * text.
             */
            private fun save(): String? {
                val data: String? = Android.serialize(transactions)
                if (!data.isNullOrBlank()) {
                    Property.INSTANCE.setValue("iapv4.purchase_transaction_info", data)
                    Property.INSTANCE.writeProperties()
                }
                return data
            }

            /**
             * There is no duplicate check: adding the same market and pid twice keeps both, and
             * get, isContains and remove then act on the first.
             */
            fun add(transaction: Transaction) {
                if (transactions.isEmpty()) {
                    load()
                }

                transactions.add(transaction)
                save()
            }

            /**
             * The probe object is compared through Transaction.equals, so only marketId and
             * marketPid matter. Example: get(X, "p1") finds a stored (X, "p1") whatever its
             * serverId or receipt, and returns the stored object with those fields.
             */
            fun get(marketId: Int, marketPid: String): Transaction? {
                val transaction = Transaction(marketId, marketPid)
                if(transactions.isEmpty()) {
                    load()
                }
                val idx = transactions.indexOf(transaction)
                return if (idx < 0) null else transactions[idx]
            }

            /**
             * Returns the live list itself, so a caller's changes are persisted only by the next
             * add or remove that saves.
             */
            fun get(): ArrayList<Transaction> {
                if(transactions.isEmpty()) {
                    load()
                }
                return transactions
            }

            fun isContains(marketId: Int, marketPid: String): Boolean {
                val transaction = Transaction(marketId, marketPid)
                if(transactions.isEmpty()) {
                    load()
                }
                return transactions.contains(transaction)
            }

            /**
             * Saves only when an entry was actually removed.
             */
            fun remove(marketId: Int, marketPid: String) {
                val transaction = Transaction(marketId, marketPid)
                if(transactions.isEmpty()) {
                    load()
                }

                if(transactions.remove(transaction)) {
                    save()
                }
            }

            fun remove(transaction: Transaction) {
                if(transactions.isEmpty()) {
                    load()
                }
                if (transactions.remove(transaction)) {
                    save()
                }
            }

            /**
             * Empties the list and saves that state. Because save skips blank output, the stored
             * copy is replaced only when the empty list serializes to non-blank text, and the next
             * access reloads whatever is stored.
             */
            fun reset() {
                transactions.clear()
                transactions = ArrayList()
                save()
            }
        }

        /**
         * One pending purchase, identified by the pair (marketId, marketPid); the remaining fields
         * are payload carried for later restore and finish handling.
         */
        class Transaction(marketId: Int, marketPid: String) : DataModel(), Serializable {
            var marketId = marketId
            var marketPid = marketPid
            var serverId: String? = null
            var additionalInfo: String? = null
            var purchaseVid: String? = null // vid or uid
            var receipt: String? = null
            var signature: String? = null

            /**
             * Equality on store type and product id alone is what contains, indexOf and remove in
             * TransactionInfo rely on.
             */
            override fun equals(other: Any?): Boolean {
                if(other !is Transaction) {
                    return false
                }
                return marketId == other.marketId && marketPid == other.marketPid
            }

            override fun toString(): String {
                return "\nmarketId : $marketId" +
                        "\nmarketPid : $marketPid" +
                        "\nserverId : $serverId" +
                        "\nadditionalInfo : $additionalInfo" +
                        "\npurchaseVid : $purchaseVid" +
                        "\n\nreceipt : $receipt" +
                        "\nsignature : $signature" +
                        "\n"
            }

            companion object {
                /**
                 * Java serialization checks this value when reading a stored Transaction back.
                 */
                private const val serialVersionUID = 324897349L
            }
        }
    }

    /**
     * Parses one store's configuration JSON. Blank input throws JSONException, as does a missing
     * or non-integer market_id or a missing market_pid_list. market_app_id defaults to empty text
     * and receipt_level to 0. Example: {"market_id":N,"market_pid_list":["a","b"]} gives
     * receiptLevel 0 and marketPidList [a, b]. The subscription pid list and licenseKey keep their
     * defaults here.
     */
    class IAPV4Market(jsonMarketInfo: String) {
        var originalJson = ""
        var iapType: IAPV4.IAPV4Type = IAPV4.IAPV4Type.NOT_SELECTED
        var marketAppId: String = ""
        /**
         * Always assigned once construction completes, because init either sets it or throws.
         */
        lateinit var marketPidList: ArrayList<String>
        var marketSubscriptionPidList: ArrayList<String> = ArrayList()
        var licenseKey: String = ""
        var receiptLevel: Int = 0

        init {
            if (jsonMarketInfo.isBlank()) {
                throw JSONException("jsonMarketInfo is null")
            }

            originalJson = jsonMarketInfo
            JSONObject(originalJson).run {
                iapType = IAPV4.IAPV4Type.findValue(getInt("market_id"))
                marketAppId = optString("market_app_id")
                receiptLevel = optInt("receipt_level", 0)
                marketPidList = createMarketPidList(optJSONArray("market_pid_list"))
            }
        }

        /**
         * Copies the array's strings in order; a null array throws, so a configuration without
         * market_pid_list cannot be constructed.
         */
        internal fun createMarketPidList(array: JSONArray?): ArrayList<String> {
            if (array == null) {
                throw JSONException("Invalid market pid list")
            }
            return ArrayList<String>(array.length()).apply {
                for (i in 0 until array.length()) {
                    this.add(array.getString(i))
                }
            }
        }

        /**
         * Prefixes the toJson text with "IAPMarket " and appends a newline.
         */
        override fun toString(): String {
            return StringBuffer().run {
                this.append("IAPMarket ")
                this.append(toJson().toString())
                this.append("\n")
                return@run this.toString()
            }
        }

        /**
         * A JSONException from put is swallowed, and the object keeps whatever keys were added
         * before it.
         */
        fun toJson(): JSONObject {
            return JSONObject().run {
                try {
                    this.put("marketId", iapType)
                    this.put("marketAppId", marketAppId)
                    this.put("marketPidList", marketPidList)
                    this.put("originalJson", originalJson)
                } catch (e: JSONException) {
                }
                return@run this
            }
        }
    }
}
