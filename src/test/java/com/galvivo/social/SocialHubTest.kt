/*
 * Covers hub calls outside SocialHive's member flows: the generic call, device, wall and image
 * calls, the hub's dialogs and logout, third-party social requests, and the SocialV4 community.
 * Each method boots the game against one class-wide Server and, where a member is needed, logs one
 * in through Hub. json wraps AsyncRequestListener calls and requires that they return 0. social
 * wraps socialRequest, keeps its return value, and runs a screens callback inside the same
 * Game.answer. That callback lets screens the request opens be answered while the result is still
 * pending.
 */
package com.galvivo.social

import com.daldavel.ootpbbgo24.android.google.global.normal.AppProcess
import com.daldavel.peppermint.Peppermint
import com.galvivo.Auth
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.SocialV4
import com.galvivo.authv4.Game
import org.json.JSONArray
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.server.Server

/** The hub's generic call, device, wall and image calls, web dialogs and logout, the third-party social requests, a Facebook photo share and the SocialV4 community. */
@RunWith(RobolectricTestRunner::class)
class SocialHubTest {
    companion object {
        private val server = Server().start()

        @JvmStatic
        @AfterClass
        fun stop() = server.stop()
    }

    /**
     * Same contract as in SocialHiveTest: a non-zero return fails check before the answer is
     * awaited.
     */
    private fun json(call: (SocialHive.AsyncRequestListener) -> Int) = Game.answer<Pair<ResultAPI, JSONObject?>> { done ->
        check(call(object : SocialHive.AsyncRequestListener {
            override fun onComplete(result: ResultAPI, responseJsonData: JSONObject?) = done(result to responseJsonData)
        }) == 0)
    }

    @Test
    fun theGenericCallRoutesKnownPathsAndSendsOthersToTheHub() {
        // jack's uid comes from what Peppermint.auth reported.
        val jack = Hub.login(Hub.start(server), server, "jack").getString("uid")
        // users is a path the generic call handles itself, so the answer carries jack's name.
        val (result, users) = json { SocialHive.asyncRequest("users", JSONObject().put("uid_list", JSONArray().put(jack)), it) }
        assertTrue(result.toString(), result.isSuccess)
        assertEquals("jack", users!!.getString("name"))
        // A path the call does not know goes to the hub, which answers with a failed result and
        // error_code 1000.
        val (unknown, answer) = json { SocialHive.undefinedRequest("game/ranking", it) }
        assertFalse(unknown.isSuccess)
        assertEquals(1000, answer!!.getInt("error_code"))
    }

    @Test
    fun theDeviceOfALoginIsRegisteredAndItsMemberWritesOnItsWallAndUploadsImages() {
        val kim = Hub.login(Hub.start(server), server, "kim").getString("uid")
        // The device of kim's login is registered to kim's uid.
        val (_, device) = json { SocialHive.deviceRegistered(it) }
        assertEquals(kim, device!!.getString("uid"))
        assertTrue(json { SocialHive.wallWrite(SocialHive.WallWriteParam("first post", "", ""), it) }.first.isSuccess)
        // The image goes up as a base64 string, and the answer's url must point at this server.
        val (uploaded, image) = json { SocialHive.uploadImage(SocialHive.UploadImageParam("iVBORw0KGgo="), it) }
        assertTrue(uploaded.toString(), uploaded.isSuccess)
        assertTrue(image!!.getString("url").startsWith(server.url()))
    }

    @Test
    fun theHubsDialogOpensAndReportsItsClosingAndTheLogoutPageEndsTheSession() {
        val activity = Hub.start(server)
        Hub.login(activity, server, "kate")
        var closed: ResultAPI? = null
        // The listener fires only when the dialog closes, so closed is polled below.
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
        // After logout, both profile calls fail: getMyProfile with its own fail code, getFriends
        // with a network-error code.
        val (result, _) = Game.answer<Pair<ResultAPI, Any?>> { done ->
            SocialHive.getMyProfile(object : SocialHive.ProfileListener {
                override fun onProfile(result: ResultAPI, profileList: ArrayList<SocialHive.ProfileHive>?) = done(result to profileList)
            })
        }
        assertEquals(ResultAPI.Code.SocialHIVEResponseFailGetMyProfile, result.code)
        val friends = Game.answer<ResultAPI> { done ->
            SocialHive.getFriends(SocialHive.FriendType.IN_GAME, object : SocialHive.ProfileListener {
                override fun onProfile(result: ResultAPI, profileList: ArrayList<SocialHive.ProfileHive>?) = done(result)
            })
        }
        assertEquals(ResultAPI.Code.SocialHIVENetworkErrorGetFriends, friends.code)
    }

