/*
 * Routes in-app purchase calls to the selected store back end and keeps the shared state they
 * need. initialize asks the server for the store list and creates one store object per entry,
 * keyed by store id in marketApis. MarketInfoCollector gathers each store's setup result and sets
 * isInitialized and the selected store id. Shop, purchase, restore, balance and charge calls each
 * pass checkParams, find the selected store in marketApis and hand the work to it; results come
 * back through the notify helpers, mostly posted to the main looper. TransactionStore keeps
 * pending transactions in Property storage, and purchase refuses a product that still has one.
 */
package unnamed

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.SparseArray
import com.prilerex.hivecore.Crypto
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.StringUtil
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.iapv2.PurchaseCheck
import com.galvivo.HiveActivity
import com.galvivo.IAP
import com.galvivo.ResultAPI
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.auth.AuthImpl
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.base.Android
import com.galvivo.base.DataModel
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.iapv2.IAPV2BaseMarketAPI
import com.galvivo.iapv2.IAPV2Network
import com.galvivo.iapv2.IAPV2NotSupportMarket
import com.galvivo.iapv2.google.PlayStore
import com.galvivo.iapv2.lebi.LebiStore
import com.galvivo.iapv4.IAPWebViewDialog
import com.galvivo.iapv4.MarketProduct
import com.galvivo.iapv4.lebi.LebiStorePurchaseErrorDialog
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import com.galvivo.ui.Util
import java.io.Serializable
import java.text.NumberFormat
import java.util.ArrayList
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

@Suppress("DEPRECATION")
object IAPV2Impl : IAPV2BaseMarketAPI() {

    /**
     * Adapts the restore-finish data to an IAPRestoreReceiptListener, which may be null, in which
     * case results are dropped.
     */
    class RestoreCallback(
        private val listener: IAP.IAPRestoreReceiptListener?
    ) {

        /**
         * Builds one IAPReceipt per entry of products, taking the receipt data and additional info
         * at the same index, so receiptDatas and additionalInfos must be at least as long as
         * products or indexing throws. marketProducts is accepted but not used to build receipts.
         */
        fun deliverReceipts(
            result: ResultAPI,
            marketProducts: ArrayList<MarketProduct>?,
            products: ArrayList<IAP.IAPProduct>?,
            receiptDatas: ArrayList<String>?,
            additionalInfos: ArrayList<String>?
        ) {
            val receipts = arrayListOf<IAP.IAPReceipt>().apply {
                // If any of the three lists is null, the listener still gets called, with an empty
                // receipt list.
                if (products != null && receiptDatas != null && additionalInfos != null) {
                    for (index in products.indices) {
                        this.add(
                            IAP.IAPReceipt(
                                products[index],
                                receiptDatas[index],
                                additionalInfos[index]
                            )
                        )
                    }
                }
            }
            this.listener?.onIAPRestoreReceipt(result, receipts)
        }
    }

    /**
     * Keeps the caller's additional info with the purchase listener so it can be attached to the
     * finished receipt without going through the store back end.
     */
    class PurchaseCallback(
        private val additionalInfo2: String?,
        private val listener: IAP.IAPPurchaseReceiptListener?
    ) {

        fun getAdditionalInfo2(): String? {
            return additionalInfo2
        }

        /**
         * Every receipt made here carries additionalInfo2, whatever product or receipt data the
         * store returns, including when both are null on failure.
         */
        fun deliverReceipt(result: ResultAPI, product: IAP.IAPProduct?, receiptData: String?) {
            val receipt = IAP.IAPReceipt(product, receiptData, additionalInfo2)
            this.listener?.onIAPPurchaseReceipt(result, receipt)
        }
    }

    /**
     * Parses one store entry of the server's market response; construction throws JSONException
     * instead of producing an entry without a known store type.
     */
    class MarketInfo @Throws(JSONException::class) constructor(
        private val jsonString: String?
    ) {

        companion object MarketTypeFactory {
            /**
             * Maps the server's numeric market_id to a store type: 1 gives APPLE_APPSTORE, 2
             * GOOGLE_PLAYSTORE, 3 HIVE_LEBI, and any other id null, which the init block turns
             * into an exception.
             */
            fun typeFromId(marketId: Int): IAP.IAPType? = when (marketId) {
                0x01 -> IAP.IAPType.APPLE_APPSTORE
                0x02 -> IAP.IAPType.GOOGLE_PLAYSTORE
                0x03 -> IAP.IAPType.HIVE_LEBI
                else -> null
            }
        }

        /**
         * Set only in the init block, which throws when the id is unknown, so for a constructed
         * MarketInfo this is non-null.
         */
        private var marketType: IAP.IAPType?
        private var appId: String?
        private var pidList: ArrayList<String>?

        fun getMarketType(): IAP.IAPType? {
            return marketType
        }

        fun getPidList(): ArrayList<String>? {
            return pidList
        }

        /**
         * Produces a debug view of the parsed fields plus the raw input under originalJson; a
         * JSONException from put is swallowed, so the result may be missing keys but is still
         * returned.
         */
        fun toJson(): JSONObject {
            val json = JSONObject()
            try {
                json.put("marketId", marketType)
                json.put("marketAppId", appId)
                json.put("marketPidList", pidList)

                json.put("originalJson", jsonString)
            } catch (e: JSONException) {
            }

            return json
        }

        /**
         * Copies every element of the JSON array as a string, in order; a null array means
         * market_pid_list was missing or not an array and is rejected.
         */
        @Throws(JSONException::class)
        fun parsePidList(array: JSONArray?): ArrayList<String> {
            array ?: throw JSONException("Invalid market pid list")

            return mutableListOf<String>().run {
                (0 until array.length()).forEach { index ->
                    this.add(array.getString(index))
                }
                ArrayList(this)
            }
        }

        /**
         * Used by the market logging in initialize, giving a line such as IAPMarket followed by
         * the toJson text and a newline.
         */
        override fun toString(): String {
            return StringBuffer().append("IAPMarket ").append(toJson().toString()).append("\n")
                .toString()
        }

        /**
         * Runs after the property declarations, so it is what gives marketType, appId and pidList
         * their values.
         */
        init {
            if (jsonString.isNullOrBlank()) {
                throw JSONException("jsonMarketInfo is null")
            } else {

                // Throws if the text is not a JSON object or market_id is missing or not a number;
                // for example {"market_id":2,"market_pid_list":["p1"]} yields GOOGLE_PLAYSTORE
                // with pid list ["p1"].
                val jsonMarketInfo = JSONObject(jsonString)
                marketType = typeFromId(jsonMarketInfo.getInt("market_id"))
                    ?: throw JSONException("jsonMarketInfo - market_id is not IAPType")

                // optString yields an empty string when market_app_id is absent, so the app id is
                // optional while the other two keys are required.
                appId = jsonMarketInfo.optString("market_app_id")

                pidList = parsePidList(jsonMarketInfo.optJSONArray("market_pid_list"))
            }
        }
    }

