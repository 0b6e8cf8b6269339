package com.galvivo.authv4

import android.os.Looper
import com.daldavel.ootpbbgo24.android.google.global.normal.AppProcess
import com.galvivo.AuthV4
import com.galvivo.AuthV4.ProviderType.FACEBOOK
import com.galvivo.AuthV4.ProviderType.GUEST
import com.galvivo.ResultAPI
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.server.Server
import java.time.Duration

/**
 * A Facebook account connected to the guest through the Facebook login screen's stand-in, the sign-in with it,
 * then the player's Facebook friends who play and the check of the device's Facebook account.
 */
@RunWith(RobolectricTestRunner::class)
class FacebookTest {
    private val server = Server().start()

    @After
    fun signOutAndStop() = Game.signOutAndStop(server)

    @Test
    fun facebookConnectSignInFriendsAndCheckProvider() {
        val activity = Game.boot(server.url())
        // The friends list needs the user_friends permission, which the game asks for.
        AuthV4.setFacebookPermission(listOf("public_profile", "user_friends"))
        val guest = Game.signIn(GUEST).second!!
        val connected = Game.answer<ResultAPI> { done ->
            AuthV4.connect(FACEBOOK, object : AuthV4.AuthV4ConnectListener {
                override fun onAuthV4Connect(result: ResultAPI, conflictPlayer: AuthV4.PlayerInfo?) = done(result)
            })
            Game.facebookScreen(Game.shownScreen(activity))
        }
        assertTrue(connected.toString(), connected.isSuccess)
        assertTrue(Game.signOut().isSuccess)

        val (result, player) = Game.signIn(FACEBOOK) {
            Game.facebookScreen(Game.shownScreen(activity))
            Game.gamerIdPage(activity)
        }
        assertTrue(result.toString(), result.isSuccess)
        val facebookUser = player!!.providerInfoData[FACEBOOK]!!.providerUserId
        assertEquals(guest.playerId, player.playerId)
        assertEquals(guest.playerId, server.playerId(activity.packageName, "FACEBOOK", facebookUser))

        // Two of the user's three Facebook friends have signed in to the game.
        com.facebook.n0.setFriends(facebookUser, "friend.1", "friend.2", "friend.3")
        val playing = listOf("friend.1", "friend.2").associateWith { server.addPlayer(activity.packageName, "FACEBOOK", it) }
        val friends = Game.answer<Pair<ResultAPI, Map<String, Long>?>> { done ->
            AuthV4.getProviderFriendsList(FACEBOOK, object : AuthV4.AuthV4ProviderFriendsListener {
                override fun onGetProviderFriendsList(result: ResultAPI, providerType: AuthV4.ProviderType, providerFriendList: Map<String, Long>?) =
                    done(result to providerFriendList)
            })
        }
        assertTrue(friends.first.toString(), friends.first.isSuccess)
        assertEquals(playing, friends.second)

        val device = Game.answer<Pair<ResultAPI, AuthV4.ProviderInfo?>> { done ->
            AuthV4.checkProvider(FACEBOOK, object : AuthV4.AuthV4CheckProviderListener {
                override fun onDeviceProviderInfo(result: ResultAPI, providerInfo: AuthV4.ProviderInfo?) = done(result to providerInfo)
            })
        }
        assertTrue(device.first.toString(), device.first.isSuccess)
        assertEquals(facebookUser, device.second!!.providerUserId)

        // With the game's server out of reach, the friends who play cannot be looked up: a failure, not an empty success.
        server.stop()
        var unreachable: ResultAPI? = null
        AuthV4.getProviderFriendsList(FACEBOOK, object : AuthV4.AuthV4ProviderFriendsListener {
            override fun onGetProviderFriendsList(result: ResultAPI, providerType: AuthV4.ProviderType, providerFriendList: Map<String, Long>?) {
                unreachable = result
            }
        })
        // The lookup is tried once more 5 s later before it gives up.
        AppProcess.await { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); unreachable != null }
        assertFalse(unreachable.toString(), unreachable!!.isSuccess)
    }
}
