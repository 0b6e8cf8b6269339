package com.galvivo.authv4

import android.app.Activity
import com.galvivo.AuthV4
import com.galvivo.AuthV4.PlayerInfo
import com.galvivo.AuthV4.ProviderType.GUEST
import com.galvivo.Permission
import com.galvivo.ResultAPI
import com.galvivo.ResultAPI.Code
import com.galvivo.auth.AdultConfirmDialog
import com.galvivo.auth.TermsDialog
import com.galvivo.social.AuthV4SocialDialog
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.server.Server

/**
 * The sign-in screens (gamer id page of an auth key, IdP picker) and the other screens AuthV4 opens. Web pages
 * load nothing here: a test checks the page's URL and post data and answers with the scheme the page ends with.
 * Each method boots against a server of its own.
 */
@RunWith(RobolectricTestRunner::class)
class AuthScreensTest {
    /**
     * Started when the field is set up, before boot; JUnit creates the instance once per test
     * method, and signOutAndStop stops it.
     */
    private val server = Server().start()
    private lateinit var activity: Activity

    @Before
    fun boot() {
        // Game.boot returns only after the launcher logs its own setup answer, so AuthV4 is
        // already set up when a test body runs.
        activity = Game.boot(server.url())
    }

    @After
    fun signOutAndStop() = Game.signOutAndStop(server)

    /**
     * Adapts the SDK callback to the single-argument done of Game.answer by packing result and
     * player into a Pair.
     */
    private fun signInListener(done: (Pair<ResultAPI, PlayerInfo?>) -> Unit) = object : AuthV4.AuthV4SignInListener {
        override fun onAuthV4SignIn(result: ResultAPI, player: PlayerInfo?) = done(result to player)
    }

    /** Opens the screen that call starts, closes its dialog as a person would and returns the listener's answer. */
    private fun <T> closed(call: ((T) -> Unit) -> Unit, check: (android.app.Dialog) -> Unit): T = Game.answer { done ->
        call(done)
        // call(done) must run first so that the SDK starts the HiveUiActivity; shownDialog waits
        // until its dialog is showing.
        val dialog = Game.shownDialog(activity)
        check(dialog)
        // Dismissing stands for the person closing the screen; the listener answers only after
        // this, and Game.answer then returns that answer.
        dialog.dismiss()
    }

    @Test
    fun signInWithAuthKeyGoesThroughTheGamerIdPageAndAnEmptyKeyIsRefused() {
        // The page has to be handled inside the block, because the sign-in listener only fires
        // after the gamer id page ends.
        val (result, player) = Game.answer { done ->
            AuthV4.signInWithAuthKey("gamer-key-1", signInListener(done))
            val page = Game.webDialog(activity)
            assertEquals(server.url() + "/view/gamerid", page.url)
            // Only checks that a signature was posted; its value is not compared with anything.
            assertTrue(JSONObject(page.postData!!).getString("signature").isNotBlank())
            // An empty player parameter names no player, so the sign-in keeps the player the auth
            // key maps to.
            Game.go(page, "hive://gamerid?player=")
        }
        assertTrue(result.toString(), result.isSuccess)
        // The server keys players by package, provider name and provider user id; an auth key
        // sign-in is stored under CUSTOM_AUTH with the key as the id.
        assertEquals(server.playerId(activity.packageName, "CUSTOM_AUTH", "gamer-key-1"), player!!.playerId)
        assertTrue(Game.signOut().isSuccess)
        // An empty key is refused before any call.
        val empty = Game.answer<Pair<ResultAPI, PlayerInfo?>> { done -> AuthV4.signInWithAuthKey("", signInListener(done)) }
        // No screen step here: the listener answers without any page being opened.
        assertEquals(Code.AuthV4InvalidParam, empty.first.code)
    }

