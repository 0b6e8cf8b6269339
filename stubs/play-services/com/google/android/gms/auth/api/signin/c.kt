// Stand-in for the Play services GoogleSignInClient (shrunk name c).
package com.google.android.gms.auth.api.signin

import android.content.Context
import android.content.Intent
import com.google.android.gms.common.api.b
import com.google.android.gms.common.api.d
import r.d.a.d.j.i

class c internal constructor(private val context: Context, private val options: GoogleSignInOptions) {

    /** The sign-in screen's intent; its result data goes to [a.a] (Intent). */
    fun i(): Intent = a.signInIntent(context, options)

    /**
     * Signs in without a screen: succeeds with the account signed in before when it has every
     * scope of these options, and fails with SIGN_IN_REQUIRED otherwise.
     */
    fun k(): i<GoogleSignInAccount> {
        val account = a.lastSignedIn
        return if (account != null && a.a(account, *options.X())) i.succeeded(account) else i.failed(b(d.SIGN_IN_REQUIRED))
    }

    /** Signs out. */
    fun j(): i<Void?> {
        a.lastSignedIn = null
        return i.succeeded(null)
    }
}
