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
        const val ERR_COMM = -1
        const val ERR_USER_CANCEL = -2
        const val ERR_SENT_FAILED = -3
        const val ERR_AUTH_DENIED = -4
        const val ERR_UNSUPPORT = -5
    }
}
