package com.galvivo.iapv4

import com.daldavel.ootpbbgo24.android.google.global.normal.AppProcess
import com.galvivo.IAPV4
import com.galvivo.IAPV4.IAPV4Type
import com.galvivo.IAPV4.IAPV4Type.GOOGLE_PLAYSTORE
import com.galvivo.IAPV4.IAPV4Type.ONESTORE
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

/** The IAPV4 jobs on Google Play: each method boots the app against a server of its own and signs a guest in. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Play::class])
class IAPV4Test {
    private val server = Server().start()

    @After
    fun stopServer() = server.stop()

    @Test
    fun marketConnectSelectsTheServersMarketTheDeviceCanPayThrough() {
        // The app also sells on OneStore, which this device does not have.
        Store.open(server, GOOGLE_PLAYSTORE.value, ONESTORE.value)
        val (result, markets) = Store.connect()
        assertTrue(result.toString(), result.isSuccess)
        assertEquals(listOf(GOOGLE_PLAYSTORE), markets)
        assertEquals(GOOGLE_PLAYSTORE, IAPV4.getSelectedMarket())
        // With one market and no selection page, the selection answers with the market at once.
        val selection = Game.answer<Pair<ResultAPI, List<IAPV4Type>?>> { done ->
            IAPV4.showMarketSelection(object : IAPV4.IAPV4MarketInfoListener {
                override fun onIAPV4MarketInfo(result: ResultAPI, iapV4TypeList: ArrayList<IAPV4Type>?) = done(result to iapV4TypeList)
            })
        }
        assertEquals(ResultAPI.SUCCESS to listOf(GOOGLE_PLAYSTORE), selection.first.errorCode to selection.second)
    }

    @Test
    fun aPromotedPurchaseIsHandedOutOnce() {
        Store.open(server)
        Store.connect()
        IAPV4.setPromotePurchaseMarketPid("gem100")
        val check = { Game.answer<Pair<ResultAPI, String?>> { done ->
            IAPV4.checkPromotePurchase(object : IAPV4.IAPV4CheckPromotePurchaseListener {
                override fun onIAPV4CheckPromotePurchase(result: ResultAPI, marketPid: String?) = done(result to marketPid)
            })
        } }
        assertEquals(ResultAPI.SUCCESS to "gem100", check().let { it.first.errorCode to it.second })
        assertEquals(ResultAPI.RESTORE_NOT_OWNED to null, check().let { it.first.errorCode to it.second })
    }

    @Test
    fun productsAreTheStoresCatalogAsTheServerSellsIt() {
        Store.open(server)
        Store.connect()
        val (result, products) = Store.products()
        assertTrue(result.toString(), result.isSuccess)
        assertEquals(listOf("gem100" to 1.99), products!!.map { it.marketPid to it.price })
        val (subsResult, subs) = Store.products(subscription = true)
        assertTrue(subsResult.toString(), subsResult.isSuccess)
        assertEquals(listOf("vip"), subs!!.map { it.marketPid })
    }

    @Test
    fun aPurchaseNobodyPaysEndsCanceledWithNothingToRestoreOrFinish() {
        Store.open(server)
        Store.connect()
        Store.products()
        Store.products(subscription = true)
        val (result, receipt) = Store.purchase("gem100")
        assertEquals(ResultAPI.Code.IAPV4CancelPayment to null, result.code to receipt)
        val update = Game.answer<ResultAPI> { done ->
            IAPV4.purchaseSubscriptionUpdate("vip", null, null, object : IAPV4.IAPV4PurchaseListener {
                override fun onIAPV4Purchase(result: ResultAPI, iapV4Receipt: IAPV4.IAPV4Receipt?) = done(result)
            })
        }
        assertEquals(ResultAPI.Code.IAPV4CancelPayment, update.code)
        assertEquals(ResultAPI.Code.IAPV4NothingToRestore, Store.restore().first.code)
        assertEquals(ResultAPI.Code.IAPV4NothingToRestore, Store.restore(subscription = true).first.code)
        assertEquals(ResultAPI.NOT_OWNED, Store.finish("gem100").errorCode)
        val multi = Game.answer<List<Int>> { done ->
            IAPV4.transactionMultiFinish(arrayListOf("gem100", "vip"), object : IAPV4.IAPV4TransactionMultiFinishListener {
                override fun onIAPV4TransactionMultiFinish(resultList: ArrayList<ResultAPI>, marketPidList: ArrayList<String>) = done(resultList.map { it.errorCode })
            })
        }
        assertEquals(listOf(ResultAPI.NOT_OWNED, ResultAPI.NOT_OWNED), multi)
    }

    @Test
    fun aPaidPurchaseGivesTheReceiptTheServerVerified() {
        Store.open(server)
        Store.connect()
        Store.products()
        Play.paying = true
        val (result, receipt) = Store.purchase("gem100")
        assertTrue(result.toString(), result.isSuccess)
        assertEquals("gem100", receipt!!.product.marketPid)
        AppProcess.await { server.iap().verified().isNotEmpty() }
        assertEquals("gem100", server.iap().verified().single()["productId"].asString)
    }
}
