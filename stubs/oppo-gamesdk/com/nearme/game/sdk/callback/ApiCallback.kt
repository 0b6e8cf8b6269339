// Stand-in for OPPO game SDK's ApiCallback (com.nearme.game.sdk.callback), not served by Maven Central.
package com.nearme.game.sdk.callback

interface ApiCallback {
    fun onSuccess(resultMsg: String)
    fun onFailure(resultMsg: String, resultCode: Int)
}
