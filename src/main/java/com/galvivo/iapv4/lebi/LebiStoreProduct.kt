package com.galvivo.iapv4.lebi

import com.galvivo.iapv4.MarketProduct
import org.json.JSONException
import org.json.JSONObject

/**
 * One Lebi store item as the Lebi server lists it: billitemid, name, description, price and
 * currency. The bill item id is the market pid.
 */
class LebiStoreProduct @Throws(JSONException::class)
constructor(jsonProductInfo: String) : MarketProduct() {
    var originalJson: String = ""
        internal set

    init {
        // Blank input throws JSONException before any parsing.
        if (jsonProductInfo.isBlank()) {
            throw JSONException("jsonProductInfo is null")
        }
        originalJson = jsonProductInfo
        JSONObject(originalJson).let {
            marketPid = it.optString("billitemid")
            marketTitle = it.optString("name")
            marketDescription = it.optString("description")
            marketPrice = it.optDouble("price", 0.0)
            marketCurrency = it.optString("currency")
        }
    }

    @Throws(JSONException::class)
    override fun toJSONObject(): JSONObject = JSONObject(originalJson)

    override fun toString(): String {
        return "LebiStore Product Info: $originalJson"
    }
}
