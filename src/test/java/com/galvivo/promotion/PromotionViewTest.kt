/*
 * Opens each kind of promotion screen (the banner page, the news board, custom contents, the
 * offerwall and the video player) and checks what it shows, the listener results and what the
 * server logs. Most flows seed the server, start the game, call Promotion, then build the activity
 * the SDK started over the game. They read the shown PromotionView from
 * PromotionImpl.mPromotionDialog and close it with back or the close button. Menus and banners
 * added after start are pulled with updatePromotionData, and the test waits for
 * NewsV2Activity.bannerLists before opening the board. Events pile up across calls, so later
 * checks index past the earlier pairs.
 */
package com.galvivo.promotion

import android.app.Activity
import android.os.Looper
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.daldavel.ootpbbgo24.android.google.global.normal.AppProcess
import com.galvivo.Promotion
import com.galvivo.Promotion.OfferwallState
import com.galvivo.Promotion.PromotionCustomType
import com.galvivo.Promotion.PromotionViewType
import com.galvivo.ui.R
import com.galvivo.ui.promotion.news.NewsV2Activity
import com.galvivo.ui.promotion.news.NewsV2View
import com.prilerex.androidyoutubeplayer.player.views.YouTubePlayerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.server.Server
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class PromotionViewTest {
    private val server = Server().start()
    private val part = server.promotion()

    @After
    fun stop() = server.stop()

    @Test
    fun aBannerPromotionShowsTheCampaignPageAndReportsItsClose() {
        // A banner_detail view with pid 7, which showPromotion BANNER opens.
        part.addView("banner_detail", "", 7)
        val game = Promo.start(server)
        val events = Promo.Events()
        Promotion.showPromotion(PromotionViewType.BANNER, false, events)
        val ui = Promo.openUi(game).get()
        // The posted promotion object carries the pid and type_webview of the shown view.
        val (url, promotion) = Promo.page(Promo.shownPage())
        assertEquals("${server.url()}/news/banner?pid=7", url)
        assertEquals(7, promotion.getInt("pid"))
        assertEquals("banner_detail", promotion.getString("type_webview"))
        // OPENED has already arrived once the page is up; CLOSED waits until the view is closed.
        assertEquals(listOf("Success:OPENED"), events.list)

        // Back closes the dialog, reports CLOSED and finishes the UI activity.
        PromotionImpl.mPromotionDialog!!.onBackPressed()
        assertEquals(listOf("Success:OPENED", "Success:CLOSED"), events.await(2))
        assertTrue(ui.isFinishing)
    }

    /** Opens the news board the SDK started over game, as Android would. */
    private fun board(game: Activity) =
        Robolectric.buildActivity(NewsV2Activity::class.java, shadowOf(game).nextStartedActivity).setup().get()

    /** The titles of the board's tabs, the selected one marked with "*". */
    private fun tabs(news: NewsV2Activity): List<String> {
        // Every tab needs a bound view holder, or the !! throws.
        val list = news.findViewById<RecyclerView>(R.id.tabList)
        return (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
            .map { (if (it.isSelected) "*" else "") + it.findViewById<TextView>(R.id.promotion_news_tab_item_textView).text }
    }

    @Test
    @Config(qualifiers = "land")   // the tabs stand in a column beside the board
    fun theNewsBoardOpensOnTheTabAskedForAndOpensTheBannerTapped() {
        val game = Promo.start(server)
        val now = System.currentTimeMillis() / 1000
        // Menu 3 is a native banner list; menus 4 and 5 are web pages at their own addresses.
        part.addMenu(3, "Events", "event", "native", "banner", "")
        part.addMenu(4, "Notice", "fixed_notice", "webview", "", "${server.url()}/notice")
        part.addMenu(5, "Updates", "update", "webview", "", "${server.url()}/updates")
        // Banner 11 has no image, is live for an hour, and belongs to the event menu.
        part.addBanner("event", "great", 11, "", "${server.url()}/event/11", now - 60, now + 3600)
        // Menus added after start reach the SDK only through updatePromotionData; bannerLists[3]
        // fills once menu 3's banners arrive.
        Promotion.updatePromotionData()
        AppProcess.await { NewsV2Activity.bannerLists[3] != null }

        val events = Promo.Events()
        Promotion.showPromotion(PromotionViewType.NEWS, false, events)
        assertEquals(listOf("Success:OPENED"), events.list)
        val news = board(game)
        // NEWS opens on the first tab.
        assertEquals(listOf("*Events", "Notice", "Updates"), tabs(news))
        val list = news.findViewById<RecyclerView>(R.id.promotion_news_banner_listView)
        assertEquals(2, list.adapter!!.itemCount)   // the banner and the footer
        // Tapping the banner opens its link full screen in a NewsV2View and logs a click with pid
        // 11.
        Promo.tap(list.findViewHolderForAdapterPosition(0)!!.itemView)
        AppProcess.await { news.findViewById<FrameLayout>(R.id.fullscreen_frameLayout).childCount == 1 }
        val page = news.findViewById<FrameLayout>(R.id.fullscreen_frameLayout).getChildAt(0) as NewsV2View
        assertEquals("${server.url()}/event/11", page.url)
        AppProcess.await { part.calls().contains("/news/log_click/banner_image pid=11") }
        Promo.tap(news.findViewById(R.id.frame_close_btn))
        // Closing the board reports CLOSED right away, with no UI activity to destroy.
        assertEquals(listOf("Success:OPENED", "Success:CLOSED"), events.list)

        // NOTICE selects the fixed_notice tab.
        Promotion.showPromotion(PromotionViewType.NOTICE, false, events)
        val notice = board(game)
        assertEquals(listOf("Events", "*Notice", "Updates"), tabs(notice))
        Promo.tap(notice.findViewById(R.id.frame_close_btn))
        // showNews selects the tab by its type, here update.
        Promotion.showNews("update", events)
        val updates = board(game)
        assertEquals(listOf("Events", "Notice", "*Updates"), tabs(updates))
        Promo.tap(updates.findViewById(R.id.frame_close_btn))
        // Three opens, each followed by its close.
        assertEquals(List(3) { listOf("Success:OPENED", "Success:CLOSED") }.flatten(), events.list)
    }

    @Test
    @Config(qualifiers = "land")
    fun aBoardMenuWithoutAPageLeavesTheOtherTabsTheirOwnPages() {
        val game = Promo.start(server)
        // A native board menu with no page address, placed ahead of Events and Notice.
        part.addMenu(12, "Board", "board", "native", "board", "")
        part.addMenu(13, "Events", "event", "native", "banner", "")
        part.addMenu(14, "Notice", "fixed_notice", "webview", "", "${server.url()}/notice")
        // A cache path that holds no file yet, so the banner's first load has no image.
        val image = File(game.cacheDir, "banner21.png")
        val now = System.currentTimeMillis() / 1000
        part.addBanner("event", "great", 21, image.path, "${server.url()}/event/21", now - 60, now + 3600)
        Promotion.updatePromotionData()
        AppProcess.await { NewsV2Activity.bannerLists[13] != null }

        Promotion.showPromotion(PromotionViewType.NOTICE, false, Promo.Events())
        val news = board(game)
        assertEquals(listOf("Board", "Events", "*Notice"), tabs(news))
        // Lists the class names of the fragments that are not hidden.
        val shown = { news.supportFragmentManager.fragments.filter { !it.isHidden }.map { it::class.simpleName } }
        assertEquals(listOf("NewsV2WebFragment"), shown())
        val tab = { i: Int -> news.findViewById<RecyclerView>(R.id.tabList).findViewHolderForAdapterPosition(i)!!.itemView }
        // Events shows the banner fragment in place of the notice's web fragment.
        Promo.tap(tab(1))
        assertEquals(listOf("NewsV2BannerFragment"), shown())
        // The banner's image could not be had; once it can, the refresh button shows the banner.
        val list = news.findViewById<RecyclerView>(R.id.promotion_news_banner_listView)
        val banner = { list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<ImageView>(R.id.promotion_news_banner_item_imageView) }
        assertNull(banner().drawable)
        // Writes a 4x2 PNG to the banner's path so that a reload can find it.
        ImageIO.write(BufferedImage(4, 2, BufferedImage.TYPE_INT_RGB), "png", image)
        // The refresh button sits on the list's second item, the footer.
        Promo.tap(list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById(R.id.refreshButton))
        AppProcess.await { banner().drawable != null }
        Promo.tap(tab(0))
        // The board tab has no page, so every fragment ends up hidden.
        assertEquals(emptyList<String>(), shown())
        Promo.tap(news.findViewById(R.id.frame_close_btn))
    }

    @Test
    fun customContentsShowInTheSdksWindowOrOnTheGamesOwn() {
        // Four contents, one per custom type, each with its own pid and content key.
        part.addView("custom_view", "event1", 5).appearance("frame")
        part.addView("custom_board", "board1", 4).appearance("fullscreen")
        part.addView("spot", "spot1", 3).style("banner")
        part.addView("direct", "event2", 6)
        val game = Promo.start(server)
        val events = Promo.Events()
        // Each type in turn is shown, read, closed with back and reduced to its path. The ith
        // pass's pair sits at indexes 2i and 2i+1; for example, the third pass (i=2) is at 4 and
        // 5.
        val shown = listOf(PromotionCustomType.VIEW to "event1", PromotionCustomType.BOARD to "board1",
            PromotionCustomType.SPOT to "spot1", PromotionCustomType.DIRECT to "event2").mapIndexed { i, (type, key) ->
            Promotion.showCustomContents(type, key, events)
            val ui = Promo.openUi(game).get()
            val (url, promotion) = Promo.page(Promo.shownPage())
            assertEquals(key, promotion.getString("content_key"))
            PromotionImpl.mPromotionDialog!!.onBackPressed()
            assertEquals(listOf("Success:OPENED", "Success:CLOSED"), events.await(2 * i + 2).drop(2 * i))
            assertTrue(ui.isFinishing)
            // The path with the server address removed.
            url!!.removePrefix(server.url())
        }
        // view and board open /custom pages; spot opens /news/soit and direct opens /news/direct.
        assertEquals(listOf("/custom/view?pid=5", "/custom/board?pid=4", "/news/soit?pid=3", "/news/direct?pid=6"), shown)

        // No HiveUiActivity is started here, because the dialog's activity is the game itself, so
        // openUi is skipped.
        Promotion.showCustomContentsOnGameWindow(PromotionCustomType.DIRECT, "event2", events)
        val page = Promo.shownPage()
        assertEquals(game, PromotionImpl.mPromotionDialog!!.activity)
        assertEquals("${server.url()}/news/direct?pid=6", Promo.page(page).first)
        // After four pairs (eight events) this OPENED is the ninth event, at index 8.
        assertEquals("Success:OPENED", events.await(9)[8])
        PromotionImpl.mPromotionDialog!!.onBackPressed()
        assertEquals("Success:CLOSED", events.await(10)[9])
    }

    @Test
    fun theOfferwallShowsItsPageAndKeepsTheStateTheServerGave() {
        // state(0) is the offerwall state the server hands out; afterwards getOfferwallState
        // reports it as DISABLED.
        part.addView("offerwall", "", 9).state(0)
        val game = Promo.start(server)
        val events = Promo.Events()
        Promotion.showOfferwall(events)
        Promo.openUi(game)
        assertEquals("${server.url()}/offerwall?pid=9", Promo.page(Promo.shownPage()).first)
        assertEquals(OfferwallState.DISABLED, Promotion.getOfferwallState())
        PromotionImpl.mPromotionDialog!!.onBackPressed()
        assertEquals(listOf("Success:OPENED", "Success:CLOSED"), events.await(2))
    }

    @Test
    fun aVideoLinkOfThePagePlaysInThePlayerAndItsCloseIsLogged() {
        part.addView("banner_detail", "", 8)
        val game = Promo.start(server)
        val events = Promo.Events()
        Promotion.showPromotion(PromotionViewType.BANNER, false, events)
        val controller = Promo.openUi(game)
        val ui = controller.get()
        val page = Promo.shownPage()
        // The page's web client intercepts the videoplay link, returns true and reports
        // START_PLAYBACK.
        assertTrue(shadowOf(page.webView).webViewClient.shouldOverrideUrlLoading(page.webView, "hivepromotion://videoplay/youtube?video_id=v1&pid=8"))
        assertEquals(listOf("Success:OPENED", "PromotionStartPlayback:START_PLAYBACK"), events.list)

        // The player is started for a result from the UI activity, and its intent carries the
        // videoId.
        val request = shadowOf(ui).nextStartedActivityForResult
        val player = Robolectric.buildActivity(PromotionWebVideoActivity::class.java, request.intent).setup().get()
        assertEquals("v1", player.intent.getStringExtra("videoId"))
        Promo.tap(player.findViewById(R.id.youtube_control_dialog))
        Promo.tap(player.findViewById(R.id.iv_close_button))
        assertTrue(player.isFinishing)
        // The player's result is handed back to the UI activity by hand. This reports
        // FINISH_PLAYBACK with the cancel code and logs the close as type button.
        shadowOf(ui).receiveResult(request.intent, shadowOf(player).resultCode, shadowOf(player).resultIntent)
        assertEquals("PromotionCancelPlayback:FINISH_PLAYBACK", events.await(3)[2])
        AppProcess.await { part.calls().any { it.startsWith("/video/close pid=8 type=button") } }
        assertTrue(ui.isFinishing)
        // CLOSED arrives only once the UI activity is destroyed.
        controller.destroy()
        assertEquals("Success:CLOSED", events.await(4)[3])

        // A video the player cannot play (its page reports IFrame error 100, not found) closes the player too.
        shadowOf(ui).nextStartedActivity   // the first player, started above
        // The second show's events continue from index 4.
        Promotion.showPromotion(PromotionViewType.BANNER, false, events)
        val again = Promo.openUi(game)
        val page2 = Promo.shownPage()
        assertTrue(shadowOf(page2.webView).webViewClient.shouldOverrideUrlLoading(page2.webView, "hivepromotion://videoplay/youtube?video_id=gone&pid=8"))
        val request2 = shadowOf(again.get()).nextStartedActivityForResult
        val failing = Robolectric.buildActivity(PromotionWebVideoActivity::class.java, request2.intent).setup().get()
        val web = failing.findViewById<YouTubePlayerView>(R.id.youtube_player_view).getChildAt(0) as WebView
        val bridge = shadowOf(web).getJavascriptInterface("YouTubePlayerBridge")
        // sendError is not public, so reflection opens it before the bridge is called with error
        // 100.
        bridge.javaClass.getDeclaredMethod("sendError", Int::class.javaPrimitiveType).apply { isAccessible = true }.invoke(bridge, 100)
        // Runs the error handling posted to the main thread, which finishes the player.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(failing.isFinishing)
        shadowOf(again.get()).receiveResult(request2.intent, shadowOf(failing).resultCode, shadowOf(failing).resultIntent)
        // Reported with the player-error code, and the close is logged as forced.
        assertEquals("PromotionYTPlayerError:FINISH_PLAYBACK", events.await(7)[6])
        AppProcess.await { part.calls().any { it.startsWith("/video/close pid=8 type=forced") } }
        again.destroy()
        // Destroying the second UI activity brings its CLOSED at index 7.
        assertEquals("Success:CLOSED", events.await(8)[7])
    }
}
