package com.galvivo

import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.DataModel
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import unnamed.IAPV2Impl

/**
 * Public entry point for in-app purchases. Each call logs its arguments, hands off to IAPV2Impl,
 * and results arrive only through the listener.
 */
object IAP {
    interface IAPMarketInfoListener {
        /**
         * 마켓 정보를 전달하는 콜백 메소드입니다. <br></br>
         * 결과와 함께 마켓 타입의 목록을 전달합니다.
         */
        fun onIAPMarketInfo(result: ResultAPI, iapTypeList: ArrayList<IAPType>?)
    }

    interface IAPBalanceInfoListener {
        /**
         * 보유 Lebi 정보를 전달하는 콜백 메소드입니다. 결과와 함께 현재 보유한 Lebi의 수를 전달합니다.
         */
        fun onIAPBalance(result: ResultAPI, balance: Int)
    }

    interface IAPShopInfoListener {
        /**
         * Shop 정보를 전달하는 콜백 메소드입니다. 결과와 함께 Shop 정보(상품 목록, 배지 등)와 현재 보유한 Lebi의 수를 전달합니다.
         */
        fun onIAPShopInfo(result: ResultAPI, iapShop: IAPShop?, balance: Int)
    }

    interface IAPPurchaseReceiptListener {
        /**
         * 인앱 구매 정보를 전달하는 콜백 메소드입니다. 결과와 함께 구매 상품 정보, 구매 영수증 데이터를 전달합니다.
         */
        fun onIAPPurchaseReceipt(result: ResultAPI, iapReceipt: IAPReceipt)
    }

    interface IAPRestoreReceiptListener {
        /**
         * 인앱 구매 영수증 복원 결과를 전달하는 콜백 메소드입니다. 결과와 함께 영수증 목록을 전달합니다.
         */
        fun onIAPRestoreReceipt(result: ResultAPI, receiptList: ArrayList<IAPReceipt>)
    }

    /**
     * In-App Purchase 모듈의 태그 문자열입니다.
     */
    val TAG: String = IAP::class.java.simpleName

    /**
     * Lebi 보유 정보를 요청하고 결과를 콜백으로 받습니다.
     */
    fun getBalanceInfo(listener: IAPBalanceInfoListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        IAPV2Impl.getBalanceInfo(listener)
        LoggerImpl.apiCalledLog(TAG, "")
    }

    /**
     * 현재 선택된 마켓 값을 반환합니다.
     *
     * @return 현재 선택된 마켓 값
     */
    fun getSelectedMarket(): Int {
        // Returns the raw Int id from IAPV2Impl without mapping it to IAPType.
        return IAPV2Impl.getSelectedMarketId()
    }

