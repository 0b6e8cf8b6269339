/*
 * Wraps the IAP v2 server endpoints (market, shop, purchase and purchase check) in calls that take
 * a caller callback. Each request starts from setBasePostBody, which fills in the shared device,
 * app and account fields, and then adds endpoint-specific parameters. Successful responses are
 * parsed into SDK objects. A local parsing failure or an empty payload replaces the server result
 * with its own ResultAPI; otherwise the server code is turned into a ResultAPI through
 * toResultAPI. Except for purchaseSync, callbacks are posted to the main looper, so callers
 * receive results on the UI thread whatever thread the network reply comes back on.
 */
package com.galvivo.iapv2

import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import androidx.annotation.Keep
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hiveprotocol.Protocol
import com.prilerex.hiveprotocol.iapv2.IapV2
import com.prilerex.hiveprotocol.iapv2.Market
import com.prilerex.hiveprotocol.iapv2.Purchase
import com.prilerex.hiveprotocol.iapv2.PurchaseCheck
import com.prilerex.hiveprotocol.iapv2.Shop
import com.galvivo.Configuration
import com.galvivo.IAP.IAPProduct
import com.galvivo.IAP.IAPShop
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.auth.AuthKeys
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.standalone.HiveLifecycle
import java.util.ArrayList
import java.util.Random
import org.json.JSONObject
import unnamed.IAPV2Impl
import unnamed.IAPV2Impl.MarketInfo

object IAPV2Network {
    /**
     * Runs on a new worker thread and calls the callback exactly once, on that worker thread
     * rather than the main thread. If the package lookup fails, it reports false without ever
     * asking Android.isGooglePlayServicesAvailable.
     */
    private fun checkGoogleService(context: Context, callback: (isGoogleServiceAvailable:Boolean) -> Unit) {
        LoggerImpl.d("[HiveIAPNetwork] checkGoogleService")
        Thread {
            val packageManager: PackageManager = context.packageManager
            try {
                // Only the exception matters here; the returned PackageInfo is ignored and only
                // shows that the package is installed.
                packageManager.getPackageInfo("com.android.vending", 0)
            }
            catch (e: PackageManager.NameNotFoundException) {
                LoggerImpl.w("[HiveIAPNetwork] CheckGoogleService, Device does not have package com.android.vending")
                callback(false)
                return@Thread
            }

            val isGoogleServiceAvailable = Android.isGooglePlayServicesAvailable(context)
            LoggerImpl.d("[HiveIAPNetwork] CheckGoogleService, isGooglePlayServicesAvailable: $isGoogleServiceAvailable")
            callback(isGoogleServiceAvailable)
        }.start()
    }

    @Keep
    internal fun setBasePostBody(protocol: Protocol<*>, requestCmd:REQUEST_NETWORK_API): Protocol<*> {
        LoggerImpl.d("[HiveIAPNetwork] basePostBody")

        val deviceID = Property.INSTANCE.getValue(AuthKeys.DID)
        val account = HiveLifecycle.account

        protocol.run {
            setParam(HiveKeys.KEY_api, requestCmd.value)
            // A selected market id of 0 means none is selected, and it is sent as JSON null rather
            // than the number 0.
            setParam(HiveKeys.KEY_market_id, if(IAPV2Impl.getSelectedMarketId() == 0) JSONObject.NULL else IAPV2Impl.getSelectedMarketId())
            setParam(HiveKeys.KEY_appid, ConfigurationImpl.getAppId())
            setParam(HiveKeys.KEY_appversion, Android.getAppVersion())
            setParam(HiveKeys.KEY_did, deviceID)
            setParam(HiveKeys.KEY_country, Android.getCountry())
            setParam(HiveKeys.KEY_vid_type, account.vidType)
            setParam(HiveKeys.KEY_vid, account.vid)
            setParam(HiveKeys.KEY_uid, account.uid)
            setParam(HiveKeys.KEY_vid_sessionkey, account.accessToken)
            setParam(HiveKeys.KEY_uid_sessionkey, account.uidSession)
            setParam(HiveKeys.KEY_device_model, Android.getDeviceModel())
            setParam(HiveKeys.KEY_os_version, Android.getOSVersion())
            setParam(HiveKeys.KEY_os_api_level, Android.getOSVersionCode())
            // Fixed at 1 for every request built here.
            setParam(HiveKeys.KEY_api_ver, 1)
        }

        return protocol
    }

