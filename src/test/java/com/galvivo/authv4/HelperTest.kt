/*
 * Runs AuthV4.Helper calls through helper, which passes a listener to the call and then runs a
 * then step that answers any screen or dialog the call opened. Both run inside Game.answer, so the
 * listener's ResultAPI and PlayerInfo come back as one Pair. boot gives each method a fresh
 * activity against this instance's server. googleScreens and googleSignIn reuse the same screen
 * answers for Helper sign-ins and plain AuthV4 sign-ins.
 */
package com.galvivo.authv4

import android.app.Activity
import com.galvivo.AuthV4
import com.galvivo.AuthV4.Helper
import com.galvivo.AuthV4.PlayerInfo
import com.galvivo.AuthV4.ProviderType.GOOGLE
import com.galvivo.AuthV4.ProviderType.GUEST
import com.galvivo.ResultAPI
import com.galvivo.ResultAPI.Code
import com.galvivo.ui.Resource
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner
import standin.server.Server

/**
 * AuthV4.Helper with an app whose server offers Google sign-in: the implicit Google sign-in, Play Games
 * achievements and leaderboards, connect/disconnect/sync and the conflict dialog. Each method boots against a
 * server of its own. The implicit Google sign-in is made once for the app's storage, which the methods share:
 * method a makes it; the others sign in to Google through AuthV4.signIn.
 */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class HelperTest {
    private val server = Server().start()
    /**
     * Set in boot before each test; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var activity: Activity

    @Before
    fun boot() {
        activity = Game.boot(server.url())
    }

    @After
    fun signOutAndStop() = Game.signOutAndStop(server)

    /**
     * then defaults to doing nothing for calls that open no screen; it runs after call has
     * started, so whatever it answers has been opened by then.
     */
    private fun helper(call: (Helper.AuthV4HelperListener) -> Unit, then: () -> Unit = {}) = Game.answer<Pair<ResultAPI, PlayerInfo?>> { done ->
        call(object : Helper.AuthV4HelperListener {
            override fun onAuthV4Helper(resultAPI: ResultAPI, playerInfo: PlayerInfo?) = done(resultAPI to playerInfo)
        })
        then()
    }

    /** The Google sign-in screen answers, then the gamer id page. */
    private fun googleScreens() {
        Game.googleScreen(activity)
        Game.gamerIdPage(activity)
    }

    /**
     * Passes googleScreens as the step that answers the sign-in screens and keeps only the player;
     * the !! fails the test when the sign-in gives none.
     */
    private fun googleSignIn() = Game.signIn(GOOGLE, ::googleScreens).second!!

    @Test
    fun a_theFirstSignInIsAnImplicitGoogleSignInAndTheNextOneIsLeftToTheGame() {
        // Helper's IdP list must match the server's enabled IdPs by string value and in the same
        // order.
        assertEquals(server.idps(), Helper.idpList.map { it.getValue() })
        val (result, player) = helper({ Helper.signIn(it) }, ::googleScreens)
        assertTrue(result.toString(), result.isSuccess)
        val google = player!!.providerInfoData[GOOGLE]!!
        assertEquals(server.playerId(activity.packageName, "GOOGLE", google.providerUserId), player.playerId)

        // A second Helper.signIn while a player is signed in is refused with
        // AuthV4AlreadyAuthorized; no then step is given, since no screen is answered.
        assertEquals(Code.AuthV4AlreadyAuthorized, helper({ Helper.signIn(it) }).first.code)
        val signedOut = helper({ Helper.signOut(it) })
        assertTrue(signedOut.first.isSuccess)
        assertNull(AuthV4.getPlayerInfo())
        // The implicit sign-in was made once: now the game has to show its own sign-in.
        assertEquals(Code.AuthV4HelperImplifiedLoginFail, helper({ Helper.signIn(it) }).first.code)
    }

    @Test
    fun achievementsAndLeaderboardsGoToPlayGames() {
        googleSignIn()
        assertTrue(helper({ Helper.achievementsUnlock("ach-1", it) }).first.isSuccess)
        assertTrue(helper({ Helper.achievementsIncrement("ach-2", 3, it) }).first.isSuccess)
        assertTrue(helper({ Helper.leaderboardsSubmitScore("board-1", 1200L, it) }).first.isSuccess)
        // Showing achievements starts a screen with the Play Games SHOW_ACHIEVEMENTS action, which
        // answerScreen answers so the listener can fire.
        val shown = helper({ Helper.showAchievements(it) }) {
            Game.answerScreen(activity, "com.google.android.gms.games.SHOW_ACHIEVEMENTS")
        }
        assertTrue(shown.first.toString(), shown.first.isSuccess)
        val board = helper({ Helper.showLeaderboard(it) }) {
            Game.answerScreen(activity, "com.google.android.gms.games.SHOW_LEADERBOARDS")
        }
        assertTrue(board.first.toString(), board.first.isSuccess)
    }

    @Test
    fun connectSyncAndDisconnectGoogle() {
        val guest = Game.signIn(GUEST).second!!
        // Connect answers only the Google screen; unlike the sign-in it passes no gamer id page.
        val connected = helper({ Helper.connect(GOOGLE, it) }) { Game.googleScreen(activity) }
        assertTrue(connected.first.toString(), connected.first.isSuccess)
        val synced = helper({ Helper.syncAccount(GOOGLE, it) })
        assertTrue(synced.first.toString(), synced.first.isSuccess)
        // Syncing the account leaves the guest's player id unchanged.
        assertEquals(guest.playerId, synced.second!!.playerId)
        assertTrue(helper({ Helper.disconnect(GOOGLE, it) }).first.isSuccess)
        assertNull(AuthV4.getPlayerInfo()!!.providerInfoData[GOOGLE])
    }

    @Test
    fun theConflictDialogSwitchesToTheAccountsPlayer() {
        val google = googleSignIn()
        assertTrue(helper({ Helper.signOut(it) }).first.isSuccess)
        val guest = Game.signIn(GUEST).second!!
        val (result, conflict) = helper({ Helper.connect(GOOGLE, it) }) { Game.googleScreen(activity) }
        assertEquals(Code.AuthV4ConflictPlayer, result.code)
        assertEquals(google.playerId, conflict!!.playerId)
        // "Yes" on the conflict dialog switches to the Google account's player.
        val switched = helper({ Helper.showConflict(it) }) {
            // The button is looked up by its resource name at run time through Resource.getViewId,
            // on the dialog Game.shownDialog returns.
            Game.tap(Game.shownDialog(activity).findViewById(Resource.getViewId(activity, "hive_helper_conflict_dialog_sub_button")))
            // The switch then passes the gamer id page, as a Google sign-in does.
            Game.gamerIdPage(activity)
        }
        // The switch answers AuthV4PlayerChange rather than Success, yet still carries the new
        // player.
        assertEquals(Code.AuthV4PlayerChange, switched.first.code)
        assertEquals(google.playerId, switched.second!!.playerId)
        assertTrue(guest.playerId != google.playerId)
    }
}
