package com.galvivo.iapv4

import com.galvivo.IAPV4
import com.galvivo.IAPV4.IAPV4Type
import com.galvivo.IAPV4.IAPV4Type.HIVE_LEBI
import com.galvivo.ResultAPI
import com.galvivo.authv4.Game
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.server.Server

/** Which market marketConnect gives: what the server offers for the device, and the Lebi market's balance. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Play::class])
class IAPV4MarketTest {
    private val server = Server().start()

    @After
    fun stopServer() = server.stop()

    @Test
    fun withoutPlayOnTheDeviceTheServerOffersNoMarketToConnect() {
        Store.open(server, play = false)
        val (result, markets) = Store.connect()
        assertEquals(ResultAPI.Code.IAPV4FailMarketConnect to null, result.code to markets)
        assertEquals(IAPV4Type.NOT_SELECTED, IAPV4.getSelectedMarket())
    }

    @Test
    fun lebiBalanceIsTheMembersBalanceOnTheServer() {
        Store.open(server, HIVE_LEBI.value)
        assertEquals(listOf(HIVE_LEBI), Store.connect().second)
        IAPV4.setUid("7001")
        server.iap().setLebi(Store.APP, "7001", 500)
        val (result, balance) = Game.answer<Pair<ResultAPI, Int>> { done ->
            IAPV4.getBalanceInfo(object : IAPV4.IAPV4BalanceInfoListener {
                override fun onIAPV4Balance(result: ResultAPI, balance: Int) = done(result to balance)
            })
        }
        assertTrue(result.toString(), result.isSuccess)
        assertEquals(500, balance)
        assertEquals(listOf("gem100"), Store.products().second!!.map { it.marketPid })
    }
}
