/*
 * Tests a v1 game's start and logins against one Server that the whole class shares and that is
 * stopped once after all tests. Because of this sharing, devices, accounts and the terms agreement
 * carry over from test to test. Each test boots the game and calls Auth.initialize. It then drives
 * logins as guest, account, select or auto, and answers the web pages by handing their links to
 * the WebView client. Pages that open a separate activity are built by hand from the intent that
 * the game recorded.
 */
package com.galvivo.auth

import android.app.Activity
import android.net.Uri
import android.webkit.WebResourceRequest
import com.daldavel.ootpbbgo24.android.google.global.normal.AppProcess
import com.galvivo.Auth
import com.galvivo.Auth.LoginType.ACCOUNT
import com.galvivo.Auth.LoginType.AUTO
import com.galvivo.Auth.LoginType.GUEST
import com.galvivo.Auth.LoginType.SELECT
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.authv4.Game
import com.galvivo.base.Property
import com.galvivo.social.SocialKeys
import org.json.JSONArray
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.server.Server

/** A v1 game's start and logins: Auth.initialize, then Auth.login as guest, member, automatically; logout. */
@RunWith(RobolectricTestRunner::class)
class AuthV1LoginTest {
    companion object {
        private val server = Server().start()

        @JvmStatic
        @AfterClass
        fun stopServer() = server.stop()
    }

    @Test
    fun initializeHasTheTermsAgreedToOncePerDevice() {
        val activity = Game.boot(server.url())
        Auth.reset()
        // A terms version this device has not agreed to, so initialize must ask for agreement
        // first.
        server.authV1().setTermsVersion("terms-2")
        var init: Pair<ResultAPI, Auth.AuthInitResult?>? = null
        Auth.initialize(object : Auth.AuthInitializeListener {
            override fun onAuthInitialize(result: ResultAPI, authInitResult: Auth.AuthInitResult?) { init = result to authInitResult }
        })
        // Under Robolectric, startActivity is only recorded, so the test waits for the intent and
        // builds UserAgreeDialog from it.
        AppProcess.await { shadowOf(activity).peekNextStartedActivity() != null }
        Robolectric.buildActivity(UserAgreeDialog::class.java, shadowOf(activity).nextStartedActivity).setup()
        val page = V1.webView()
        // Initialize does not answer while the terms page is open.
        assertNull(init)
        val agree = V1.links(shadowOf(page).lastLoadedUrl).single()
        // Tapping the page's single link is simulated by handing it to the client's request
        // overload.
        shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, request(agree))
        AppProcess.await { init != null }
        assertTrue(init!!.first.isSuccess)
        assertEquals(server.dids().single(), init!!.second!!.did)

