// Stand-in for vivo union SDK's OrderResultInfo (com.vivo.unionsdk.open), not served by Maven Central.
package com.vivo.unionsdk.open

class OrderResultInfo(val cpOrderNumber: String, val transNo: String) {
    override fun toString() = "OrderResultInfo(cpOrderNumber=$cpOrderNumber, transNo=$transNo)"
}
