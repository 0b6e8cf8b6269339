package com.galvivo.authv4

import com.daldavel.ootpbbgo24.android.google.global.normal.AppProcess
import com.galvivo.AuthV4
import com.galvivo.AuthV4.ProviderType.AUTO
import com.galvivo.AuthV4.ProviderType.FACEBOOK
import com.galvivo.AuthV4.ProviderType.GUEST
import com.galvivo.ResultAPI.Code
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.server.Server

/** Each method boots the app against a server of its own and signs in as guest; they pass in either order. */
@RunWith(RobolectricTestRunner::class)
class SignOutResetTest {
    private val server = Server().start()

    @Before
    fun signInAsGuest() {
        Game.boot(server.url())
        assertTrue(Game.signIn(GUEST).first.isSuccess)
    }

    @After
    fun stopServer() = server.stop()

    @Test
    fun signOutEndsTheStoredSession() {
        assertTrue(Game.signOut().isSuccess)
        assertNull(AuthV4.getPlayerInfo())
        assertFalse(AuthV4.isAutoSignIn())
        assertEquals(Code.AuthV4SessionNotExist, Game.signIn(AUTO).first.code)
    }

    @Test
    fun resetForgetsTheSessionAndNeedsSetupAgain() {
        AuthV4.reset()
        AppProcess.await { !AuthV4Impl.isSetup }
        assertNull(AuthV4.getPlayerInfo())
        assertEquals(Code.AuthV4NotInitialized, Game.signIn(GUEST).first.code)
        // The server now enables other IdPs for the app: setup takes its list anew.
        server.setIdps("GUEST", "FACEBOOK")
        assertEquals(listOf(true, false, server.dids().single(), listOf(GUEST, FACEBOOK)), Game.setup())
    }
}
