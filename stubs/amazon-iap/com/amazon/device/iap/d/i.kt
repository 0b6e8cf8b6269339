// Stand-in for the Amazon Appstore IAP SDK's RequestId (shrunk name com.amazon.device.iap.d.i), not served by Maven Central.
package com.amazon.device.iap.d

import java.util.UUID

class i {
    private val id = UUID.randomUUID().toString()

    override fun toString() = id
}
