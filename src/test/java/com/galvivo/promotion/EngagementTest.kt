/*
 * Drives Promotion.processURI and Promotion.setEngagementReady as a signed-in game would. A
 * listener records every engagement callback, and the tests check the order of those callbacks and
 * the params they carry. Each test seeds its own server with coupons or views before starting the
 * game, and stops the server afterwards. start() must come before any link is processed: it boots
 * and signs in the game, then sets the test's listener. Callbacks arrive asynchronously, so
 * results are read through Seen.await, which waits until enough of them have been recorded.
 */
package com.galvivo.promotion

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.daldavel.ootpbbgo24.android.google.global.normal.AppProcess
import com.daldavel.ootpbbgo24.android.google.global.normal.MainActivity
import com.galvivo.Promotion
import com.galvivo.Promotion.EngagementEventState
import com.galvivo.Promotion.EngagementEventType
import com.galvivo.ResultAPI
import com.galvivo.authv4.Game
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.userengagement.DeferredDeeplinkActivity
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.server.Server
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class EngagementTest {
    /**
     * JUnit builds a new instance for every test, so each test gets a fresh server, which stop()
     * shuts down.
     */
    private val server = Server().start()
    /**
     * The promotion side of the server, where tests register coupons and views and read back the
     * calls it received.
     */
    private val part = server.promotion()
    /**
     * Set only by start(); a test that reads game.packageName before calling start() makes
     * lateinit throw.
     */
    private lateinit var game: Activity

    @After
    fun stop() = server.stop()

    /** The game's engagement listener: "TYPE STATE" of each call, and the params it came with. */
    private class Seen : Promotion.EngagementListener {
        // Copy-on-write lists let the callback add entries while await reads the size from another
        // thread.
        val list = CopyOnWriteArrayList<String>()
        // Kept index-aligned with list, so params[i] is the param of callback list[i].
        val params = CopyOnWriteArrayList<JSONObject>()
        override fun onEngagement(result: ResultAPI, engagementEventType: EngagementEventType, engagementEventState: EngagementEventState, param: JSONObject?) {
            // A null param is stored as an empty JSONObject so the two lists stay aligned. It is
            // added before list, so once list holds n entries params holds at least n.
            params += param ?: JSONObject()
            list += "$engagementEventType $engagementEventState"
        }

        // Returns a copy taken once at least n events are recorded; later callbacks do not change
        // it.
        fun await(n: Int): List<String> {
            AppProcess.await { list.size >= n }
            return list.toList()
        }
    }

    /** Starts the game signed in, with its own engagement listener (sign-in puts the SDK's in place). */
    private fun start(): Seen {
        // Sign-in installs the SDK's own engagement listener, so the test's listener is set after
        // it to take its place.
        game = Promo.start(server)
        return Seen().also { Promotion.setEngagementListener(it) }
    }

    @Test
    fun aGameLinkReachesTheGamesListener() {
        val seen = start()
        // The game's own scheme with host game goes to the game's listener as an EVENT wrapped in
        // EVENT_TYPE BEGIN and FINISH.
        assertTrue(Promotion.processURI("${game.packageName}://game/reward?item=gold"))
        assertEquals(listOf("EVENT_TYPE BEGIN", "EVENT START", "EVENT END", "EVENT_TYPE FINISH"), seen.await(4))
        // Index 1 is the EVENT START callback: the link's path becomes api and its query becomes
        // param.
        assertEquals("/reward", seen.params[1].getString("api"))
        assertEquals("item=gold", seen.params[1].getString("param"))
    }

    @Test
    fun aCouponLinkRedeemsAKnownCouponOncePerPlayer() {
        part.addCoupon("GIFT100", 10)
        val seen = start()
        assertTrue(Promotion.processURI("interwork://hive/promotioncoupon?couponid=GIFT100"))
        // Each link yields four callbacks, so the nth link's COUPON END is at index 4n-2 (2, 6,
        // 10). Its code is 100 on the first redemption.
        assertEquals(listOf("EVENT_TYPE BEGIN", "COUPON START", "COUPON END", "EVENT_TYPE FINISH"), seen.await(4))
        assertEquals(100, seen.params[2].getInt("code"))

        // The same coupon for the same player again reports 304.
        assertTrue(Promotion.processURI("interwork://hive/promotioncoupon?couponid=GIFT100"))
        assertEquals("COUPON END", seen.await(8)[6])
        assertEquals(304, seen.params[6].getInt("code"))

        // A coupon the server never registered reports 301.
        assertTrue(Promotion.processURI("interwork://hive/promotioncoupon?couponid=NOSUCH"))
        assertEquals("COUPON END", seen.await(12)[10])
        assertEquals(301, seen.params[10].getInt("code"))
    }

    @Test
    fun aPromotionLinkShowsTheCustomViewAndEndsWhenItCloses() {
        // A custom_view with content key event1 and pid 5; the link's type parameter selects it.
        part.addView("custom_view", "event1", 5)
        val seen = start()
        assertTrue(Promotion.processURI("interwork://hive/promotionshow?type=event1"))
        // The SDK starts a HiveUiActivity over the game, and the dialog only shows once that
        // activity is built here.
        val ui = Promo.openUi(game).get()
        assertEquals("${server.url()}/custom/view?pid=5", Promo.page(Promo.shownPage()).first)
        // Back on the dialog closes the promotion: it sends PROMOTION_VIEW END and finishes the
        // hosting activity.
        PromotionImpl.mPromotionDialog!!.onBackPressed()
        assertEquals(listOf("EVENT_TYPE BEGIN", "PROMOTION_VIEW START", "PROMOTION_VIEW END", "EVENT_TYPE FINISH"), seen.await(4))
        assertTrue(ui.isFinishing)
    }

    @Test
    fun aPromotionLinkWithoutAContentKeyEndsAtOnce() {
        val seen = start()
        // An empty type still gives the full START and END sequence, with no UI opened.
        assertTrue(Promotion.processURI("interwork://hive/promotionshow?type="))
        assertEquals(listOf("EVENT_TYPE BEGIN", "PROMOTION_VIEW START", "PROMOTION_VIEW END", "EVENT_TYPE FINISH"), seen.await(4))
    }

    @Test
    fun aDeferredDeepLinkIsSentOnceWithTheDownloadInfo() {
        val app = RuntimeEnvironment.getApplication()
        val link = "${app.packageName}://deferreddeeplink?campaign=spring"
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE)
        // The manifest routes the deferred deep link to DeferredDeeplinkActivity, which forwards
        // to the game's MainActivity.
        assertEquals(DeferredDeeplinkActivity::class.java.name, app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name)
        val opened = Robolectric.buildActivity(DeferredDeeplinkActivity::class.java, intent).setup().get()
        assertEquals(MainActivity::class.java.name, shadowOf(opened).nextStartedActivity.component!!.className)

        // Booting without signing in is enough to send the stored link to /api/cpi.
        Game.boot(server.url())
        AppProcess.await { part.calls().contains("/api/cpi auth_type=v4 deferred_deeplink=$link") }
        // The stored link info is cleared after sending, so it is sent only once.
        AppProcess.await { ConfigurationImpl.getDeferredDeeplinkInfo().isEmpty() }
    }

    @Test
    fun linksWaitUntilTheGameIsReadyAndBadOnesAreRefused() {
        val seen = start()
        // While engagement is not ready, valid links are accepted but held back.
        assertEquals(ResultAPI.Code.Success, Promotion.setEngagementReady(false).code)
        // Refused because the scheme is https.
        assertFalse(Promotion.processURI("https://hive/promotioncoupon?couponid=A"))
        // Refused because hive has no such API path.
        assertFalse(Promotion.processURI("interwork://hive/nosuchapi"))
        // Refused because the host is not hive.
        assertFalse(Promotion.processURI("interwork://elsewhere/promotioncoupon"))
        // Accepted and held: the call returns true, yet no callback arrives.
        assertTrue(Promotion.processURI("${game.packageName}://game/gift"))
        // Runs all pending main-thread work, so the empty list shows the link is really held and
        // not merely delayed.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(emptyList<String>(), seen.list)

        // Becoming ready releases the held link to the listener.
        assertEquals(ResultAPI.Code.Success, Promotion.setEngagementReady(true).code)
        assertEquals(listOf("EVENT_TYPE BEGIN", "EVENT START", "EVENT END", "EVENT_TYPE FINISH"), seen.await(4))
        // A second ready call is rejected with its own code.
        assertEquals(ResultAPI.Code.UserEngagementAlreadySetReady, Promotion.setEngagementReady(true).code)
    }
}
