package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.AuthV4.PlayerInfo
import com.galvivo.AuthV4.ProviderType.GUEST
import com.galvivo.AuthV4.ProviderType.LINE
import com.galvivo.AuthV4.ProviderType.QQ
import com.galvivo.AuthV4.ProviderType.SIGNIN_APPLE
import com.galvivo.AuthV4.ProviderType.VK
import com.galvivo.ResultAPI
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.server.Server

/**
 * LINE, VK, QQ and Apple accounts: each is connected to the guest, then signed in with, which gives the guest's
 * player. LINE's and VK's login screens (stand-ins) answer the intents the SDK starts, QQ's stand-in signs in
 * without a screen, and the Apple page ends with the redirect that carries the code the server trades for the
 * account. Each sign-in then passes the gamer id page.
 */
@RunWith(RobolectricTestRunner::class)
class OtherProvidersTest {
    private val server = Server().start()

    @After
    fun signOutAndStop() = Game.signOutAndStop(server)

    @Test
    fun lineVkQqAndAppleAreConnectedThenSignedInWith() {
        val activity = Game.boot(server.url())
        val apple = {
            val page = Game.webDialog(activity)
            assertTrue(page.url, page.url.startsWith("https://appleid.apple.com/auth/authorize?client_id=com.daldavel.ootpbbgo24.signin&"))
            Game.go(page, "https://www.signin-redirect.example/?code=apple-code-1")
        }
        val screens = listOf<Pair<AuthV4.ProviderType, () -> Unit>>(
            LINE to { Game.answerScreen(activity, "com.linecorp.linesdk.LOGIN") },
            VK to { Game.answerScreen(activity, "com.vk.sdk.LOGIN") },
            QQ to {},
            SIGNIN_APPLE to apple)
        for ((type, screen) in screens) {
            val guest = Game.signIn(GUEST).second!!
            val connected = Game.answer<ResultAPI> { done ->
                AuthV4.connect(type, object : AuthV4.AuthV4ConnectListener {
                    override fun onAuthV4Connect(result: ResultAPI, conflictPlayer: PlayerInfo?) = done(result)
                })
                screen()
            }
            assertTrue("$type $connected", connected.isSuccess)
            assertTrue(Game.signOut().isSuccess)

            val (result, player) = Game.signIn(type) {
                screen()
                Game.gamerIdPage(activity)
            }
            assertTrue("$type $result", result.isSuccess)
            val userId = player!!.providerInfoData[type]!!.providerUserId
            assertEquals(guest.playerId, player.playerId)
            assertEquals(guest.playerId, server.playerId(activity.packageName, type.getValue(), userId))
            assertTrue(Game.signOut().isSuccess)
        }
    }
}
