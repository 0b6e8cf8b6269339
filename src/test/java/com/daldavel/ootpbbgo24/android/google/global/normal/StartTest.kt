/*
 * Checks a full app start as Android performs it. The Server is pointed at, then AppProcess.start
 * creates the manifest's content providers, and only then is MainActivity built. That order
 * matters because the providers run before any Activity. The test then waits for the SDK setup and
 * checks the engine's initialize result. Finally it checks that every device id (did) in the
 * uploaded analytics logs is the single one the server issued.
 */
package com.daldavel.ootpbbgo24.android.google.global.normal

import com.daldavel.module.C2SModuleApi
import com.daldavel.module.Engine
import com.galvivo.Configuration
import com.galvivo.HiveActivity
import com.galvivo.authv4.AuthV4Impl
import com.prilerex.hivecore.Configuration.ZoneType
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import standin.server.Server

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val server = Server().start()

    @After
    fun stopServer() = server.stop()

    @Test
    fun theLauncherReadsTheConfigurationAndSetsTheSdkUp() {
        Server.point(server.url(), "sandbox")
        AppProcess.start()
        // setup() takes the activity through create, start and resume, and use closes the
        // controller when the block ends.
        Robolectric.buildActivity(MainActivity::class.java).setup().use { controller ->
            assertSame(controller.get(), HiveActivity.recentActivity)
            assertEquals(BuildConfig.APPLICATION_ID, Configuration.appId)
            assertEquals(ZoneType.SANDBOX, Configuration.zone)
            AppProcess.await { AuthV4Impl.isSetup }
            // Exactly one did was issued during setup; the last check below relies on this.
            assertEquals(1, server.dids().size)
            // The engine's start: its Initialize goes through to SocialInitialize at its delegate.
            val (initialized, code) = Engine.result(C2SModuleApi.SocialInitialize)
            assertEquals(0, code)
            assertFalse(initialized!!.getBoolean("isPGSLogin"))
            // One did for the device: the funnel logs of Auth v1's start carry the did of AuthV4's setup.
            AppProcess.await { server.lastBody("/v1/recv/hive_analytics/")?.contains("\"sectionId\":410") == true }
            val logs = JSONArray(server.lastBody("/v1/recv/hive_analytics/"))
            // Logs with an empty did are dropped, so every remaining did must equal that one
            // issued did.
            assertEquals(setOf(server.dids().single()), List(logs.length()) { logs.getJSONObject(it).getString("did") }.filter { it.isNotEmpty() }.toSet())
        }
    }
}
