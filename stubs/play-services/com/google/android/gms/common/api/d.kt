// Stand-in for the Play services CommonStatusCodes (shrunk name com.google.android.gms.common.api.d).
package com.google.android.gms.common.api

object d {
    const val SUCCESS = 0
    const val SIGN_IN_REQUIRED = 4
    const val INVALID_ACCOUNT = 5
    const val NETWORK_ERROR = 7
    const val INTERNAL_ERROR = 8
    const val DEVELOPER_ERROR = 10
    const val ERROR = 13
    const val CANCELED = 16
    const val API_NOT_CONNECTED = 17
    const val SIGN_IN_CANCELLED = 12501

    /** The name of a status code, for logs. */
    @JvmStatic
    fun a(code: Int): String = when (code) {
        SUCCESS -> "SUCCESS"
        SIGN_IN_REQUIRED -> "SIGN_IN_REQUIRED"
        INVALID_ACCOUNT -> "INVALID_ACCOUNT"
        NETWORK_ERROR -> "NETWORK_ERROR"
        INTERNAL_ERROR -> "INTERNAL_ERROR"
        DEVELOPER_ERROR -> "DEVELOPER_ERROR"
        ERROR -> "ERROR"
        CANCELED -> "CANCELED"
        API_NOT_CONNECTED -> "API_NOT_CONNECTED"
        SIGN_IN_CANCELLED -> "SIGN_IN_CANCELLED"
        else -> "unknown status code: $code"
    }
}
