// Stand-in for the WeChat open SDK SendAuth request and response.
package com.tencent.mm.opensdk.modelmsg

import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp

class SendAuth private constructor() {
    class Req : BaseReq() {
        var scope: String? = null
        var state: String? = null

        override fun getType(): Int = TYPE
    }

    /**
     * Lacks the SDK's lang and country fields.
     */
    class Resp : BaseResp() {
        var code: String = ""
        var state: String? = null

        override fun getType(): Int = TYPE
    }

    companion object {
        const val TYPE = 1
    }
}
