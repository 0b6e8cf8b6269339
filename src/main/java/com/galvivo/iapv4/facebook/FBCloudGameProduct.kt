/*
 * Builds a store product from one catalog JSON object and mirrors its id, currency, price, title
 * and description into the MarketProduct fields, so code written against MarketProduct can use it.
 * toJSONObject writes back the same seven keys the constructor reads.
 */
package com.galvivo.iapv4.facebook

import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.iapv4.MarketProduct
import org.json.JSONException
import org.json.JSONObject

class FBCloudGameProduct(item: JSONObject) : MarketProduct() {
    var productID: String = ""
        internal set

    var title: String = ""
        internal set

    var description: String = ""
        internal set

    var imageURI: String = ""
        internal set

    var price: String = ""
        internal set

    var priceAmount: Double = 0.0 // 원본 가격 (marketPrice)
        internal set

    var priceCurrencyCode: String = ""
        internal set

    init {
        try {
            title = item.optString("title")
            productID = item.optString("productID")
            description = item.optString("description")
            imageURI = item.optString("imageURI")
            price = item.optString("price")
            // optDouble returns 0.0 when priceAmount is missing or not numeric, while a numeric
            // string such as "1.99" is parsed to 1.99.
            priceAmount = item.optDouble("priceAmount", 0.0)
            priceCurrencyCode = item.optString("priceCurrencyCode")
        } catch (e: Exception) {
            LoggerImpl.w("Failed JSON Parsing(JSONObject to Object) in FBCloudGameProduct. e: ${e.message}")
        }
        // These copies run after the try block, so they take whatever values were read, or the
        // empty defaults, even if parsing stopped early; imageURI and price have no market
        // counterpart.
        marketPid = productID
        marketCurrency = priceCurrencyCode
        marketPrice = priceAmount
        marketTitle = title
        marketDescription = description
    }

    @Throws(JSONException::class)
    override fun toJSONObject(): JSONObject {
        val obj = JSONObject()
        obj.put("title", title)
        obj.put("productID", productID)
        obj.put("description", description)
        obj.put("imageURI", imageURI)
        obj.put("price", price)
        obj.put("priceAmount", priceAmount)
        obj.put("priceCurrencyCode", priceCurrencyCode)
        return obj
    }

    /**
     * trimIndent strips the shared indentation and the blank first and last lines, leaving the
     * label line followed by one further-indented line per field.
     */
    override fun toString(): String {
        return """
            
            [FBCloudGameProduct]
                title:       $title
                productID:   $productID
                description: $description
                imageURI:    $imageURI
                price:       $price
                priceAmount: $priceAmount
                priceCurrencyCode: $priceCurrencyCode
            
        """.trimIndent()
    }
}
