// Stand-in for the Amazon Appstore IAP SDK's ProductBuilder (shrunk name com.amazon.device.iap.c.h.a), not served by Maven Central.
package com.amazon.device.iap.c.h

import com.amazon.device.iap.d.c
import com.amazon.device.iap.d.e

class a {
    private var sku: String? = null
    private var productType: e? = null
    private var description: String? = null
    private var title: String? = null
    private var price: String? = null
    private var smallIconUrl: String? = null
    private var coinsRewardAmount = 0

    /** setSku */
    fun c(sku: String) = apply { this.sku = sku }
    /** setProductType */
    fun a(productType: e) = apply { this.productType = productType }
    /** setDescription */
    fun b(description: String) = apply { this.description = description }
    /** setTitle */
    fun e(title: String) = apply { this.title = title }
    /** setPrice */
    fun a(price: String) = apply { this.price = price }
    /** setSmallIconUrl */
    fun d(smallIconUrl: String) = apply { this.smallIconUrl = smallIconUrl }
    /** setCoinsRewardAmount */
    fun a(coinsRewardAmount: Int) = apply { this.coinsRewardAmount = coinsRewardAmount }

    /** build */
    fun a(): c = c(sku, productType, description, title, price, smallIconUrl,
        if (coinsRewardAmount > 0) com.amazon.device.iap.d.a(coinsRewardAmount) else null)
}
