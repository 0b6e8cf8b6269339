package com.daldavel.ootpbbgo24.android.google.global.normal

import com.galvivo.Configuration
import com.galvivo.HiveActivity
import com.prilerex.hivecore.Configuration.ZoneType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun theLauncherHandsTheSdkItsActivityAndTheConfigurationIsRead() {
        AppProcess.start()
        Robolectric.buildActivity(MainActivity::class.java).setup().use { controller ->
            assertSame(controller.get(), HiveActivity.recentActivity)
            assertEquals(BuildConfig.APPLICATION_ID, Configuration.appId)
            assertEquals(ZoneType.SANDBOX, Configuration.zone)
        }
    }
}
