/*
 * A purchase facade wraps store calls and defines the product and receipt data models. Each public
 * method logs the call, forwards its arguments and listener unchanged to IAPV4Impl, then logs the
 * return. Results reach the caller only through the listener passed in, except for
 * getSelectedMarket, which returns a value. IAPV4Type converts the numeric market ids to enum
 * values and back. IAPV4Product parses store JSON, and IAPV4Receipt serialises a purchase. For the
 * server, IAPV4Receipt also packs configuration, device, account and product fields into a Base64
 * JSON bypass payload.
 */
package com.galvivo

import android.util.Base64
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.put
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Android
import com.galvivo.base.DataModel
import com.galvivo.iapv4.IAPV4Impl
import com.galvivo.iapv4.lebi.LebiOnWXPay
import com.galvivo.standalone.HiveLifecycle
import org.json.JSONException
import org.json.JSONObject

/**
 * * In-App Purchase Protocol.
 */
object IAPV4 {

    /**
     * The simple name of this object, used as the log tag for every call, so each entry and return
     * line from this facade carries the same tag.
     */
    val TAG: String = IAPV4::class.java.simpleName

    /**
     * 4. App store type.
     */
    enum class IAPV4Type(val value: Int, val displayName: String) {
        /**
         * value is the numeric market id that findValue maps back to a constant, and displayName
         * is only a readable label. Ids run from 0 to 14 with no gaps.
         */
        NOT_SELECTED(0, "Not Selected Store"),
        APPLE_APPSTORE(1, "Apple App Store"),
        GOOGLE_PLAYSTORE(2, "Google Play Store"),
        HIVE_LEBI(3, "Hive Lebi"),
        ONESTORE(4, "OneStore"),
        AMAZON_APPSTORE(5, "Amazon App Store"),
        SAMSUNG_GALAXYSTORE(6, "Samsung Galaxy Store"),
        HUAWEI_APPGALLERY(7, "Huawei App Gallery"),
        FUNTAP(8, "Funtap"),
        OPPO_APPMARKET(9, "OPPO App Market"),
        VIVO_APPSTORE(10, "VIVO App Store"),
        TENCENT_APPSTORE(11, "Tencent Myapp"),
        XIAOMI_APPSTORE(12, "Xiaomi App Store"),
        HUAWEI_APPGALLERY_CHINA(13, "Huawei App Gallery China"),
        FACEBOOK_CLOUD_GAME(14, "Facebook Cloud Game"), ;

        /**
         * The decimal text of value; for example, ONESTORE gives "4" and NOT_SELECTED gives "0".
         */
        val stringValue: String
            get() = value.toString()

        companion object {
            /**
             * Get an IAPV4Type enum value from a Market ID.
             * @param marketId Market ID
             * @return Store type
             */
            fun findValue(marketId: Int): IAPV4Type {
                // An explicit when is used, not a search over the entries, so a new constant also
                // needs its own branch here. Without one, its id falls to NOT_SELECTED. Any
                // unknown id, such as 0, -1 or 15, yields NOT_SELECTED instead of throwing; 7
                // yields HUAWEI_APPGALLERY.
                return when (marketId) {
                    1 -> APPLE_APPSTORE
                    2 -> GOOGLE_PLAYSTORE
                    3 -> HIVE_LEBI
                    4 -> ONESTORE
                    5 -> AMAZON_APPSTORE
                    6 -> SAMSUNG_GALAXYSTORE
                    7 -> HUAWEI_APPGALLERY
                    8 -> FUNTAP
                    9 -> OPPO_APPMARKET
                    10 -> VIVO_APPSTORE
                    11 -> TENCENT_APPSTORE
                    12 -> XIAOMI_APPSTORE
                    13 -> HUAWEI_APPGALLERY_CHINA
                    14 -> FACEBOOK_CLOUD_GAME
                    else -> NOT_SELECTED
                }
            }
        }
    }

    /**
     * 4. A listener for getting store type.
     */
    interface IAPV4MarketInfoListener {
        fun onIAPV4MarketInfo(result: ResultAPI, iapV4TypeList: ArrayList<IAPV4Type>?)
    }

