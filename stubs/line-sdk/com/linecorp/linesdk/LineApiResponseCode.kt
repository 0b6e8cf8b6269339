// Stand-in for the LINE SDK LineApiResponseCode.
package com.linecorp.linesdk

enum class LineApiResponseCode {
    SUCCESS,
    CANCEL,
    AUTHENTICATION_AGENT_ERROR,
    NETWORK_ERROR,
    INTERNAL_ERROR
}
