// Stand-in for the Amazon Appstore IAP SDK's UserDataBuilder (shrunk name com.amazon.device.iap.c.h.f), not served by Maven Central.
package com.amazon.device.iap.c.h

import com.amazon.device.iap.d.j

class f {
    private var userId: String? = null
    private var marketplace: String? = null

    /** setUserId */
    fun b(userId: String?) = apply { this.userId = userId }
    /** setMarketplace */
    fun a(marketplace: String?) = apply { this.marketplace = marketplace }

    /** build */
    fun a(): j = j(userId, marketplace)
}
