// Stand-in for the Play Games PlayersClient (shrunk name com.google.android.gms.games.m).
package com.google.android.gms.games

import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import r.d.a.d.j.i

class m internal constructor(private val account: GoogleSignInAccount) {
    /** The current player's id, made from the account id. */
    fun i(): i<String> = i.succeeded("g" + (account.Z() ?: ""))
}
