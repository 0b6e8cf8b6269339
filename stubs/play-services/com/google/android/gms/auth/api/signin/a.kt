// Stand-in for the Play services GoogleSignIn entry point (shrunk name a).
package com.google.android.gms.auth.api.signin

import android.content.Context
import android.content.Intent
import com.google.android.gms.common.api.Scope
import java.math.BigInteger
import java.security.MessageDigest
import java.util.UUID
import r.d.a.d.j.i

/**
 * Sign-in of this stand-in: the sign-in screen answers with an account made from the request,
 * that is from the app's package and the server client id of the options. The account id is the
 * same for the same app and client id. The signed-in account is kept for the process.
 */
object a {
    internal const val ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN"
    private const val EXTRA_ID = "googleSignInAccount.id"
    private const val EXTRA_EMAIL = "googleSignInAccount.email"
    private const val EXTRA_NAME = "googleSignInAccount.displayName"
    private const val EXTRA_ID_TOKEN = "googleSignInAccount.idToken"
    private const val EXTRA_AUTH_CODE = "googleSignInAccount.serverAuthCode"
    private const val EXTRA_SCOPES = "googleSignInAccount.scopes"

    @Volatile
    internal var lastSignedIn: GoogleSignInAccount? = null

    /** The client for these options. */
    @JvmStatic
    fun a(context: Context, options: GoogleSignInOptions): c = c(context.applicationContext ?: context, options)

    /** The account signed in last, or null. */
    @JvmStatic
    fun a(context: Context): GoogleSignInAccount? = lastSignedIn

    /** Whether the account was granted every scope. */
    @JvmStatic
    fun a(account: GoogleSignInAccount, vararg scopes: Scope): Boolean = account.grantedScopes.containsAll(scopes.toList())

    /** The account that the sign-in screen returned in its result data. */
    @JvmStatic
    fun a(data: Intent?): i<GoogleSignInAccount> {
        val id = data?.getStringExtra(EXTRA_ID)
        if (data == null || id == null) {
            return i.failed(com.google.android.gms.common.api.b(com.google.android.gms.common.api.d.SIGN_IN_CANCELLED))
        }
        val account = GoogleSignInAccount(
            id,
            data.getStringExtra(EXTRA_EMAIL),
            data.getStringExtra(EXTRA_NAME),
            null,
            data.getStringExtra(EXTRA_ID_TOKEN),
            data.getStringExtra(EXTRA_AUTH_CODE),
            (data.getStringArrayExtra(EXTRA_SCOPES) ?: emptyArray()).map { Scope(it) }.toSet()
        )
        lastSignedIn = account
        return i.succeeded(account)
    }

    /**
     * The sign-in screen's intent. It carries the account the screen answers with, so its result
     * data is this intent.
     */
    internal fun signInIntent(context: Context, options: GoogleSignInOptions): Intent {
        val clientId = options.serverAuthCodeClientId ?: options.idTokenClientId ?: ""
        val digest = MessageDigest.getInstance("SHA-256").digest("${context.packageName}:$clientId".toByteArray())
        // 21 decimal digits, the shape of a Google account id.
        val id = BigInteger(1, digest).toString().take(21)
        return Intent(ACTION_SIGN_IN).apply {
            setPackage(context.packageName)
            putExtra(EXTRA_ID, id)
            if (options.requestEmail) putExtra(EXTRA_EMAIL, "player$id@example.com")
            if (options.requestProfile) putExtra(EXTRA_NAME, "Player ${id.takeLast(6)}")
            options.idTokenClientId?.let { putExtra(EXTRA_ID_TOKEN, "$id.$it.${UUID.randomUUID()}") }
            options.serverAuthCodeClientId?.let { putExtra(EXTRA_AUTH_CODE, "4/${UUID.randomUUID()}") }
            putExtra(EXTRA_SCOPES, options.scopes.map { it.uri }.toTypedArray())
        }
    }
}