    /**
     * Holds the pending transaction list in memory and mirrors it into Property storage as one
     * serialized string after every change.
     */
    object TransactionStore: DataModel() {

        /**
         * Serializable because the whole list is stored through Android.serialize; marketId 0 and
         * null strings are the defaults until the setters are called.
         */
        class Transaction: DataModel(), Serializable {

            private var marketId = 0
            private var marketPid: String? = null
            private var gamePid: String? = null
            private var serverId: String? = null
            private var additionalInfo: String? = null
            private var receipt: String? = null
            private var signature: String? = null

            fun getMarketId(): Int {
                return marketId
            }

            fun getMarketPid(): String? {
                return marketPid
            }

            fun getGamePid(): String? {
                return gamePid
            }

            fun getServerId(): String? {
                return serverId
            }

            fun getAdditionalInfo(): String? {
                return additionalInfo
            }

            fun getReceipt(): String? {
                return receipt
            }

            fun getSignature(): String? {
                return signature
            }

            fun setMarketId(marketId: Int) {
                this.marketId = marketId
            }

            fun setMarketPid(marketPid: String?) {
                this.marketPid = marketPid
            }

            fun setGamePid(gamePid: String?) {
                this.gamePid = gamePid
            }

            fun setServerId(serverId: String?) {
                this.serverId = serverId
            }

            fun setAdditionalInfo(additionalInfo: String?) {
                this.additionalInfo = additionalInfo
            }

            fun setReceipt(receipt: String?) {
                this.receipt = receipt
            }

            fun setSignature(signature: String?) {
                this.signature = signature
            }

            /**
             * Property key under which the serialized transaction list is read and written.
             */
            companion object {
                const val property = "iap.purchase_transaction_info"
            }

            /**
             * Two transactions match when their market ids are equal and either their market pids
             * or their game pids are equal, with null counting as equal to null. Example: stored
             * (2, "m1", "g1") matches probe (2, null, "g1") through the game pid, but not probe
             * (3, "m1", "g1").
             */
            override fun equals(other: Any?): Boolean {
                if (other !is Transaction) return false

                // The other fields, such as receipt and signature, are ignored, so lookups and
                // removals can be done with probes that only fill in ids.
                val stores: Boolean =
                    this.marketId == other.marketId && (this.marketPid == other.marketPid || this.gamePid == other.gamePid)
                return stores
            }
        }

        /**
         * Loaded from Property storage when TransactionStore is first used.
         */
        private var transactions: ArrayList<Transaction> = loadTransactions()

        /**
         * Assigns the field itself as well as returning it, so callers that ignore the return
         * value still see the reloaded list; any stored value that is missing, blank or fails to
         * deserialize leaves an empty list.
         */
        @Suppress("UNCHECKED_CAST")
        private fun loadTransactions(): ArrayList<Transaction> {
            val value = Property.INSTANCE.getValue(Transaction.property)
            if (value.isNullOrBlank()) {
                this.transactions = arrayListOf()
            } else {
                try {
                    // The cast is unchecked, so a stored value of another type passes here and
                    // only fails when its elements are used.
                    this.transactions = Android.deserialize(value) as ArrayList<Transaction>
                } catch (e: Exception) {
                    LoggerImpl.w("[HiveIAP] Transaction load failed. $e")
                    this.transactions = arrayListOf()
                }
            }
            return this.transactions
        }

        /**
         * Writes only when serialization gives a non-blank string, so a failed serialization
         * leaves the previously stored value in place; writeProperties is needed so the change
         * outlives the process.
         */
        private fun saveTransactions(): String? {
            val value = Android.serialize(this.transactions)
            if (!value.isNullOrBlank()) {
                Property.INSTANCE.setValue(Transaction.property, value)
                Property.INSTANCE.writeProperties()
            }
            return value
        }

        /**
         * An empty list triggers a reload from storage first, so an empty list here means storage
         * holds no transactions either.
         */
        fun getTransactions(): ArrayList<Transaction> {
            if (this.transactions.isEmpty()) {
                loadTransactions()
            }

            return this.transactions
        }

        /**
         * Appends without checking for a matching entry, so the same transaction can be stored
         * twice, and saves the whole list each time.
         */
        fun addTransaction(transaction: Transaction) {
            if (this.transactions.isEmpty()) {
                loadTransactions()
            }

            this.transactions.add(transaction)

            saveTransactions()
        }

        /**
         * Builds a probe holding only the ids and relies on Transaction.equals; passing a null
         * market pid, as purchase does, matches any stored entry for that market whose market pid
         * is null or whose game pid matches.
         */
        fun containsTransaction(marketId: Int, marketPid: String?, gamePid: String?): Boolean {
            val transaction = Transaction().apply {
                this.setMarketId(marketId)
                this.setMarketPid(marketPid)
                this.setGamePid(gamePid)
            }
            val contains = getTransactions().contains(transaction)
            return contains
        }

        /**
         * Removes the first stored entry that matches these ids under Transaction.equals.
         */
        fun removeTransactionById(marketId: Int, marketPid: String?, gamePid: String?) {
            removeTransaction(
                Transaction().apply {
                    this.setMarketId(marketId)
                    this.setMarketPid(marketPid)
                    this.setGamePid(gamePid)
                }
            )
        }

        /**
         * ArrayList.remove takes out only the first matching entry, and storage is rewritten only
         * when something was removed.
         */
        fun removeTransaction(transaction: Transaction) {
            if (getTransactions().remove(transaction)) {
                saveTransactions()
            }
        }
    }

    private const val PROPERTY_SELECTED_MARKET = "iap.selected_market"

    /**
     * Set while the market selection web dialog is open and cleared when it reports back, so a
     * second showMarketSelection call gets IN_PROGRESS instead of another dialog.
     */
    private var paymentInProgress: Boolean = false

    /**
     * Id of the store that calls are routed to; 0 means none is selected and makes the routed APIs
     * fail with IAPNotSelectedMarket.
     */
    private var selectedMarketId = 0x00
    fun getSelectedMarketId() = this.selectedMarketId

    private fun setSelectedMarketId(selectedMarketId: Int) {
        this.selectedMarketId = selectedMarketId
    }

    /**
     * Market selection page address from the server's market response, set during initialize and
     * used by showMarketSelection.
     */
    private var marketSelectUrl: String? = null
    private fun getMarketSelectUrl() = this.marketSelectUrl

