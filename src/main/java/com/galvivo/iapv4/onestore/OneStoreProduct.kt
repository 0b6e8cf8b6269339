package com.galvivo.iapv4.onestore

import com.lanrania.sdk.iap.o
import com.galvivo.iapv4.MarketProduct
import org.json.JSONObject

class OneStoreProduct (val productDetail : o) : MarketProduct() {
    init {
        setMarketPid(productDetail.e())
        setMarketCurrency(productDetail.d())
        // the store reports the price in micros
        var price : Long? = productDetail.c().toLongOrNull()
        // A non-numeric price string becomes 0.0. For example, 1500000000 micros gives 1500.0.
        setMarketPrice(price?.let { it.toDouble()/1000000.0 } ?: 0.0)
        setMarketTitle(productDetail.f())
    }

    override fun toJSONObject(): JSONObject {
        // Throws JSONException if the raw store JSON does not parse.
        return JSONObject(productDetail.a())
    }

    override fun toString(): String {
        // A parse failure prints "null" instead of throwing.
        val log = runCatching {
            JSONObject(productDetail.a()).toString(4)
        }.getOrNull()
        return "OneStoreProduct Info\n$log"
    }
}
