/*
 * Adapts a store product record into the shared MarketProduct fields, and hands back the record's
 * raw JSON for serialization and logging.
 */
package com.galvivo.iapv4.onestore

import com.lanrania.sdk.iap.ProductDetails
import com.galvivo.iapv4.MarketProduct
import org.json.JSONObject

class OneStoreProduct (val productDetail : ProductDetails) : MarketProduct() {
    init {
        marketPid = productDetail.productId
        marketCurrency = productDetail.priceCurrencyCode
        // the store reports the price in micros
        var price : Long? = productDetail.priceAmountMicros.toLongOrNull()
        // For example "2500000000" becomes 2500.0; text that is not a whole number gives 0.0.
        marketPrice = price?.let { it.toDouble()/1000000.0 } ?: 0.0
        marketTitle = productDetail.title
    }

    override fun toJSONObject(): JSONObject {
        return JSONObject(productDetail.originalJson)
    }

    override fun toString(): String {
        // If the raw JSON does not parse, log is null and the text ends in "null".
        val log = runCatching {
            JSONObject(productDetail.originalJson).toString(4)
        }.getOrNull()
        return "OneStoreProduct Info\n$log"
    }
}
