/*
 * Defines the shared base for store backends in the in-app purchase layer, with default replies
 * for optional store features and a shared product-fetch path. Subclasses must implement
 * marketConnect, getProductInfo(listener), purchase, restore and transactionFinish. They may
 * override the optional APIs, which otherwise answer NOT_SUPPORTED at once on the caller's thread.
 * The two internal product-info helpers send the store's products to the server and cache the
 * returned products by marketPid. They then query the balance and post the outcome to the main
 * thread. getProductInfo(marketPid) later reads from those caches, and clearProductList empties
 * them.
 */
package com.galvivo.iapv4

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.prilerex.hiveprotocol.iapv4.Product
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.put
import com.galvivo.IAPV4
import com.galvivo.IAPV4.IAPV4BalanceInfoListener
import com.galvivo.IAPV4.IAPV4Product
import com.galvivo.IAPV4.IAPV4Receipt
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds per-store state: the lateinit server entry `market`, two product caches and an initialized
 * flag that onDestroy clears.
 */
abstract class BaseMarketAPI {

    // -------------- Internal --------------
    internal lateinit var market: IAPV4Impl.IAPV4Market
    /**
     * Keyed by marketPid and filled only by internalProductInfo after a successful product
     * request; null before that and after clearProductList.
     */
    private var consumableProductList: HashMap<String, IAPV4.IAPV4Product>? = null
    /**
     * Same as the consumable cache, but written only by internalSubscriptionProductInfo.
     */
    private var subscriptionProductList: HashMap<String, IAPV4.IAPV4Product>? = null
    /**
     * Within this class it is only ever cleared, in onDestroy.
     */
    var isInitialized: Boolean = false
    // -------------- Internal --------------

    // -------------- Method --------------
    fun isGetConsumableProductList() : Boolean {
        // Returns false both when the map is null and when it is empty, so a loaded but empty list
        // counts as not loaded.
        return consumableProductList?.isNotEmpty() == true
    }
    fun isGetSubscriptionProductList() : Boolean {
        return subscriptionProductList?.isNotEmpty() == true
    }

    /**
     * Looks up one product from the cached lists without any network call; returns null when
     * neither cache holds entries or the pid is in neither.
     */
    fun getProductInfo(marketPid: String) : IAPV4.IAPV4Product? {
        LoggerImpl.d("[HiveIAP] getProductInfo (marketPid) :$marketPid")
        if (!isGetConsumableProductList() && !isGetSubscriptionProductList()) {
            LoggerImpl.w(null, "[HiveIAP] getProductInfo error : product list is null. plz first getProductInfo()")
            return null
        }

        var targetProduct: IAPV4.IAPV4Product? = null

        // The consumable map is searched first, so a pid present in both caches returns the
        // consumable entry.
        consumableProductList?.let{
            if (isGetConsumableProductList()) {
                targetProduct = it[marketPid]
                if(targetProduct != null) {
                    return targetProduct
                }
            }
        }

        // Reached only when the consumable cache is missing, empty or lacks the pid.
        subscriptionProductList?.let{
            if (isGetSubscriptionProductList()) {
                targetProduct = it[marketPid]
                if(targetProduct != null) {
                    return targetProduct
                }
            }
        }


        // Reached when at least one cache is loaded but neither contains marketPid.
        LoggerImpl.w("[HiveIAP] getProductInfo error : product list is null. plz first getProductInfo()")
        return null
    }

    /**
     * The receipt level of this market's server entry, or 0 while no entry is set.
     */
    val receiptLevel: Int
        get() = if (isMarketValueInitialized()) market.receiptLevel else 0

    /**
     * Drops both cached product lists, so the next product request fetches them again.
     */
    fun clearProductList() {
        consumableProductList = null
        subscriptionProductList = null
    }

    /**
     * Checks the lateinit field through its property reference, so receiptLevel can fall back to 0
     * instead of throwing UninitializedPropertyAccessException.
     */
    internal fun isMarketValueInitialized(): Boolean {
        return ::market.isInitialized
    }

    open fun onResume(activity: Activity) {
    }

    open fun onPause(activity: Activity) {
    }

    /**
     * Overrides that skip super leave isInitialized unchanged.
     */
    open fun onDestroy(activity: Activity) {
        isInitialized = false
    }

