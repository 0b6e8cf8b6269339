// Stand-in for vivo union SDK's MissOrderEventHandler (com.vivo.unionsdk.open), not served by Maven Central.
package com.vivo.unionsdk.open

fun interface MissOrderEventHandler {
    fun process(orderResultInfos: List<OrderResultInfo>?)
}
