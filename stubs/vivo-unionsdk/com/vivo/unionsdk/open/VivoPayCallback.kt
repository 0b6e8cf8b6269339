// Stand-in for vivo union SDK's VivoPayCallback (com.vivo.unionsdk.open), not served by Maven Central.
package com.vivo.unionsdk.open

fun interface VivoPayCallback {
    fun onVivoPayResult(resultCode: Int, orderResultInfo: OrderResultInfo?)
}