    /**
     * Default no-op; only stores that launch their own activities need to handle results here.
     */
    open fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {}
    // -------------- Method --------------

    // -------------- APIs --------------
    abstract fun marketConnect(listener: IAPV4.IAPV4MarketInfoListener)

    /**
     * Connects this market again, as after it was picked on the market selection page. The store
     * keeps the receipt level of its own server entry, so receiptLevel and marketData are only
     * logged.
     */
    open fun initialize(receiptLevel: Int, marketData: String?, listener: IAPV4.IAPV4MarketInfoListener) {
        LoggerImpl.d("[HiveIAP] initialize receiptLevel: $receiptLevel, marketData: $marketData")
        marketConnect(listener)
    }


    /**
     * Default for stores without a charge screen: reports NOT_SUPPORTED with balance 0,
     * synchronously.
     */
    open fun showCharge(listener: IAPV4.IAPV4BalanceInfoListener) {
        LoggerImpl.w(null, "[HiveIAP] NotSupportMarket showCharge")
        listener.onIAPV4Balance(ResultAPI(ResultAPI.NOT_SUPPORTED,
                                        ResultAPI.Code.IAPV4NotSupportedMarket,
                                        "[HiveIAP] HIVEIAP_NOT_SUPPORTED"),0)
    }

    /**
     * Default reply: NOT_SUPPORTED and a null market info.
     */
    open fun showMarketSelection(listener: IAPV4.IAPV4MarketInfoListener) {
        LoggerImpl.w(null, "[HiveIAP] NotSupportMarket showPayment")
        listener.onIAPV4MarketInfo(ResultAPI(ResultAPI.NOT_SUPPORTED,
                                            ResultAPI.Code.IAPV4NotSupportedMarket,
                                            "[HiveIAP] HIVEIAP_NOT_SUPPORTED"),null)
    }

    abstract fun getProductInfo(listener: IAPV4.IAPV4ProductInfoListener)

    /**
     * Default reply: NOT_SUPPORTED, a null product list and balance 0.
     */
    open fun getSubscriptionProductInfo(listener: IAPV4.IAPV4ProductInfoListener) {
        LoggerImpl.w(null, "[HiveIAP] NotSupportMarket getSubscriptionProductInfo")
        listener.onIAPV4ProductInfo(ResultAPI(ResultAPI.NOT_SUPPORTED,
                                             ResultAPI.Code.IAPV4NotSupportedMarket,
                                             "[HiveIAP] HIVEIAP_NOT_SUPPORTED"),null,0)
    }

    abstract fun purchase(marketPid: String, additionalInfo: String?, listener: IAPV4.IAPV4PurchaseListener)

    /**
     * Default reply: NOT_SUPPORTED and no receipt.
     */
    open fun purchaseSubscriptionUpdate(marketPid: String, oldMarketPid: String?, additionalInfo: String?, listener: IAPV4.IAPV4PurchaseListener) {
        LoggerImpl.w(null, "[HiveIAP] NotSupportMarket purchaseSubscriptionUpdate")
        listener.onIAPV4Purchase(ResultAPI(ResultAPI.NOT_SUPPORTED,
                                        ResultAPI.Code.IAPV4NotSupportedMarket,
                                        "[HiveIAP] HIVEIAP_NOT_SUPPORTED"),null)
    }

    abstract fun restore(listener: IAPV4.IAPV4RestoreListener)

    /**
     * Default reply: NOT_SUPPORTED and a null receipt list.
     */
    open fun restoreSubscription(listener: IAPV4.IAPV4RestoreListener) {
        LoggerImpl.w(null, "[HiveIAP] NotSupportMarket restoreSubscription")
        listener.onIAPV4Restore(ResultAPI(ResultAPI.NOT_SUPPORTED,
                                        ResultAPI.Code.IAPV4NotSupportedMarket,
                                        "[HiveIAP] HIVEIAP_NOT_SUPPORTED"),null)
    }

    abstract fun transactionFinish(marketPid: String, listener: IAPV4.IAPV4TransactionFinishListener)