    /**
     * 4. A listener for getting product information.
     */
    interface IAPV4ProductInfoListener {
        fun onIAPV4ProductInfo(result: ResultAPI, iapV4ProductList: ArrayList<IAPV4Product>?, balance: Int)
    }

    /**
     * 4. A listener for getting purchase information.
     */
    interface IAPV4PurchaseListener {
        fun onIAPV4Purchase(result: ResultAPI, iapV4Receipt: IAPV4Receipt?)
    }

    /**
     * 4. A listener for getting restore information.
     */
    interface IAPV4RestoreListener {
        fun onIAPV4Restore(result: ResultAPI, iapv4ReceiptList: ArrayList<IAPV4Receipt>?)
    }

    /**
     * 4. A listener to check pending purchase.
     */
    interface IAPV4TransactionFinishListener {
        fun onIAPV4TransactionFinish(result: ResultAPI, marketPid: String)
    }

    /**
     * 4. A listener to check pending purchase.
     */
    interface IAPV4TransactionMultiFinishListener {
        fun onIAPV4TransactionMultiFinish(resultList: ArrayList<ResultAPI>, marketPidList: ArrayList<String>)
    }

    /**
     * 4. A listener to get balance coins.
     */
    interface IAPV4BalanceInfoListener {
        /**
         * @see com.galvivo.IAPV4.getBalanceInfo
         */
        fun onIAPV4Balance(result: ResultAPI, balance: Int)
    }

    /**
     * 4. A listener to check promote purchase.
     */
    interface IAPV4CheckPromotePurchaseListener {
        fun onIAPV4CheckPromotePurchase(result: ResultAPI, marketPid: String?)
    }

    /**
     * 4. A listener for consuming several purchases at once.
     */
    interface IAPV4ConsumeMultiListener {
        fun onIAPV4ConsumeMulti(resultList: List<ResultAPI>)
    }