    private fun setMarketSelectUrl(url: String?) {
        this.marketSelectUrl = url
    }

    /**
     * Store back ends keyed by store type value, filled by initialize and looked up with the
     * selected id.
     */
    private val marketApis = SparseArray<IAPV2BaseMarketAPI>()
    private fun getMarketApis() = this.marketApis

    private fun setPaymentInProgress(`in`: Boolean) {
        this.paymentInProgress = `in`
    }

    /**
     * Uses vid when present, otherwise uid, hashes its UTF-8 bytes with SHA-256 and renders the
     * digest as hex; returns null when the account has neither id or hashing yields null.
     */
    fun hashAccountId(account: HiveLifecycle.HiveAccount): String? {
        val id = account.vid ?: account.uid
        if (null != id) {
            return Crypto.sha256(id.toByteArray(Charsets.UTF_8))?.let {
                val to256 = with(StringUtil) { it.toHexString() }
                to256
            }
        }
        return null
    }

    /**
     * Wraps the public listener so restore results reach it as IAPReceipt lists.
     */
    fun restoreReceipts(listener: IAP.IAPRestoreReceiptListener) {
        restore(RestoreCallback(listener))
    }

    /**
     * Wraps the listener together with additionalInfo so the finished receipt carries that value.
     */
    fun purchaseWithAdditionalInfo(
        pid: String,
        additionalInfo: String?,
        listener: IAP.IAPPurchaseReceiptListener
    ) {
        purchase(
            pid,
            PurchaseCallback(
                additionalInfo,
                listener
            )
        )
    }

    /**
     * Parameter failures and a missing selection are reported straight to the listener with a
     * balance of 0 on the calling thread; otherwise the selected store answers.
     */
    override fun getBalanceInfo(listener: IAP.IAPBalanceInfoListener) {
        LoggerImpl.d("[HiveIAP] getBalanceInfo")
        val result = this.checkParams("balance", listener)
        if (result.isFailure) {
            listener.onIAPBalance(result, 0)
            return
        }
        val marketId = getSelectedMarketId()
        if (marketId == 0) {
            LoggerImpl.w("[HiveIAP] balance no selected market")
            listener.onIAPBalance(
                ResultAPI(
                    ResultAPI.RESPONSE_FAIL,
                    ResultAPI.Code.IAPNotSelectedMarket,
                    "[HiveIAP] getBalanceInfo need initialize, shop or showPayment API"
                ), 0
            )
            return
        }
        getMarketApis()[marketId].getBalanceInfo(listener)
    }

    /**
     * Every early error is posted to the main looper instead of being delivered during the call.
     */
    override fun getShopInfo(locationCode: String, listener: IAP.IAPShopInfoListener) {
        LoggerImpl.d("[HiveIAP] shopInfo locationCode: $locationCode")
        val handler = Handler(Looper.getMainLooper())
        val runnable: Runnable
        val result = this.checkParams("shopInfo", listener)
        if (result.isFailure) {
            runnable = Runnable {
                this.notifyShopInfoResult(
                    listener,
                    result
                )
            }
        } else if (locationCode.isBlank()) {
            LoggerImpl.e("[HiveIAP] shopInfo locationCode is empty")
            runnable = Runnable { this.notifyShopLocationMissing(listener) }
        } else {
            // Location codes are upper-cased with Locale.US so that, for example, "kr" becomes
            // "KR" whatever the device locale.
            val uppercaseLocationCode = locationCode.uppercase(Locale.US)
            val marketId = getSelectedMarketId()
            // With no store selected, the selection flow runs first and the shop request goes to
            // whichever store it selected.
            if (marketId == 0) {
                LoggerImpl.d("[HiveIAP] no selected market")
                this.showMarketSelection(object : IAP.IAPMarketInfoListener {
                    override fun onIAPMarketInfo(
                        result: ResultAPI,
                        marketList: ArrayList<IAP.IAPType>?
                    ) {
                        if (result.isSuccess) {
                            // Reads the selected id again inside the post because
                            // showMarketSelection sets it only when it succeeds.
                            handler.post {
                                getMarketApis()[getSelectedMarketId()].getShopInfo(
                                    uppercaseLocationCode,
                                    listener
                                )
                            }
                        } else {
                            LoggerImpl.e("[HiveIAP] shopInfo showPayment failed")
                            handler.post { listener.onIAPShopInfo(result, null, 0) }
                        }
                    }
                })
            } else {
                getMarketApis()[marketId].getShopInfo(uppercaseLocationCode, listener)
            }
            // Returning here skips the handler.post at the end, which only serves the two error
            // branches.
            return
        }
        handler.post(runnable)
    }

