package com.galvivo.authv4

import android.app.Activity
import android.os.Looper
import com.daldavel.ootpbbgo24.android.google.global.normal.AppProcess
import com.galvivo.AuthV4.ProviderType.GUEST
import com.galvivo.ResultAPI
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.server.Server
import java.time.Duration

/**
 * checkMaintenance and checkBlacklist with isShow: nothing shown without an entry; with one, its dialog, then
 * the answer. Each method boots the app against a server of its own; they pass in either order.
 */
@RunWith(RobolectricTestRunner::class)
class MaintenanceBlacklistTest {
    private val server = Server().start()

    @After
    fun stopServer() = server.stop()

    @Test
    fun checkMaintenanceShowsTheServersEntry() {
        val activity = Game.boot(server.url())
        assertEquals(ResultAPI.Code.Success to listOf<String>(), answerAndNothingShown(activity, blacklist = false))
        server.addMaintenance(null, "Down", "Back soon", "OK", 3, "", 3600)
        assertEquals(listOf("Down"), entryShown(activity, blacklist = false))
        // Closed before its hour is up, the dialog does not end the game when the hour runs out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3601))
        assertFalse(activity.isFinishing)
    }

    @Test
    fun checkBlacklistShowsTheBlockOfThePlayer() {
        val activity = Game.boot(server.url())
        val player = Game.signIn(GUEST).second!!
        assertEquals(ResultAPI.Code.Success to null, answerAndNothingShown(activity, blacklist = true))
        server.addBlacklist(player.playerId.toString(), "Blocked", "Ask support", "OK", 3, "", 0)
        assertEquals(listOf("Blocked"), entryShown(activity, blacklist = true))
    }

    private fun answerAndNothingShown(activity: Activity, blacklist: Boolean): Pair<ResultAPI.Code, List<String>?> {
        val (result, titles) = Game.answer { done -> Game.check(blacklist) { r, t -> done(r to t) } }
        assertNull(shadowOf(activity).nextStartedActivity)
        return result.code to titles
    }

    /** Checks with isShow: the dialog shows the entry's title; once closed (action "done"), the listener gets the entry. */
    private fun entryShown(activity: Activity, blacklist: Boolean): List<String>? {
        var answer: Pair<ResultAPI, List<String>?>? = null
        Game.check(blacklist) { r, t -> answer = r to t }
        val dialog = Game.shownDialog(activity)
        val texts = Game.texts(dialog.window!!.decorView)
        assertTrue(texts.toString(), texts.contains(if (blacklist) "Blocked" else "Down"))
        assertNull(answer)
        dialog.dismiss()
        AppProcess.await { answer != null }
        assertTrue(answer!!.first.isSuccess)
        return answer!!.second
    }
}
