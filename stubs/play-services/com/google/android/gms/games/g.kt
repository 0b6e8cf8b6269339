// Stand-in for the Play Games LeaderboardsClient (shrunk name com.google.android.gms.games.g).
package com.google.android.gms.games

import android.content.Intent
import r.d.a.d.j.i

/**
 * The player's best score of each leaderboard.
 */
class g internal constructor(private val packageName: String) {
    private val bestScores = HashMap<String, Long>()

    /** The leaderboards screen's intent. */
    fun i(): i<Intent> = i.succeeded(Intent("com.google.android.gms.games.SHOW_LEADERBOARDS").setPackage(packageName))

    /** Submits a score; only a better one replaces the best score. */
    fun a(leaderboardId: String, score: Long) {
        synchronized(this) { bestScores[leaderboardId] = maxOf(score, bestScores[leaderboardId] ?: Long.MIN_VALUE) }
    }

    /** Submits a score and answers with the best score of the leaderboard. */
    fun b(leaderboardId: String, score: Long): i<Long> {
        a(leaderboardId, score)
        return i.succeeded(synchronized(this) { bestScores.getValue(leaderboardId) })
    }
}
