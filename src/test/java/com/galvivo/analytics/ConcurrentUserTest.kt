package com.galvivo.analytics

import com.daldavel.ootpbbgo24.android.google.global.normal.AppProcess
import com.galvivo.AuthV4.ProviderType.GUEST
import com.galvivo.authv4.Game
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.server.Server

/** The process sends a heartbeat at most every two minutes, so this job has a process of its own. */
@RunWith(RobolectricTestRunner::class)
class ConcurrentUserTest {
    private val server = Server().start()

    @After
    fun stopServer() = server.stop()

    @Test
    fun aSignedInPlayerSendsConcurrentUserHeartbeats() {
        Game.boot(server.url())
        val player = Game.signIn(GUEST).second!!
        AppProcess.await { server.analytics().heartbeats().isNotEmpty() }
        val beat = server.analytics().heartbeats().first()
        assertEquals(Triple(player.playerId, server.dids().single().toLong(), false), Triple(beat.vid(), beat.did(), beat.standby()))

        // Away for over a second (the device's clock) between two sessions of this player, and then another player:
        // the away time is not sent for them.
        Game.signOut()
        Thread.sleep(1_500)
        assertEquals(player.playerId, Game.signIn(GUEST).second!!.playerId)
        Game.signOut()
        server.clear()
        server.addPlayer(RuntimeEnvironment.getApplication().packageName, "GUEST", "another device")
        val next = Game.signIn(GUEST).second!!
        AppProcess.await { server.analytics().heartbeats().any { it.vid() == next.playerId } }
        assertEquals(0L, server.analytics().heartbeats().first { it.vid() == next.playerId }.playOutTime())
    }
}
