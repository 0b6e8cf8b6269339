/*
 * Exercises AuthV4's Google paths in a Robolectric app booted against the server each test
 * instance starts. The helpers googleSignIn and connectGoogle start the SDK call and answer its
 * screens inside Game.answer, so the listener's result becomes the helper's return value. conflict
 * chains a Google sign-in, a sign-out, a guest sign-in and a connect of the same account. The
 * conflict tests then settle that state by selectConflict, by the selection page or by
 * resolveConflict, and read the outcome from AuthV4's current player and from the server's
 * bindings.
 */
package com.galvivo.authv4

import android.app.Activity
import com.galvivo.AuthV4
import com.galvivo.AuthV4.PlayerInfo
import com.galvivo.AuthV4.ProviderType.GOOGLE
import com.galvivo.AuthV4.ProviderType.GUEST
import com.galvivo.ResultAPI
import com.galvivo.ResultAPI.Code
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.server.Server

/**
 * Google accounts: sign-in through the Google sign-in screen and the gamer id page, connect and disconnect,
 * and the conflict of a Google account that belongs to another player. Each method boots against a server of its own.
 */
@RunWith(RobolectricTestRunner::class)
class GoogleAccountTest {
    /**
     * JUnit builds a new instance for every test method, so this initializer starts a separate
     * server per method, and signOutAndStop receives that same server.
     */
    private val server = Server().start()

    @After
    fun signOutAndStop() = Game.signOutAndStop(server)

    /** signIn(GOOGLE): the sign-in screen answers, then the gamer id page. */
    private fun googleSignIn(activity: Activity) = Game.signIn(GOOGLE) {
        Game.googleScreen(activity)
        gamerIdPage(activity)
    }

    /** The gamer id page, with the server's address and signature, ends with the scheme that names no player. */
    private fun gamerIdPage(activity: Activity) {
        val page = Game.webDialog(activity)
        // The page must load from the booted server's own address plus /view/gamerid, which ties
        // it to this method's server.
        assertEquals(server.url() + "/view/gamerid", page.url)
        // postData is parsed as a JSON object; if the page carries none, the !! throws and the
        // test fails instead of checking a signature.
        assertTrue(JSONObject(page.postData!!).getString("signature").isNotBlank())
        Game.go(page, "hive://gamerid?player=")
    }

    /** connect(GOOGLE), answering the Google sign-in screen. */
    private fun connectGoogle(activity: Activity) = Game.answer<Pair<ResultAPI, PlayerInfo?>> { done ->
        AuthV4.connect(GOOGLE, object : AuthV4.AuthV4ConnectListener {
            // The two callback arguments are folded into one Pair, so callers can destructure it
            // into the result and the conflict player.
            override fun onAuthV4Connect(result: ResultAPI, conflictPlayer: PlayerInfo?) = done(result to conflictPlayer)
        })
        // Answered after connect has been called, within the same block, so the listener can fire
        // before Game.answer returns.
        Game.googleScreen(activity)
    }

    @Test
    fun googleSignInGivesThePlayerOfTheGoogleAccountAndCheckProviderItsAccount() {
        val activity = Game.boot(server.url())
        val (result, player) = googleSignIn(activity)
        assertTrue(result.toString(), result.isSuccess)
        // The player must carry a GOOGLE entry; its providerUserId is the key the server binds to
        // a player.
        val google = player!!.providerInfoData[GOOGLE]!!
        // The server maps app package, provider name and provider user id to a player id, and that
        // must be the id the sign-in returned.
        assertEquals(server.playerId(activity.packageName, "GOOGLE", google.providerUserId), player.playerId)
        assertEquals(player.playerId, AuthV4.getPlayerInfo()!!.playerId)
        // The device's Google account is the one signed in with.
        val device = Game.answer<Pair<ResultAPI, AuthV4.ProviderInfo?>> { done ->
            AuthV4.checkProvider(GOOGLE, object : AuthV4.AuthV4CheckProviderListener {
                override fun onDeviceProviderInfo(result: ResultAPI, providerInfo: AuthV4.ProviderInfo?) = done(result to providerInfo)
            })
        }
        assertTrue(device.first.toString(), device.first.isSuccess)
        assertEquals(google.providerUserId, device.second!!.providerUserId)
    }

    @Test
    fun connectAndDisconnectGoogleToTheGuest() {
        val activity = Game.boot(server.url())
        val guest = Game.signIn(GUEST).second!!
        val (result, conflict) = connectGoogle(activity)
        assertTrue(result.toString(), result.isSuccess)
        // No conflict player, because this method's server has never bound this Google account to
        // any player.
        assertEquals(null, conflict)
        val google = AuthV4.getPlayerInfo()!!.providerInfoData[GOOGLE]!!
        // Connecting binds the Google user id to the guest's existing player rather than to a new
        // one.
        assertEquals(guest.playerId, server.playerId(activity.packageName, "GOOGLE", google.providerUserId))

        val disconnected = Game.answer<ResultAPI> { done ->
            AuthV4.disconnect(GOOGLE, object : AuthV4.AuthV4DisconnectListener {
                override fun onAuthV4Disconnect(result: ResultAPI) = done(result)
            })
        }
        assertTrue(disconnected.toString(), disconnected.isSuccess)
        assertEquals(null, AuthV4.getPlayerInfo()!!.providerInfoData[GOOGLE])
        // The server answers -1 for a user id bound to no player, so the binding is gone on the
        // server as well as in the local provider map.
        assertEquals(-1, server.playerId(activity.packageName, "GOOGLE", google.providerUserId))
    }

