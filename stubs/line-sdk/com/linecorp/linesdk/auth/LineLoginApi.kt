// Stand-in for the LINE SDK LineLoginApi: the login screen answers with a user made from the
// request.
package com.linecorp.linesdk.auth

import android.content.Context
import android.content.Intent
import com.linecorp.linesdk.LineAccessToken
import com.linecorp.linesdk.LineApiResponseCode
import com.linecorp.linesdk.LineCredential
import com.linecorp.linesdk.LineLoginResult
import com.linecorp.linesdk.LineProfile
import com.linecorp.linesdk.LineSession
import java.security.MessageDigest
import java.util.UUID

/**
 * The login screen's intent carries the user it answers with, made from the channel id and the
 * app's package (the same user id for the same app), so its result data is that intent. A
 * successful result is stored as the channel's login.
 */
object LineLoginApi {
    private const val ACTION_LOGIN = "com.linecorp.linesdk.LOGIN"
    private const val EXTRA_CHANNEL = "line.channelId"
    private const val EXTRA_USER_ID = "line.userId"
    private const val EXTRA_NAME = "line.displayName"
    private const val EXTRA_TOKEN = "line.accessToken"
    private const val EXTRA_SCOPES = "line.scopes"
    private const val TOKEN_LIFETIME_MILLIS = 30L * 24 * 60 * 60 * 1000

    @JvmStatic
    fun getLoginIntent(context: Context, channelId: String, params: LineAuthenticationParams): Intent {
        val userId = "U" + MessageDigest.getInstance("MD5").digest("$channelId:${context.packageName}".toByteArray())
            .joinToString("") { "%02x".format(it) }
        return Intent(ACTION_LOGIN).setPackage(context.packageName)
            .putExtra(EXTRA_CHANNEL, channelId)
            .putExtra(EXTRA_USER_ID, userId)
            .putExtra(EXTRA_NAME, "LINE " + userId.takeLast(6))
            .putExtra(EXTRA_TOKEN, UUID.randomUUID().toString())
            .putExtra(EXTRA_SCOPES, params.scopes.map { it.code }.toTypedArray())
    }

    @JvmStatic
    fun getLoginResultFromIntent(intent: Intent?): LineLoginResult {
        val channelId = intent?.getStringExtra(EXTRA_CHANNEL)
        val userId = intent?.getStringExtra(EXTRA_USER_ID)
        val token = intent?.getStringExtra(EXTRA_TOKEN)
        if (channelId == null || userId == null || token == null) {
            return LineLoginResult(LineApiResponseCode.CANCEL, null, null)
        }
        val profile = LineProfile(userId, intent.getStringExtra(EXTRA_NAME) ?: "", null, null)
        val credential = LineCredential(LineAccessToken(token, TOKEN_LIFETIME_MILLIS, System.currentTimeMillis()), emptyList())
        LineSession.put(channelId, LineSession.Entry(credential, profile))
        return LineLoginResult(LineApiResponseCode.SUCCESS, profile, credential)
    }
}
