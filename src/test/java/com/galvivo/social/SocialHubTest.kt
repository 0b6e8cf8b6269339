package com.galvivo.social

import com.daldavel.ootpbbgo24.android.google.global.normal.AppProcess
import com.daldavel.peppermint.Peppermint
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.SocialV4
import com.galvivo.authv4.Game
import com.galvivo.ui.HiveUiActivity
import com.facebook.FacebookActivity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.server.Server

/** The hub's generic call, device, wall and image calls, web dialogs and logout, a third-party social request and the SocialV4 community. */
@RunWith(RobolectricTestRunner::class)
class SocialHubTest {
    companion object {
        private val server = Server().start()

        @JvmStatic
        @AfterClass
        fun stop() = server.stop()
    }

    private fun json(call: (SocialHive.AsyncRequestListener) -> Int) = Game.answer<Pair<ResultAPI, JSONObject?>> { done ->
        check(call(object : SocialHive.AsyncRequestListener {
            override fun onComplete(result: ResultAPI, responseJsonData: JSONObject?) = done(result to responseJsonData)
        }) == 0)
    }

    @Test
    fun theGenericCallRoutesKnownPathsAndSendsOthersToTheHub() {
        val jack = Hub.login(Hub.start(server), server, "jack").getString("uid")
        val (result, users) = json { SocialHive.asyncRequest("users", JSONObject().put("uid_list", JSONArray().put(jack)), it) }
        assertTrue(result.toString(), result.isSuccess)
        assertEquals("jack", users!!.getString("name"))
        val (unknown, answer) = json { SocialHive.undefinedRequest("game/ranking", it) }
        assertFalse(unknown.isSuccess)
        assertEquals(1000, answer!!.getInt("error_code"))
    }

    @Test
    fun theDeviceOfALoginIsRegisteredAndItsMemberWritesOnItsWallAndUploadsImages() {
        val kim = Hub.login(Hub.start(server), server, "kim").getString("uid")
        val (_, device) = json { SocialHive.deviceRegistered(it) }
        assertEquals(kim, device!!.getString("uid"))
        assertTrue(json { SocialHive.wallWrite(SocialHive.WallWriteParam("first post", "", ""), it) }.first.isSuccess)
        val (uploaded, image) = json { SocialHive.uploadImage(SocialHive.UploadImageParam("iVBORw0KGgo="), it) }
        assertTrue(uploaded.toString(), uploaded.isSuccess)
        assertTrue(image!!.getString("url").startsWith(server.url()))
    }

    @Test
    fun theHubsDialogOpensAndReportsItsClosingAndTheLogoutPageEndsTheSession() {
        val activity = Hub.start(server)
        Hub.login(activity, server, "kate")
        var closed: ResultAPI? = null
        SocialHive.showHiveDialog(SocialHive.HiveDialogType.HOME, "", object : SocialHive.ShowHiveDialogListener {
            override fun onShowHiveDialog(result: ResultAPI) { closed = result }
        })
        val webView = Hub.dialogWebView(activity)
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "c2shub://close")
        AppProcess.await { closed != null }
        assertEquals(ResultAPI.Code.SocialHIVESocialDialogClosed, closed!!.code)

        var loggedOut: JSONObject? = null
        Peppermint(activity).logout { loggedOut = it }
        val page = Hub.dialogWebView(activity)
        shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, "c2shub://logout?error_code=0")
        AppProcess.await { loggedOut != null }
        assertEquals(0, loggedOut!!.getInt("error_code"))
        val (result, _) = Game.answer<Pair<ResultAPI, Any?>> { done ->
            SocialHive.getMyProfile(object : SocialHive.ProfileListener {
                override fun onProfile(result: ResultAPI, profileList: ArrayList<SocialHive.ProfileHive>?) = done(result to profileList)
            })
        }
        assertEquals(ResultAPI.Code.SocialHIVEResponseFailGetMyProfile, result.code)
    }

    @Test
    fun aFacebookConnectRequestSignsInOnFacebooksScreenAndLinksTheAccountOnTheHub() {
        val activity = Hub.start(server)
        Hub.login(activity, server, "liam")
        var connected: Pair<ResultAPI, JSONObject?>? = null
        assertEquals(0, SocialHive.socialRequest("facebook", "social/connect", null, object : SocialHive.SocialRequestListener {
            override fun onComplete(result: ResultAPI, responseJsonData: JSONObject?) { connected = result to responseJsonData }
        }))
        AppProcess.await { shadowOf(activity).peekNextStartedActivity() != null }
        val host = Robolectric.buildActivity(HiveUiActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        val login = shadowOf(host).nextStartedActivityForResult
        val facebook = Robolectric.buildActivity(FacebookActivity::class.java, login.intent).setup().get()
        shadowOf(host).receiveResult(login.intent, shadowOf(facebook).resultCode, shadowOf(facebook).resultIntent)
        AppProcess.await { connected != null }
        assertTrue(connected!!.first.toString(), connected!!.first.isSuccess)
        assertEquals("facebook", connected!!.second!!.getString("service"))
        val me = Game.answer<List<SocialHive.ProfileHive>?> { done ->
            SocialHive.getMyProfile(object : SocialHive.ProfileListener {
                override fun onProfile(result: ResultAPI, profileList: ArrayList<SocialHive.ProfileHive>?) = done(profileList)
            })
        }
        assertEquals(com.facebook.u.S()!!.D(), me!!.single().facebookId)
    }

    @Test
    fun theCommunityOpensForASignedInPlayerOnly() {
        val activity = Game.boot(server.url())
        val before = Game.answer<ResultAPI> { done ->
            SocialV4.showCommunity(SocialV4.ProviderType.HIVE, object : SocialV4.SocialV4ShowCommunityListener {
                override fun onShowCommunity(result: ResultAPI) = done(result)
            })
        }
        assertEquals(ResultAPI.Code.SocialNeedSignIn, before.code)

        assertTrue(Game.signIn(com.galvivo.AuthV4.ProviderType.GUEST).first.isSuccess)
        var shown: ResultAPI? = null
        SocialV4.showCommunity(SocialV4.ProviderType.HIVE, object : SocialV4.SocialV4ShowCommunityListener {
            override fun onShowCommunity(result: ResultAPI) { shown = result }
        })
        AppProcess.await { shadowOf(activity).peekNextStartedActivity() != null }
        val community = Robolectric.buildActivity(HiveUiActivity::class.java, shadowOf(activity).nextStartedActivity).setup()
        community.get().onBackPressed()
        AppProcess.await { shown != null }
        assertTrue(shown.toString(), shown!!.isSuccess)
        // Only Facebook shares photos.
        assertEquals(ResultAPI.NOT_SUPPORTED, Game.answer<ResultAPI> { done ->
            SocialV4.sharePhoto(SocialV4.ProviderType.HIVE, object : SocialV4.SocialV4SharePhotoListener {
                override fun onShare(result: ResultAPI) = done(result)
            })
        }.errorCode)
    }
}
