/*
 * Abstract base for a market back end: it keeps the shops it has fetched, keyed by location code,
 * and looks up products in them, while subclasses supply the market-specific operations. The
 * shared shop-info flow in internalShopInfo turns the market's products into a JSON request body
 * and sends it through IAPV2Network.shop. On success it stores the returned shop, then asks
 * IAPV2Impl for the balance before calling the listener. Every listener call in that flow is
 * posted to the main thread. Lifecycle hooks do nothing by default, except onDestroy, which clears
 * the initialized flag.
 */
package com.galvivo.iapv2

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.galvivo.IAP
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.iapv4.MarketProduct
import unnamed.IAPV2Impl
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

abstract class IAPV2BaseMarketAPI {
    /**
     * Lateinit, so reading it before assignment throws; check isMarketValueInitialized first.
     */
    internal lateinit var market: IAPV2Impl.MarketInfo
    internal var isInitialized = false
    /**
     * Keys are the server's location code in upper case, or the caller's locationCode unchanged
     * when the server sends none; getShop hands out this same map instance.
     */
    internal var shopHashMap: HashMap<String, IAP.IAPShop> = hashMapOf()
    internal val isMarketValueInitialized: Boolean
        get() = ::market.isInitialized

    /**
     * Linear scan over all shops in HashMap order, skipping shops whose productList is null; if
     * two shops hold the same gamePid, which one is returned depends on that order, and an empty
     * map gives null.
     */
    open fun getProductInfo(gamePid: String): IAP.IAPProduct? {
        LoggerImpl.d("[HiveIAP] getProductInfo (gamePid) :$gamePid")
        shopHashMap.values.forEach { shop ->
            val productList = shop.productList
            if (productList != null) {
                for (product in productList) {
                    if (product.gamePid == gamePid) {
                        return product
                    }
                }
            }
        }
        return null
    }

    /**
     * Same scan as getProductInfo, matched on marketPid instead.
     */
    open fun getProductInfoByMarketPid(marketPid: String): IAP.IAPProduct? {
        LoggerImpl.d("[HiveIAP] getProductInfoByMarketPid (marketPid) :$marketPid")
        shopHashMap.values.forEach { shop ->
            val productList = shop.productList
            if (productList != null) {
                for (product in productList) {
                    if (product.marketPid == marketPid) {
                        return product
                    }
                }
            }
        }
        return null
    }

    open fun getShop(): HashMap<String, IAP.IAPShop> {
        return shopHashMap
    }

    abstract fun getBalanceInfo(listener: IAP.IAPBalanceInfoListener)
    abstract fun getShopInfo(locationCode: String, listener: IAP.IAPShopInfoListener)
    abstract fun initialize(listener: IAP.IAPMarketInfoListener)
    abstract fun purchase(pid: String, listener: IAPV2Impl.PurchaseCallback)
    abstract fun restore(listener: IAPV2Impl.RestoreCallback)
    abstract fun showCharge(listener: IAP.IAPBalanceInfoListener)
    abstract fun showMarketSelection(listener: IAP.IAPMarketInfoListener)

    open fun isInitialized(): Boolean {
        return isInitialized
    }

    open fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {

    }

    /**
     * Only the flag is reset; fetched shops stay in shopHashMap.
     */
    open fun onDestroy(activity: Activity) {
        isInitialized = false
    }

    open fun onPause(activity: Activity) {

    }

    open fun onResume(activity: Activity) {

    }

    protected fun <T : MarketProduct> internalShopInfo(subLogTag: String, baseStoreProducts: ArrayList<T>, locationCode: String, listener: IAP.IAPShopInfoListener) {
        LoggerImpl.d("[HiveIAP] internal $subLogTag shopInfo")
        // Listener callbacks are posted here, so they run on the main thread after this method has
        // returned, whatever thread the network callback uses.
        val handler = Handler(Looper.getMainLooper())
        val requestBodyJsonObject = JSONObject()
        val jsonArray = JSONArray()

        try {
            for (product in baseStoreProducts) {
                jsonArray.put(product.toJSONObject())
            }
            requestBodyJsonObject.put("location_code", locationCode)
            requestBodyJsonObject.put("market_product_list", jsonArray)

        } catch (jsonException: JSONException) {
            LoggerImpl.w("[HiveIAP] $subLogTag shopInfo Error : $jsonException")
            // On a serialization failure no request is sent, and the listener gets INVALID_PARAM
            // with a null shop and a balance of 0.
            handler.post {
                val code = ResultAPI.Code.IAPShopInfoParamJsonException
                val result = ResultAPI(ResultAPI.INVALID_PARAM, code, "[HiveIAP] $subLogTag shopInfo Error : $jsonException")
                listener.onIAPShopInfo(result, null, 0)
            }
            return
        }

        IAPV2Network.shop(requestBodyJsonObject) { resultApi, shopResponse, iapShop ->
            LoggerImpl.dL("[HiveIAP] onRequestNetworkTaskListener REQUEST_SHOP: ${shopResponse.response}")
            LoggerImpl.dR("[HiveIAP] onRequestNetworkTaskListener REQUEST_SHOP: ${shopResponse.response.result}")

            // Both conditions must hold; a successful response with a null shop falls to the error
            // branch with resultApi.
            if (shopResponse.response.isSuccess() && iapShop != null) {
                LoggerImpl.d("[HiveIAP] $subLogTag ShopInfo REQUEST_SHOP was successful.")

                // For example, a server code "kr" is stored under "KR", and a null code stores
                // under the requested locationCode as passed.
                shopHashMap[iapShop.locationCode?.uppercase(Locale.US)
                    ?: locationCode] = iapShop // 대문자로 변환하여 저장

                // The balance lookup's own result code is ignored; only its balance value is
                // forwarded.
                IAPV2Impl.getBalanceInfo(object : IAP.IAPBalanceInfoListener {
                    override fun onIAPBalance(result: ResultAPI, balance: Int) {
                        handler.post {
                            // The shop request's result is reported, not the balance call's
                            // result.
                            listener.onIAPShopInfo(resultApi, iapShop, balance)
                        }
                    }
                })
            } else {
                LoggerImpl.w("[HiveIAP] $subLogTag REQUEST_SHOP error: $resultApi")
                handler.post {
                    listener.onIAPShopInfo(resultApi, null, 0)
                }
            }
        }
    }
}
