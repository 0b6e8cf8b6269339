// Stand-in for the Amazon Appstore IAP SDK's Product (shrunk name com.amazon.device.iap.d.c), not served by Maven Central.
package com.amazon.device.iap.d

class c internal constructor(
    private val sku: String?,
    private val productType: e?,
    private val description: String?,
    private val title: String?,
    private val price: String?,
    private val smallIconUrl: String?,
    private val coinsReward: a?,
) {
    /** sku */
    fun n(): String = sku ?: ""
    /** productType */
    fun k(): e? = productType
    /** price */
    fun c(): String? = price
    fun getTitle(): String = title ?: ""
    fun getDescription(): String = description ?: ""
    /** smallIconUrl */
    fun r(): String? = smallIconUrl
    /** coinsReward */
    fun a(): a? = coinsReward

    override fun toString() = "Product(sku=$sku, productType=$productType, title=$title, price=$price)"
}
