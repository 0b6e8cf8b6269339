// Stand-in for the Play services GoogleSignInAccount (shrunk getters).
package com.google.android.gms.auth.api.signin

import android.net.Uri
import com.google.android.gms.common.api.Scope

/**
 * A signed-in Google account.
 */
class GoogleSignInAccount internal constructor(
    private val id: String?,
    private val email: String?,
    val displayName: String?,
    private val photoUrl: Uri?,
    private val idToken: String?,
    private val serverAuthCode: String?,
    internal val grantedScopes: Set<Scope>
) {
    /** The account id. */
    fun Z(): String? = id

    /** The email address. */
    fun V(): String? = email

    /** The id token. */
    fun a0(): String? = idToken

    /** The photo. */
    fun b0(): Uri? = photoUrl

    /** The server auth code. */
    fun d0(): String? = serverAuthCode

    override fun toString() = "GoogleSignInAccount(id=$id, displayName=$displayName)"
}
