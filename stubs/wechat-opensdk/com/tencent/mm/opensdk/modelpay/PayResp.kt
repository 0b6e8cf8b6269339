// Stand-in for the WeChat open SDK PayResp.
package com.tencent.mm.opensdk.modelpay

import com.tencent.mm.opensdk.modelbase.BaseResp

class PayResp : BaseResp() {
    var prepayId: String? = null

    override fun getType(): Int = PayReq.TYPE
}
