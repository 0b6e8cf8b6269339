// Stand-in for the Play Games entry point (shrunk name com.google.android.gms.games.c).
package com.google.android.gms.games

import android.content.Context
import com.google.android.gms.auth.api.signin.GoogleSignInAccount

/**
 * The Play Games clients of an account. Achievements and leaderboard scores are kept per account
 * for the process.
 */
object c {
    private val achievements = HashMap<String, a>()
    private val leaderboards = HashMap<String, g>()

    /** The achievements client. */
    @JvmStatic
    fun a(context: Context, account: GoogleSignInAccount): a =
        synchronized(achievements) { achievements.getOrPut(account.Z() ?: "") { a(context.packageName) } }

    /** The games client. */
    @JvmStatic
    fun b(context: Context, account: GoogleSignInAccount): d = d()

    /** The leaderboards client. */
    @JvmStatic
    fun c(context: Context, account: GoogleSignInAccount): g =
        synchronized(leaderboards) { leaderboards.getOrPut(account.Z() ?: "") { g(context.packageName) } }

    /** The players client. */
    @JvmStatic
    fun d(context: Context, account: GoogleSignInAccount): m = m(account)
}
