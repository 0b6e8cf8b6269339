// Stand-in for the WeChat open SDK PayReq.
package com.tencent.mm.opensdk.modelpay

import com.tencent.mm.opensdk.modelbase.BaseReq

class PayReq : BaseReq() {
    var appId: String = ""
    var partnerId: String = ""
    var prepayId: String = ""
    var nonceStr: String = ""
    var timeStamp: String = ""
    var packageValue: String = ""
    var sign: String = ""

    /** Whether every field that a payment needs is set. */
    fun checkArgs(): Boolean =
        listOf(appId, partnerId, prepayId, nonceStr, timeStamp, packageValue, sign).none { it.isBlank() }

    override fun getType(): Int = TYPE

    companion object {
        const val TYPE = 5
    }
}
