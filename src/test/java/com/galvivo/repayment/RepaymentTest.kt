/*
 * Checks that a Google sign-in is held back until a refunded item is repaid. The first sign-in
 * creates the player id the refund is filed under, and the second sign-in is the one that must
 * wait. Play is installed as a Robolectric shadow, and its paying flag decides whether the
 * repurchase goes through. The test lays out the repayment screen's list by hand, taps its views
 * with synthetic touch events, and polls the server and the captured sign-in result.
 */
package com.galvivo.repayment

import android.app.Activity
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.daldavel.ootpbbgo24.android.google.global.normal.AppProcess
import com.galvivo.AuthV4
import com.galvivo.AuthV4.ProviderType.GOOGLE
import com.galvivo.IAPV4.IAPV4Type.GOOGLE_PLAYSTORE
import com.galvivo.ResultAPI
import com.galvivo.authv4.Game
import com.galvivo.iapv4.Play
import com.galvivo.iapv4.Store
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.R
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.server.Server

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Play::class])
class RepaymentTest {
    /**
     * One server per test instance, stopped after the method.
     */
    private val server = Server().start()

    @After
    fun stopServer() = server.stop()

    /**
     * A Google player whose gem100 was refunded signs in: before the sign-in answers, the repayment screen
     * lists the refunded item. Unpaid, it stays to be repaid; paid, the server verifies the repayment, and
     * starting the game finishes the sign-in.
     */
    @Test
    fun aRefundedPlayerRepaysAtSignIn() {
        val activity = Store.open(server)
        // Signs out so that the sign-in below goes through the Google screens.
        Game.signOut()
        var signedIn: ResultAPI? = null
        googleSignIn(activity) { signedIn = it }
        AppProcess.await { signedIn != null }
        // A player id exists only after a sign-in, so the refund can be filed only now.
        val player = AuthV4.getPlayerInfo()!!.playerId
        // Files a refund of gem100 on the Play store, for this app and this player.
        server.iap().addRefund(Store.APP, player, GOOGLE_PLAYSTORE.value, "gem100")
        Game.signOut()

        // Reset so the second sign-in's answer can be told apart from the first; it must stay null
        // until the item is repaid.
        signedIn = null
        googleSignIn(activity) { signedIn = it }
        // The repayment screen is the next activity started over activity, and the await ends as
        // soon as its intent is queued.
        AppProcess.await { shadowOf(activity).peekNextStartedActivity() != null }
        val screen = Robolectric.buildActivity(HiveUiActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.hive_repayment_rectangle_2_recycler_view)
        // Measuring and laying out by hand makes the RecyclerView bind its rows, so getChildAt(0)
        // is the refunded item rather than null.
        list.measure(0, 0)
        list.layout(0, 0, 1000, 1000)
        val row = list.getChildAt(0)
        assertEquals("100 gems", row.findViewById<TextView>(R.id.hive_repayment_rectangle_2_item_title).text.toString())
        val start = screen.findViewById<View>(R.id.hive_repayment_rectangle_2_start_game_button)

        // With Play not yet paying, this tap gets only as far as the server's pre-purchase call.
        tap(row.findViewById(R.id.hive_repayment_rectangle_2_item_button))
        AppProcess.await { server.lastBody("/api_v4/call")?.contains("pre-purchase") == true }
        // The pre-purchase body must name the refunded product.
        assertEquals("gem100", JsonParser.parseString(server.lastBody("/api_v4/call")).asJsonObject["market_pid"].asString)
        // Unpaid, the start button stays disabled and the sign-in has not answered.
        assertFalse(start.isEnabled)
        assertNull(signedIn)

        // From here on, the repurchase goes through.
        Play.paying = true
        tap(row.findViewById(R.id.hive_repayment_rectangle_2_item_button))
        // The server marks the refund repaid once verify_repayment checked the new receipt.
        AppProcess.await { !server.iap().owesRepayment(Store.APP, player) && start.isEnabled }
        // Tapping start finishes the sign-in that was held back.
        tap(start)
        AppProcess.await { signedIn != null }
        assertTrue(signedIn.toString(), signedIn!!.isSuccess)
    }

    /** signIn(GOOGLE), answering the Google sign-in screen and the gamer id page as the player does. */
    private fun googleSignIn(activity: Activity, done: (ResultAPI) -> Unit) {
        // The listener is registered before the screens are answered, and the answer arrives
        // later, so callers poll what done captured.
        AuthV4.signIn(GOOGLE, object : AuthV4.AuthV4SignInListener {
            override fun onAuthV4SignIn(result: ResultAPI, playerInfo: AuthV4.PlayerInfo?) = done(result)
        })
        Game.googleScreen(activity)
        Game.go(Game.webDialog(activity), "hive://gamerid?player=")
    }

    private fun tap(view: View) {
        // Sends an ACTION_DOWN then an ACTION_UP with one timestamp at the view's top-left corner,
        // which the view's touch handling treats as a tap.
        val now = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0f, 0f, 0))
    }
}
