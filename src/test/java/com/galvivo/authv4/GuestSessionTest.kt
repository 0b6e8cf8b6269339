package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.AuthV4.ProviderType.AUTO
import com.galvivo.AuthV4.ProviderType.GUEST
import com.galvivo.HiveActivity
import com.google.gson.JsonParser
import java.io.File
import kotlin.io.path.createTempDirectory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import standin.server.Server

/**
 * A guest's first start, then a restart of the app. The restart needs fresh SDK singletons on the same
 * storage and the same server: method b asks for another set of instrumented packages (one with no
 * classes), so Robolectric runs it in a new sandbox class loader, as a new app process; method a leaves
 * the server running and hands it, its url and the app's data dir over through System properties.
 * A JVM loads a native library into one class loader only, so b gives the engine's library to the new
 * sandbox under another path, the one the engine's view falls back to (dataDir/natives).
 */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class GuestSessionTest {
    @Test
    fun a_setupGivesTheDidAndGuestSignInGivesTheServersPlayer() {
        val server = Server().start()
        server.setMetadata("is_recaptcha", "1")
        server.setMetadata("recaptcha_site_key", "site-key")
        val activity = Game.boot(server.url())
        val app = activity.packageName
        val did = server.dids().single()
        // The launcher's setup listener only logs, so setup is called again here; it runs the whole setup anew.
        // The IdPs are those the server enables for the app.
        assertEquals(listOf(true, false, did, server.idps().map { AuthV4.ProviderType.getProviderType(it) }), Game.setup())
        assertEquals(server.idps(), AuthV4.getIdpList().map { it.getValue() })

        val (result, player) = Game.signIn(GUEST)
        assertTrue(result.toString(), result.isSuccess)
        assertEquals(server.playerId(app, "GUEST", did), player!!.playerId)
        assertTrue(player.playerToken!!.isNotBlank())
        assertEquals(player.playerId, AuthV4.getPlayerInfo()!!.playerId)
        // The guest path asked the reCAPTCHA stand-in for a token made with the server's site key.
        val token = JsonParser.parseString(server.lastBody("/auth/signin")).asJsonObject["recaptcha_token"].asString
        assertTrue(String(android.util.Base64.decode(token, android.util.Base64.URL_SAFE)).contains("|site-key|"))
        // It still does once one of the game's activities is destroyed, whose destroy closes the reCAPTCHA handle.
        assertTrue(Game.signOut().isSuccess)
        HiveActivity.onDestroy(activity)
        val again = Game.signIn(GUEST).second!!
        assertEquals(player.playerId, again.playerId)
        val tokenAgain = JsonParser.parseString(server.lastBody("/auth/signin")).asJsonObject["recaptcha_token"].asString
        assertTrue(String(android.util.Base64.decode(tokenAgain, android.util.Base64.URL_SAFE)).contains("|site-key|"))

        val saved = createTempDirectory("authflows").toFile()
        RuntimeEnvironment.getApplication().dataDir.copyRecursively(saved, overwrite = true)
        System.getProperties().putAll(mapOf("authflows.server" to server, "authflows.url" to server.url(),
            "authflows.data" to saved.path, "authflows.player" to "${again.playerId} ${again.playerToken}"))
    }

    @Test
    @Config(instrumentedPackages = ["com.galvivo.authv4.restart"])
    fun b_afterARestartTheSamePlayerSignsInAutomatically() {
        val server = System.getProperties()["authflows.server"]!!
        try {
            val dataDir = RuntimeEnvironment.getApplication().dataDir
            File(System.getProperty("authflows.data")).copyRecursively(dataDir, overwrite = true)
            File(System.getProperty("java.library.path"), "libpisdlib.so").copyTo(File(dataDir, "natives/libpisdlib.so"))
            Game.boot(System.getProperty("authflows.url"))
            assertTrue(AuthV4.isAutoSignIn())
            val (result, player) = Game.signIn(AUTO)
            assertTrue(result.toString(), result.isSuccess)
            assertEquals(System.getProperty("authflows.player"), "${player!!.playerId} ${player.playerToken}")
        } finally {
            server.javaClass.getMethod("stop").invoke(server)
            File(System.getProperty("authflows.data")).deleteRecursively()
        }
    }
}