    /** socialRequest(service, api) with what it returned and what its listener answered; screens answers the screens it shows. */
    private fun social(service: String, api: String, screens: () -> Unit = {}): Triple<Int, ResultAPI, JSONObject?> {
        // Set inside the answer block, so it holds socialRequest's return value once Game.answer
        // returns.
        var returned = 0
        val (result, json) = Game.answer<Pair<ResultAPI, JSONObject?>> { done ->
            returned = SocialHive.socialRequest(service, api, null, object : SocialHive.SocialRequestListener {
                override fun onComplete(result: ResultAPI, responseJsonData: JSONObject?) = done(result to responseJsonData)
            })
            // Runs after the request is made and before its answer, so it can answer the screens
            // the request opened.
            screens()
        }
        return Triple(returned, result, json)
    }

    @Test
    fun aPhotoSharedOnFacebookSignsInOnFacebooksScreenFirstAndAConnectRequestLinksTheAccountOnTheHub() {
        val activity = Hub.start(server)
        Hub.login(activity, server, "liam")
        // The friends list needs the user_friends permission, which the game asks for through Auth v1.
        Auth.setFacebookPermission(listOf("user_friends"))
        val shared = Game.answer<ResultAPI> { done ->
            SocialV4.sharePhoto(SocialV4.ProviderType.FACEBOOK, object : SocialV4.SocialV4SharePhotoListener {
                override fun onShare(result: ResultAPI) = done(result)
            })
            // The share first shows Facebook's sign-in screen, answered here. Then comes the share
            // screen, whose picture picker is answered before the share screen itself.
            Game.facebookScreen(Game.shownScreen(activity))
            val share = Game.shownScreen(activity)
            Hub.pickPicture(activity)
            Game.facebookScreen(share)
        }
        assertTrue(shared.toString(), shared.isSuccess)

        // A Facebook connect request returns 0 and answers with service "facebook".
        val (returned, connected, answer) = social("facebook", "social/connect")
        assertEquals(0, returned)
        assertTrue(connected.toString(), connected.isSuccess)
        assertEquals("facebook", answer!!.getString("service"))
        val me = Game.answer<List<SocialHive.ProfileHive>?> { done ->
            SocialHive.getMyProfile(object : SocialHive.ProfileListener {
                override fun onProfile(result: ResultAPI, profileList: ArrayList<SocialHive.ProfileHive>?) = done(profileList)
            })
        }
        assertEquals(com.facebook.u.S()!!.D(), me!!.single().facebookId)
        // request_friends answers error_code 0 once the account is linked.
        assertEquals(0, social("facebook", "social/request_friends").third!!.getInt("error_code"))
    }

    @Test
    fun aGoogleConnectRequestSignsInOnGooglesScreenAndTheChinaMarketsHaveNoProviderInThisBuild() {
        val activity = Hub.start(server)
        Hub.login(activity, server, "mona")
        // The connect request opens Google's sign-in screen, which the screens callback answers.
        val (returned, connected, answer) = social("googleplus", "social/connect") { Game.googleScreen(Game.shownScreen(activity)) }
        assertEquals(0, returned)
        assertTrue(connected.toString(), connected.isSuccess)
        assertEquals(0, answer!!.getInt("error_code"))
        // After the connect, is_authorized reports 1.
        assertEquals(1, social("googleplus", "social/is_authorized").third!!.getInt("is_authorized"))
        // This app is the Google flavour: no China market's social provider is added, whichever market is named.
        for (market in listOf("huawei", "oppo", "vivo", "xiaomi")) {
            val (code, result, _) = social(market, "social/appexit")
            // The market name is the assertion message, and each market must return -9 with
            // SocialInvalidParam.
            assertEquals(market, -9 to ResultAPI.Code.SocialInvalidParam, code to result.code)
        }
    }

    @Test
    fun theCommunityOpensForASignedInPlayerOnly() {
        // Booted without Auth v1 or any login.
        val activity = Game.boot(server.url())
        val before = Game.answer<ResultAPI> { done ->
            SocialV4.showCommunity(SocialV4.ProviderType.HIVE, object : SocialV4.SocialV4ShowCommunityListener {
                override fun onShowCommunity(result: ResultAPI) = done(result)
            })
        }
        // Without a sign-in, the community is refused with SocialNeedSignIn.
        assertEquals(ResultAPI.Code.SocialNeedSignIn, before.code)

        // The first of the pair Game.signIn returns is the guest sign-in's result.
        assertTrue(Game.signIn(com.galvivo.AuthV4.ProviderType.GUEST).first.isSuccess)
        var shown: ResultAPI? = null
        SocialV4.showCommunity(SocialV4.ProviderType.HIVE, object : SocialV4.SocialV4ShowCommunityListener {
            override fun onShowCommunity(result: ResultAPI) { shown = result }
        })
        // Backing out of the shown community screen closes it, and only then does the listener
        // answer.
        Game.shownScreen(activity).onBackPressed()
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
