/*
 * Robolectric tests of HiveDefaultPopupDialog built through its Builder on
 * HiveActivity.recentActivity. start() points the app at a local Server and sets up the process
 * and MainActivity, so an activity exists to host the dialog. tap() sends a press and a lift and
 * drains the main looper. The first test checks the texts, the button spacer, and that each button
 * dismisses the dialog and calls its own listener. The second checks that an empty title, a
 * missing sub button and a missing close listener each leave their view GONE.
 */
package com.galvivo.ui.dialog

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.daldavel.ootpbbgo24.android.google.global.normal.AppProcess
import com.daldavel.ootpbbgo24.android.google.global.normal.MainActivity
import com.galvivo.HiveActivity
import com.galvivo.ui.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.server.Server

@RunWith(RobolectricTestRunner::class)
class HiveDefaultPopupDialogTest {
    private val server = Server().start()

    @After
    fun stopServer() = server.stop()

    private fun start() {
        Server.point(server.url(), "sandbox")
        AppProcess.start()
        Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /** A finger pressed and lifted inside the view, as setTouchEffect listens for. */
    private fun tap(view: View) {
        // Idling first finishes any pending show or layout work before the touch.
        shadowOf(Looper.getMainLooper()).idle()
        val time = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 1f, 1f, 0))
        // Android posts the click on ACTION_UP, so idling here runs the listener and dismissal
        // before the asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun showsTitleMessageAndBothButtonsAndEachButtonReachesItsListener() {
        start()
        // Records which listeners ran, in order.
        val clicked = mutableListOf<String>()
        // Built as LebiStoreChargeDialog builds its two-button popup.
        fun open() = HiveDefaultPopupDialog.Builder(HiveActivity.recentActivity).apply {
            setTitle("Title")
            setHtmlMessage("<b>Message</b>")
            setSubButton("Cancel") { clicked += "sub" }
            setMainButton("Charge") { clicked += "main" }
        }.create().apply { show() }

        var dialog = open()
        assertEquals("Title", dialog.findViewById<TextView>(R.id.hive_default_popup_dialog_title).text.toString())
        // The bold tags are rendered as styling, so only "Message" remains as text.
        assertEquals("Message", dialog.findViewById<TextView>(R.id.hive_default_popup_dialog_message).text.toString())
        assertEquals("Cancel", dialog.findViewById<TextView>(R.id.hive_default_popup_dialog_sub_button).text.toString())
        // The spacer is shown because both buttons are set.
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.popup_button_space).visibility)
        tap(dialog.findViewById(R.id.hive_default_popup_dialog_sub_button))
        assertFalse(dialog.isShowing)

        dialog = open()
        assertEquals("Charge", dialog.findViewById<TextView>(R.id.hive_default_popup_dialog_main_button).text.toString())
        tap(dialog.findViewById(R.id.hive_default_popup_dialog_main_button))
        assertFalse(dialog.isShowing)
        // Each listener ran once, sub before main.
        assertEquals(listOf("sub", "main"), clicked)
    }

    @Test
    fun anEmptyTitleHidesTheTitleViewAsDoAMissingButtonAndCloseListener() {
        start()
        // Built as LebiStorePurchaseErrorDialog builds it when its title string is missing.
        val dialog = HiveDefaultPopupDialog.Builder(HiveActivity.recentActivity).apply {
            setTitle("")
            setMessage("Message")
            setMainButton("OK") {}
        }.create().apply { show() }
        // The empty title string hides the title view.
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.hive_default_popup_dialog_title).visibility)
        // No setSubButton call was made, so the sub button is GONE.
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.popup_button_sub_button).visibility)
        // No close listener was set, so the close view is GONE.
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.hive_default_popup_dialog_close).visibility)
    }
}
