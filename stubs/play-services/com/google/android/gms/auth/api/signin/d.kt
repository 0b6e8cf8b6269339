// Stand-in for the Play services GoogleSignInResult (shrunk name d).
package com.google.android.gms.auth.api.signin

class d internal constructor(private val account: GoogleSignInAccount?) {
    /** The signed-in account, null when the sign-in did not succeed. */
    fun a(): GoogleSignInAccount? = account
}
