package com.galvivo.iapv4

import org.json.JSONException
import org.json.JSONObject

/**
 * Base for store products. Setters are internal, so only this module writes the fields, except
 * receipt, which is publicly writable.
 */
abstract class MarketProduct {

    /**스토어 가격*/
    var marketPrice = 0.0
        internal set

    /**스토어 영수증*/
    var receipt: String? = null

    /**스토어 상품 아이디*/
    var marketPid = ""
        internal set

    /**스토어 화폐*/
    var marketCurrency = ""
        internal set

    /**스토어 상품 타이틀*/
    var marketTitle = ""
        internal set

    /**스토어 상품 설명*/
    var marketDescription = ""
        internal set

    /**
     * Each subclass defines its own JSON form and may throw JSONException.
     */
    @Throws(JSONException::class)
    abstract fun toJSONObject(): JSONObject
}
