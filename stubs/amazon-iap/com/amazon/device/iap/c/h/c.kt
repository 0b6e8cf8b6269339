// Stand-in for the Amazon Appstore IAP SDK's PurchaseResponseBuilder (shrunk name com.amazon.device.iap.c.h.c), not served by Maven Central.
package com.amazon.device.iap.c.h

import com.amazon.device.iap.d.f
import com.amazon.device.iap.d.h
import com.amazon.device.iap.d.i
import com.amazon.device.iap.d.j

class c {
    private var requestId = i()
    private var status = f.a.FAILED
    private var userData: j? = null
    private var receipt: h? = null

    /** setRequestId */
    fun a(requestId: i) = apply { this.requestId = requestId }
    /** setRequestStatus */
    fun a(status: f.a) = apply { this.status = status }
    /** setUserData */
    fun a(userData: j) = apply { this.userData = userData }
    /** setReceipt */
    fun a(receipt: h) = apply { this.receipt = receipt }

    /** build */
    fun a(): f = f(requestId, status, userData ?: com.amazon.device.iap.c.h.f().a(), receipt)
}
