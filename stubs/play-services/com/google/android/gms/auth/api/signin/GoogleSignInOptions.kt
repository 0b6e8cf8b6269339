// Stand-in for the Play services GoogleSignInOptions, with its shrunk builder `a`.
package com.google.android.gms.auth.api.signin

import com.google.android.gms.common.api.Scope

/**
 * What a sign-in asks for: the scopes, the profile fields and, for a server client id, an id token
 * and a server auth code.
 */
class GoogleSignInOptions internal constructor(
    internal val scopes: List<Scope>,
    internal val requestId: Boolean,
    internal val requestProfile: Boolean,
    internal val requestEmail: Boolean,
    internal val idTokenClientId: String?,
    internal val serverAuthCodeClientId: String?
) {
    /** The scopes as an array. */
    fun X(): Array<Scope> = scopes.toTypedArray()

    /** Builder, starting from the given options. */
    class a(from: GoogleSignInOptions) {
        private val scopes = from.scopes.toMutableList()
        private var requestId = from.requestId
        private var requestProfile = from.requestProfile
        private var requestEmail = from.requestEmail
        private var idTokenClientId = from.idTokenClientId
        private var serverAuthCodeClientId = from.serverAuthCodeClientId

        /** Requests the email address. */
        fun b(): a = apply { requestEmail = true }

        /** Requests the account id. */
        fun c(): a = apply { requestId = true }

        /** Requests the profile (name and photo). */
        fun d(): a = apply { requestProfile = true }

        /** Requests an id token for the server client id. */
        fun a(serverClientId: String): a = apply { idTokenClientId = serverClientId }

        /** Requests a server auth code for the server client id. */
        fun b(serverClientId: String): a = apply { serverAuthCodeClientId = serverClientId }

        fun a(): GoogleSignInOptions =
            GoogleSignInOptions(scopes.distinct(), requestId, requestProfile, requestEmail, idTokenClientId, serverAuthCodeClientId)
    }

    companion object {
        /** The default sign-in: id and basic profile. */
        @JvmField
        val p = GoogleSignInOptions(listOf(Scope("profile")), true, true, false, null, null)

        /** The games sign-in: the default sign-in plus the games scope. */
        @JvmField
        val q = GoogleSignInOptions(listOf(Scope("profile"), Scope("games_lite")), true, true, false, null, null)
    }
}
