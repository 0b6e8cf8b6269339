package com.galvivo.authv4

import android.app.Activity
import com.daldavel.ootpbbgo24.android.google.global.normal.AppProcess
import com.galvivo.AuthV4
import com.galvivo.AuthV4.ProviderType.GOOGLE
import com.galvivo.AuthV4.ProviderType.GUEST
import com.galvivo.ResultAPI
import com.galvivo.authv4.devicemanagement.DeviceManagement
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.server.Server

/**
 * Device management once the server's metadata turns device_mgt_flag on: the check after sign-in and the
 * device management screen. Each method boots against a server of its own.
 */
@RunWith(RobolectricTestRunner::class)
class DeviceManagementTest {
    private val server = Server().start()
    private lateinit var activity: Activity

    @Before
    fun turnOnAndBoot() {
        server.setMetadata("device_mgt_flag", "1")
        activity = Game.boot(server.url())
    }

    @After
    fun signOutAndStop() = Game.signOutAndStop(server)

    private fun show(): () -> ResultAPI? {
        var answer: ResultAPI? = null
        AuthV4.showDeviceManagement(object : AuthV4.AuthV4ShowDeviceManagementListener {
            override fun onAuthV4ShowDeviceManagement(result: ResultAPI) { answer = result }
        })
        return { answer }
    }

    @Test
    fun aGuestIsNotAskedToSubscribeAndIsShownTheGuestGuide() {
        // The server answers 3102 (not subscribed) to the check; a guest signs in without the subscription guide.
        assertTrue(Game.signIn(GUEST).first.isSuccess)
        val answer = show()
        val guide = Game.shownScreen(activity)
        assertNull(answer())
        guide.onBackPressed()
        AppProcess.await { answer() != null }
        assertTrue(answer()!!.isSuccess)
    }

    @Test
    fun aPlayerWhoIsNotAGuestIsOfferedTheSubscriptionGuideOnce() {
        val screens = {
            Game.googleScreen(activity)
            Game.gamerIdPage(activity)
        }
        // The app keeps the ids of the players who saw the guide, and every method's server numbers its players
        // alike: the guest takes the first id, which the other methods use, so that the Google player is new here.
        assertTrue(Game.signIn(GUEST).first.isSuccess && Game.signOut().isSuccess)
        // The check answers 3102 (not subscribed): the guide opens; leaving it, the sign-in goes on.
        assertTrue(Game.signIn(GOOGLE) { screens(); Game.shownScreen(activity).onBackPressed() }.first.isSuccess)
        assertTrue(Game.signOut().isSuccess)
        assertTrue(Game.signIn(GOOGLE, screens).first.isSuccess)
    }

    @Test
    fun aRegisteredDeviceSignsInAndIsListed() {
        val player = Game.signIn(GUEST).second!!
        server.addDevice(player.playerId, "82", "1012345678", DeviceManagement.key, "My phone")
        assertTrue(Game.signOut().isSuccess)
        assertTrue(Game.signIn(GUEST).first.isSuccess)
        val answer = show()
        val list = Game.shownScreen(activity)
        AppProcess.await { Game.texts(list.window.decorView).contains("My phone") }
        list.onBackPressed()
        AppProcess.await { answer() != null }
        assertTrue(answer()!!.isSuccess)
    }

    @Test
    fun signInOnADeviceThatIsNotRegisteredFailsWhenItsRegistrationIsCanceled() {
        val player = Game.signIn(GUEST).second!!
        server.addDevice(player.playerId, "82", "1012345678", "another device", "Old phone")
        server.setMetadata("device_mgt_count", "2")
        assertTrue(Game.signOut().isSuccess)
        var answer: ResultAPI? = null
        AuthV4.signIn(GUEST, object : AuthV4.AuthV4SignInListener {
            override fun onAuthV4SignIn(result: ResultAPI, player: AuthV4.PlayerInfo?) { answer = result }
        })
        Game.shownScreen(activity).onBackPressed()
        AppProcess.await { answer != null }
        assertEquals(ResultAPI.Code.AuthV4NotRegisteredDevice, answer!!.code)
    }
}
