package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.AuthV4.ProviderType.LINE
import com.galvivo.AuthV4.ProviderType.QQ
import com.galvivo.AuthV4.ProviderType.SIGNIN_APPLE
import com.galvivo.AuthV4.ProviderType.VK
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.server.Server

/**
 * Sign-in with LINE, VK, QQ and Apple: LINE's and VK's login screens (stand-ins) are handed their started intents
 * back as results, QQ's stand-in signs in without a screen, and the Apple page ends with the redirect that carries
 * the code the server trades for the account. Each then passes the gamer id page.
 */
@RunWith(RobolectricTestRunner::class)
class OtherProvidersTest {
    private val server = Server().start()

    @After
    fun signOutAndStop() = Game.signOutAndStop(server)

    @Test
    fun lineVkQqAndAppleSignIn() {
        val activity = Game.boot(server.url())
        val apple = {
            val page = Game.webDialog(activity)
            assertTrue(page.url, page.url.startsWith("https://appleid.apple.com/auth/authorize?client_id=com.daldavel.ootpbbgo24.signin&"))
            Game.go(page, "https://www.signin-redirect.example/?code=apple-code-1")
        }
        val screens = listOf<Pair<AuthV4.ProviderType, () -> Unit>>(
            LINE to { Game.answerScreen(activity, "com.linecorp.linesdk.LOGIN") { it } },
            VK to { Game.answerScreen(activity, "com.vk.sdk.LOGIN") { it } },
            QQ to {},
            SIGNIN_APPLE to apple)
        for ((type, screen) in screens) {
            val (result, player) = Game.signIn(type) {
                screen()
                Game.gamerIdPage(activity)
            }
            assertTrue("$type $result", result.isSuccess)
            val userId = player!!.providerInfoData[type]!!.providerUserId
            assertEquals(server.playerId(activity.packageName, type.getValue(), userId), player.playerId)
            assertTrue(Game.signOut().isSuccess)
        }
    }
}
