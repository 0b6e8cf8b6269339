package com.galvivo.analytics

import com.adjust.sdk.Adjust
import com.appsflyer.AppsFlyerLib
import com.daldavel.ootpbbgo24.android.google.global.normal.AppProcess
import com.galvivo.AuthV4.ProviderType.GUEST
import com.galvivo.Configuration
import com.galvivo.Configuration.HiveConfigType
import com.galvivo.authv4.Game
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.server.Server

/** The tracker SDKs take their keys once per process, so this job has a process of its own. */
@RunWith(RobolectricTestRunner::class)
class TrackersTest {
    private val server = Server().start()

    @After
    fun stopServer() = server.stop()

    @Test
    fun trackersStartWithTheGamesKeysFollowTheSignedInPlayerAndGetTheRevenue() {
        // The game gives AppsFlyer's key in its launcher, after the process has started; Adjust's is in hive_config.
        AppProcess.start()
        Configuration.setConfigurations(HiveConfigType.appsflyerKey, "af-dev-key")
        Game.boot(server.url())
        val tracker = AppsFlyerLib.getInstance()
        AppProcess.await { tracker.isStarted }
        assertEquals("af-dev-key", tracker.devKey)
        assertEquals("ootpadjust24", Adjust.config!!.appToken)
        val player = Game.signIn(GUEST).second!!
        assertEquals(player.playerId.toString(), tracker.customerUserId)
        // A purchase's revenue goes to the tracker event that hive_config names for it.
        AnalyticsImpl.sendRevenueEvent(AnalyticsImpl.AnalyticsRevenue(pid = "gem100", currency = "USD", amountMicros = 1_990_000, refId = "GPA.1"))
        val revenue = Adjust.trackedEvents.single()
        assertEquals(listOf("buy024", 1.99, "USD", "GPA.1"), listOf(revenue.eventToken, revenue.revenue, revenue.currency, revenue.orderId))
        Game.signOut()
        assertEquals(null, tracker.customerUserId)
    }
}
