package com.galvivo.analytics.logger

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
        LoggerImpl.setLoggerListener { type, tag, _ -> if (tag.endsWith("game")) heard.add(type to tag) }
        Logger.setLogFilter(LogFilter.Info)
        assertEquals(LogFilter.Info, Logger.logFilter)

        Logger.d("game", "frame time")
        Logger.i("game", "level loaded")
        Logger.w("game", "low memory")
        Logger.apiCalledLog("game", "shop opened")
        assertEquals(listOf(HiveLogType.Info to "game", HiveLogType.Warning to "game", HiveLogType.Trace to "T/game"), heard)
        assertEquals(listOf("level loaded", "low memory"), ShadowLog.getLogsForTag("game").map { it.msg.substringBefore("\r") })
    }
}
