/*
 * Adapts a product entry from a store response into MarketProduct fields and rebuilds a small JSON
 * object from it.
 */
package com.galvivo.iapv4.onestoreapi4

import com.galvivo.iapv4.MarketProduct
import com.skplanet.dodo.pdu.Response
import org.json.JSONObject

class OneStoreApi4Product(val product :Response.Product) : MarketProduct() {

    init {
        marketPid = product.id
        // The currency is always set to KRW, and the price below is used without scaling.
        marketCurrency = "KRW"
        marketPrice = product.price.toDouble()
        marketTitle = product.name
        // The name doubles as the description.
        marketDescription = product.name
    }

    override fun toJSONObject(): JSONObject {
        val json = JSONObject()
        json.put("id",          product.id)
        json.put("name",        product.name)
        json.put("type",        product.type)
        json.put("kind",        product.kind)
        json.put("price",       product.price?:0)
        return json
    }

    override fun toString(): String {
        return "OneStoreProduct Info : \n$product"
    }
}
