// Stand-in for OPPO game SDK's PayInfo (com.nearme.game.sdk.common.model.biz), not served by Maven Central.
package com.nearme.game.sdk.common.model.biz

class PayInfo(val order: String, val attach: String, val amount: Int) {
    var productName: String? = null
    var productDesc: String? = null
    var callbackUrl: String? = null
}
