/*
 * These are Robolectric tests that make the engine's C2SModule calls and read the results the
 * engine receives through Engine. The companion object starts one server for the class. It gives
 * the server a country, a market with one consumable product and two promotion views, and it also
 * registers that product with the Play shadow; stopServer shuts the server down after the last
 * test. Each test begins with Engine.boot, which waits for initialization only on the process's
 * first boot.
 */
package com.daldavel.module

import android.app.AlarmManager
import android.os.SystemClock
import com.android.billingclient.api.BillingClient
import com.daldavel.module.mercury.Mercury
import com.daldavel.ootpbbgo24.android.google.global.normal.AppProcess
import com.galvivo.auth.V1
import com.galvivo.iapv4.Play
import com.galvivo.iapv4.Store
import com.galvivo.promotion.Promo
import com.galvivo.promotion.PromotionImpl
import org.json.JSONArray
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import standin.server.Server

/**
 * The engine's jobs through the bridge it starts: each method boots the app, calls the bridge as the engine does and
 * reads the results that reach the engine. The methods share one server, as the SDK's objects outlive a method.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Play::class])
class EngineBridgeTest {
    companion object {
        private val server = Server().start().apply {
            setCountry("KR")
            iap().setMarkets(Store.APP, 2)
            // The 1_990_000 given to Play.sell below is this price of 1.99 multiplied by a
            // million.
            iap().addProduct(Store.APP, 2, false, "gem100", "gems", 1.99, "USD", "100 gems")
            promotion().addView("banner_detail", "", 7)
            // Dividing currentTimeMillis by 1000 and subtracting 60 gives a time in seconds one
            // minute in the past.
            promotion().addView("news", "", 1).badge("new", System.currentTimeMillis() / 1000 - 60, 3600)
        }

        init {
            BillingClient.catalog.clear()
            Play.sell("gem100", 1_990_000, "USD")
        }

        @JvmStatic
        @AfterClass
        fun stopServer() = server.stop()
    }

    /** Logs a guest in through the hub, as the engine does; returns the login's result. */
    private fun guestLogin(): Pair<JSONObject?, Int> {
        // Success here only means the hub accepted the call; the login's own result arrives later
        // and is read by Engine.result.
        assertEquals(C2SModuleError.Code.Success, C2SModuleSns.Login("""{"type":"guest"}""").code)
        return Engine.result(C2SModuleApi.SnsLogin)
    }

    @Test
    fun theCountryCodeIsTheServers() {
        Engine.boot(server)
        assertEquals("KR", C2SModuleSocial.GetHiveCountryCode())
    }

    @Test
    fun theHubLogsAGuestInKeepsItsSessionAndLogsItOut() {
        Engine.boot(server)
        val (login, code) = guestLogin()
        assertEquals(0, code)
        val token = login!!.getString("sessionToken")
        assertTrue(login.getString("vid").isNotEmpty())
        // The login itself produces a session result, which is read here before Session is ever
        // called.
        assertEquals(token, Engine.result(C2SModuleApi.SnsSession).first!!.getString("sessionToken"))

        C2SModuleSns.Session("{}")
        assertEquals(token, Engine.result(C2SModuleApi.SnsSession).first!!.getString("sessionToken"))

        // The user closes the page that asks which account to keep.
        C2SModuleSns.Login("""{"type":"select","currentVidData":{"vid":"1"},"usedVidData":{"vid":"2"}}""")
        V1.webView()
        ShadowDialog.getLatestDialog().dismiss()
        // Closing the page ends this select login with InvalidArg rather than a success.
        assertEquals(C2SModuleError.Code.InvalidArg.value, Engine.result(C2SModuleApi.SnsLogin).second)

        C2SModuleSns.Logout("{}")
        assertEquals(0, Engine.result(C2SModuleApi.SnsLogout).second)
    }

    @Test
    fun inappV4ConnectsToTheMarketAndListsItsItems() {
        Play.install()
        Engine.boot(server)
        guestLogin()
        C2SModuleInappV4.MarketConnect("{}")
        val (market, code) = Engine.result(C2SModuleApi.InappV4MarketConnect)
        assertEquals(0, code)
        // The market list must hold exactly the one market, as a JSON array.
        assertEquals("""["google_playstore"]""", market!!.getJSONArray("marketList").toString())

        C2SModuleInappV4.ItemInfo("""{"type":"consumable"}""")
        val (items, itemsCode) = Engine.result(C2SModuleApi.InappV4ItemInfo)
        assertEquals(0, itemsCode)
        assertEquals("gem100", items!!.getJSONArray("productList").getJSONObject(0).getString("marketPid"))
    }

    @Test
    fun pushDescribesItsSettingsAndRegistersALocalPush() {
        Engine.boot(server)
        C2SModulePush.Description("""{"usePush":true,"useNotice":true,"useNight":false}""")
        val (description, code) = Engine.result(C2SModuleApi.PushDescription)
        assertEquals(0, code)
        // Both flags are checked in one assertion by comparing pairs.
        assertEquals(true to false, description!!.getBoolean("useNotice") to description.getBoolean("useNight"))
        assertTrue(description.getString("pushToken").isNotEmpty())

        C2SModulePush.Register("""{"pushId":7,"after":60,"title":"Energy","message":"Full again"}""")
        val (registered, registerCode) = Engine.result(C2SModuleApi.PushRegister)
        assertEquals(0, registerCode)
        assertEquals(7, registered!!.getInt("pushId"))
        val alarms = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager::class.java))
        // The alarm may appear only after the result, so the test waits for it before reading it.
        AppProcess.await { alarms.scheduledAlarms.isNotEmpty() }
        // The push was registered with after 60, which shows up as an alarm 60 000 ms past the
        // elapsed-realtime clock.
        assertEquals(60_000L, alarms.scheduledAlarms.single().triggerAtTime - SystemClock.elapsedRealtime())

        // An engine may hand the ids over as floats.
        C2SModulePush.Unregister(C2SModuleArgument().apply { put("pushId", arrayOf<Any>(7f)) })
        // The float 7f comes back to the engine as the integer 7.
        assertEquals(7, Engine.result(C2SModuleApi.PushUnregister).first!!.getJSONArray("pushId").getInt(0))
    }

    @Test
    fun hivePromotionShowsABannerAndGivesTheBadges() {
        val game = Engine.boot(server)
        guestLogin()
        assertEquals(C2SModuleError.Code.Success, C2SModuleHivePromotion.Show("""{"type":"banner"}""").code)
        Promo.openUi(game)
        Promo.shownPage()
        // The open state arrives only after the page is shown, so Promo.shownPage comes first.
        assertEquals("open", Engine.result(C2SModuleApi.HivePromotionShow).first!!.getString("state"))
        PromotionImpl.mPromotionDialog!!.onBackPressed()
        // Pressing back on the dialog sends a second result with the state close.
        assertEquals("close", Engine.result(C2SModuleApi.HivePromotionShow).first!!.getString("state"))

        C2SModuleHivePromotion.Info("""{"type":"badge"}""")
        val (info, code) = Engine.result(C2SModuleApi.HivePromotionInfo)
        assertEquals(0, code)
        val badge = JSONArray(info!!.getString("data")).getJSONObject(0)
        // The badge target comes back as NEWS even though the view was added as news.
        assertEquals("NEWS" to "new", badge.getString("target") to badge.getString("badgeType"))

        // The engine's Mercury asks for a custom view the server has not.
        var mercury: Int? = null
        // The callback stores its first argument, and the test waits until it has run.
        Mercury(game).mercuryGetCustomViewInfo("", Mercury.MERCURY_SHOW_CUSTOM_VIEW_BASE + 42) { result, _ -> mercury = result }
        AppProcess.await { mercury != null }
        assertEquals(Mercury.MERCURY_FAILED, mercury)
    }
}