    /**
     * Default reply that keeps the result list non-empty: three pids give three NOT_SUPPORTED
     * results, and an empty pid list gives one result alongside the empty list.
     */
    open fun transactionMultiFinish(marketPidList: ArrayList<String>, listener: IAPV4.IAPV4TransactionMultiFinishListener) {
        LoggerImpl.w(null, "[HiveIAP] NotSupportMarket transactionMultiFinish")
        val resultList = ArrayList<ResultAPI>()

        if (marketPidList.isNotEmpty()) {
            // One result per pid, in the same order as marketPidList.
            for (i in 0 .. marketPidList.size -1 ) {
                resultList.add(ResultAPI(ResultAPI.NOT_SUPPORTED,
                                          ResultAPI.Code.IAPV4NotSupportedMarket,
                                          "[HiveIAP] HIVEIAP_NOT_SUPPORTED"))
            }
        } else {
            resultList.add(ResultAPI(ResultAPI.NOT_SUPPORTED,
                                      ResultAPI.Code.IAPV4NotSupportedMarket,
                                      "[HiveIAP] HIVEIAP_NOT_SUPPORTED"))
        }
        listener.onIAPV4TransactionMultiFinish(resultList, marketPidList)
    }

    /**
     * Default reply: NOT_SUPPORTED with balance 0.
     */
    open fun getBalanceInfo(listener: IAPV4.IAPV4BalanceInfoListener) {
        LoggerImpl.w(null, "[HiveIAP] NotSupportMarket balance")
        listener.onIAPV4Balance(ResultAPI(ResultAPI.NOT_SUPPORTED,
                                        ResultAPI.Code.IAPV4NotSupportedMarket,
                                        "[HiveIAP] HIVEIAP_NOT_SUPPORTED"), 0)
    }

    /**
     * Fetches consumable product info: serializes the store products, requests "consumable"
     * products from the server, caches them on success, queries the balance and finally reports to
     * the listener on the main thread.
     */
    protected fun <T: MarketProduct> internalProductInfo(subLogTag: String, marketProductList: ArrayList<T>?, listener: IAPV4.IAPV4ProductInfoListener) {
        LoggerImpl.d("[HiveIAP] internal $subLogTag productInfo")
        //반드시 main thread에서 처리되어야 함.
        val handler = Handler(Looper.getMainLooper())
        val productListParam = JSONObject()
        val productListJAry = JSONArray()
        try {
            // A null store list is not an error; the request then carries an empty array.
            marketProductList?.let { list ->
                for (product: T in list) {
                    productListJAry.put(product.toJSONObject())
                }
            }

            productListParam.put(HiveKeys.KEY_market_product_list, productListJAry)
        } catch (e: JSONException) {
            LoggerImpl.w("[HiveIAP] $subLogTag productInfo Error : $e")
            handler.post {
                listener.onIAPV4ProductInfo(ResultAPI(ResultAPI.INVALID_PARAM,
                                                        ResultAPI.Code.IAPV4ProductInfoJsonException,
                                                        "[HiveIAP] $subLogTag productInfo Error : $e"),
                                            null, 0)
            }
            return
        }

        // The callback gets the overall result, the raw request object and the parsed product
        // list.
        IAPV4Network.product("consumable", productListParam) {
            resultApi: ResultAPI, requestProduct: Product, iapProductList: ArrayList<IAPV4Product>? ->

            LoggerImpl.i("[HiveIAP] onRequestNetworkTaskListener REQUEST_PRODUCT")
            // Both conditions are needed: a successful response with a null list still takes the
            // error branch and forwards resultApi unchanged.
            if (requestProduct.response.isSuccess() && iapProductList != null) {
                LoggerImpl.d("[HiveIAP] $subLogTag ProductInfo REQUEST_PRODUCT was successful.")

                // associateBy returns a LinkedHashMap, which is a HashMap, so the cast holds; with
                // duplicate pids the later product wins, so two products with pid "a" leave only
                // the second cached.
                consumableProductList = iapProductList.associateBy(keySelector = {it.marketPid},
                                                            valueTransform = {it}) as HashMap

                //request_product 이후 Market을 통해 balance를 조회한다.
                IAPV4Impl.getBalanceInfo(object : IAPV4BalanceInfoListener {
                    override fun onIAPV4Balance(result: ResultAPI, balance: Int) {
                        handler.post { listener.onIAPV4ProductInfo(resultApi, iapProductList, balance) }
                    }
                })
            } else {
                LoggerImpl.w("[HiveIAP] $subLogTag REQUEST_PRODUCT error: $resultApi")
                // On failure the cache is left as it was and the listener gets a null list with
                // balance 0.
                handler.post { listener.onIAPV4ProductInfo(resultApi, null, 0) }
            }
        }
    }