    /**
     * Fails at once, on the main looper, unless the legacy auth module is initialized or AuthV4 is
     * set up. Otherwise it requests the market list, picks a selected store, registers and starts
     * one back end per listed store, and lets MarketInfoCollector report the combined outcome.
     */
    override fun initialize(listener: IAP.IAPMarketInfoListener) {
        LoggerImpl.d("[HiveIAP] initialize")
        val handler = Handler(Looper.getMainLooper())
        if (!AuthImpl.isInitialize()) {
            if (!AuthV4Impl.isSetup) {
                this.isInitialized = false
                handler.post { this.notifyAuthNotInitialized(listener) }
                return
            }
        }
        IAPV2Network.market { result, responseMarket, marketInfoList, url ->
            LoggerImpl.i("[HiveIAP] onRequestNetworkTaskListener REQUEST_MARKET: $result")
            if (responseMarket.response.isSuccess()) {
                if (marketInfoList != null) {
                    // With several stores, a selection saved earlier by showMarketSelection is
                    // used only if one of them has the same type value; an unreadable saved value
                    // becomes 0.
                    if (marketInfoList.size != 1) {
                        val selectedProperty =
                            Property.INSTANCE.getValue(PROPERTY_SELECTED_MARKET)?.let {
                                try {
                                    it.toInt()
                                } catch (e2: NumberFormatException) {
                                    0
                                }
                            } ?: 0
                        // Each non-matching entry resets the id to 0, so after the loop it is the
                        // saved id only when a match was found, followed by break.
                        for (info in marketInfoList) {
                            if (info.getMarketType()?.value == selectedProperty) {
                                this@IAPV2Impl.setSelectedMarketId(selectedProperty)
                                LoggerImpl.d("[HiveIAP] match with selected market property.")
                                break
                            } else {
                                this@IAPV2Impl.setSelectedMarketId(0)
                            }
                        }
                        if (this@IAPV2Impl.getSelectedMarketId() == 0) {
                            LoggerImpl.d("[HiveIAP] mismatch between response market ids and selected market property.")
                        }
                    } else {
                        LoggerImpl.i("[HiveIAP] Market list length: ${marketInfoList.size}")
                        // A single listed store is selected directly; this selection can still be
                        // replaced once the collector reports which stores started.
                        marketInfoList[0].getMarketType()?.let {
                            this@IAPV2Impl.setSelectedMarketId(it.value)
                        }
                    }
                    LoggerImpl.i("[HiveIAP] selectedMarket: " + this@IAPV2Impl.getSelectedMarketId())
                    this@IAPV2Impl.setMarketSelectUrl(url)
                    LoggerImpl.i("[HiveIAP] marketSelectUrl: $marketSelectUrl")
                    // Expects one callback per entry of marketInfoList, and answers the caller
                    // only after the last one arrives.
                    val marketInfoCollector = MarketInfoCollector(
                        marketInfoList,
                        handler,
                        listener
                    )
                    marketInfoList.forEach { info: MarketInfo ->
                        LoggerImpl.i("[HiveIAP] Market: $info")
                        when (info.getMarketType()) {
                            IAP.IAPType.GOOGLE_PLAYSTORE -> {
                                // The store object is shared, so its market info is replaced and
                                // it is registered under its type before initialize is called on
                                // it.
                                PlayStore.also { playstore ->
                                    playstore.market = info
                                    this@IAPV2Impl.getMarketApis().put(
                                        IAP.IAPType.GOOGLE_PLAYSTORE.value,
                                        playstore
                                    )
                                }.initialize(marketInfoCollector)
                            }
                            IAP.IAPType.HIVE_LEBI -> {
                                LebiStore.also { lebi ->
                                    lebi.market = info
                                    this@IAPV2Impl.getMarketApis()
                                        .put(IAP.IAPType.HIVE_LEBI.value, lebi)
                                }.initialize(marketInfoCollector)
                            }
                            else -> {
                                // Any other store type, such as APPLE_APPSTORE, gets
                                // IAPV2NotSupportMarket as its back end so lookups still find an
                                // object for it.
                                val notSupportedIAPTypes = arrayListOf<IAP.IAPType>().apply {
                                    val marketType = info.getMarketType()
                                    if (null != marketType) {
                                        getMarketApis().put(marketType.value, IAPV2NotSupportMarket)
                                        this@apply.add(marketType)
                                    }
                                }
                                // Reports NOT_SUPPORTED to the collector so its count still
                                // reaches the number of listed stores; the type is not added to
                                // the collected types because the result is not a success.
                                marketInfoCollector.onIAPMarketInfo(
                                    ResultAPI(
                                        ResultAPI.NOT_SUPPORTED,
                                        ResultAPI.Code.IAPNotSupportedMarket,
                                        "[HiveIAP] initialize not supported market"
                                    ), notSupportedIAPTypes
                                )
                            }
                        }
                    }
                    // Leaves the lambda so the failure handling below runs only for an
                    // unsuccessful response or a null market list.
                    return@market
                }
            }
            // Failure path: the SDK stays uninitialized and the caller gets the network result
            // with no market list.
            this.isInitialized = false
            handler.post {
                LoggerImpl.w("[HiveIAP] onMarketListener: ResponseMarket instance error $result")
                listener.onIAPMarketInfo(result, null)
            }
        }
    }

