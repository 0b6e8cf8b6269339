package com.daldavel.module.activeuser

import android.view.ViewGroup
import com.daldavel.module.Engine
import com.daldavel.module.manager.ModuleManager
import com.daldavel.module.view.SurfaceViewWrapper
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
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
        val view = game.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as PISDVIEW
        val user = ActiveUser(game, SurfaceViewWrapper(view))
        // The engine registers its notifier by JNI, which private access does not stop.
        ActiveUser::class.java.getDeclaredMethod("setJNIActiveUserNotifier", Long::class.java).apply { isAccessible = true }.invoke(user, 42L)
        user.start(ModuleManager.SERVER_STATE.SANDBOX_SERVER)
        Engine.line(Regex("""ActiveUser\.activeUser\(notifier=42, result=0\)"""))
    }
}
