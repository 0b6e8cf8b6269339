/*
 * Boots the engine against a local Server that each test instance starts and the @After method
 * stops, then drives ActiveUser through two paths. In the first, start is called after a notifier
 * handle has been injected, and the engine must log that handle. In the second, showNoticePopup
 * shows a maintenance notice, its main button is tapped, and the test waits until the game
 * activity finishes.
 */
package com.daldavel.module.activeuser

import android.view.View
import android.view.ViewGroup
import com.daldavel.module.Engine
import com.daldavel.module.manager.ModuleManager
import com.daldavel.module.view.SurfaceViewWrapper
import com.daldavel.ootpbbgo24.android.google.global.normal.AppProcess
import com.galvivo.authv4.Game
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.ui.R
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import standin.server.Server
import uk.co.welbenor.java.PISDVIEW

@RunWith(RobolectricTestRunner::class)
class ActiveUserTest {
    private val server = Server().start()

    @After
    fun stopServer() = server.stop()

    @Test
    fun theStartReachesTheEnginesNotifierOnItsView() {
        val game = Engine.boot(server)
        // The engine's surface is the first child of the content view; the cast fails if the
        // layout puts anything else there.
        val view = game.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as PISDVIEW
        val user = ActiveUser(game, SurfaceViewWrapper(view))
        // The engine registers its notifier by JNI, which private access does not stop.
        ActiveUser::class.java.getDeclaredMethod("setJNIActiveUserNotifier", Long::class.java).apply { isAccessible = true }.invoke(user, 42L)
        user.start(ModuleManager.SERVER_STATE.SANDBOX_SERVER)
        // The 42 here must match the handle injected above; result=0 is the value this start is
        // expected to report.
        Engine.line(Regex("""ActiveUser\.activeUser\(notifier=42, result=0\)"""))
    }

    @Test
    fun theNoticeClosedWithItsOpenUrlButtonFinishesTheGame() {
        val game = Engine.boot(server)
        // As a game's hive_config.xml with exitEventEnabled: the notice's exit actions come back to the game.
        ConfigurationImpl.setExitEventEnabled(true)
        // The exit-event flag is set through ConfigurationImpl itself rather than an instance, so
        // the finally block turns it off again for later tests.
        try {
            server.addMaintenance(null, "Update", "A new version is out", "Store", 1, server.url() + "/store", 3600)
            ActiveUser(game).showNoticePopup { }
            // The notice is shown through the main looper, which await idles, so the dialog
            // appears only after some idling.
            AppProcess.await { ShadowDialog.getLatestDialog()?.isShowing == true }
            Game.tap(ShadowDialog.getLatestDialog().findViewById<View>(R.id.hive_default_popup_dialog_main_button))
            AppProcess.await { game.isFinishing }
        } finally {
            ConfigurationImpl.setExitEventEnabled(false)
        }
    }
}
