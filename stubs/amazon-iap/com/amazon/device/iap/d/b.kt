// Stand-in for the Amazon Appstore IAP SDK's FulfillmentResult (shrunk name com.amazon.device.iap.d.b), not served by Maven Central.
package com.amazon.device.iap.d

enum class b { FULFILLED, UNAVAILABLE }
