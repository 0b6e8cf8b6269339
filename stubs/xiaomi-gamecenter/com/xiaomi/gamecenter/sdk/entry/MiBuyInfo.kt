// Stand-in for Xiaomi game center SDK's MiBuyInfo (com.xiaomi.gamecenter.sdk.entry), not served by Maven Central.
package com.xiaomi.gamecenter.sdk.entry

class MiBuyInfo {
    var productCode: String = ""
    var count: Int = 0
    var cpOrderId: String = ""
}
