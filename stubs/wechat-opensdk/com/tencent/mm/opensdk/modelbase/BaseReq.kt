// Stand-in for the WeChat open SDK BaseReq.
package com.tencent.mm.opensdk.modelbase

abstract class BaseReq {
    var transaction: String? = null
    var openId: String? = null

    abstract fun getType(): Int
}
