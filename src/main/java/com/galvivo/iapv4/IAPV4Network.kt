/*
 * IAPV4Network builds and sends the in-app purchase server requests: market, product, purchase and
 * signature. Each one starts from the shared fields that setBasePostBody writes, adds its own
 * parameters and sends through Protocol.request. Its response block parses the content and posts
 * the caller's callback to the main looper. market first checks for the Play Store package and
 * Google Play services on a worker thread and only builds its request once that check returns.
 * purchase has no callback; sendAnalyticsRevenue decides whether the sent request goes to
 * IAPV4LogSender to be sent again. All requests read HiveLifecycle.account and
 * IAPV4Impl.selectedMarket at build time.
 */
package com.galvivo.iapv4

import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveCoreInitProvider
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hiveprotocol.Protocol
import com.prilerex.hiveprotocol.iapv4.IapV4
import com.prilerex.hiveprotocol.iapv4.Market
import com.prilerex.hiveprotocol.iapv4.Product
import com.prilerex.hiveprotocol.iapv4.Purchase
import com.prilerex.hiveprotocol.iapv4.Signature
import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Android
import com.galvivo.standalone.HiveLifecycle
import org.json.JSONObject
import java.util.Random

object IAPV4Network {

    /**
     * Runs the check on a new thread, so the callback fires on that worker thread and not on the
     * main thread. It passes false without asking Google Play services when the
     * com.android.vending package is missing. Otherwise it passes the result of
     * Android.isGooglePlayServicesAvailable.
     */
    private fun checkGoogleService(context: Context, callback: (isGoogleServiceAvailable: Boolean) -> Unit) {
        LoggerImpl.i("[HiveIAPNetwork] checkGoogleService")

        val thread = Thread {
            try {
                context.packageManager.getPackageInfo("com.android.vending", 0)
            } catch (e: PackageManager.NameNotFoundException) {
                LoggerImpl.w("[HiveIAPNetwork] CheckGoogleService, Device does not have package com.android.vending")
                callback(false)
                return@Thread
            }

            val isGoogleServiceAvailable = Android.isGooglePlayServicesAvailable(context)
            LoggerImpl.i("[HiveIAPNetwork] CheckGoogleService, isGooglePlayServicesAvailable: $isGoogleServiceAvailable")

            callback(isGoogleServiceAvailable)
        }
        thread.start()
    }

    // 기본적으로 Post 호출에 필요한 파라미터를 셋팅한다.
    fun setBasePostBody(protocol: Protocol<*>, requestCmd: REQUEST_NETWORK_API): Protocol<*> {
        LoggerImpl.i("[HiveIAPNetwork] basePostBody")

        val did = HiveLifecycle.account.did
        val account = HiveLifecycle.account

        protocol.setParam(HiveKeys.KEY_api, requestCmd.value)
        // A selected market of 0 is sent as JSON null rather than the number 0.
        protocol.setParam(
            HiveKeys.KEY_market_id,
            if (IAPV4Impl.selectedMarket == 0) JSONObject.NULL else IAPV4Impl.selectedMarket
        )
        protocol.setParam(HiveKeys.KEY_appid, Configuration.appId)
        protocol.setParam(HiveKeys.KEY_appversion, Android.getAppVersion())
        protocol.setParam(HiveKeys.KEY_did, did)
        protocol.setParam(HiveKeys.KEY_country, Android.getCountry())

        protocol.setParam(HiveKeys.KEY_vid_type, account.vidType)
        protocol.setParam(HiveKeys.KEY_vid, account.vid)
        // vid was already set from account.vid above, so this overwrites it. When vid is blank and
        // uid is present, the uid is sent both as vid and as uid, and vid_type still comes from
        // the account.
        if (account.vid.isNullOrBlank() && account.uid.isNullOrBlank().not()) {
            // vid가 없으면 uid로 대신 채운다.
            protocol.setParam(HiveKeys.KEY_vid, account.uid)
        }
        protocol.setParam(HiveKeys.KEY_uid, account.uid)
        protocol.setParam(HiveKeys.KEY_vid_sessionkey, account.accessToken)
        protocol.setParam(HiveKeys.KEY_uid_sessionkey, account.uidSession)

        protocol.setParam(HiveKeys.KEY_device_model, Android.getDeviceModel())
        protocol.setParam(HiveKeys.KEY_os_version, Android.getOSVersion())
        protocol.setParam(HiveKeys.KEY_os_api_level, Android.getOSVersionCode())
        protocol.setParam(HiveKeys.KEY_api_ver, 2)

        return protocol
    }

