/*
 * Exercises the SDK logger. The first test covers local logging: a level filter and a listener
 * decide which calls reach the listener and which reach the Android log, which ShadowLog records.
 * The second test covers remote logging. A debug link, delivered as a new intent to the booted
 * activity, opens a consent dialog. Accepting it turns remote logging on only when the link's
 * token is one the server handed out. After that, a logged message reaches the server's hive_log
 * upload.
 */
package com.galvivo.analytics.logger

import android.content.DialogInterface
import android.content.Intent
import com.daldavel.ootpbbgo24.android.google.global.normal.AppProcess
import com.daldavel.ootpbbgo24.android.google.global.normal.BuildConfig.APPLICATION_ID
import com.galvivo.Logger
import com.galvivo.Logger.HiveLogType
import com.galvivo.authv4.Game
import com.prilerex.hivecore.Logger.LogFilter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowInstrumentation
import org.robolectric.shadows.ShadowLog
import standin.server.Server

@RunWith(RobolectricTestRunner::class)
class LoggerTest {
    private val server = Server().start()

    @After
    fun stopServer() = server.stop()

    @Test
    fun theFilterDropsLogsBelowItsLevelAndTheListenerGetsTheRestWithApiCallsAsTrace() {
        Game.boot(server.url())
        assertTrue(Logger.isActivateLogging)
        val heard = mutableListOf<Pair<HiveLogType, String>>()
        // Only tags ending in "game" are kept, so the SDK's own logs are ignored; the trace tag
        // "T/game" still passes.
        LoggerImpl.setLoggerListener { type, tag, _ -> if (tag.endsWith("game")) heard.add(type to tag) }
        Logger.setLogFilter(LogFilter.Info)
        assertEquals(LogFilter.Info, Logger.logFilter)

        Logger.d("game", "frame time")
        Logger.i("game", "level loaded")
        Logger.w("game", "low memory")
        Logger.apiCalledLog("game", "shop opened")
        // The debug call is dropped by the Info filter, and apiCalledLog arrives as Trace under
        // the tag "T/game".
        assertEquals(listOf(HiveLogType.Info to "game", HiveLogType.Warning to "game", HiveLogType.Trace to "T/game"), heard)
        // Only the info and warning lines are logged under the plain tag "game", and anything
        // after a "\r" in a message is cut before comparing.
        assertEquals(listOf("level loaded", "low memory"), ShadowLog.getLogsForTag("game").map { it.msg.substringBefore("\r") })
    }

    @Test
    fun aRemoteLoggingLinkWithATokenTheServerGaveUploadsTheLogsAndAnUnknownTokenLeavesLoggingOff() {
        val game = Game.boot(server.url())
        // Only "debug-7" becomes known to the server; "debug-unknown" below is never given.
        server.analytics().giveRemoteLoggingToken("debug-7", 30)
        // The link opens the game, and its tester agrees to the remote logging.
        fun open(token: String) {
            val link = "$APPLICATION_ID://hive/debug/remoteloging?token=$token"
            ShadowInstrumentation.getInstrumentation().callActivityOnNewIntent(game, Intent().putExtra("action", link))
            AppProcess.await { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
            // The positive button is the tester's consent; each open call needs a dialog to be
            // showing first.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }

        open("debug-unknown")
        // Consent alone does not start the remote logger when the token is unknown.
        AppProcess.await { !RemoteLoggerV2.isActivate() }

        open("debug-7")
        AppProcess.await { com.prilerex.hivecore.Logger.remoteLogEnable }
        Logger.i("game", "boss fight started")
        AppProcess.await { server.lastBody("/v1/recv/hive_log/")?.contains("boss fight started") == true }
    }
}
