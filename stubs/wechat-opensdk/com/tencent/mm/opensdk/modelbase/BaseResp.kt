// Stand-in for the WeChat open SDK BaseResp.
package com.tencent.mm.opensdk.modelbase

abstract class BaseResp {
    var errCode: Int = ErrCode.ERR_OK
    var errStr: String? = null
    var transaction: String? = null
    var openId: String? = null

    abstract fun getType(): Int

    object ErrCode {
        const val ERR_OK = 0
        const val ERR_USER_CANCEL = -2
    }
}
