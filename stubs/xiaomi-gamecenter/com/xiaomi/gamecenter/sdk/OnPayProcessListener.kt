// Stand-in for Xiaomi game center SDK's OnPayProcessListener (com.xiaomi.gamecenter.sdk), not served by Maven Central.
package com.xiaomi.gamecenter.sdk

fun interface OnPayProcessListener {
    fun finishPayProcess(resultCode: Int)
}
