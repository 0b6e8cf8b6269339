// Stand-in for the Amazon Appstore IAP SDK's Receipt (shrunk name com.amazon.device.iap.d.h), not served by Maven Central.
package com.amazon.device.iap.d

import java.util.Date

class h(
    private val receiptId: String,
    private val sku: String,
    private val productType: e?,
    private val purchaseDate: Date?,
    private val cancelDate: Date?,
) {
    /** cancelDate */
    fun a(): Date? = cancelDate
    /** productType */
    fun b(): e? = productType
    /** purchaseDate */
    fun c(): Date? = purchaseDate
    /** receiptId */
    fun d(): String = receiptId
    /** sku */
    fun e(): String = sku
    /** isCanceled */
    fun f(): Boolean = cancelDate != null

    override fun toString() = "Receipt(receiptId=$receiptId, sku=$sku, productType=$productType)"
}