    /**
     * Maps the server's iapV4Result to a ResultAPI. 0 gives success with the server message. -1
     * gives a network error and takes its message from the transport result instead. Any other
     * value, such as 1000503, gives a server response error.
     */
    fun toResultAPI(response: IapV4.IapV4Response) =
        when (response.iapV4Result) {
            0 -> ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, response.iapV4ResultMsg)
            -1 -> ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPV4NetworkError,
                response.result.message)
            else -> ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4ServerResponseError,
                response.iapV4ResultMsg)
        }

    /**
     * The callback gets the parsed market list, or null when the call failed or the list was
     * missing, plus the market select URL. It always receives the raw Market response too.
     */
    fun market(pidType: String,
               callback: (ResultAPI, Market, arrayList: ArrayList<IAPV4Impl.IAPV4Market>?, marketSelectUrl: String?) -> Unit) {
        val requestCmd = REQUEST_NETWORK_API.REQUEST_MARKET
        val protocol = Protocol.invoke<Market>()
        val handler = Handler(Looper.getMainLooper())
        val context = HiveCoreInitProvider.initContext
        // Tags this call's log lines so they can be matched up. The value is in the range 0 to
        // 99998 and is not unique across calls.
        val uniqueValue = Random().nextInt(99999)
        // The response block fills these captured locals. A non-null resultAPI set there takes
        // precedence over the mapped server result.
        var resultAPI: ResultAPI? = null
        var marketArrayList: ArrayList<IAPV4Impl.IAPV4Market>? = null
        var marketSelectUrl: String? = null

        fun internalRequestNetwork(isGoogleServiceAvailable: Boolean) {
            LoggerImpl.i("[HiveIAPNetwork] [${uniqueValue}] internalRequestNetwork")
            setBasePostBody(protocol, requestCmd)
            protocol.setParam(HiveKeys.KEY_market_pid_type, pidType)
            protocol.setParam(HiveKeys.KEY_google_service_available, isGoogleServiceAvailable)
            protocol.setParam(HiveKeys.KEY_ios_service_available, false) // iOS 지원 안하므로 false

            // Content is parsed only on a successful response. On failure the list and URL stay
            // null and the result comes from toResultAPI.
            val block: (response: Market) -> Unit = { it ->
                if (it.response.isSuccess()) {
                    try {
                        val responseMarketListJSONArray = it.response.contentJSONObject.optJSONArray("market_list")
                        // A missing market_list key becomes IAPV4EmptyMarketList. A present but
                        // empty array gives an empty list and keeps the success result.
                        if (responseMarketListJSONArray != null) {
                            marketArrayList = ArrayList()
                            val marketCount = responseMarketListJSONArray.length()
                            if (marketCount > 0) {
                                for (i in 0 until marketCount) {
                                    val market = responseMarketListJSONArray.getJSONObject(i).toString()
                                    val iapV4Market = IAPV4Impl.IAPV4Market(market)

                                    // ONESTORE entries take the top-level onestore_license_key.
                                    // optString yields an empty string when that key is absent.
                                    if (iapV4Market.iapType == IAPV4.IAPV4Type.ONESTORE) {
                                        val onestorePublicKey = it.response.contentJSONObject.optString("onestore_license_key")
                                        iapV4Market.licenseKey = onestorePublicKey
                                    }
                                    marketArrayList?.add(iapV4Market)
                                }
                            }
                        } else {
                            resultAPI = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4EmptyMarketList,
                                "market list is empty")
                        }

                        // This is read even when market_list was missing, and optString returns an
                        // empty string rather than null when the key is absent.
                        marketSelectUrl = it.response.contentJSONObject.optString("market_select_url")
                    } catch (e: Exception) {
                        val errorMessage = "create ResponseMarket Exception: $e, \noriginal: ${it.response}"
                        LoggerImpl.w(errorMessage)
                        // A parse failure is reported as a NETWORK category with
                        // IAPV4ResponseError, and it includes the raw response in the message.
                        resultAPI = ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPV4ResponseError, errorMessage)
                    }
                }

                handler.post {
                    callback(resultAPI ?: toResultAPI(it.response), it, marketArrayList, marketSelectUrl)
                }
            }

            protocol.request(block)
        }

        // Passes the nested function by reference. The request is therefore built and sent from
        // checkGoogleService's worker thread.
        checkGoogleService(context, ::internalRequestNetwork)
    }

    fun product(pidType: String, jsonObj: JSONObject?,
                callback: (ResultAPI, Product, arrayList: ArrayList<IAPV4.IAPV4Product>?) -> Unit) {
        val requestCmd = REQUEST_NETWORK_API.REQUEST_PRODUCT
        val protocol = Protocol.invoke<Product>()
        val handler = Handler(Looper.getMainLooper())
        val uniqueValue = Random().nextInt(99999)

        LoggerImpl.i("[HiveIAPNetwork] [${uniqueValue}] internalRequestNetwork")
        setBasePostBody(protocol, requestCmd)
        protocol.setParam(HiveKeys.KEY_market_pid_type, pidType)
        // Caller-supplied keys are added after the base body and pid type, one setParam per key.
        jsonObj?.keys()?.forEach { key ->
            protocol.setParam(key, jsonObj.opt(key))
        }

        var resultAPI: ResultAPI? = null
        var productArrayList: ArrayList<IAPV4.IAPV4Product>? = null

        val block: (response: Product) -> Unit = { it ->
            if (it.response.isSuccess()) {
                try {
                    val responseProductListJSONArray = it.response.contentJSONObject.optJSONArray("product_list")
                    if (responseProductListJSONArray != null) {
                        val productListCount = responseProductListJSONArray.length()
                        productArrayList = ArrayList()
                        if (productListCount > 0) {
                            for (i in 0 until productListCount) {
                                val product = responseProductListJSONArray.getJSONObject(i).toString()
                                // Each product is built on its own, so a bad entry is only logged
                                // and skipped instead of failing the whole list.
                                runCatching {
                                    IAPV4.IAPV4Product(product)
                                }.onFailure {
                                    LoggerImpl.e("create IAPV4Product Exception: $it")
                                }.onSuccess {
                                    productArrayList?.add(it)
                                }
                            }
                        }

                        // This also catches the case where every entry failed. For example, 3
                        // entries that all throw leave an empty list, which becomes
                        // IAPV4EmptyProductList even though the server succeeded.
                        if (productArrayList?.isEmpty() == true) {
                            resultAPI = ResultAPI(ResultAPI.RESPONSE_FAIL,
                                ResultAPI.Code.IAPV4EmptyProductList,
                                "product info is empty")
                        }
                    } else {
                        resultAPI = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4EmptyProductList,
                            "product info is empty")
                    }
                } catch (e: Exception) {
                    val errorMessage = "create ResponseProduct Exception: $e, \noriginal: ${it.response}"
                    LoggerImpl.w(errorMessage)
                    resultAPI = ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPV4ResponseError, errorMessage)
                }
            }
            handler.post {
                callback(resultAPI ?: toResultAPI(it.response), it, productArrayList)
            }
        }

        protocol.request(block)
    }

    /**
     * This is fire-and-forget: no result reaches the caller. The receipt matters only for
     * REQUEST_POST_PURCHASE, where it produces a revenue event.
     */
    fun purchase(requestCmd: REQUEST_NETWORK_API, jsonObj: JSONObject?, iapV4Receipt: IAPV4.IAPV4Receipt? = null) {
        val protocol = Protocol.invoke<Purchase>()
        setBasePostBody(protocol, requestCmd)
        jsonObj?.keys()?.forEach { key ->
            protocol.setParam(key, jsonObj.opt(key))
        }

        val block: (response: Purchase) -> Unit = { it ->
            var analyticsRevenue: AnalyticsImpl.AnalyticsRevenue? = null
            if (iapV4Receipt != null && requestCmd == REQUEST_NETWORK_API.REQUEST_POST_PURCHASE) {
                analyticsRevenue = IAPV4Impl.createAnalyticsRevenue(iapV4Receipt)
            }

            if (!sendAnalyticsRevenue(it.response.iapV4Result, analyticsRevenue)) {
                // When sendAnalyticsRevenue returns false, the request URL and its UTF-8 decoded
                // body go to IAPV4LogSender along with any revenue. Failures there are only
                // logged.
                try {
                    IAPV4LogSender.offer(it.coreRequest.url, String(it.coreRequest.body, Charsets.UTF_8), analyticsRevenue)
                } catch (e: Exception) {
                    LoggerImpl.w("[HiveIAPNetwork] $requestCmd Exception: $e")
                }
            }
        }

        protocol.request(block)
    }

    // true를 반환하면 요청 로그를 다시 보낼 필요가 없다.
    internal fun sendAnalyticsRevenue(iapV4Result: Int, analyticsRevenue: AnalyticsImpl.AnalyticsRevenue?): Boolean {
        LoggerImpl.dL("[HiveIAPNetwork] sendAnalyticsRevenue - iapV4Result: $iapV4Result, analyticsRevenue: $analyticsRevenue")
        LoggerImpl.dR("[HiveIAPNetwork] sendAnalyticsRevenue - iapV4Result: $iapV4Result, analyticsRevenue: ")

        // Returns true only for result 0, after sending the revenue if there is any, and for
        // 1000503 or 1000512. Every other value returns false, including -1 for a network failure,
        // and that leads purchase to queue the request again.
        var isDelete = false
        when (iapV4Result) {
            0 -> {
                analyticsRevenue?.let {
                    AnalyticsImpl.sendRevenueEvent(it)
                }
                isDelete = true
            }
            1000503, 1000512 -> {
                isDelete = true
            }
        }
        return isDelete
    }

    /**
     * The callback gets only the signature string, on the main thread. It is null when the
     * response failed, and an empty string when a successful response has no signature key. No
     * ResultAPI is passed, so the caller cannot tell why it failed.
     */
    fun signature(requestCmd: REQUEST_NETWORK_API, jsonObj: JSONObject?, callback: (signature: String?) -> Unit) {
        val protocol = Protocol.invoke<Signature>()
        val handler = Handler(Looper.getMainLooper())
        var signature: String? = null
        setBasePostBody(protocol, requestCmd)
        jsonObj?.keys()?.forEach { key ->
            protocol.setParam(key, jsonObj.opt(key))
        }

        val block: (response: Signature) -> Unit = { it ->
            if (it.response.isSuccess()) {
                try {
                    signature = it.response.contentJSONObject.optString("signature")
                } catch (e: Exception) {
                    val errorMessage = "create ResponseSignature Exception: $e, \noriginal: ${it.response}"
                    LoggerImpl.w(errorMessage)
                }
            }

            handler.post {
                callback(signature)
            }
        }

        protocol.request(block)
    }

    /**
     * Each value string is what setBasePostBody sends as the api parameter, for example
     * "post-purchase" for REQUEST_POST_PURCHASE.
     */
    enum class REQUEST_NETWORK_API(val value: String) {
        REQUEST_MARKET("market"),
        REQUEST_PRODUCT("product"),
        REQUEST_PRE_PURCHASE("pre-purchase"),
        REQUEST_PURCHASE("purchase"),
        REQUEST_POST_PURCHASE("post-purchase"),
        REQUEST_SIGNATURE("signature")
    }
}
