package com.galvivo.analytics

import android.content.ComponentName
import android.content.pm.PackageInfo
import android.os.Binder
import android.os.Bundle
import android.os.Parcel
import com.daldavel.ootpbbgo24.android.google.global.normal.AppProcess
import com.galvivo.AuthV4
import com.galvivo.AuthV4.ProviderType.GUEST
import com.galvivo.authv4.Game
import com.singular.sdk.Singular
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.server.Server

/**
 * The analytics jobs, started by the SDK's setup and sign-in; each method boots against a server of its own.
 * Method a runs first: the funnel logs go once per process.
 */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class AnalyticsTest {
    private val server = Server().start()

    @After
    fun signOutAndStopServer() {
        if (AuthV4.getPlayerInfo() != null) Game.signOut()
        server.stop()
    }

    /** The first log of the last upload to the analytics server that match takes, once there is one. */
    private fun uploaded(match: (JSONObject) -> Boolean): JSONObject {
        var found: JSONObject? = null
        AppProcess.await {
            val logs = JSONArray(server.lastBody("/v1/recv/hive_analytics/") ?: "[]")
            found = List(logs.length()) { logs.getJSONObject(it) }.firstOrNull(match)
            found != null
        }
        return found!!
    }

    @Test
    fun a_theFirstSignInSendsTheLoginFunnelLogOfThePlayer() {
        Game.boot(server.url())
        val player = Game.signIn(GUEST).second!!
        val login = uploaded { it.optString("category") == "hive_user_entry_log" && it.optInt("sectionId") == 900 }
        assertEquals(player.playerId.toString() to server.dids().single(), login.getString("vid") to login.getString("did"))
    }

    @Test
    fun thePlayStoresInstallReferrerIsKeptAndHandedToTheTrackers() {
        // The Play Store app is installed and its referrer service knows where this install came from.
        val context = RuntimeEnvironment.getApplication()
        shadowOf(context.packageManager).installPackage(PackageInfo().apply { packageName = "com.android.vending" })
        shadowOf(context).setComponentNameAndServiceForBindService(
            ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService"),
            PlayStoreReferrer("utm_source=newsletter"))
        Game.boot(server.url())
        AppProcess.await { AnalyticsReferrerSender.referrer != null }
        assertEquals("utm_source=newsletter", AnalyticsReferrerSender.referrer)
        // The trackers get it from the next setup on, once.
        Game.setup()
        assertEquals("utm_source=newsletter", Singular.installReferrer)
    }

    /** The Play Store's referrer service: answers the referrer of the app's install. */
    private class PlayStoreReferrer(private val referrer: String) : Binder() {
        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            data.enforceInterface("com.google.android.finsky.externalreferrer.IGetInstallReferrerService")
            reply!!.writeNoException()
            reply.writeBundle(Bundle().apply { putString("install_referrer", referrer) })
            return true
        }
    }
}
