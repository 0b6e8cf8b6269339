// Stand-in for the Play Games AchievementsClient (shrunk name com.google.android.gms.games.a).
package com.google.android.gms.games

import android.content.Intent
import r.d.a.d.j.i

/**
 * The player's achievements: revealed ones, unlocked ones and the steps of incremental ones.
 */
class a internal constructor(private val packageName: String) {
    private val revealed = HashSet<String>()
    private val unlocked = HashSet<String>()
    private val steps = HashMap<String, Int>()

    /** The achievements screen's intent. */
    fun i(): i<Intent> = i.succeeded(Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS").setPackage(packageName))

    /** Adds steps to an incremental achievement. */
    fun a(id: String, numSteps: Int) {
        synchronized(this) { steps[id] = (steps[id] ?: 0) + numSteps }
    }

    /** Adds steps and reports whether the achievement was unlocked before. */
    fun b(id: String, numSteps: Int): i<Boolean> {
        val wasUnlocked = synchronized(this) { unlocked.contains(id) }
        a(id, numSteps)
        return i.succeeded(wasUnlocked)
    }

    /** Reveals a hidden achievement. */
    fun b(id: String) {
        synchronized(this) { revealed.add(id) }
    }

    fun c(id: String): i<Void?> {
        b(id)
        return i.succeeded(null)
    }

    /** Unlocks an achievement. */
    fun d(id: String) {
        synchronized(this) {
            revealed.add(id)
            unlocked.add(id)
        }
    }

    fun e(id: String): i<Void?> {
        d(id)
        return i.succeeded(null)
    }
}
