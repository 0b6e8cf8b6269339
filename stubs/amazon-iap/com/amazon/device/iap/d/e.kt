// Stand-in for the Amazon Appstore IAP SDK's ProductType (shrunk name com.amazon.device.iap.d.e), not served by Maven Central.
package com.amazon.device.iap.d

enum class e { CONSUMABLE, ENTITLED, SUBSCRIPTION }
