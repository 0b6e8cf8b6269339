// Stand-in for Xiaomi game center SDK's OnLoginProcessListener (com.xiaomi.gamecenter.sdk), not served by Maven Central.
package com.xiaomi.gamecenter.sdk

import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo

fun interface OnLoginProcessListener {
    fun finishLoginProcess(code: Int, accountInfo: MiAccountInfo?)
}
