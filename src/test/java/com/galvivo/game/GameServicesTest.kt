/*
 * Tests ProviderGoogle's Play Games calls after guest boots the app, signs a guest in and, when
 * asked, connects Google. achievements and leaderboards wrap each call in Game.answer, so its
 * listener's ResultAPI is returned. A show call answers the screen it opens within the same block,
 * after the call. The last test skips the connect to see the same calls refused.
 */
package com.galvivo.game

import android.app.Activity
import com.galvivo.AuthV4
import com.galvivo.AuthV4.ProviderType.GOOGLE
import com.galvivo.AuthV4.ProviderType.GUEST
import com.galvivo.ProviderGoogle
import com.galvivo.ResultAPI
import com.galvivo.authv4.Game
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.server.Server

/** Play Games through ProviderGoogle, for a guest with Google connected; each method boots against a server of its own. */
@RunWith(RobolectricTestRunner::class)
class GameServicesTest {
    private val server = Server().start()

    /** Signs out, which signs out of Google too, so that the next method starts without a Google account. */
    @After
    fun signOutAndStopServer() {
        // Guarded so a method whose sign-in failed does not call signOut without a player.
        if (AuthV4.getPlayerInfo() != null) Game.signOut()
        server.stop()
    }

    /** Boots, signs a guest in and connects Google to it through the sign-in screen. */
    private fun guest(withGoogle: Boolean): Activity {
        val activity = Game.boot(server.url())
        // Uses check, which throws IllegalStateException, so a setup failure shows apart from the
        // test's own assertion failures.
        check(Game.signIn(GUEST).first.isSuccess)
        // The connect result is checked through also, with the ResultAPI itself as the failure
        // message.
        if (withGoogle) Game.answer<ResultAPI> { done ->
            AuthV4.connect(GOOGLE, object : AuthV4.AuthV4ConnectListener {
                override fun onAuthV4Connect(result: ResultAPI, conflictPlayer: AuthV4.PlayerInfo?) = done(result)
            })
            Game.googleScreen(activity)
        }.also { check(it.isSuccess) { it } }
        return activity
    }

    /**
     * Turns the achievements listener into a plain ResultAPI return; leaderboards does the same
     * for the leaderboards listener.
     */
    private fun achievements(call: (ProviderGoogle.GoogleAchievementsListener) -> Unit) = Game.answer<ResultAPI> { done ->
        call(object : ProviderGoogle.GoogleAchievementsListener {
            override fun onAchievementsResult(resultAPI: ResultAPI) = done(resultAPI)
        })
    }

    private fun leaderboards(call: (ProviderGoogle.GoogleLeaderboardsListener) -> Unit) = Game.answer<ResultAPI> { done ->
        call(object : ProviderGoogle.GoogleLeaderboardsListener {
            override fun onLeaderboardsResult(resultAPI: ResultAPI) = done(resultAPI)
        })
    }

    @Test
    fun achievementsAreRevealedUnlockedIncrementedAndShown() {
        val activity = guest(withGoogle = true)
        // Reveal, unlock and increment each need only a successful result; the ids are strings the
        // test picks.
        assertTrue(achievements { ProviderGoogle.achievementsReveal("secret_win", it) }.isSuccess)
        assertTrue(achievements { ProviderGoogle.achievementsUnlock("first_win", it) }.isSuccess)
        assertTrue(achievements { ProviderGoogle.achievementsIncrement("hundred_wins", 3, it) }.isSuccess)
        val shown = achievements {
            ProviderGoogle.showAchievements(it)
            // Answered within the same block, after showAchievements has been called.
            Game.answerScreen(activity, "com.google.android.gms.games.SHOW_ACHIEVEMENTS")
        }
        assertTrue(shown.toString(), shown.isSuccess)
    }

    @Test
    fun scoresAreSubmittedAndLeaderboardsShown() {
        val activity = guest(withGoogle = true)
        assertTrue(leaderboards { ProviderGoogle.leaderboardsSubmitScore("season", 1200L, it) }.isSuccess)
        val shown = leaderboards {
            ProviderGoogle.showLeaderboards(it)
            Game.answerScreen(activity, "com.google.android.gms.games.SHOW_LEADERBOARDS")
        }
        assertTrue(shown.toString(), shown.isSuccess)
    }

    @Test
    fun theGooglePlayerIdAndAuthCodeComeFromTheConnectedAccount() {
        guest(withGoogle = true)
        // isConnected must report the Google account that guest connected.
        assertTrue(ProviderGoogle.isConnected())
        val (result, playerId, authCode) = Game.answer<Triple<ResultAPI, String, String>> { done ->
            ProviderGoogle.getGooglePlayerId(object : ProviderGoogle.GooglePlayerIdListener {
                override fun onPlayerIdResult(resultAPI: ResultAPI, googlePlayerId: String, authCode: String) =
                    done(Triple(resultAPI, googlePlayerId, authCode))
            })
        }
        assertTrue(result.toString(), result.isSuccess)
        // Blank values fail here even when the result is a success.
        assertTrue(playerId.isNotBlank() && authCode.isNotBlank())
    }

    @Test
    fun withoutGoogleTheCallsAskForGoogleSignIn() {
        guest(withGoogle = false)
        // Without the connect step isConnected is false, and both an achievements call and a
        // leaderboards call answer AuthV4GoogleNeedSignIn.
        assertTrue(!ProviderGoogle.isConnected())
        assertEquals(ResultAPI.Code.AuthV4GoogleNeedSignIn, achievements { ProviderGoogle.achievementsUnlock("first_win", it) }.code)
        assertEquals(ResultAPI.Code.AuthV4GoogleNeedSignIn, leaderboards { ProviderGoogle.showLeaderboards(it) }.code)
    }
}
