// Stand-in for the LINE SDK LineApiClient.
package com.linecorp.linesdk.api

import com.linecorp.linesdk.LineApiResponse
import com.linecorp.linesdk.LineCredential
import com.linecorp.linesdk.LineProfile

/**
 * Lacks the SDK interface's other calls, such as refreshAccessToken.
 */
interface LineApiClient {
    fun verifyToken(): LineApiResponse<LineCredential>

    val profile: LineApiResponse<LineProfile>

    fun logout(): LineApiResponse<*>
}
