package com.galvivo.iapv4.wechat

/**
 * Constants of WeChat Pay request signing.
 */
object WXPayConstants {
    enum class SignType { MD5, HMACSHA256 }

    const val FIELD_SIGN = "sign"
}
