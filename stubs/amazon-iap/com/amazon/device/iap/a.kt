// Stand-in for the Amazon Appstore IAP SDK's PurchasingListener (shrunk name com.amazon.device.iap.a), not served by Maven Central.
package com.amazon.device.iap

import com.amazon.device.iap.d.d
import com.amazon.device.iap.d.f
import com.amazon.device.iap.d.g
import com.amazon.device.iap.d.k

interface a {
    fun onProductDataResponse(response: d)
    fun onPurchaseResponse(response: f)
    fun onPurchaseUpdatesResponse(response: g)
    fun onUserDataResponse(response: k)
}
