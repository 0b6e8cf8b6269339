/*
 * Holds a Play Billing product as flat price, title and type fields, filled either from
 * ProductDetails or, for an ID alone, with empty defaults. Each constructor then copies the ID,
 * currency, price, title and description into the inherited market fields. Getters read the flat
 * fields, and internal setters let package code replace them one at a time afterwards.
 * toJSONObject and toString render the same fields for output and logs.
 */
package com.galvivo.iapv4.google

import com.android.billingclient.api.ProductDetails
import com.galvivo.iapv4.MarketProduct
import org.json.JSONException
import org.json.JSONObject

class PlayStoreProduct : MarketProduct {
    // ProductDetails와 관련된 필드들
    private var productDetails: ProductDetails? = null
    private var productId: String = ""
    private var type: String = ""
    private var title: String = ""
    private var description: String = ""
    private var originalPrice: String = ""
    private var originalPriceMicros : Long =  0
    private var iconUrl: String = ""

    private var price: String = ""

    private var priceAmountMicros: Long = 0
    private var priceCurrencyCode: String = ""

    /**
     * Reads the price from the subscription offer or the one-time offer, by product type, then
     * copies it into the original price fields.
     */
    constructor(details: ProductDetails) : super() {
        this.productDetails = details
        this.productId = details.productId
        this.type = details.productType

        // Only the "subs" type reads the first offer's first pricing phase; every other type reads
        // details.oneTimePurchaseOfferDetails. Safe calls cover nulls only, so an empty list at either level throws
        // instead of defaulting.
        if (details.productType == "subs") {
            val offer = details.subscriptionOfferDetails?.get(0)
            var pricingPhase: ProductDetails.PricingPhase? = null
            pricingPhase = offer?.pricingPhases?.pricingPhaseList?.get(0)
            this.price = pricingPhase?.formattedPrice ?: ""
            this.priceAmountMicros = pricingPhase?.priceAmountMicros ?: 0
            this.priceCurrencyCode = pricingPhase?.priceCurrencyCode ?: ""
        } else {
            // Non-subscription types, including an unrecognised one, use the one-time offer; if it
            // is null, all three price fields take their empty defaults.
            val pricingPhase = details.oneTimePurchaseOfferDetails

            this.price = pricingPhase?.formattedPrice ?: ""
            this.priceAmountMicros = pricingPhase?.priceAmountMicros ?: 0
            this.priceCurrencyCode = pricingPhase?.priceCurrencyCode ?: ""
        }

        this.title = details.title
        this.description = details.description
        // The original price starts equal to the offer price; only setOriginalPrice and
        // setOriginalPriceMicros can make them differ.
        this.originalPrice = this.price
        this.originalPriceMicros = this.priceAmountMicros
        this.iconUrl = ""

        marketPid = productId!!;
        marketCurrency = priceCurrencyCode;
        // Micros are millionths of the currency unit, so 1990000 micros becomes a market price of
        // 1.99; a missing offer gives 0.0.
        marketPrice = priceAmountMicros / 1000000.0;
        marketTitle = title!!;
        marketDescription = description!!;
    }
   /**
    * Placeholder for a known product ID with no store details: productDetails stays null and every
    * other field is empty or zero.
    */
   constructor(product_id: String) : super() {
        this.productId = product_id
        this.type = ""
        this.price = ""
        this.priceAmountMicros = 0
        this.priceCurrencyCode = ""
        this.title = ""
        this.description = ""
        this.originalPrice = ""
        this.originalPriceMicros = 0
        this.iconUrl = ""

        marketPid = productId;
        marketCurrency = priceCurrencyCode;
        // No micros conversion is needed since the amount is zero, so marketPrice is 0.0.
        marketPrice = priceAmountMicros.toDouble();
        marketTitle = title;
        marketDescription = description;
    }

   
    /**
     * Null for products built from an ID alone until setProductDetails is called.
     */
    fun getProductDetails(): ProductDetails? {
        return productDetails
    }

    fun getProductId(): String {
        return productId
    }

    fun getType(): String {
        return type
    }

    fun getTitle(): String {
        return title
    }

    fun getDescription(): String {
        return description
    }

    fun getOriginalPrice(): String {
        return originalPrice
    }

    fun getOriginalPriceMicros(): Long {
        return originalPriceMicros
    }

    fun getIconUrl(): String {
        return iconUrl
    }

    fun getPrice(): String {
        return price
    }

    fun getPriceAmountMicros(): Long {
        return priceAmountMicros
    }

    fun getPriceCurrencyCode(): String {
        return priceCurrencyCode
    }

    /**
     * These setters change only this class's fields; the market values copied in the constructors
     * keep what they had, so the two can drift apart.
     */
    internal fun setProductDetails(productDetails: ProductDetails?) {
        this.productDetails = productDetails
    }

    internal fun setProductId(productId: String) {
        this.productId = productId
    }

    internal fun setType(type: String) {
        this.type = type
    }

    internal fun setTitle(title: String) {
        this.title = title
    }

    internal fun setDescription(description: String) {
        this.description = description
    }

    internal fun setOriginalPrice(originalPrice: String) {
        this.originalPrice = originalPrice
    }

    internal fun setOriginalPriceMicros(originalPriceMicros: Long) {
        this.originalPriceMicros = originalPriceMicros
    }

    internal fun setIconUrl(iconUrl: String) {
        this.iconUrl = iconUrl
    }

    internal fun setPrice(price: String) {
        this.price = price
    }

    internal fun setPriceAmountMicros(priceAmountMicros: Long) {
        this.priceAmountMicros = priceAmountMicros
    }

    internal fun setPriceCurrencyCode(priceCurrencyCode: String) {
        this.priceCurrencyCode = priceCurrencyCode
    }

    /**
     * Keys are snake_case except iconUrl, and the micros values go in as numbers while prices stay
     * formatted strings.
     */
    @Throws(JSONException::class)
    override  fun toJSONObject(): JSONObject {
        val json = JSONObject()
        json.put("product_id", productId)
        json.put("type", type)
        json.put("price", price)
        json.put("price_amount_micros", priceAmountMicros)
        json.put("price_currency_code", priceCurrencyCode)
        json.put("title", title)
        json.put("description", description)
        json.put("original_price", originalPrice)
        json.put("original_price_micros", originalPriceMicros)
        json.put("iconUrl", iconUrl)
        return json
    }

     /**
      * Unlike toJSONObject, this also prints the details' name, shown as null when no
      * ProductDetails is held.
      */
     override fun toString(): String {
        return "PlayStoreProduct Info\n" +
            " product_id: $productId\n" +
            " type: $type\n" +
            " price: $price\n" +
            " price_amount_micros: $priceAmountMicros\n" +
            " price_currency_code: $priceCurrencyCode\n" +
            " title: $title\n" +
            " name: ${productDetails?.name}\n" +
            " description: $description\n" +
            " original_price: $originalPrice\n" +
            " original_price_micros: $originalPriceMicros\n" +
            " iconUrl: $iconUrl"        
    }
}
