/*
 * Adapts a store ProductVo to MarketProduct, either wrapping one as given or building one from a
 * product id as JSON holding only mItemId.
 */
package com.galvivo.iapv4.samsung

import com.galvivo.iapv4.MarketProduct
import org.json.JSONException
import org.json.JSONObject
import r.e.a.b.a.a.j.e as ProductVo

internal class GalaxyStoreProduct : MarketProduct {
    constructor(product_id: String) : super() {
        galaxyProduct = ProductVo(JSONObject().apply {
            put("mItemId", product_id)
        }.toString())
    }
    constructor(productVo: ProductVo) {
        galaxyProduct = productVo
    }

    var galaxyProduct: ProductVo
        internal set

    override fun toJSONObject(): JSONObject {
        // A null k() throws JSONException; toString catches it and appends null instead.
        return galaxyProduct.k()?.let { JSONObject(it) } ?: throw JSONException("galaxyProduct was null")
    }

    override fun toString(): String {
        return "GalaxyStoreProduct Info : \n" + kotlin.runCatching { toJSONObject().toString(4) }.getOrNull()
    }
}
