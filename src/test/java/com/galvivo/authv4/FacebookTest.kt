package com.galvivo.authv4

import android.app.Activity
import com.daldavel.ootpbbgo24.android.google.global.normal.AppProcess
import com.facebook.FacebookActivity
import com.galvivo.AuthV4
import com.galvivo.AuthV4.ProviderType.FACEBOOK
import com.galvivo.ResultAPI
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.authv4.provider.AuthV4ProviderFacebook
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.server.Server

/**
 * Facebook sign-in through the Facebook login screen's stand-in, then the player's Facebook friends and the
 * check of the device's Facebook account. This app is the Google flavour: the test registers the Facebook
 * provider as a Facebook flavour's init provider would, the way GoogleInitProvider registers Google's.
 */
@RunWith(RobolectricTestRunner::class)
class FacebookTest {
    private val server = Server().start()

    @After
    fun signOutAndStop() = Game.signOutAndStop(server)

    /** The SDK's host screen starts the Facebook login screen, whose answer goes back to the host, as Android would. */
    private fun facebookScreen(activity: Activity) {
        val host = Game.shownScreen(activity)
        AppProcess.await { shadowOf(host).peekNextStartedActivityForResult() != null }
        val started = shadowOf(host).nextStartedActivityForResult
        val login = Robolectric.buildActivity(FacebookActivity::class.java, started.intent).setup().get()
        shadowOf(host).receiveResult(started.intent, shadowOf(login).resultCode, shadowOf(login).resultIntent)
    }

    @Test
    fun facebookSignInFriendsAndCheckProvider() {
        val activity = Game.boot(server.url())
        AuthV4ProviderAdapter.setExtAuthV4Provider(FACEBOOK, AuthV4ProviderFacebook)
        // The friends list needs the user_friends permission, which the game asks for.
        AuthV4.setFacebookPermission(listOf("public_profile", "user_friends"))
        val (result, player) = Game.signIn(FACEBOOK) {
            facebookScreen(activity)
            Game.gamerIdPage(activity)
        }
        assertTrue(result.toString(), result.isSuccess)
        val facebookUser = player!!.providerInfoData[FACEBOOK]!!.providerUserId
        assertEquals(server.playerId(activity.packageName, "FACEBOOK", facebookUser), player.playerId)

        // The stand-in's user has no friends who play.
        val friends = Game.answer<Pair<ResultAPI, Map<String, Long>?>> { done ->
            AuthV4.getProviderFriendsList(FACEBOOK, object : AuthV4.AuthV4ProviderFriendsListener {
                override fun onGetProviderFriendsList(result: ResultAPI, providerType: AuthV4.ProviderType, providerFriendList: Map<String, Long>?) =
                    done(result to providerFriendList)
            })
        }
        assertTrue(friends.first.toString(), friends.first.isSuccess)
        assertEquals(emptyMap<String, Long>(), friends.second)

        val device = Game.answer<Pair<ResultAPI, AuthV4.ProviderInfo?>> { done ->
            AuthV4.checkProvider(FACEBOOK, object : AuthV4.AuthV4CheckProviderListener {
                override fun onDeviceProviderInfo(result: ResultAPI, providerInfo: AuthV4.ProviderInfo?) = done(result to providerInfo)
            })
        }
        assertTrue(device.first.toString(), device.first.isSuccess)
        assertEquals(facebookUser, device.second!!.providerUserId)
    }
}