        // The server keeps the agreement: the next start goes through without the terms. The Play Games player
        // that the PGS login linked to the device (as the peppermint PGS flow keeps it) comes with the result.
        Auth.reset()
        // The player id is stored before the second initialize, and removed afterwards so that
        // other tests do not see it.
        Property.INSTANCE.setValue(SocialKeys.PGS_PLAYERID, "g-player-1")
        val again = V1.initialize()
        assertTrue(again.first.isSuccess)
        // The first terms intent was already consumed, so a null here means the terms were not
        // asked for again.
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals(true to "g-player-1", again.second!!.isPGSLogin to again.second!!.playerId)
        Property.INSTANCE.removeValue(SocialKeys.PGS_PLAYERID)
    }

    @Test
    fun theGuestComesBackAutomaticallyAfterLogoutAndRestart() {
        Game.boot(server.url())
        V1.initialize()
        V1.logout()   // else a member logged in by another test comes back with AUTO
        val (result, guest) = V1.login(GUEST)
        assertTrue(result.toString(), result.isSuccess)
        assertEquals(guest.vid, Auth.account!!.vid)

        assertTrue(V1.logout().isSuccess)
        assertNull(Auth.account?.vid)
        Auth.reset()
        // After logout and a reset, initialize reports AUTO because the guest is still stored on
        // the device.
        assertEquals(AUTO, V1.initialize().second!!.loginType)
        assertEquals(guest.vid, V1.login(AUTO).second.vid)
        // Offline, the stored guest is used as it is.
        Auth.reset()
        // Emergency mode restores the stored guest account without waiting for any server answer.
        assertTrue(Auth.setEmergencyMode())
        assertEquals(guest.vid, Auth.account!!.vid)
    }

    @Test
    fun aMemberWithAnotherAccountChoosesWhichToKeep() {
        val activity = Game.boot(server.url())
        V1.initialize()
        val guest = V1.login(GUEST).second
        val (uid, other) = memberOfAnotherDevice(activity)

        // Logging in with ACCOUNT yields three values: the result, the member's account from the
        // other device as current, and this device's guest as used.
        val (result, current, used) = V1.login(ACCOUNT)
        assertTrue(result.toString(), result.isSuccess)
        assertEquals(listOf(other, guest.vid), listOf(current.vid, used.vid))

        // Closed without a choice, the page of the two accounts cancels.
        val closed = V1.login(SELECT) { listener ->
            Auth.showLoginSelection(mapOf("vid" to current.vid!!), mapOf("vid" to used.vid!!), listener)
            V1.webView()
            ShadowDialog.getLatestDialog().dismiss()
        }
        // Dismissing the dialog without a choice ends the login with AuthUserCanceled, not with an
        // error.
        assertEquals(ResultAPI.Code.AuthUserCanceled, closed.first.code)
        val chosen = V1.login(SELECT) { listener ->
            Auth.login(SELECT, listener)
            val select = V1.webView()
            val body = JSONObject().put("current", JSONObject().put("vid", other)).put("used", JSONObject().put("vid", guest.vid))
            // The select page offers one link per account, and only the link ending in the guest's
            // vid keeps the guest.
            val keepGuest = V1.links(server.url() + "/select", body.toString()).single { it.endsWith("=${guest.vid}") }
            shadowOf(select).webViewClient.shouldOverrideUrlLoading(select, keepGuest)
        }
        assertTrue(chosen.first.toString(), chosen.first.isSuccess)
        // The device keeps the guest vid, but now with the member's uid.
        assertEquals(listOf(guest.vid, uid), listOf(Auth.account!!.vid, Auth.account!!.uid))
        // The server moves the uid to the guest vid, and the other account is left with no uid.
        assertEquals(listOf(uid, null), listOf(server.authV1().uidOf(guest.vid!!), server.authV1().uidOf(other)))
    }

    @Test
    fun aMemberKeepsTheAccountOfTheOtherDeviceWithBindLogin() {
        val activity = Game.boot(server.url())
        V1.initialize()
        V1.logout()
        val guest = V1.login(GUEST).second
        val (uid, other) = memberOfAnotherDevice(activity)
        assertEquals(listOf(other, guest.vid), V1.login(ACCOUNT).let { listOf(it.second.vid, it.third.vid) })

        // The game asks the user itself and binds the chosen account; a vid that is neither is refused.
        assertEquals(ResultAPI.Code.AuthServerResponseNotSuccessful, V1.login(ACCOUNT) { Auth.bindLogin("1", it) }.first.code)
        val (result, bound) = V1.login(ACCOUNT) { Auth.bindLogin(other, it) }
        assertTrue(result.toString(), result.isSuccess)
        assertEquals(listOf(other, uid), listOf(bound.vid, bound.uid))
        assertEquals(uid, server.authV1().uidOf(other))
    }

    @Test
    fun aSessionEndedWhileTheSessionLogIsOnItsWayIsKeptForTheNextLog() {
        Game.boot(server.url())
        V1.initialize()
        // One earlier session (start 1, length 5) is seeded as still waiting to be sent.
        Property.INSTANCE.setValue(AuthKeys.SESSION_DATA, """[{"start":1,"length":5}]""")
        AuthVerifier.startSession(true)
        // The app goes to the background (AuthImpl.onStop) before the server has answered the log.
        AuthVerifier.endSession()
        // Waits until the seeded entry is no longer the first stored entry, that is, until the
        // server has answered the log.
        AppProcess.await { Property.INSTANCE.getValue(AuthKeys.SESSION_DATA)?.startsWith("""[{"start":1,""") != true }
        // Exactly one entry remains, which is the session ended while the log was in flight.
        assertEquals(1, JSONArray(Property.INSTANCE.getValue(AuthKeys.SESSION_DATA) ?: "[]").length())
    }

    /** A member with an account made on another device, signed in on the hub's web page, which hands the SDK its uid and session key. */
    private fun memberOfAnotherDevice(activity: Activity): Pair<String, String> {
        // The nanoTime suffix keeps uids apart, because accounts stay on the class's shared
        // server.
        val uid = "member-${System.nanoTime()}"
        val other = server.authV1().addMemberAccount(activity.packageName, uid)
        SocialHive.showHiveDialog(SocialHive.HiveDialogType.HOME, "", object : SocialHive.ShowHiveDialogListener {
            override fun onShowHiveDialog(result: ResultAPI) = Unit
        })
        Game.shownDialog(activity)
        val hub = V1.webView()
        // The hub's login link carries the uid and the session key that the server signed the
        // member in with; the return value pairs that uid with the account's vid.
        shadowOf(hub).webViewClient.shouldOverrideUrlLoading(hub, "c2shub://login?uid=$uid&sessionkey=${server.authV1().signInMember(uid)}")
        return uid to other
    }

    /**
     * A main-frame GET with a gesture and no headers, for the shouldOverrideUrlLoading overload
     * that takes a request rather than a URL.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
}