    @Test
    fun showSignInSignsInWithTheProviderThePickerNames() {
        val (result, player) = Game.answer { done ->
            AuthV4.showSignIn(signInListener(done))
            val picker = Game.webDialog(activity)
            assertEquals(server.url() + "/view/idp", picker.url)
            // single() fails unless the server has seen exactly one device id, the one setup
            // registered, and the picker must post that id.
            assertEquals(server.dids().single(), JSONObject(picker.postData!!).getString("did"))
            Game.go(picker, "hive://signin?idp=GUEST")
        }
        assertTrue(result.toString(), result.isSuccess)
        assertEquals(server.playerId(activity.packageName, "GUEST", server.dids().single()), player!!.playerId)
        assertTrue(AuthV4.isAutoSignIn())
    }

    @Test
    fun closingTheSignInScreensWithoutAChoiceCancels() {
        val picker = Game.answer<Pair<ResultAPI, PlayerInfo?>> { done ->
            AuthV4.showSignIn(signInListener(done))
            // Closing the web view dialog itself, rather than ending the page with a scheme, is
            // the choice-less exit.
            Game.webDialog(activity).webViewDialog.dismiss()
        }
        assertEquals(Code.AuthV4CancelDialog, picker.first.code)
        val gamerId = Game.answer<Pair<ResultAPI, PlayerInfo?>> { done ->
            AuthV4.signInWithAuthKey("gamer-key-2", signInListener(done))
            Game.webDialog(activity).webViewDialog.dismiss()
        }
        assertEquals(Code.AuthV4CancelDialog, gamerId.first.code)
        // Neither cancelled screen leaves a signed-in player behind.
        assertNull(AuthV4.getPlayerInfo())
    }

    @Test
    fun thePlayersScreensAndData() {
        val player = Game.signIn(GUEST).second!!
        val profilePage = Game.answer<ResultAPI> { done ->
            AuthV4.showProfile(player.playerId, object : AuthV4.AuthV4ShowProfileListener {
                override fun onAuthV4ShowProfile(result: ResultAPI) = done(result)
            })
            val page = Game.webDialog(activity)
            // The profile page URL ends with the player id, under the /v4 prefix.
            assertEquals("${server.url()}/v4/view/profile/information/${player.playerId}", page.url)
            // The player token is posted as authorization, so the page can load the profile
            // without another sign-in.
            assertEquals(player.playerToken, JSONObject(page.postData!!).getString("authorization"))
            page.webViewDialog.dismiss()
        }
        assertTrue(profilePage.toString(), profilePage.isSuccess)

        val profiles = Game.answer<List<Long>?> { done ->
            AuthV4.getProfile(arrayListOf(player.playerId), object : AuthV4.AuthV4GetProfileListener {
                override fun onAuthV4GetProfile(result: ResultAPI, profileInfoList: ArrayList<AuthV4.ProfileInfo>?) =
                    done(profileInfoList?.map { it.playerId })
            })
        }
        // A null list maps to null and fails here, as would any id other than the one requested.
        assertEquals(listOf(player.playerId), profiles)

        val token = Game.answer<Pair<ResultAPI, String>> { done ->
            AuthV4.getHiveTalkPlusLoginToken(object : AuthV4.AuthV4GetHiveTalkPlusLoginTokenListener {
                override fun onAuthV4GetHiveTalkPlusLoginToken(result: ResultAPI, token: String) = done(result to token)
            })
        }
        assertTrue(token.first.isSuccess && token.second.isNotBlank())

        val adult = closed<ResultAPI>({ done ->
            AuthV4.showAdultConfirm(object : AuthV4.AuthV4AdultConfirmListener {
                override fun onAuthV4AdultConfirm(result: ResultAPI) = done(result)
            })
        }) { assertTrue(it is AdultConfirmDialog) }
        // Dismissing the adult confirm dialog is a cancel; errorCode is checked, unlike the terms
        // and inquiry dialogs below, which report success when closed.
        assertEquals(ResultAPI.CANCELED, adult.errorCode)
    }