    /**
     * Forwards results to every registered store only after initialize has succeeded, then always
     * to the base class.
     */
    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        if (isInitialized()) {
            LoggerImpl.d("[HiveIAP] onActivityResult")
            for (marketIndex in 0 until getMarketApis().size()) {
                getMarketApis().valueAt(marketIndex)?.onActivityResult(activity, requestCode, resultCode, data)
            }
        }
        super.onActivityResult(activity, requestCode, resultCode, data)
    }

    /**
     * Runs for every registered store whether or not initialize finished, then clears the
     * selection and initialized flag so any later call has to initialize again; marketApis itself
     * is kept.
     */
    override fun onDestroy(activity: Activity) {
        LoggerImpl.d("[HiveIAP] destroy")
        for (marketIndex in 0 until getMarketApis().size()) {
            getMarketApis().valueAt(marketIndex)?.onDestroy(activity)
        }
        setSelectedMarketId(0)
        this.isInitialized = false
        super.onDestroy(activity)
    }

    /**
     * Stores are paused before the base class, while onResume calls the base class first and then
     * the stores.
     */
    override fun onPause(activity: Activity) {
        if (isInitialized()) {
            LoggerImpl.d("[HiveIAP] pause")
            for (marketIndex in 0 until getMarketApis().size()) {
                getMarketApis().valueAt(marketIndex)?.onPause(activity)
            }
        }
        super.onPause(activity)
    }

    override fun onResume(activity: Activity) {
        super.onResume(activity)
        if (isInitialized()) {
            LoggerImpl.d("[HiveIAP] resume")
            for (marketIndex in 0 until getMarketApis().size()) {
                getMarketApis().valueAt(marketIndex)?.onResume(activity)
            }
        }
    }

    /**
     * Checks parameters, pid, selection and that the selected store has product info for pid,
     * which needs a shop info call first. Then the server must accept the purchase and no pending
     * transaction may exist for this pid before the store purchase begins.
     */
    override fun purchase(pid: String, listener: PurchaseCallback) {
        LoggerImpl.d("[HiveIAP] purchase pid: $pid, additionalInfo: ${listener.getAdditionalInfo2()}")
        val result = this.checkParams("purchase", listener)
        if (result.isFailure) {
            notifyPurchaseFinish(result, null, listener)
            return
        } else if (pid.isBlank()) {
            LoggerImpl.e("[HiveIAP] purchase pid is empty")
            this.notifyPurchaseFinish(
                ResultAPI(
                    ResultAPI.INVALID_PARAM,
                    ResultAPI.Code.IAPInvalidParamEmptyMarketPID,
                    "[HiveIAP] purchase need pid"
                ), null, listener
            )
            return
        } else {
            val marketId = getSelectedMarketId()
            if (marketId == 0) {
                LoggerImpl.w("[HiveIAP] purchase no selected market")
                this.notifyPurchaseFinish(
                    ResultAPI(
                        ResultAPI.RESPONSE_FAIL,
                        ResultAPI.Code.IAPNotSelectedMarket,
                        "[HiveIAP] purchase need initialize, shop or showPayment API"
                    ), null, listener
                )
                return
            }
            // getProductInfo returns null for a pid that is not in the loaded shop data, which is
            // reported as IAPEmptyProduct.
            val shopItem = getMarketApis()[marketId].getProductInfo(pid)
            if (shopItem == null) {
                LoggerImpl.e("[HiveIAP] purchase check error: need shop info for pid: $pid")
                this.notifyPurchaseFinish(
                    ResultAPI(
                        ResultAPI.INVALID_PARAM,
                        ResultAPI.Code.IAPEmptyProduct,
                        "[HiveIAP] purchase check error: need shop info for pid: $pid"
                    ), null, listener
                )
                return
            }
            var checkParam: JSONObject
            try {
                // The server check receives the pid with the price and currency of the loaded shop
                // item.
                checkParam = JSONObject().apply {
                    put("pid", pid)
                    put("price", shopItem.price)
                    put("currency", shopItem.currency)
                }
            } catch (e2: JSONException) {
                LoggerImpl.e("[HiveIAP] purchase pid error")
                this.notifyPurchaseFinish(
                    ResultAPI(
                        ResultAPI.INVALID_PARAM,
                        ResultAPI.Code.IAPPurchaseParamJsonException,
                        "[HiveIAP] purchase pid error: $pid"
                    ), null, listener
                )
                return
            }
            IAPV2Network.purchaseCheck(checkParam) { result2: ResultAPI, responsePurchaseCheck: PurchaseCheck ->
                LoggerImpl.i("[HiveIAP] onRequestNetworkTaskListener REQUEST_PURCHASE_CHECK: $result2")
                val checkResult = responsePurchaseCheck.response
                if (checkResult.isSuccess()) {
                    // The selected id is read again inside the callback, and a stored transaction
                    // for this market with a matching game pid or a null market pid turns the
                    // purchase into NEED_RESTORE.
                    if (TransactionStore.containsTransaction(getSelectedMarketId(), null, pid)) {
                        LoggerImpl.i("[HiveIAP] purchase transaction market id: " + MarketInfo.typeFromId(
                            getSelectedMarketId()))
                        notifyPurchaseFinish(
                            ResultAPI(
                                ResultAPI.NEED_RESTORE,
                                ResultAPI.Code.IAPNeedRestore,
                                "[HiveIAP] purchase need restore, market id: " + MarketInfo.typeFromId(
                                    getSelectedMarketId()
                                )
                            ), null, listener
                        )
                        return@purchaseCheck
                    }
                    // The store receives the same PurchaseCallback, so its finished receipt still
                    // carries the caller's additional info.
                    getMarketApis()[getSelectedMarketId()].purchase(pid, listener)
                } else {
                    LoggerImpl.w("[HiveIAP] REQUEST_PURCHASE_CHECK error: $result2")
                    notifyPurchaseFinish(result2, null, listener)
                }
            }
        }
    }

    /**
     * Errors and a missing selection go through notifyRestoreFinish, so they reach the listener on
     * the main looper like a store result.
     */
    override fun restore(listener: RestoreCallback) {
        LoggerImpl.d("[HiveIAP] restore")
        val result = this.checkParams("restore", listener)
        if (result.isFailure) {
            notifyRestoreFinish(result, null, listener)
        } else {
            val marketId = getSelectedMarketId()
            if (marketId == 0) {
                LoggerImpl.w("[HiveIAP] purchase no selected market")
                this.notifyRestoreFinish(
                    ResultAPI(
                        ResultAPI.RESPONSE_FAIL,
                        ResultAPI.Code.IAPNotSelectedMarket,
                        "[HiveIAP] restore need initialize, shop or showPayment API"
                    ), null, listener
                )
            } else {
                getMarketApis()[marketId].restore(listener)
            }
        }
    }

    /**
     * Error handling matches getBalanceInfo; only the final call, delegated to the selected store,
     * differs.
     */
    override fun showCharge(listener: IAP.IAPBalanceInfoListener) {
        LoggerImpl.d("[HiveIAP] showCharge")
        val result = this.checkParams("showCharge", listener)
        if (result.isFailure) {
            listener.onIAPBalance(result, 0)
        } else {
            val marketId = getSelectedMarketId()
            if (marketId == 0) {
                LoggerImpl.w("[HiveIAP] showCharge no selected market")
                listener.onIAPBalance(
                    ResultAPI(
                        ResultAPI.RESPONSE_FAIL,
                        ResultAPI.Code.IAPNotSelectedMarket,
                        "[HiveIAP] showCharge need initialize, shop or showPayment API"
                    ), 0
                )
            } else {
                getMarketApis()[marketId].showCharge(listener)
            }
        }
    }

    override fun showMarketSelection(listener: IAP.IAPMarketInfoListener) {
        LoggerImpl.d("[HiveIAP] showMarketSelection")
        val url = getMarketSelectUrl()
        if (!this.isInitialized) {
            LoggerImpl.e("[HiveIAP] showMarketSelection need initialize")
            listener.onIAPMarketInfo(
                ResultAPI(
                    ResultAPI.RESPONSE_FAIL,
                    ResultAPI.Code.IAPNotInitialize,
                    "[HiveIAP] showMarketSelection need initialize"
                ), null
            )
            return
        }
        // Returns immediately only when the selected id maps to a known type; otherwise it
        // continues as if nothing were selected.
        val selectedMarketId = getSelectedMarketId()
        if (selectedMarketId != 0) {
            LoggerImpl.i("[HiveIAP] showMarketSelection auto selected: $selectedMarketId")
            val markets = arrayListOf<IAP.IAPType>()
            val market = MarketInfo.typeFromId(selectedMarketId)
            if (market != null) {
                markets.add(market)
                listener.onIAPMarketInfo(ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "success"), markets)
                return
            }
        }
        if (url.isNullOrBlank()) {
            listener.onIAPMarketInfo(
                ResultAPI(
                    ResultAPI.RESPONSE_FAIL,
                    ResultAPI.Code.IAPEmptyMarketURL,
                    "Market selection URL is empty or null"
                ), null)
            return
        }
        // Only one selection dialog may be open at a time.
        if (this.paymentInProgress) {
            listener.onIAPMarketInfo(
                ResultAPI(
                    ResultAPI.IN_PROGRESS,
                    ResultAPI.Code.IAPInProgressMarketSelection,
                    "ShowPayment is already in progress"
                ), null
            )
        } else {
            setPaymentInProgress(true)
            // A null or blank language becomes an empty string, so both keys are always present in
            // the request parameters.
            val language =
                ConfigurationImpl.getHiveLanguage()?.let { its ->
                    if (its.isBlank()) {
                        ""
                    } else {
                        its
                    }
                } ?: ""
            val appLanguage = Android.getLanguage().let { it ->
                if (it.isNullOrBlank()) {
                    ""
                } else {
                    it
                }
            } ?: ""
            val jsonObject = JSONObject()
            try {
                jsonObject.run {
                    put(HiveKeys.KEY_game_language, language)
                    put(HiveKeys.KEY_language, appLanguage)
                }
            } catch (e: JSONException) {
                LoggerImpl.w("[HiveIAP] showPayment create param failed, json exception. : $e")
            }
            val params = jsonObject.toString()
            val handler = Handler(Looper.getMainLooper())
            // Extra read by HiveUiActivity when launching the host activity for the dialog.
            val intent = Intent().apply {
                putExtra("hive_ui_clear_background", true)
            }
            // The dialog lives inside a separate HiveUiActivity and is created in its onCreate, so
            // the callback below runs after the user acts on the page.
            HiveUiActivity.launch(
                HiveActivity.recentActivity,
                intent,
                object : OnActivityLifecycle() {

                    lateinit var dialog: IAPWebViewDialog

                    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                        super.onCreate(activity, savedInstanceState)
                        // Called with the URL the page navigated to, or null; paymentInProgress is
                        // cleared first so every outcome allows a new selection.
                        dialog =
                            IAPWebViewDialog(activity, IAPWebViewDialog.ACTION_TYPE.ACTION_PAYMENT, url, params) { url: String? ->
                                setPaymentInProgress(false)
                                if (url != null) {
                                    try {
                                        Uri.parse(url).let { uri ->
                                            val scheme = uri.scheme ?: null
                                            val host = uri.host ?: null
                                            // Only a URL with scheme c2s and host
                                            // marketSelectResult is acted on; its result parameter
                                            // names the store.
                                            if (("c2s" == scheme) && ("marketSelectResult" == host)) {
                                                val queryParameterName = uri.getQueryParameter("result")
                                                LoggerImpl.d("[HiveIAP] HiveIAPActivity queryParameterName : $queryParameterName")
                                                val paymentScheme: ResultAPI
                                                val paymentType: IAP.IAPType?
                                                if ("apple" == queryParameterName) {
                                                    paymentScheme = ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "[HiveIAP] showPayment scheme success: apple")
                                                    paymentType = IAP.IAPType.APPLE_APPSTORE
                                                } else if ("google" == queryParameterName) {
                                                    paymentScheme = ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "[HiveIAP] showPayment scheme success: google")
                                                    paymentType = IAP.IAPType.GOOGLE_PLAYSTORE
                                                } else if ("lebi" == queryParameterName) {
                                                    // Choosing lebi needs a logged-in account with a
                                                    // uid; without one an error dialog is shown instead.
                                                    HiveLifecycle.account.let {
                                                        val uid = it.uid
                                                        if (!(uid.isNullOrBlank()))
                                                            paymentScheme = ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "[HiveIAP] showPayment scheme success: lebi")
                                                        else {
                                                            // Failure result held back until the user closes the
                                                            // error dialog, whose callback delivers it and
                                                            // finishes that activity.
                                                            paymentScheme = ResultAPI(ResultAPI.INVALID_SESSION, ResultAPI.Code.IAPNeedLogin, "")
                                                            val intent = Intent().apply {
                                                                putExtra(
                                                                    "hive_ui_activity_orientation", if (Util.isPortrait(HiveActivity.recentActivity)) (ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) else (ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE))
                                                            }
                                                            HiveUiActivity.launch(HiveActivity.recentActivity, intent, object : OnActivityLifecycle() {
                                                                lateinit var dialog: LebiStorePurchaseErrorDialog

                                                                override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                                                                    super.onCreate(activity, savedInstanceState)
                                                                    // The listener is called here, directly on the
                                                                    // dialog's callback, instead of through the handler
                                                                    // as in the other branches.
                                                                    dialog = LebiStorePurchaseErrorDialog(activity) {
                                                                        listener.onIAPMarketInfo(paymentScheme, null)
                                                                        activity.finish()
                                                                    }
                                                                    dialog.show()
                                                                }

                                                                override fun onDestroy(activity: Activity) {
                                                                    // Dismisses the dialog when the activity is
                                                                    // destroyed without the isCalledFinish flag being
                                                                    // set.
                                                                    if (!isCalledFinish)
                                                                        dialog.dismiss()
                                                                    super.onDestroy(activity)
                                                                }
                                                            })
                                                            // Ends the web dialog callback so the shared result
                                                            // handling below does not run for this case.
                                                            return@IAPWebViewDialog
                                                        }
                                                    }
                                                    paymentType = IAP.IAPType.HIVE_LEBI
                                                } else {
                                                    // Any other result value, including a missing one,
                                                    // is a failed selection with no store type.
                                                    paymentScheme = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPFailPayment, "[HiveIAP] showPayment scheme fail: $queryParameterName")
                                                    paymentType = null
                                                }
                                                arrayListOf<IAP.IAPType>().apply {
                                                    if (paymentScheme.isSuccess && paymentType != null) {
                                                        this.add(paymentType)
                                                        // The single chosen type becomes the selected id and
                                                        // is written to storage so the next initialize can
                                                        // choose it again.
                                                        setSelectedMarketId(this[0].value)
                                                        Property.INSTANCE.setValue(PROPERTY_SELECTED_MARKET, getSelectedMarketId().toString())
                                                        Property.INSTANCE.writeProperties()
                                                    }
                                                    // The result is posted to the main looper, and the
                                                    // list holds the chosen type only on success.
                                                    handler.post { this@IAPV2Impl.notifySchemeResult(paymentScheme, listener, this) }
                                                }
                                            }
                                        }
                                    } catch (e: Exception) {
                                        // Any exception while parsing or handling the URL is
                                        // reported as a failed selection.
                                        LoggerImpl.w("[HiveIAP] HiveIAPActivity url scheme error: $e")
                                        handler.post { this@IAPV2Impl.notifySchemeError(listener, e) }
                                    }
                                } else {
                                    handler.post { this@IAPV2Impl.notifySchemeNull(listener) }
                                }
                            }
                        this.dialog.show()
                    }

                    // Dismisses the dialog when the activity is destroyed without the
                    // isCalledFinish flag being set.
                    override fun onDestroy(activity: Activity) {
                        if (!this.isCalledFinish)
                            this.dialog.dismiss()
                        super.onDestroy(activity)
                    }
                }
            )
        }
    }

    /**
     * Shared precondition check with a fixed order: listener present, SDK initialized, login
     * access token present, and, when a store is selected, that store initialized. A missing
     * selection still passes, so each caller checks the selection itself.
     */
    private fun checkParams(api: String, listener: Any?): ResultAPI {
        LoggerImpl.i("[HiveIAP] checkParams: $api")
        return if (listener == null) {
            LoggerImpl.e("[HiveIAP] $api listener is null")
            ResultAPI(
                ResultAPI.INVALID_PARAM,
                ResultAPI.Code.IAPNotInitialize,
                "[HiveIAP] $api listener is null"
            )
        } else if (!isInitialized()) {
            LoggerImpl.e("[HiveIAP] $api need initialize")
            ResultAPI(
                ResultAPI.NEED_INITIALIZE,
                ResultAPI.Code.IAPNotInitialize,
                "[HiveIAP] $api need initialize"
            )
        } else if (HiveLifecycle.account.accessToken.isNullOrBlank()) {
            LoggerImpl.e("[HiveIAP] $api need login")
            ResultAPI(
                ResultAPI.INVALID_SESSION,
                ResultAPI.Code.IAPNeedLogin,
                "[HiveIAP] $api need login"
            )
        } else if (getSelectedMarketId() != 0) {
            // A registered store that has not finished its own setup fails the check the same way
            // an unregistered one does.
            if (getMarketApis()[getSelectedMarketId()]?.isInitialized() != true) {
                LoggerImpl.e("[HiveIAP] $api need market initialize")
                ResultAPI(
                    ResultAPI.NEED_INITIALIZE,
                    ResultAPI.Code.IAPNotInitialize,
                    "[HiveIAP] $api need initialize"
                )
            } else {
                ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "[HiveIAP] success")
            }
        } else {
            ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "[HiveIAP] success")
        }
    }

    // Sends a revenue event for each product; stops at the first one that cannot be resolved.
    private fun sendIapAnalyticsLog(vararg marketProducts: MarketProduct) {
        // Revenue events are only sent for a selected store, and each market pid must map to a
        // game pid in that store's product data.
        for (marketProduct in marketProducts) {
            val marketPid = marketProduct.marketPid
            val marketId = getSelectedMarketId()
            if (marketId == 0) {
                LoggerImpl.e("[HiveIAP] sendIapAnalyticsLog no selected market")
                return
            }
            val gamePid = getMarketApis()[marketId].getProductInfoByMarketPid(marketPid)?.gamePid
            if (gamePid == null) {
                LoggerImpl.e("[HiveIAP] sendIapAnalyticsLog - Not found game pid for market pid:$marketPid")
                return
            }
            val revenue = AnalyticsImpl.AnalyticsRevenue()
            // Price in millionths, truncated to a whole number: a price of 1.5 gives 1500000.
            revenue.amountMicros = (marketProduct.marketPrice * 1000000).toLong()
            revenue.currency = marketProduct.marketCurrency
            revenue.description = marketProduct.marketDescription
            try {
                // Formats with the default locale, so in a US locale 1234.5 becomes "1,234.5" and
                // formattedString "USD 1,234.5" for currency USD.
                revenue.price = NumberFormat.getInstance().format(marketProduct.marketPrice)
                revenue.formattedString = String.format("%s %s", revenue.currency, revenue.price)
            } catch (e: Exception) {
                LoggerImpl.e("[HiveIAP] sendIapAnalyticsLog - price format exception: $e")
            }
            revenue.itemCount = 1
            revenue.pid = gamePid
            revenue.title = marketProduct.marketTitle
            // The reference id comes from the receipt JSON, preferring orderId, then
            // purchaseToken, then txid; a receipt that is not JSON leaves it unset but the event
            // is still sent.
            val receipt = marketProduct.receipt
            if (receipt != null) {
                try {
                    val receiptJson = JSONObject(receipt)
                    if (receiptJson.has("orderId")) {
                        revenue.refId = receiptJson.optString("orderId")
                    } else if (receiptJson.has("purchaseToken")) {
                        revenue.refId = receiptJson.optString("purchaseToken")
                    } else if (receiptJson.has("txid")) {
                        revenue.refId = receiptJson.optString("txid")
                    }
                } catch (e: Exception) {
                    LoggerImpl.e("[HiveIAP] sendIapAnalyticsLog - receipt format exception: $e")
                }
            }
            AnalyticsImpl.sendRevenueEvent(revenue)
        }
    }

    /**
     * Counts one callback per listed store; when the count reaches the list size it decides the
     * overall initialize result on the handler thread.
     */
    internal class MarketInfoCollector(
        private val marketInfos: ArrayList<MarketInfo>,
        private val handler: Handler,
        private val outer: IAP.IAPMarketInfoListener
    ): IAP.IAPMarketInfoListener {

        /**
         * Number of callbacks received, success or failure; compared with marketInfos.size to
         * detect the last one.
         */
        private var collectedCount = 0
        private var collectedTypes: ArrayList<IAP.IAPType> = arrayListOf()
        fun getCollectedTypes() = this.collectedTypes

        /**
         * Synchronized because store back ends may report from different threads, and the count
         * and list are updated together.
         */
        @Synchronized
        override fun onIAPMarketInfo(result: ResultAPI, markets: ArrayList<IAP.IAPType>?) {
            LoggerImpl.i("[HiveIAP] onMarketListener: $result, market: $markets")
            collectedCount++
            if (result.isSuccess && markets != null) {
                // Only the first type of a successful report is kept.
                collectedTypes.add(markets[0])
            }

            // Fires exactly when the count equals the list size; further callbacks push the count
            // past it and do not dispatch again.
            if (collectedCount == marketInfos.size) {
                handler.post { this.dispatchCollected(outer) }
            }
        }

        /**
         * Zero started stores means failure and leaves the SDK uninitialized. Exactly one becomes
         * the selected store. Two or more leave the selection from initialize alone and report all
         * of them. Example: Play and Lebi listed, only Play starts, so Play is selected and
         * reported.
         */
        private fun dispatchCollected(listener: IAP.IAPMarketInfoListener) {
            val initializeResult: ResultAPI
            val collectedMarketTypes = arrayListOf<IAP.IAPType>()

            val collectedTypesSize = getCollectedTypes().size
            when {
                collectedTypesSize == 0 -> {
                    IAPV2Impl.isInitialized = false
                    LoggerImpl.d("[HiveIAP] onMarketListener: initialize response: market initialize error")
                    initializeResult = ResultAPI(
                        ResultAPI.NETWORK,
                        ResultAPI.Code.IAPNetworkError,
                        "[HiveIAP] ResponseMarket market initialize error"
                    )
                    listener.onIAPMarketInfo(initializeResult, null)
                    return
                }
                // With several stores started the selected id is not changed, so it stays whatever
                // the saved property produced, possibly 0, and showMarketSelection is needed to
                // choose.
                collectedTypesSize != 1 -> {
                    for (marketType in getCollectedTypes()) {
                        collectedMarketTypes.add(marketType)
                    }

                    IAPV2Impl.isInitialized = true
                    LoggerImpl.d("[HiveIAP] onMarketListener: initialize response: success")
                    initializeResult =
                        ResultAPI(
                            ResultAPI.SUCCESS,
                            ResultAPI.Code.Success,
                            "success"
                        )
                }
                else -> {
                    IAPV2Impl.setSelectedMarketId(getCollectedTypes()[0].value)
                    collectedMarketTypes.add(getCollectedTypes()[0])
                    IAPV2Impl.isInitialized = true
                    LoggerImpl.d("[HiveIAP] onMarketListener: initialize response: success, market: ${IAPV2Impl.getSelectedMarketId()}")
                    initializeResult = ResultAPI(
                        ResultAPI.SUCCESS,
                        ResultAPI.Code.Success,
                        "success"
                    )
                }
            }
            listener.onIAPMarketInfo(initializeResult, collectedMarketTypes)
        }
    }

    /**
     * Sent when neither auth module is ready, before any network request is made.
     */
    private fun notifyAuthNotInitialized(listener: IAP.IAPMarketInfoListener) {
        LoggerImpl.e("[HiveIAP] initialize : need auth initialize")
        val result = ResultAPI(
            ResultAPI.NEED_INITIALIZE,
            ResultAPI.Code.IAPNotInitialize,
            "[HiveIAP] initialize : need auth initialize"
        )
        listener.onIAPMarketInfo(result, null)
    }

    /**
     * Shop info errors always carry a null product list and a balance of 0.
     */
    private fun notifyShopInfoResult(listener: IAP.IAPShopInfoListener, result: ResultAPI) {
        listener.onIAPShopInfo(result, null, 0)
    }

    private fun notifyShopLocationMissing(listener: IAP.IAPShopInfoListener) {
        this.notifyShopInfoResult(
            listener, ResultAPI(
                ResultAPI.INVALID_PARAM,
                ResultAPI.Code.IAPInvalidParamLocationCode,
                "[HiveIAP] shopInfo need locationCode"
            )
        )
    }

    /**
     * Overload for failures, where there is no product or receipt to deliver.
     */
    fun notifyPurchaseFinish(
        result: ResultAPI,
        product: MarketProduct?,
        listener: PurchaseCallback
    ) {
        this.notifyPurchaseFinish(result, product, null, null, listener)
    }

    /**
     * Sends a revenue event only for a successful purchase with a store product, on the calling
     * thread, then posts the listener callback to the main looper.
     */
    fun notifyPurchaseFinish(
        result: ResultAPI,
        marketProduct: MarketProduct?,
        product: IAP.IAPProduct?,
        receiptData: String?,
        listener: PurchaseCallback
    ) {
        LoggerImpl.dL("[HiveIAP] onPurchaseFinish \nResultAPI: $result \nMarketProduct: $marketProduct \nResponsePurchase: ${product ?: result}\n")
        LoggerImpl.dR("[HiveIAP] onPurchaseFinish \nResultAPI: $result \nMarketProduct: $marketProduct \nResponsePurchase: $result\n")
        if (result.isSuccess && marketProduct != null) {
            this.sendIapAnalyticsLog(marketProduct)
        }
        Handler(Looper.getMainLooper()).post {
            this.notifyPurchaseResult(
                listener,
                result,
                product,
                receiptData
            )
        }
    }

    /**
     * Overload for failures, where there are no receipts to deliver.
     */
    fun notifyRestoreFinish(
        result: ResultAPI,
        products: ArrayList<MarketProduct>?,
        listener: RestoreCallback
    ) {
        this.notifyRestoreFinish(result, products, null, null, null, listener)
    }

    /**
     * Sends revenue events for every restored store product when the restore succeeded, then posts
     * the listener callback to the main looper.
     */
    fun notifyRestoreFinish(
        result: ResultAPI,
        marketProducts: ArrayList<MarketProduct>?,
        products: ArrayList<IAP.IAPProduct>?,
        receiptDatas: ArrayList<String>?,
        additionalInfos: ArrayList<String>?,
        listener: RestoreCallback
    ) {
        LoggerImpl.d("[HiveIAP] onRestoreFinish: $result")
        if (result.isSuccess && marketProducts != null) {
            this.sendIapAnalyticsLog(*marketProducts.toTypedArray())
        }
        Handler(Looper.getMainLooper()).post {
            this.notifyRestoreResult(
                listener,
                result,
                marketProducts,
                products,
                receiptDatas,
                additionalInfos
            )
        }
    }

    /**
     * Runs on the main looper via notifyPurchaseFinish; the receipt gets the additional info held
     * by the callback.
     */
    private fun notifyPurchaseResult(
        listener: PurchaseCallback,
        result: ResultAPI,
        product: IAP.IAPProduct?,
        receiptData: String?
    ) {
        listener.deliverReceipt(
            result,
            product,
            receiptData
        )
    }

    /**
     * Runs on the main looper via notifyRestoreFinish; receipts are built by index from the three
     * parallel lists.
     */
    private fun notifyRestoreResult(
        listener: RestoreCallback,
        result: ResultAPI,
        marketProducts: ArrayList<MarketProduct>?,
        products: ArrayList<IAP.IAPProduct>?,
        receiptDatas: ArrayList<String>?,
        additionalInfos: ArrayList<String>?
    ) {
        listener.deliverReceipts(
            result,
            marketProducts,
            products,
            receiptDatas,
            additionalInfos
        )
    }

    /**
     * The market list is passed on only with a successful result; failures always carry null.
     */
    private fun notifySchemeResult(
        result: ResultAPI,
        listener: IAP.IAPMarketInfoListener,
        marketList: ArrayList<IAP.IAPType>
    ) {
        listener.onIAPMarketInfo(result, if (!result.isSuccess) null else marketList)
    }

    /**
     * Sent when the selection page reports back with no URL at all.
     */
    private fun notifySchemeNull(listener: IAP.IAPMarketInfoListener) {
        listener.onIAPMarketInfo(
            ResultAPI(
                ResultAPI.RESPONSE_FAIL,
                ResultAPI.Code.IAPFailPayment,
                "[HiveIAP] showPayment scheme is null"
            ), null
        )
    }

    /**
     * Sent when parsing or handling the selection URL threw; the exception text goes into the
     * message.
     */
    private fun notifySchemeError(listener: IAP.IAPMarketInfoListener, e: Exception) {
        listener.onIAPMarketInfo(
            ResultAPI(
                ResultAPI.RESPONSE_FAIL,
                ResultAPI.Code.IAPFailPayment,
                "[HiveIAP] showPayment scheme fail: $e"
            ), null
        )
    }
}
