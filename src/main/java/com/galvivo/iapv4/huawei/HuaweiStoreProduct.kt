/*
 * Adapts a Huawei ProductInfo to the shared MarketProduct form by copying its id, currency, price,
 * title and description into the market fields. A second constructor builds a placeholder from
 * only a product id, leaving every other ProductInfo field at its default. toJSONObject and
 * toString always read from the stored ProductInfo, not from the copied market fields.
 */
package com.galvivo.iapv4.huawei

import com.galvivo.iapv4.MarketProduct
import com.huawei.hms.iap.entity.ProductInfo
import org.json.JSONObject

class HuaweiStoreProduct : MarketProduct {

    /**
     * Only code inside the same module can replace this, so callers elsewhere can read it but not
     * reassign it.
     */
    var huaweiProduct : ProductInfo
        internal set

    constructor(productInfo: ProductInfo) : super() {
        huaweiProduct       = productInfo
        marketPid           = productInfo.productId
        marketCurrency      = productInfo.currency
        // The price arrives in micro-units, so dividing by one million gives the display value;
        // for example 1990000 becomes 1.99.
        marketPrice         = productInfo.microsPrice / 1E06      // ( 얘는 double 로 받아서 )
        marketTitle         = productInfo.productName
        marketDescription   = productInfo.productDesc
    }

    /**
     * Only marketPid is set here; currency, price, title and description stay at whatever
     * MarketProduct leaves them.
     */
    constructor(product_id : String) : super() {
        marketPid           = product_id
        huaweiProduct       = ProductInfo().apply {
                                    this.productId      = product_id
                                }
    }

    /**
     * Field names match the ProductInfo getters, and for an id-only product most of these carry
     * default values.
     */
    override fun toJSONObject(): JSONObject {
        return JSONObject().apply {
            put("productId"                 , huaweiProduct.productId                   )
            put("priceType"                 , huaweiProduct.priceType                   )
            put("price"                     , huaweiProduct.price                       )
            put("microsPrice"               , huaweiProduct.microsPrice                 )
            put("originalLocalPrice"        , huaweiProduct.originalLocalPrice          )
            put("originalMicroPrice"        , huaweiProduct.originalMicroPrice          )
            put("currency"                  , huaweiProduct.currency                    )
            put("productName"               , huaweiProduct.productName                 )
            put("productDesc"               , huaweiProduct.productDesc                 )
            put("subPeriod"                 , huaweiProduct.subPeriod                   )
            put("subSpecialPrice"           , huaweiProduct.subSpecialPrice             )
            put("subSpecialPriceMicros"     , huaweiProduct.subSpecialPriceMicros       )
            put("subSpecialPeriod"          , huaweiProduct.subSpecialPeriod            )
            put("subSpecialPeriodCycles"    , huaweiProduct.subSpecialPeriodCycles      )
            put("subFreeTrialPeriod"        , huaweiProduct.subFreeTrialPeriod          )
            put("subGroupId"                , huaweiProduct.subGroupId                  )
            put("subGroupTitle"             , huaweiProduct.subGroupTitle               )
            put("subProductLevel"           , huaweiProduct.subProductLevel             )
        }
    }

    /**
     * If serializing the product fails, the product id alone is shown instead.
     */
    override fun toString(): String {
        val msg = try {
                        toJSONObject().toString(4)
                    }catch (e : Exception) { marketPid
                    }

        return "HuaweiStoreProduct Info : \n " + msg
    }


}
