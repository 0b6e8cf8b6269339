/*
 * Tests the screens a v1 game opens through Auth: the maintenance notice, the terms page and the
 * adult confirmation. Each listener result is turned into a plain value by the check, listener and
 * showAdultConfirm helpers. The tests check that a shown screen holds back its result until the
 * screen is dismissed or answered. texts walks a dialog's view tree so that a notice can be
 * checked by its visible text.
 */
package com.galvivo.auth

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.daldavel.ootpbbgo24.android.google.global.normal.AppProcess
import com.galvivo.Auth
import com.galvivo.ResultAPI
import com.galvivo.authv4.Game
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.server.Server

/** The screens a v1 game shows through Auth: the maintenance notice, the terms and the adult confirmation. */
@RunWith(RobolectricTestRunner::class)
class AuthV1ScreensTest {
    companion object {
        private val server = Server().start()

        @JvmStatic
        @AfterClass
        fun stopServer() = server.stop()
    }

    @Test
    fun checkMaintenanceShowsTheServersNotice() {
        // A server of its own: the maintenance would also hold up the other tests' starts.
        val server = Server().start()
        Game.boot(server.url())
        // With no maintenance set, the check succeeds and returns no notice info.
        assertEquals(ResultAPI.Code.Success to null, check(false).let { it.first.code to it.second })
        server.addMaintenance(null, "Down", "Back soon", "OK", 3, "", 3600)
        assertEquals("Down", check(false).second!!.title)

        var answer: Pair<ResultAPI, Auth.AuthMaintenanceInfo?>? = null
        // With isShow true, the notice is shown as a dialog, and the listener runs only after the
        // dialog is dismissed.
        Auth.checkMaintenance(true, listener { answer = it })
        AppProcess.await { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(texts(dialog.window!!.decorView).contains("Back soon"))
        assertNull(answer)
        dialog.dismiss()
        AppProcess.await { answer != null }
        // Dismissing the notice still reports Success, together with the notice's title.
        assertEquals(ResultAPI.Code.Success to "Down", answer!!.first.code to answer!!.second!!.title)
        server.stop()
    }

    @Test
    fun showTermsShowsTheServersTermsUntilClosed() {
        Game.boot(server.url())
        V1.initialize()
        var closed: ResultAPI? = null
        Auth.showTerms(object : Auth.AuthShowTermsListener {
            override fun onAuthShowTerms(result: ResultAPI?) { closed = result }
        })
        val page = V1.webView()
        // The terms page loads from the server's /terms path.
        assertEquals(server.url() + "/terms", shadowOf(page).lastLoadedUrl)
        assertNull(closed)
        // Closing the dialog is what sends the terms result, which is a success.
        ShadowDialog.getLatestDialog().dismiss()
        AppProcess.await { closed != null }
        assertTrue(closed!!.isSuccess)
    }

    @Test
    fun anAccountConfirmedAsAnAdultIsNotAskedAgain() {
        Game.boot(server.url())
        V1.initialize()
        val account = V1.login(Auth.LoginType.GUEST).second
        val confirmed = Game.answer<ResultAPI> { done ->
            showAdultConfirm(done)
            val page = V1.webView()
            // The user confirms on the server's page, which the dialog opened with the account's session.
            val session = JSONObject().put("appid", page.context.packageName).put("vid", account.vid).put("vid_sessionkey", account.accessToken)
            // Two link hops are made: first the confirm page that the session opens, then its
            // single result link.
            val result = V1.links(V1.links(server.url() + "/", session.toString()).single()).single()
            shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, result)
        }
        assertEquals(ResultAPI.Code.Success to "confirmed", confirmed.code to confirmed.message)
        val again = Game.answer<ResultAPI> { showAdultConfirm(it) }
        // The confirmation is kept per account, so a second request is skipped with Success and
        // the message "adult confirm skip".
        assertEquals(ResultAPI.Code.Success to "adult confirm skip", again.code to again.message)
    }

    private fun check(isShow: Boolean) = Game.answer<Pair<ResultAPI, Auth.AuthMaintenanceInfo?>> { Auth.checkMaintenance(isShow, listener(it)) }

    private fun listener(done: (Pair<ResultAPI, Auth.AuthMaintenanceInfo?>) -> Unit) = object : Auth.AuthMaintenanceListener {
        override fun onAuthMaintenance(result: ResultAPI, authMaintenanceInfo: Auth.AuthMaintenanceInfo?) = done(result to authMaintenanceInfo)
    }

    private fun showAdultConfirm(done: (ResultAPI) -> Unit) = Auth.showAdultConfirm(object : Auth.AuthAdultConfirmListener {
        override fun onAuthAdultConfirm(result: ResultAPI) = done(result)
    })

    /**
     * Collects the text of every TextView, depth first through each ViewGroup; any other view adds
     * nothing.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