    @Test
    fun termsInquiryChatbotAndPermissionView() {
        val terms = closed<ResultAPI>({ done ->
            AuthV4.showTerms(object : AuthV4.AuthV4ShowTermsListener {
                override fun onAuthV4ShowTerms(result: ResultAPI) = done(result)
            })
        }) { assertTrue(it is TermsDialog) }
        assertTrue(terms.isSuccess)
        val inquiry = closed<ResultAPI>({ done ->
            AuthV4.showInquiry(object : AuthV4.AuthV4ShowInquiryListener {
                override fun onAuthV4ShowInquiry(result: ResultAPI) = done(result)
            })
        }) { assertTrue(it is AuthV4SocialDialog) }
        assertTrue(inquiry.isSuccess)
        val chatbot = closed<ResultAPI>({ done ->
            AuthV4.showChatbotInquiry("{\"init_path\":\"hive_sdk_api\"}", object : AuthV4.AuthV4ShowChatbotInquiryListener {
                override fun onAuthV4ShowChatbotInquiry(result: ResultAPI) = done(result)
            })
        }) { assertTrue(it is AuthV4SocialDialog) }
        assertTrue(chatbot.isSuccess)
        // Setup checked the permissions already: the permission view is skipped.
        val (permission, data) = Game.answer<Pair<ResultAPI, Permission.PermissionViewData?>> { done ->
            AuthV4.requestPermissionViewData(object : Permission.PermissionViewDataListener {
                override fun onPermissionViewData(result: ResultAPI, data: Permission.PermissionViewData?) = done(result to data)
            })
        }
        // Comparing the pair checks errorCode and code in one assertion, and a mismatch prints
        // both.
        assertEquals(ResultAPI.SUCCESS to Code.AuthV4SkipPermissionView, permission.errorCode to permission.code)
        assertNull(data)
    
        // My inquiries need a Hive membership account: a guest is told it is not supported.
        Game.signIn(GUEST)
        // The guest sign-in above shows no screens, so its result is not inspected; only the
        // unsupported code matters.
        val myInquiry = Game.answer<ResultAPI> { done ->
            AuthV4.showMyInquiry(object : AuthV4.AuthV4ShowMyInquiryListener {
                override fun onAuthV4ShowMyInquiry(result: ResultAPI) = done(result)
            })
        }
        assertEquals(Code.AuthV4ProviderNotSupportedMyInquiry, myInquiry.code)
    }

    @Test
    fun hiveMembershipSignInThenMyInquiries() {
        // A HIVE sign-in shows the membership login page first, then the gamer id page; both must
        // be ended in this order inside the screens block.
        val (result, player) = Game.signIn(AuthV4.ProviderType.HIVE) {
            val login = Game.webDialog(activity)
            assertEquals(server.url() + "/main/login", login.url)
            assertEquals("init", JSONObject(login.postData!!).getString("member"))
            // The uid in the login scheme becomes the provider user id the server keys the player
            // by, as checked two lines below.
            Game.go(login, "hive://login?uid=member-1&sessionkey=session-1&member=member-session-1&profile_name=Ace")
            Game.gamerIdPage(activity)
        }
        assertTrue(result.toString(), result.isSuccess)
        assertEquals(server.playerId(activity.packageName, "HIVE", "member-1"), player!!.playerId)
        // A membership account can open my inquiries, unlike the guest in
        // termsInquiryChatbotAndPermissionView; the social dialog shown is closed like the others.
        val myInquiry = closed<ResultAPI>({ done ->
            AuthV4.showMyInquiry(object : AuthV4.AuthV4ShowMyInquiryListener {
                override fun onAuthV4ShowMyInquiry(result: ResultAPI) = done(result)
            })
        }) { assertTrue(it is AuthV4SocialDialog) }
        assertTrue(myInquiry.isSuccess)
    }
}
