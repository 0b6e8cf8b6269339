// Stand-in for ONE store IAP API v16 plugin's IapResponse (com.skplanet.dodo), not served by Maven Central.
package com.skplanet.dodo

class IapResponse(val contentToString: String) {
    val contentLength: Long get() = contentToString.toByteArray().size.toLong()
}
