/*
 * Adapts a store product object to MarketProduct, either by wrapping a product returned by the SDK
 * or by building a consumable placeholder that has only the SKU, with empty strings and zero for
 * every other value. toJSONObject always reads from the wrapped object, not from the marketPid or
 * marketTitle fields.
 */
package com.galvivo.iapv4.amazon

import com.amazon.device.iap.c.h.a
import com.amazon.device.iap.d.c
import com.amazon.device.iap.d.e
import com.galvivo.iapv4.MarketProduct
import org.json.JSONException
import org.json.JSONObject

class AmazonStoreProduct : MarketProduct {

    var amazonProduct: c
        internal set

    constructor(product: c) {
        this.amazonProduct = product
        marketPid = product.n()
        marketPrice = 0.0
        marketTitle = product.getTitle()
        marketDescription = product.getDescription()
    }

    /*
    * placeholder product with only the SKU set
    * */
    constructor(product_id: String) {
        marketPid = product_id
        // Placeholder products are always typed CONSUMABLE.
        amazonProduct = a().apply {
            c(product_id)
            a(e.CONSUMABLE)
            b("")
            e("")
            a("")
            d("")
            a(0)
        }.a()
    }

    @Throws(JSONException::class)
    override fun toJSONObject(): JSONObject {
        // With org.json, putting a null value removes the key, so a missing productType or
        // coinsReward is left out rather than written as null.
        return JSONObject().apply {
            put("sku", amazonProduct.n())
            put("productType", amazonProduct.k()?.name)
            put("price", amazonProduct.c())
            put("title", amazonProduct.getTitle())
            put("description", amazonProduct.getDescription())
            put("smallIconUrl", amazonProduct.r())
            put("coinsReward", amazonProduct.a()?.a())
        }
    }

    override fun toString(): String {
        return "AmazonStoreProduct Info : " + '\n' + amazonProduct
    }
}