    fun market(callback: (ResultAPI, Market, ArrayList<MarketInfo>?, String?) -> Unit) {
        val protocol = Protocol<Market>()
        val handler = Handler(Looper.getMainLooper())
        val context = Configuration.context
        // Used only to tag log lines. It ranges from 0 to 99998, so two concurrent requests can
        // share a tag.
        val requestId = Random().nextInt(99999)
        // Everything below runs on the worker thread started by checkGoogleService, so the request
        // is built and sent only after the availability check finishes.
        checkGoogleService(context) { isGoogleServiceAvailable ->
            LoggerImpl.d("[HiveIAPNetwork] [$requestId] internalRequestNetwork")

            setBasePostBody(protocol, REQUEST_NETWORK_API.REQUEST_MARKET)
            protocol.run {
                setParam(HiveKeys.KEY_google_service_available, isGoogleServiceAvailable)
                setParam(HiveKeys.KEY_ios_service_available, false)
            }

            // The receiver of this block is the response object itself, and it is bound to a name
            // for readability.
            protocol.request { val responseMarket: Market = this
                var result:ResultAPI? = null
                var marketList:ArrayList<MarketInfo>? = null
                var marketSelectUrl: String? = null
                // On a non-success response, marketList and marketSelectUrl stay null and the
                // result comes only from the server code.
                if(responseMarket.response.isSuccess()) {
                    try {
                        val marketArray = responseMarket.response.contentJSONObject.optJSONArray("market_list")
                        // An absent market_list is an error, but an empty array is not: for length
                        // 0, marketList is an empty list and result stays null.
                        if (marketArray != null) {
                            marketList = ArrayList()

                            var i = 0
                            val len = marketArray.length()
                            // The length guard is required because do-while runs its body once
                            // before testing. Without it, getJSONObject(0) on an empty array would
                            // throw.
                            if (len > 0) {
                                do {
                                    // Each element is passed to MarketInfo as its JSON text. For a
                                    // 3-element array, i goes 0, 1, 2 and the loop stops at i ==
                                    // 3.
                                    with(marketArray.getJSONObject(i++)) { marketList.add(MarketInfo(this.toString())) };
                                } while (i < len)
                            }
                        }
                        else {
                            result = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4EmptyMarketList, "market list is empty")
                        }
                        // Read even when market_list was missing, so the caller may still get a
                        // URL together with the empty-list error.
                        marketSelectUrl = responseMarket.response.contentJSONObject.optString("market_select_url")
                    }
                    catch (e:Exception) {
                        val msg = "create ResponseMarket Exception: $e, \noriginal: ${responseMarket.response}"
                        LoggerImpl.w(msg)
                        result = ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPV4ResponseError, msg)
                    }
                }

                handler.post {
                    // A locally set error wins. Otherwise the server's iapV2Result decides the
                    // result, so a success with a valid list yields Code.Success.
                    val error = result ?: responseMarket.response.toResultAPI()
                    callback(error, responseMarket, marketList, marketSelectUrl)
                }
            }
        }
    }

    /**
     * The params are copied key by key into the request after the base body. A null params sends
     * only the base fields.
     */
    fun purchase(params: JSONObject?, callback: (ResultAPI, Purchase, IAPProduct?, String?, Boolean) -> Unit) {
        val protocol = Protocol<Purchase>()
        val handler = Handler(Looper.getMainLooper())
        val requestId = Random().nextInt(99999)
        LoggerImpl.d("[HiveIAPNetwork] [$requestId] internalRequestNetwork")

        setBasePostBody(protocol, REQUEST_NETWORK_API.REQUEST_PURCHASE)
        params?.let {
            val keys = params.keys()
            while (keys.hasNext()) {
                val key: String = keys.next()
                protocol.setParam(key, params.opt(key))
            }
        }

        protocol.request { val responsePurchase: Purchase = this
            var result: ResultAPI? = null
            var iAPProduct: IAPProduct? = null
            var iAPTransactionId:String? = null
            var isFinishTransaction: Boolean = false

            if (responsePurchase.response.isSuccess()) {
                try {
                    val productJsonObject = responsePurchase.response.contentJSONObject.optJSONObject("product")
                    productJsonObject?.let {
                        // product is optional: when it is absent, iAPProduct stays null with no
                        // error.
                        iAPProduct = IAPProduct(productJsonObject.toString())
                    }
                    iAPTransactionId = responsePurchase.response.contentJSONObject.optString("hiveiap_transaction_id")
                    // The transaction counts as finished when is_restore is exactly "N" or the
                    // server code is 0. For example, is_restore "Y" with code 0 gives true, while
                    // "Y" with a nonzero code gives false.
                    isFinishTransaction = (responsePurchase.response.contentJSONObject.optString("is_restore") == "N") ||  (responsePurchase.response.iapV2Result == 0)
                }
                catch (e: Exception) {
                    val msg = "create ResponsePurchase Exception: $e, \noriginal: ${responsePurchase.response}"
                    LoggerImpl.w(msg)
                    result = ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPV4ResponseError, msg)
                }
            }

            handler.post {
                val error = result ?: responsePurchase.response.toResultAPI()
                callback(error, responsePurchase, iAPProduct, iAPTransactionId, isFinishTransaction)
            }
        }
    }

    /**
     * No payload is parsed. The callback gets the server code mapped through toResultAPI together
     * with the raw response.
     */
    fun purchaseCheck(params: JSONObject?, callback: (ResultAPI, PurchaseCheck) -> Unit) {
        val protocol = Protocol<PurchaseCheck>()
        val handler = Handler(Looper.getMainLooper())
        val requestId = Random().nextInt(99999)
        LoggerImpl.d("[HiveIAPNetwork] [$requestId] internalRequestNetwork")

        setBasePostBody(protocol, REQUEST_NETWORK_API.REQUEST_PURCHASE_CHECK)
        params?.let {
            val keys = params.keys()
            while (keys.hasNext()) {
                val key: String = keys.next()
                protocol.setParam(key, params.opt(key))
            }
        }

        protocol.request { val responsePurchaseCheck: PurchaseCheck = this
            handler.post {
                callback(responsePurchaseCheck.response.toResultAPI(), responsePurchaseCheck)
            }
        }
    }

    /**
     * Same request and parsing as purchase, but it uses the blocking protocol.request() and calls
     * the callback before returning. The calling thread therefore waits for the network reply.
     */
    fun purchaseSync(params: JSONObject?, callback: (ResultAPI, Purchase, IAPProduct?, String?, Boolean) -> Unit) {
        val protocol = Protocol<Purchase>()
        val handler = Handler(Looper.getMainLooper())
        val requestId = Random().nextInt(99999)
        LoggerImpl.d("[HiveIAPNetwork] [$requestId] internalRequestNetwork")
        setBasePostBody(protocol, REQUEST_NETWORK_API.REQUEST_PURCHASE)
        params?.let {
            val keys = params.keys()
            while (keys.hasNext()) {
                val key: String = keys.next()
                protocol.setParam(key, params.opt(key))
            }
        }

        // The cast assumes that the blocking request returns the Purchase response type this
        // protocol was created with.
        val responsePurchase: Purchase = protocol.request() as Purchase
        var iapProduct: IAPProduct? = null
        var transactionId: String? = null
        var isTransactionFinish = false
        var result: ResultAPI? = null
        if (responsePurchase.response.isSuccess()) {
           try {
               val productJsonObject = responsePurchase.response.contentJSONObject.optJSONObject("product")
               productJsonObject?.let {
                   iapProduct = IAPProduct(productJsonObject.toString())
               }
               transactionId = responsePurchase.response.contentJSONObject.optString("hiveiap_transaction_id")
               // Same rule as in purchase: finished when is_restore is "N" or iapV2Result is 0.
               isTransactionFinish = (responsePurchase.response.contentJSONObject.optString("is_restore") == "N") ||  (responsePurchase.response.iapV2Result == 0)
           }
           catch (e: Exception) {
               val msg = "create ResponsePurchase Exception: $e, \noriginal: ${responsePurchase.response}"
               LoggerImpl.w(msg)
               result = ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPV4ResponseError, msg)
           }
        }

        // Synchronous variant: the callback runs on the calling thread
        val error = result ?: responsePurchase.response.toResultAPI()
        callback(error, responsePurchase, iapProduct, transactionId, isTransactionFinish)
    }

    /**
     * Succeeds only when the response carries a shop object. A success response without one is
     * reported as RESPONSE_FAIL / IAPNetworkError with a null IAPShop.
     */
    fun shop(params: JSONObject?, callback: (ResultAPI, Shop, IAPShop?) -> Unit) {
        val protocol = Protocol<Shop>()
        val handler = Handler(Looper.getMainLooper())
        val requestId = Random().nextInt(99999)
        LoggerImpl.d("[HiveIAPNetwork] [$requestId] internalRequestNetwork")

        setBasePostBody(protocol, REQUEST_NETWORK_API.REQUEST_SHOP)
        params?.let {
            val keys = params.keys()
            while (keys.hasNext()) {
                val key: String = keys.next()
                protocol.setParam(key, params.opt(key))
            }
        }

        protocol.request { val responseShop: Shop = this
            var result: ResultAPI? = null
            var iAPShop: IAPShop? = null
            if (responseShop.response.isSuccess()) {
                try {
                    // The result is stored in iAPShop even though the local name says product.
                    val productJsonObject = responseShop.response.contentJSONObject.optJSONObject("shop")
                    if (productJsonObject != null) {
                        iAPShop = IAPShop(productJsonObject.toString())
                    }
                    else {
                        result = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPNetworkError, "shop info is empty")
                    }

                }
                catch (e: Exception) {
                    val msg = "create ResponseShop Exception: $e, \noriginal: ${responseShop.response}"
                    LoggerImpl.w(msg)
                    result = ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPV4ResponseError, msg)
                }
            }

            handler.post {
                val error = result ?: responseShop.response.toResultAPI()
                callback(error, responseShop, iAPShop)
            }
        }
    }

    @Keep
    internal enum class REQUEST_NETWORK_API(val value: String) {
        REQUEST_MARKET("market"),
        REQUEST_SHOP("shop"),
        REQUEST_SHOP_BADGE("shop_badge"),
        REQUEST_PURCHASE("purchase"),
        REQUEST_PURCHASE_CHECK("purchase_check");
    }

    @Keep
    fun IapV2.IapV2Response.toResultAPI(): ResultAPI {
        return when (iapV2Result) {
            0 -> ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, iapV2ResultMsg)
            -1 -> ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPNetworkError, result.message)
            1000008 -> ResultAPI(ResultAPI.BLACKLIST, ResultAPI.Code.IAPBlockedUser, iapV2ResultMsg)
            1000519 -> ResultAPI(ResultAPI.ITEM_PENDING, ResultAPI.Code.IAPPlayStorePending, iapV2ResultMsg)
            1000516 -> ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPAppleReceiptNotConnected, iapV2ResultMsg)
            1000514 -> ResultAPI(ResultAPI.DEVELOPER_ERROR, ResultAPI.Code.IAPPromoCodeNotMatchMarketPID, iapV2ResultMsg)
            1000515 -> ResultAPI(ResultAPI.DUPLICATED_PROMOTION_CODE, ResultAPI.Code.IAPPromoCodeAlreadyUsed, iapV2ResultMsg)
            1000513 -> ResultAPI(ResultAPI.DEVELOPER_ERROR, ResultAPI.Code.IAPPromoCodeMatchMultiMarketPID, iapV2ResultMsg)
            else -> ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPServerDefaultError, iapV2ResultMsg)
        }
    }
}