    /** A player signs in with Google, then the guest connects the same Google account: the conflict. */
    private fun conflict(activity: Activity): Pair<PlayerInfo, PlayerInfo> {
        // Signing in with Google first gives the Google account a player of its own.
        val googlePlayer = googleSignIn(activity).second!!
        assertTrue(Game.signOut().isSuccess)
        val guest = Game.signIn(GUEST).second!!
        val (result, conflict) = connectGoogle(activity)
        assertEquals(Code.AuthV4ConflictPlayer, result.code)
        assertEquals(googlePlayer.playerId, conflict!!.playerId)
        // Returned as guest, then Google player; callers destructure by position, so swapping them
        // would swap their roles.
        return guest to googlePlayer
    }

    @Test
    fun aConflictOnConnectIsResolvedBySelectingThePlayer() {
        val activity = Game.boot(server.url())
        val (guest, googlePlayer) = conflict(activity)
        // Selecting the Google account's player switches to it.
        val (selected, player) = Game.answer<Pair<ResultAPI, PlayerInfo?>> { done ->
            AuthV4.selectConflict(googlePlayer.playerId, object : AuthV4.AuthV4SignInListener {
                override fun onAuthV4SignIn(result: ResultAPI, player: PlayerInfo?) = done(result to player)
            })
            // Selecting the Google account's player passes the gamer id page again, which must be
            // answered in the same block before the listener fires.
            gamerIdPage(activity)
        }
        assertTrue(selected.toString(), selected.isSuccess)
        assertEquals(googlePlayer.playerId, player!!.playerId)
        // Guards against the two players sharing an id, which would make the previous check prove
        // nothing.
        assertTrue(guest.playerId != player.playerId)
    }

    @Test
    fun selectingThePlayerAnswersWhenTheGuestHasAProviderWithoutAnAdapter() {
        val activity = Game.boot(server.url())
        val (_, googlePlayer) = conflict(activity)
        // The guest also has an account of a provider this build has no adapter for, so the switch cannot log it out.
        AuthV4.getPlayerInfo()!!.providerInfoData[GUEST] = AuthV4.ProviderInfo(GUEST, "x")
        val selected = Game.answer<ResultAPI> { done ->
            AuthV4.selectConflict(googlePlayer.playerId, object : AuthV4.AuthV4SignInListener {
                override fun onAuthV4SignIn(result: ResultAPI, player: PlayerInfo?) = done(result)
            })
        }
        assertEquals(Code.AuthV4NotSupportedProviderType, selected.code)
        // The sign-in is over: signing out is not refused as in progress.
        assertTrue(Game.signOut().isSuccess)
    }

    @Test
    fun theConflictPageBindsTheAccountToThePlayerChosenThere() {
        val activity = Game.boot(server.url())
        val (guest, googlePlayer) = conflict(activity)
        // showConflictSelection takes the current and the conflicting player as maps keyed
        // "player_id", guest first; the page decides which of them keeps the account.
        val (result, player) = Game.answer<Pair<ResultAPI, PlayerInfo?>> { done ->
            AuthV4.showConflictSelection(mapOf("player_id" to guest.playerId), mapOf("player_id" to googlePlayer.playerId),
                object : AuthV4.AuthV4SignInListener {
                    override fun onAuthV4SignIn(result: ResultAPI, player: PlayerInfo?) = done(result to player)
                })
            val page = Game.webDialog(activity)
            assertEquals(server.url() + "/view/selectidp", page.url)
            assertEquals("bs", JSONObject(page.postData!!).getString("view_id"))
            // Ending the page with action=success and the guest's id picks the guest, so the
            // Google account moves from its former player to the guest.
            Game.go(page, "hive://selectidp?action=success&playerid=${guest.playerId}")
        }
        assertTrue(result.toString(), result.isSuccess)
        assertEquals(guest.playerId, player!!.playerId)
        val google = player.providerInfoData[GOOGLE]!!
        // The server now binds the Google user id to the guest.
        assertEquals(guest.playerId, server.playerId(activity.packageName, "GOOGLE", google.providerUserId))
    }

    @Test
    fun resolveConflictKeepsThePlayerWithoutTheAccount() {
        val activity = Game.boot(server.url())
        val (guest, googlePlayer) = conflict(activity)
        // resolveConflict ends the conflict without a switch: the guest stays signed in, without a
        // Google entry.
        val result = Game.answer<ResultAPI> { done ->
            AuthV4.resolveConflict(object : AuthV4.AuthV4ResolveConflictListener {
                override fun onAuthV4ResolveConflict(result: ResultAPI) = done(result)
            })
        }
        assertTrue(result.toString(), result.isSuccess)
        assertEquals(guest.playerId, AuthV4.getPlayerInfo()!!.playerId)
        assertEquals(null, AuthV4.getPlayerInfo()!!.providerInfoData[GOOGLE])
        // The conflict is over: selecting its player is refused.
        val select = Game.answer<ResultAPI> { done ->
            AuthV4.selectConflict(googlePlayer.playerId, object : AuthV4.AuthV4SignInListener {
                override fun onAuthV4SignIn(result: ResultAPI, player: PlayerInfo?) = done(result)
            })
        }
        // AuthV4InvalidConflictInfo shows that the conflict selectConflict needs is no longer
        // held.
        assertEquals(Code.AuthV4InvalidConflictInfo, select.code)
    }
}
