/*
 * Exercises the exit, review, custom review and UA share prompts. Each test seeds the server's
 * texts and addresses, triggers the prompt, builds the HiveUiActivity the SDK starts over the
 * game, then clicks or taps a button. It checks the listener results, the address the choice opens
 * and the click the server logs. The popup is read through ShadowDialog.getLatestDialog once it
 * reports showing, which happens only after the UI activity is built.
 */
package com.galvivo.promotion

import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.daldavel.ootpbbgo24.android.google.global.normal.AppProcess
import com.galvivo.Promotion
import com.galvivo.ResultAPI
import com.galvivo.ui.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.server.Server

@RunWith(RobolectricTestRunner::class)
class PromotionPromptTest {
    private val server = Server().start()
    private val part = server.promotion()

    @After
    fun stop() = server.stop()

    @Test
    fun theExitPopupOffersMoreGamesAndLogsTheChoice() {
        // The main button is expected to open the last address and log user_selected=more.
        part.setExit("Leave the game?", "More games", "Stay", "Quit", "${server.url()}/more")
        val game = Promo.start(server)
        val events = Promo.Events()
        Promotion.showExit(events)
        val ui = Promo.openUi(game).get()
        // The popup only shows after the HiveUiActivity built above is up.
        AppProcess.await { ShadowDialog.getLatestDialog()?.isShowing == true }
        val popup = ShadowDialog.getLatestDialog()
        assertEquals("Leave the game?", popup.findViewById<TextView>(R.id.hive_default_popup_dialog_title).text.toString())
        popup.findViewById<View>(R.id.hive_default_popup_dialog_main_button).performClick()
        assertEquals(listOf("Success:OPENED", "Success:CLOSED"), events.await(2))
        // The address is opened as an activity started from the UI activity, not from the game.
        assertEquals("${server.url()}/more", shadowOf(ui).nextStartedActivity.dataString)
        // The server logs the player's choice as more.
        AppProcess.await { part.calls().contains("/api/moregames/click user_selected=more") }
    }

    @Test
    fun theReviewPromptIsOfferedUntilThePlayerRates() {
        part.setReview("google", "Enjoying it?", "Rate us", "Rate", "No", "Later", "${server.url()}/store")
        val game = Promo.start(server)
        val events = Promo.Events()
        Promotion.showReview(events)
        val ui = Promo.openUi(game).get()
        AppProcess.await { ShadowDialog.getLatestDialog()?.isShowing == true }
        // The main button rates: it opens the store address and logs ok.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.hive_default_popup_dialog_main_button).performClick()
        assertEquals(listOf("Success:OPENED", "Success:CLOSED"), events.await(2))
        assertEquals("${server.url()}/store", shadowOf(ui).nextStartedActivity.dataString)
        AppProcess.await { part.calls().contains("/api/review/click user_selected=ok") }

        // Once the player has rated, asking again yields only a CLOSED (index 2) with no OPENED,
        // so no prompt is shown.
        Promotion.showReview(events)
        assertEquals("Success:CLOSED", events.await(3)[2])
    }

    @Test
    fun aPromptThatAsksForTheCustomReviewOpensItsScreenWhoseButtonsOpenTheirAddresses() {
        part.setReview("google", "Enjoying it?", "Rate us", "Rate", "No", "Later", "${server.url()}/store")
        // With a custom review also configured, showReview opens the custom screen instead of the
        // popup, and the screen's body text comes from the review.
        part.setCustomReview("event", "Events", "${server.url()}/events")
        val game = Promo.start(server)
        val events = Promo.Events()
        // The left button opens the custom address and logs event; the right one opens the store
        // and logs ok. After the left choice, the second showReview still opens the screen.
        for ((button, url) in listOf(R.id.leftButton to "/events", R.id.rightButton to "/store")) {
            Promotion.showReview(events)
            val ui = Promo.openUi(game).get()
            assertEquals("Rate us", ui.findViewById<TextView>(R.id.bodyTextView).text.toString())
            Promo.tap(ui.findViewById(button))
            assertEquals("${server.url()}$url", shadowOf(ui).nextStartedActivity.dataString)
        }
        // One OPENED and CLOSED pair for each pass.
        assertEquals(List(2) { listOf("Success:OPENED", "Success:CLOSED") }.flatten(), events.await(4))
        AppProcess.await { part.calls().containsAll(listOf("/api/review/click user_selected=event", "/api/review/click user_selected=ok")) }
    }

    @Test
    fun theShareScreenCopiesTheInviteWithItsChannelAndReportsItsClose() {
        val game = Promo.start(server)
        var shared: ResultAPI? = null
        // The listener gets a single result, and only when the share screen is closed.
        Promotion.showUAShare("Join me", "${server.url()}/ua/invite/1", object : Promotion.PromotionShareListener {
            override fun onPromotionShare(result: ResultAPI) { shared = result }
        })
        // The built activity is not needed, because the dialog is read from ShadowDialog.
        Promo.openUi(game)
        AppProcess.await { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as PromotionUAShareDialog
        val row = dialog.findViewById<ViewGroup>(R.id.promotion_ua_share_bottom_body_row1)
        // Picks the URL-type share button out of the first row's buttons.
        Promo.tap((0 until row.childCount).map { row.getChildAt(it).findViewById<PromotionUAShareButton>(R.id.promotion_ua_share_button) }
            .first { it.buttonSNSType == PromotionUAShareDialog.SnsType.URL })
        val clip = (game.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        // Copies the message and the link on separate lines, with st=14 appended to the link.
        assertEquals("Join me\n${server.url()}/ua/invite/1?st=14", clip.getItemAt(0).text.toString())

        // Closing the screen is what delivers the share result.
        Promo.tap(dialog.findViewById(R.id.promotion_ua_share_btn_close_image))
        AppProcess.await { shared != null }
        assertTrue(shared!!.isSuccess)
    }
}
