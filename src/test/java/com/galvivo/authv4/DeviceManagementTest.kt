package com.galvivo.authv4

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.daldavel.ootpbbgo24.android.google.global.normal.AppProcess
import com.galvivo.AuthV4
import com.galvivo.AuthV4.ProviderType.GOOGLE
import com.galvivo.AuthV4.ProviderType.GUEST
import com.galvivo.ResultAPI
import com.galvivo.authv4.devicemanagement.DeviceManagement
import com.galvivo.base.Property
import com.galvivo.ui.R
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
 * device management screens, which a test fills in and confirms as a person would. Each method boots against a
 * server of its own.
 */
@RunWith(RobolectricTestRunner::class)
class DeviceManagementTest {
    private val server = Server().start()
    private lateinit var activity: Activity

    @Before
    fun turnOnAndBoot() {
        server.setMetadata("device_mgt_flag", "1")
        activity = Game.boot(server.url())
        // The app's storage outlives a method here, and every method's server numbers its players alike: each
        // method starts as a new install, where no player has seen the subscription guide.
        Property.INSTANCE.setValue(AuthV4Keys.DEVICE_MGT_SUBSCRIPTION_GUIDE_DONE, "")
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

    private fun googleScreens() {
        Game.googleScreen(activity)
        Game.gamerIdPage(activity)
    }

    /** Opens the next device management screen, lets fill enter what it asks for and taps its button. */
    private fun confirm(fill: (Activity) -> Unit = {}) = Game.shownScreen(activity).let {
        fill(it)
        Game.tap(it.findViewById(R.id.hive_device_management_active_button))
    }

    private fun type(screen: Activity, text: String) = screen.findViewById<EditText>(R.id.hive_device_management_button_input).setText(text)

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
    fun aPlayerWhoLeavesTheSubscriptionGuideIsNotOfferedItAgain() {
        // The check answers 3102 (not subscribed): the guide opens; leaving it, the sign-in goes on.
        assertTrue(Game.signIn(GOOGLE) { googleScreens(); Game.shownScreen(activity).onBackPressed() }.first.isSuccess)
        assertTrue(Game.signOut().isSuccess)
        assertTrue(Game.signIn(GOOGLE, ::googleScreens).first.isSuccess)
    }

    @Test
    fun theSubscriptionGuideIsOfferedToAPlayerWhoseIdIsOnlyPartOfAnotherPlayersInTheDoneList() {
        val player = Game.signIn(GOOGLE) { googleScreens(); Game.shownScreen(activity).onBackPressed() }.second!!
        assertTrue(Game.signOut().isSuccess)
        // Only another player, whose id begins with this one's, has seen the guide on this device.
        Property.INSTANCE.setValue(AuthV4Keys.DEVICE_MGT_SUBSCRIPTION_GUIDE_DONE, "${player.playerId}9,")
        assertTrue(Game.signIn(GOOGLE) { googleScreens(); Game.shownScreen(activity).onBackPressed() }.first.isSuccess)
    }

    @Test
    fun aNewPlayerRegistersThisDeviceAtSignInWithTheTextedCode() {
        val (result, player) = Game.signIn(GOOGLE) {
            googleScreens()
            // The subscription guide, the consent to collecting the number, the number.
            confirm()
            confirm { it.findViewById<View>(R.id.hive_device_management_check_layout).performClick() }
            confirm { type(it, "1012345678") }
            // The code screen refuses a wrong code, then takes the one texted to the number.
            val code = Game.shownScreen(activity)
            type(code, "0")
            Game.tap(code.findViewById(R.id.hive_device_management_active_button))
            AppProcess.await { code.findViewById<View>(R.id.hive_device_management_error_message).visibility == View.VISIBLE }
            type(code, server.textedCode("1012345678")!!)
            Game.tap(code.findViewById(R.id.hive_device_management_active_button))
            // This device is named and registered; the guide that says so is closed.
            confirm { type(it, "Test phone") }
            confirm()
        }
        assertTrue(result.toString(), result.isSuccess)
        assertEquals(mapOf(DeviceManagement.key to "Test phone"), server.devices(player!!.playerId))
    }

    @Test
    fun theListRenamesAndDeletesDevicesAndCancelsTheServiceWithTheTextedCode() {
        val player = Game.signIn(GUEST).second!!
        server.addDevice(player.playerId, "82", "1012345678", DeviceManagement.key, "My phone")
        server.addDevice(player.playerId, "82", "1012345678", "another device", "Old phone")
        server.setMetadata("device_mgt_count", "2")
        assertTrue(Game.signOut().isSuccess)
        // This device is registered: the sign-in shows no screen.
        assertTrue(Game.signIn(GUEST).first.isSuccess)
        val answer = show()
        val list = Game.shownScreen(activity)
        AppProcess.await { Game.texts(list.window.decorView).containsAll(listOf("My phone", "Old phone")) }
        val rows = list.findViewById<ViewGroup>(R.id.hive_device_management_device_management_info_recycler_view)
        val row = { name: String -> (0 until rows.childCount).map(rows::getChildAt).first { name in Game.texts(it) } }
        Game.tap(row("My phone").findViewById(R.id.hive_device_management_device_management_info_item_edit))
        confirm { type(it, "New phone") }
        Game.tap(row("Old phone").findViewById(R.id.hive_device_management_device_management_info_item_delete))
        confirm()
        AppProcess.await { server.devices(player.playerId) == mapOf(DeviceManagement.key to "New phone") }

        // Cancelling the service asks for the code texted to the registered number.
        Game.tap(list.findViewById(R.id.hive_device_management_cancel_button))
        confirm()
        confirm { type(it, server.textedCode("1012345678")!!) }
        confirm()
        AppProcess.await { answer() != null }
        assertTrue(answer()!!.isSuccess)
        assertEquals(emptyMap<String, String>(), server.devices(player.playerId))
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
        // The session stored before the check stays until the game signs out.
        assertTrue(Game.signOut().isSuccess)
    }
}