    /**
     * 요청된 Shop에 대한 정보를 콜백으로 받습니다.
     *
     * @param locationCode Shop의 위치를 정의한 문자열입니다.
     */
    fun getShopInfo(locationCode: String, listener: IAPShopInfoListener) {
        LoggerImpl.apiCalledLog(
            TAG, String.format(
                "locationCode = %s, listener = %s", locationCode,
                listener
            )
        )
        IAPV2Impl.getShopInfo(locationCode, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * In-App Purchase의 초기화를 요청합니다.<br></br>
     * 요청의 결과는 IAPMarketInfoListener를 통해 콜백 됩니다.
     */
    fun initialize(listener: IAPMarketInfoListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        IAPV2Impl.initialize(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 인앱 구매를 요청합니다.<br></br>
     * 인앱 구매의 결과는 IAPPurchaseReceiptListener를 통해 콜백 됩니다.
     *
     * @param gamePid     게임에 정의되어 있는 상품의 Id입니다.
     * @param additionalInfo 상품 구매와 함께 전달할 정보 데이터를 입력하는 파라미터입니다.<br></br>
     *        특별히 전달할 내용이 없는 경우 null로 전달합니다.
     */
    fun purchase(gamePid: String, additionalInfo: String?, listener: IAPPurchaseReceiptListener) {
        // A null additionalInfo is logged as an empty string but is still passed on as null.
        LoggerImpl.apiCalledLog(
            TAG, String.format(
                "pid = %s, additionalInfo = %s, listener = %s", gamePid, additionalInfo
                    ?: "", listener
            )
        )
        IAPV2Impl.purchaseWithAdditionalInfo(gamePid, additionalInfo, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 미처리된 인앱 아이템 구매 영수증의 복원을 요청합니다.<br></br>
     * 미처리된 영수증 복원의 결과는 IAPRestoreReceiptListener를 통해 콜백 됩니다.
     */
    fun restoreReceipt(listener: IAPRestoreReceiptListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        IAPV2Impl.restoreReceipts(listener)
        LoggerImpl.apiCalledLog(TAG, "")
    }

    /**
     * Lebi 충전 팝업을 표시합니다.<br></br>
     * 요청의 결과는 IAPBalanceInfoListener를 통해 콜백 됩니다.
     */
    fun showCharge(listener: IAPBalanceInfoListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        IAPV2Impl.showCharge(listener)
        LoggerImpl.apiCalledLog(TAG, "")
    }

    /**
     * 마켓을 변경하기 위해 지원하는 마켓의 목록을 표시합니다.<br></br>
     * 요청의 결과는 IAPMarketInfoListener를 통해 콜백 됩니다.
     */
    fun showMarketSelection(listener: IAPMarketInfoListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        IAPV2Impl.showMarketSelection(listener)
        LoggerImpl.apiCalledLog(TAG, "")
    }

    /**
     * Built from one product JSON object. Missing string keys become empty strings through
     * optString.
     */
    class IAPProduct : DataModel {
        var originalJson: String? = null

        var gamePid: String

        var marketPid: String

        var currency: String

        var price = 0.0

        var displayPrice: String

        internal constructor(jsonProductInfo: String?) {
            // Null or blank input throws JSONException before parsing, and malformed text throws
            // from the JSONObject constructor, so no half-filled product is returned.
            if (jsonProductInfo.isNullOrBlank()) throw JSONException("jsonProductInfo is null")
            originalJson = jsonProductInfo
            val json = JSONObject(jsonProductInfo)
            gamePid = json.optString("pid")
            marketPid = json.optString("market_pid")
            currency = json.optString("currency")
            // A numeric or numeric-string price is kept, so "1.99" gives 1.99. An absent or
            // non-numeric price gives 0.0.
            price = json.optDouble("price", 0.0)
            displayPrice = json.optString("display_price")
        }

        /**
         * originalJson is left out of the text.
         */
        override fun toString(): String {
            val sp = StringBuilder()
            sp.append("[IAPProduct]")
            sp.append("\n    gamePid: $gamePid")
            sp.append("\n    marketPid: $marketPid")
            sp.append("\n    currency: $currency")
            sp.append("\n    price: $price")
            sp.append("\n    displayPrice: $displayPrice")
            sp.append("\n")
            return sp.toString()
        }
    }

    /**
     * Shop description parsed from JSON, holding its product list and badge details.
     */
    class IAPShop : DataModel {
        var locationCode: String? = null

        var shopId = 0

        var shopType: String? = null

        var badgeExist = false

        var badgeImageUrl: String? = null

        var originalJson: String? = null

        var productList: List<IAPProduct>? = null

        internal constructor() {}

        internal constructor(
            locationCode: String?,
            shopId: Int,
            shopType: String?,
            badgeExist: Boolean,
            badgeImageUrl: String?,
            originalJson: String?,
            productList: List<IAPProduct>?
        ) {
            this.locationCode = locationCode
            this.shopId = shopId
            this.shopType = shopType
            this.badgeExist = badgeExist
            this.badgeImageUrl = badgeImageUrl
            this.originalJson = originalJson
            this.productList = productList
        }

        internal constructor(jsonShopInfo: String?) {
            // Same rule as IAPProduct: null or blank input is rejected before parsing.
            if (jsonShopInfo.isNullOrBlank()) throw JSONException("jsonShopInfo is null")
            originalJson = jsonShopInfo
            val json = JSONObject(jsonShopInfo)
            locationCode = json.optString("location_code")
            shopId = json.optInt("shop_id")
            shopType = json.optString("type")
            // Any nonzero badge value counts as true, so 1 or 2 gives true. A missing key reads as
            // 0 and gives false.
            badgeExist = json.optInt("badge") != 0
            badgeImageUrl = json.optString("badge_img_url")
            // If product_list is missing or not an array, createProductList throws, and the whole
            // shop fails to parse instead of getting an empty list.
            productList = createProductList(json.optJSONArray("product_list"))
        }

        /**
         * An empty array gives an empty list and a null array throws. A non-object element makes
         * getJSONObject throw. Each element is turned back into text and parsed by IAPProduct, so
         * "{}" yields a product with empty fields.
         */
        fun createProductList(array: JSONArray?): List<IAPProduct> {
            if (array != null) {
                val size = array.length()
                val products = ArrayList<IAPProduct>(size)
                if (size > 0) {
                    for (i in 0 until size) {
                        products.add(IAPProduct(array.getJSONObject(i).toString()))
                    }
                }
                return products
            }
            throw JSONException("Invalid shop product list")
        }

        override fun toString(): String {
            val sp = StringBuilder()
            sp.append("[IAPShop]")
            sp.append("\n    locationCode: $locationCode")
            sp.append("\n    shopId: $shopId")
            sp.append("\n    shopType: $shopType")
            sp.append("\n    badgeExist: $badgeExist")
            sp.append("\n    badgeImageUrl: $badgeImageUrl")
            sp.append("\n    productList: ")
            // A null productList leaves nothing after the label.
            if (productList != null) {
                for (product in productList!!) {
                    sp.append("\n$product")
                }
            }
            sp.append("\n")
            return sp.toString()
        }
    }

    /**
     * Plain holder with no parsing. Every field may be null.
     */
    class IAPReceipt : DataModel {
        var product: IAPProduct? = null
        var iapTransactionId: String? = null
        var additionalInfo: String? = null

        internal constructor() {}

        internal constructor(
            product: IAPProduct?,
            iapTransactionId: String?,
            additionalInfo: String?
        ) {
            this.product = product
            this.iapTransactionId = iapTransactionId
            this.additionalInfo = additionalInfo
        }

        override fun toString(): String {
            val sp = StringBuilder()
            sp.append("[IAPReceipt]")
            sp.append("\n    product: $product")
            sp.append("\n    iapTransactionId: $iapTransactionId")
            sp.append("\n    additionalInfo: $additionalInfo")
            sp.append("\n")
            return sp.toString()
        }
    }

    /**
     * value is the numeric market id. stringValue is its decimal text, so GOOGLE_PLAYSTORE gives
     * "2".
     */
    enum class IAPType(val value: Int) {
        APPLE_APPSTORE(1), GOOGLE_PLAYSTORE(2), HIVE_LEBI(3);

        val stringValue: String
            get() = "$value"
    }
}
