/*
 * Checks which markets marketConnect gives for the markets the server lists for the app and the
 * store apps on the device. Store.open seeds the server and Play, and signs a guest in.
 * Play.install runs only when play is true. The ONESTORE test follows the store client's download
 * intent through ProxyActivity to a browser page. The HIVE_LEBI test sets a member's balance on
 * the server and reads it back through getBalanceInfo.
 */
package com.galvivo.iapv4

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import com.daldavel.ootpbbgo24.android.google.global.normal.AppProcess
import com.galvivo.IAPV4
import com.galvivo.IAPV4.IAPV4Type
import com.galvivo.IAPV4.IAPV4Type.HIVE_LEBI
import com.galvivo.IAPV4.IAPV4Type.ONESTORE
import com.galvivo.ResultAPI
import com.galvivo.authv4.Game
import com.lanrania.sdk.iap.ProxyActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.server.Server

/** Which market marketConnect gives: what the server offers for the device and the store apps it has, and the Lebi market's balance. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Play::class])
class IAPV4MarketTest {
    private val server = Server().start()

    @After
    fun stopServer() = server.stop()

    @Test
    fun withoutPlayOnTheDeviceTheServerOffersNoMarketToConnect() {
        // With play false, Store.open skips Play.install, so the com.android.vending package is
        // absent; connect should fail with a null list and leave nothing selected.
        Store.open(server, play = false)
        val (result, markets) = Store.connect()
        assertEquals(ResultAPI.Code.IAPV4FailMarketConnect to null, result.code to markets)
        assertEquals(IAPV4Type.NOT_SELECTED, IAPV4.getSelectedMarket())
    }

    @Test
    fun withoutItsStoreAppOneStoreDoesNotConnectAndItsClientOpensTheStoresDownloadPage() {
        // Only ONESTORE is listed for the app, and the device has no store app for it.
        val activity = Store.open(server, ONESTORE.value)
        assertEquals(ResultAPI.Code.IAPV4FailMarketConnect, Store.connect().first.code)
        // The store client answers 11 (install the store app): its download flow opens the store's page in the browser.
        var download: Intent? = null
        // Each poll drains the started activities until one has action_download; when the queue
        // runs dry, firstOrNull gives null and await polls again.
        AppProcess.await { download = generateSequence { shadowOf(activity).nextStartedActivity }.firstOrNull { it.action == "action_download" }; download != null }
        val browser = ComponentName("org.browser", "org.browser.Main")
        // Registers a browser activity for https VIEW intents so that the page intent
        // ProxyActivity starts can resolve.
        shadowOf(activity.packageManager).addActivityIfNotPresent(browser)
        shadowOf(activity.packageManager).addIntentFilterForActivity(browser,
            IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https") })
        // The download intent is fed into ProxyActivity, and the page it starts is checked.
        val proxy = Robolectric.buildActivity(ProxyActivity::class.java, download).setup().get()
        assertEquals("https://www.lanrania.com/store/download", shadowOf(proxy).nextStartedActivity.dataString)
    }

    @Test
    fun lebiBalanceIsTheMembersBalanceOnTheServer() {
        Store.open(server, HIVE_LEBI.value)
        assertEquals(listOf(HIVE_LEBI), Store.connect().second)
        // The uid set here must match the one given to setLebi, so the 500 on the server comes
        // back as the balance.
        IAPV4.setUid("7001")
        server.iap().setLebi(Store.APP, "7001", 500)
        val (result, balance) = Game.answer<Pair<ResultAPI, Int>> { done ->
            IAPV4.getBalanceInfo(object : IAPV4.IAPV4BalanceInfoListener {
                override fun onIAPV4Balance(result: ResultAPI, balance: Int) = done(result to balance)
            })
        }
        assertTrue(result.toString(), result.isSuccess)
        assertEquals(500, balance)
        // Store.open adds gem100 to every market it is given, so the Lebi market lists it too.
        assertEquals(listOf("gem100"), Store.products().second!!.map { it.marketPid })
    }
}