    /**
     * Same pattern as every wrapper below. The listener is logged through its toString, and the
     * empty return log only marks that IAPV4Impl.checkPromotePurchase has returned. Whatever
     * result there is arrives via the listener.
     */
    fun checkPromotePurchase(listener:IAPV4CheckPromotePurchaseListener){
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        IAPV4Impl.checkPromotePurchase(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun getBalanceInfo(listener: IAPV4BalanceInfoListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        IAPV4Impl.getBalanceInfo(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun getProductInfo(listener: IAPV4ProductInfoListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        IAPV4Impl.getProductInfo(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * selectedMarket is passed through findValue, so an unset or unrecognised id surfaces as
     * NOT_SELECTED instead of an error. For example, 2 becomes GOOGLE_PLAYSTORE. The chosen type
     * also appears in the return log.
     */
    fun getSelectedMarket(): IAPV4Type {
        LoggerImpl.apiCalledLog(TAG, "")
        val iapV4Market = IAPV4Type.findValue(IAPV4Impl.selectedMarket)
        LoggerImpl.apiReturnLog(TAG, "getSelectedMarket : $iapV4Market")
        return iapV4Market
    }

    fun getSubscriptionProductInfo(listener: IAPV4ProductInfoListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        IAPV4Impl.getSubscriptionProductInfo(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * The setter turns null into an empty string before storing it in LebiOnWXPay. A null written
     * here therefore reads back as "" through the getter.
     */
    var wechatAppId: String?
        get() = LebiOnWXPay.wechatAppId
        set(value) { LebiOnWXPay.wechatAppId = value ?: "" }

    /**
     * Same null-to-empty rule as wechatAppId; the value lives only in LebiOnWXPay, not in this
     * object.
     */
    var wechatPaymentKey: String?
        get() = LebiOnWXPay.wechatPaymentKey
        set(value) { LebiOnWXPay.wechatPaymentKey = value ?: "" }

    fun marketConnect(listener: IAPV4MarketInfoListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        IAPV4Impl.marketConnect(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Unlike purchaseSubscriptionUpdate, this logs additionalInfo in full together with marketPid.
     */
    fun purchase(marketPid: String, additionalInfo: String?, listener: IAPV4PurchaseListener) {
        LoggerImpl.apiCalledLog(
            TAG,
            String.format("marketPid = %s, additionalInfo = %s, listener = %s", marketPid, additionalInfo, listener)
        )
        IAPV4Impl.purchase(marketPid, additionalInfo, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun purchaseSubscriptionUpdate(marketPid: String, oldMarketPid: String?, additionalInfo: String?,
                                   listener: IAPV4PurchaseListener) {
        // The format string has three placeholders. The log therefore omits oldMarketPid, and for
        // additionalInfo it shows the length, or an empty string when it is null, in place of the
        // content.
        LoggerImpl.apiCalledLog(
            TAG,
            String.format(
                "marketPid = %s, additionalInfo = %s, listener = %s", marketPid,
                additionalInfo?.length ?: "", listener
            )
        )
        IAPV4Impl.purchaseSubscriptionUpdate(marketPid, oldMarketPid, additionalInfo, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun restore(listener: IAPV4RestoreListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        IAPV4Impl.restore(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun restoreSubscription(listener: IAPV4RestoreListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        IAPV4Impl.restoreSubscription(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun setPromotePurchaseMarketPid(marketPID:String){
        LoggerImpl.apiCalledLog(TAG, "marketPID : $marketPID")
        IAPV4Impl.setPromotePurchaseMarketPid(marketPID)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Writes straight to HiveLifecycle.account with no log lines. Receipts built with the default
     * account argument take HiveLifecycle.account, whose uid setBypassInfo copies into the
     * payload.
     */
    fun setUid(uid: String?) {
        HiveLifecycle.account.uid = uid
    }

    fun showCharge(listener: IAPV4BalanceInfoListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        IAPV4Impl.showCharge(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun showMarketSelection(listener: IAPV4MarketInfoListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        IAPV4Impl.showMarketSelection(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun transactionFinish(marketPid: String, listener: IAPV4TransactionFinishListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("marketPid = %s listener = %s", marketPid, listener))
        IAPV4Impl.transactionFinish(marketPid, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Only the listener is logged; the contents of marketPidList are not written to the log.
     */
    fun transactionMultiFinish(marketPidList: ArrayList<String>, listener: IAPV4TransactionMultiFinishListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        IAPV4Impl.transactionMultiFinish(marketPidList, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * The void variants have the same signatures as purchase, restore and transactionFinish, but
     * are routed to the separate IAPV4Impl.void methods.
     */
    fun voidPurchase(marketPid: String, additionalInfo: String?, listener: IAPV4PurchaseListener) {
        LoggerImpl.apiCalledLog(
            TAG,
            String.format("marketPid = %s, additionalInfo = %s, listener = %s", marketPid, additionalInfo, listener)
        )
        IAPV4Impl.voidPurchase(marketPid, additionalInfo, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun voidRestore(listener: IAPV4RestoreListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        IAPV4Impl.voidRestore(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun voidTransactionFinish(marketPid: String, listener: IAPV4TransactionFinishListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("marketPid = %s listener = %s", marketPid, listener))
        IAPV4Impl.voidTransactionFinish(marketPid, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 4. In-App Purchase product data.
     */
    class IAPV4Product : DataModel {
        /**
         * Every field has a default, empty string or zero, so a product built with the no-argument
         * constructor is blank, not null-filled.
         */
        var productType: String = ""
        var title: String = ""
        var description: String = ""
        var price: Double = 0.0
        var displayPrice: String = ""
        /**
         * == productIdentifier
         */
        var marketPid: String = ""
        var currency: String = ""
        var originalJson: String = ""
        var displayOriginalPrice: String = ""
        var originalPrice: Double = 0.0
        var iconURL: String = ""
        var coinsReward: Int = 0

        /**
         * Leaves every field at its default; callers fill them in afterwards.
         */
        constructor()

        /**
         * Defines a constructor using string JSON data.
         * @param jsonProductInfo JSON product data in string type.
         */
        @Throws(JSONException::class)
        constructor(jsonProductInfo: String) {
            // isBlank rejects both "" and whitespace-only input before any parsing is tried.
            if (jsonProductInfo.isBlank()) throw JSONException("jsonProductInfo is null")

            // originalJson keeps the raw text exactly as given, so toJSON can later return the
            // store data unchanged under originalJson.
            originalJson = jsonProductInfo
            // Parses snake_case keys, such as display_price and market_pid, plus iconUrl. Missing
            // keys give "" or 0 through the opt getters. Output from toJSON uses camelCase keys
            // such as displayPrice, so feeding it back here fails at the display_price check.
            JSONObject(originalJson).let {
                productType = it.optString("product_type")
                marketPid = it.optString("market_pid")
                currency = it.optString("currency")
                price = it.optDouble("price", 0.0)
                // display_price is the only field whose absence aborts parsing. marketPid is read
                // first so it can be named in the error message. Malformed JSON also throws from
                // the JSONObject constructor above.
                displayPrice = it.optString("display_price").apply {
                    if (isBlank()) throw JSONException("jsonProductInfo ($marketPid) display_price is empty.")
                }
                title = it.optString("title")
                description = it.optString("description")
                displayOriginalPrice = it.optString("display_original_price")
                originalPrice = it.optDouble("original_price", 0.0)
                iconURL = it.optString("iconUrl")
                coinsReward = it.optInt("coins_reward")
            }
        }

        /**
         * Defines a constructor using product data.
         * @param productType product type
         * @param marketPid market product ID
         * @param currency currency code
         * @param price price
         * @param displayPrice display formatted price
         * @param title product title
         * @param description product description
         * @param originalJson product JSON data
         */
        constructor(
            productType: String,
            marketPid: String,
            currency: String,
            price: Double,
            displayPrice: String,
            title: String,
            description: String,
            originalJson: String,
        ) {
            // Only eight fields are set here. displayOriginalPrice, originalPrice, iconURL and
            // coinsReward keep their defaults of "" and 0.
            this.productType = productType
            this.marketPid = marketPid
            this.currency = currency
            this.price = price
            this.displayPrice = displayPrice
            this.title = title
            this.description = description
            this.originalJson = originalJson
        }

        /**
         * The output uses different keys from the parsing constructor: description is written as
         * productDescription and iconURL keeps its capital letters. Anything reading this JSON
         * must use these names.
         */
        override fun toJSON(): JSONObject {
            return JSONObject().apply {
                put("productType", productType)
                put("marketPid", marketPid)
                put("currency", currency)
                // JSONObject.put rejects NaN doubles with a JSONException. Checking first means a
                // NaN price simply drops the price key, and the rest of the object is still built.
                if (!price.isNaN()) put("price", price)
                put("displayPrice", displayPrice)
                put("title", title)
                put("productDescription", description)
                put("originalJson", originalJson)
                put("displayOriginalPrice", displayOriginalPrice)
                if (!originalPrice.isNaN()) put("originalPrice", originalPrice)
                put("iconURL", iconURL)
                put("coinsReward", coinsReward)
            }
        }

        /**
         * For logging only. Two labels use snake_case although the fields are camelCase, and
         * originalJson is not printed.
         */
        override fun toString(): String {
            return "[IAPV4Product]" +
                    "\n    productType: $productType" +
                    "\n    marketPid: $marketPid" +
                    "\n    currency: $currency" +
                    "\n    price: $price" +
                    "\n    displayPrice: $displayPrice" +
                    "\n    title: $title" +
                    "\n    description: $description" +
                    "\n    display_original_price: $displayOriginalPrice" +
                    "\n    original_price: $originalPrice" +
                    "\n    iconURL: $iconURL" +
                    "\n    coinsReward: $coinsReward" +
                    "\n"
        }
    }

    /**
     * 4. Inherited class.
     */
    abstract class IAPV4Receipt : DataModel {
        /**
         * type provides the market_id written into the bypass payload and the name written by
         * toJSON.
         */
        val type: IAPV4Type
        val product: IAPV4Product
        /**
         * Defaults to HiveLifecycle.account as read when each receipt is constructed. Its did,
         * vid, vidType and uid feed setBypassInfo.
         */
        val account: HiveLifecycle.HiveAccount

        /**
         * Copied as is into the receipt_level entry of the bypass payload.
         */
        val receiptLevel: Int
        var additionalInfo: String? = null

        constructor(
            type: IAPV4Type,
            product: IAPV4Product,
            receiptLevel: Int,
            account: HiveLifecycle.HiveAccount = HiveLifecycle.account,
        ) {
            this.type = type
            this.product = product
            this.receiptLevel = receiptLevel
            this.account = account
        }

        /**
         * Read by setBypassInfo, toJSON and toString, so a getter that throws affects each of them
         * in the way their own handling allows.
         */
        abstract val hiveiapReceipt: String

        abstract val bypassInfo: String?

        abstract val purchaseLog: JSONObject

        abstract val uniqueId: String?

        /**
         * Builds the bypass info as Base64 encoded JSON; an empty object is used if building fails.
         */
        protected fun setBypassInfo(): String {
            // If any put or hiveiapReceipt throws, the whole payload is replaced by an empty
            // object rather than a partial one. That object serialises to "{}" and encodes to
            // "e30=".
            return runCatching {
                // Builds from the current values of Configuration, Android, account and product
                // each time it is called, and reads the subclass's hiveiapReceipt. The returned
                // string is not stored here, so the caller decides whether to keep it.
                JSONObject().also {
                    it.put(HiveKeys.KEY_market_id, type.value)
                    it.put(HiveKeys.KEY_appid, Configuration.appId)
                    it.put(HiveKeys.KEY_appversion, Android.getAppVersion())
                    it.put(HiveKeys.KEY_did, account.did)
                    it.put(HiveKeys.KEY_hive_country, Configuration.hiveCountry)
                    it.put(HiveKeys.KEY_country, Android.getCountry())
                    it.put(HiveKeys.KEY_language, Android.getLanguage())
                    it.put(HiveKeys.KEY_game_language, Configuration.gameLanguage)
                    it.put(HiveKeys.KEY_vid, account.vid)
                    it.put(HiveKeys.KEY_vid_type, account.vidType)
                    it.put(HiveKeys.KEY_uid, account.uid)
                    it.put(HiveKeys.KEY_server_id, Configuration.serverId)
                    it.put(HiveKeys.KEY_device_model, Android.getDeviceModel())
                    it.put(HiveKeys.KEY_os_version, Android.getOSVersion())
                    it.put(HiveKeys.KEY_os_api_level, Android.getOSVersionCode())
                    it.put(HiveKeys.KEY_sdk_version, Configuration.sdkVersion)
                    // product.price and originalPrice are put without the NaN check that
                    // IAPV4Product.toJSON applies.
                    it.put(HiveKeys.KEY_price, product.price)
                    it.put(HiveKeys.KEY_original_price, product.originalPrice)
                    it.put(HiveKeys.KEY_currency, product.currency)
                    it.put(HiveKeys.KEY_market_pid, product.marketPid)
                    it.put(HiveKeys.KEY_hiveiap_receipt, hiveiapReceipt)
                    it.put(HiveKeys.KEY_receipt_level, receiptLevel)
                    it.put(HiveKeys.KEY_hive_timezone, Configuration.timezone)
                    it.put(HiveKeys.KEY_analytics_id, Configuration.analyticsId)
                }
            }.getOrDefault(JSONObject()).let {
                // NO_WRAP keeps the Base64 text on a single line with no trailing newline.
                // toByteArray encodes the JSON text as UTF-8.
                Base64.encodeToString(it.toString().toByteArray(), Base64.NO_WRAP)
            }
        }

        /**
         * The keys are plain strings, so JSONObject's own put is used. Because of that, a null
         * additionalInfo removes its key, and the key is left out, not set to null.
         */
        override fun toJSON(): JSONObject {
            val jsonObject = JSONObject()
            // Unlike setBypassInfo, a failure here keeps whatever keys were already added. If
            // hiveiapReceipt throws, for example, the object still holds type, product and any
            // additionalInfo. The stack trace is printed and the partial object is returned.
            try {
                jsonObject.apply {
                    put("type", type.name)
                    put("product", product.toJSON())
                    put("additionalInfo", additionalInfo)
                    put("hiveiapReceipt", hiveiapReceipt)
                    // bypassInfo is abstract. Subclasses are expected to hold the Base64
                    // string built by setBypassInfo().
                    put("bypassInfo", bypassInfo)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return jsonObject
        }

        override fun toString(): String {
            // Reads hiveiapReceipt, so an exception from a subclass propagates out of
            // toString.
            return "[IAPV4Receipt $type]" +
                    "\n    type: $type" +
                    "\n    product: $product" +
                    "\n    (Deprecated)additionalInfo: $additionalInfo" +
                    "\n    hiveiapReceipt: $hiveiapReceipt"
        }
    }
}
