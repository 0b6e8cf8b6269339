// Stand-in for the LINE SDK LineApiClientBuilder: the client answers from the channel's stored
// login.
package com.linecorp.linesdk.api

import android.content.Context
import com.linecorp.linesdk.LineApiResponse
import com.linecorp.linesdk.LineApiResponseCode
import com.linecorp.linesdk.LineCredential
import com.linecorp.linesdk.LineProfile
import com.linecorp.linesdk.LineSession

class LineApiClientBuilder(private val context: Context, private val channelId: String) {

    fun build(): LineApiClient = object : LineApiClient {
        /** The stored token, while it has not expired. */
        override fun verifyToken(): LineApiResponse<LineCredential> {
            val credential = LineSession.get(channelId)?.credential
            val token = credential?.accessToken
            // Checks expiry locally; the SDK verifies the token with the LINE server.
            return if (token != null && System.currentTimeMillis() < token.issuedClientTimeMillis + token.expiresInMillis) {
                LineApiResponse.success(credential)
            } else {
                LineApiResponse.error(LineApiResponseCode.AUTHENTICATION_AGENT_ERROR)
            }
        }

        override val profile: LineApiResponse<LineProfile>
            get() = LineSession.get(channelId)?.profile?.let { LineApiResponse.success(it) }
                ?: LineApiResponse.error(LineApiResponseCode.AUTHENTICATION_AGENT_ERROR)

        override fun logout(): LineApiResponse<*> {
            // Only forgets the login locally; the SDK also revokes the token on the server.
            LineSession.remove(channelId)
            return LineApiResponse.success(Unit)
        }
    }
}
