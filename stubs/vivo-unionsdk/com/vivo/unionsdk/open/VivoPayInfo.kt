// Stand-in for vivo union SDK's VivoPayInfo (com.vivo.unionsdk.open), not served by Maven Central.
package com.vivo.unionsdk.open

class VivoPayInfo private constructor(
    val appId: String?, val cpOrderNo: String?, val productName: String?, val productDesc: String?,
    val orderAmount: String?, val notifyUrl: String?, val extInfo: String?, val vivoSignature: String?,
    val extUid: String?,
) {
    class Builder {
        private var appId: String? = null
        private var cpOrderNo: String? = null
        private var productName: String? = null
        private var productDesc: String? = null
        private var orderAmount: String? = null
        private var notifyUrl: String? = null
        private var extInfo: String? = null
        private var vivoSignature: String? = null
        private var extUid: String? = null

        fun setAppId(value: String) = apply { appId = value }
        fun setCpOrderNo(value: String) = apply { cpOrderNo = value }
        fun setProductName(value: String) = apply { productName = value }
        fun setProductDesc(value: String) = apply { productDesc = value }
        fun setOrderAmount(value: String) = apply { orderAmount = value }
        fun setNotifyUrl(value: String) = apply { notifyUrl = value }
        fun setExtInfo(value: String) = apply { extInfo = value }
        fun setVivoSignature(value: String) = apply { vivoSignature = value }
        fun setExtUid(value: String) = apply { extUid = value }
        fun build() = VivoPayInfo(appId, cpOrderNo, productName, productDesc, orderAmount, notifyUrl, extInfo, vivoSignature, extUid)
    }

    override fun toString() = "VivoPayInfo(cpOrderNo=$cpOrderNo, productName=$productName, orderAmount=$orderAmount)"
}