    /**
     * Same flow as internalProductInfo, but it requests "subscription" products and fills the
     * subscription cache instead.
     */
    protected fun <T: MarketProduct> internalSubscriptionProductInfo(subLogTag: String, marketProductList: ArrayList<T>?, listener: IAPV4.IAPV4ProductInfoListener) {
        LoggerImpl.d("[HiveIAP] internal $subLogTag productInfo")
        //반드시 main thread에서 처리되어야 함.
        val handler = Handler(Looper.getMainLooper())
        val productListParam = JSONObject()
        val productListJAry = JSONArray()
        try {
            marketProductList?.let { list ->
                for (product: T in list) {
                    productListJAry.put(product.toJSONObject())
                }
            }

            productListParam.put(HiveKeys.KEY_market_product_list, productListJAry)
        } catch (e: JSONException) {
            LoggerImpl.w("[HiveIAP] $subLogTag productInfo Error : $e")
            handler.post {
                listener.onIAPV4ProductInfo(ResultAPI(ResultAPI.INVALID_PARAM,
                                                    ResultAPI.Code.IAPV4ProductInfoJsonException,
                                                    "[HiveIAP] $subLogTag productInfo Error : $e"),
                                            null,0)
            }
            return
        }

        IAPV4Network.product("subscription", productListParam) {
            resultApi: ResultAPI, requestProduct: Product, iapProductList: ArrayList<IAPV4Product>? ->

            LoggerImpl.i("[HiveIAP] onRequestNetworkTaskListener REQUEST_PRODUCT")
            if (requestProduct.response.isSuccess() && iapProductList != null) {
                LoggerImpl.d("[HiveIAP] $subLogTag ProductInfo REQUEST_PRODUCT was successful.")

                // The same LinkedHashMap-to-HashMap cast as the consumable path, with the same
                // last-wins rule for duplicate pids.
                subscriptionProductList = iapProductList.associateBy(
                                            keySelector = { it.marketPid },
                                            valueTransform = { it }) as HashMap<String, IAPV4Product>?

                //request_product 이후 Market을 통해 balance를 조회한다.
                IAPV4Impl.getBalanceInfo(object : IAPV4BalanceInfoListener {
                    override fun onIAPV4Balance(result: ResultAPI, balance: Int) {
                        handler.post { listener.onIAPV4ProductInfo(resultApi, iapProductList, balance) }
                    }
                })
            } else {
                LoggerImpl.w("[HiveIAP] $subLogTag REQUEST_PRODUCT error: $resultApi")
                handler.post { listener.onIAPV4ProductInfo(resultApi, null, 0) }
            }
        }
    }

    // -------------- APIs --------------

    // -------------- Listeners --------------
    class VoidPurchaseListener(val listener: IAPV4.IAPV4PurchaseListener) : IAPV4.IAPV4PurchaseListener {
        /**
         * Forwarding does not consult this flag; callers can set and read it to mark a purchase
         * flow.
         */
        var isVoid: Boolean = false
        override fun onIAPV4Purchase(result: ResultAPI, iapV4Receipt: IAPV4Receipt?) {
            listener.onIAPV4Purchase(result, iapV4Receipt)
        }
    }

    /**
     * Passes restore results through to the wrapped listener unchanged and carries a settable
     * isVoid flag that the forwarding ignores.
     */
    class VoidRestoreListener(val listener: IAPV4.IAPV4RestoreListener) : IAPV4.IAPV4RestoreListener {
        var isVoid: Boolean = false
        override fun onIAPV4Restore(result: ResultAPI, iapv4ReceiptList: ArrayList<IAPV4Receipt>?) {
            listener.onIAPV4Restore(result, iapv4ReceiptList)
        }
    }

    /**
     * Passes finish results through to the wrapped listener unchanged and carries a settable
     * isVoid flag that the forwarding ignores.
     */
    class VoidTransactionFinishListener(val listener: IAPV4.IAPV4TransactionFinishListener) : IAPV4.IAPV4TransactionFinishListener {
        var isVoid: Boolean = false
        override fun onIAPV4TransactionFinish(result: ResultAPI, marketPid: String) {
            listener.onIAPV4TransactionFinish(result, marketPid)
        }
    }
    // -------------- Listeners --------------
}
