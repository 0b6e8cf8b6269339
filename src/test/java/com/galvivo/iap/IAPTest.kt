package com.galvivo.iap

import com.galvivo.IAP
import com.galvivo.IAP.IAPReceipt
import com.galvivo.IAP.IAPShop
import com.galvivo.IAP.IAPType
import com.galvivo.ResultAPI
import com.galvivo.authv4.Game
import com.galvivo.iapv4.Play
import com.galvivo.iapv4.Store
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.server.Server

/** The IAP v2 jobs on Google Play, from the start through the public IAP API. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Play::class])
class IAPTest {
    /**
     * Each test instance starts its own server, and stopServer shuts it down after the test.
     */
    private val server = Server().start()

    @After
    fun stopServer() = server.stop()

    @Test
    fun initializeSelectsTheMarketTheShopListsWhatTheServerSellsAndOnlyPaidPurchasesAreHandedOut() {
        // With no markets passed, Store.open lists only Google Play, so initialize should report
        // that single market.
        Store.open(server)
        val (result, markets) = Game.answer<Pair<ResultAPI, List<IAPType>?>> { done ->
            IAP.initialize(object : IAP.IAPMarketInfoListener {
                override fun onIAPMarketInfo(result: ResultAPI, iapTypeList: ArrayList<IAPType>?) = done(result to iapTypeList)
            })
        }
        assertTrue(result.toString(), result.isSuccess)
        assertEquals(listOf(IAPType.GOOGLE_PLAYSTORE), markets)
        // getSelectedMarket gives the market's int value, so the expected side is
        // IAPType.GOOGLE_PLAYSTORE.value.
        assertEquals(IAPType.GOOGLE_PLAYSTORE.value, IAP.getSelectedMarket())

        val (shopResult, shop) = Game.answer<Pair<ResultAPI, IAPShop?>> { done ->
            IAP.getShopInfo("main", object : IAP.IAPShopInfoListener {
                override fun onIAPShopInfo(result: ResultAPI, iapShop: IAPShop?, balance: Int) = done(result to iapShop)
            })
        }
        assertTrue(shopResult.toString(), shopResult.isSuccess)
        // Store.open registers shop MAIN with one product, so the shop should map game pid gems to
        // market pid gem100.
        assertEquals(listOf("gems" to "gem100"), shop!!.productList!!.map { it.gamePid to it.marketPid })

        // Store.open leaves Play.paying false, so the shadow runs the real launchBillingFlow and
        // the purchase ends canceled; with nothing owned, restore gives RESTORE_NOT_OWNED and an
        // empty list.
        assertEquals(ResultAPI.Code.IAPCancelPayment, purchase().first.code)
        assertEquals(ResultAPI.RESTORE_NOT_OWNED to listOf<IAPReceipt>(), restore().let { it.first.errorCode to it.second })

        // Paid, the purchase is verified by the server, which hands the product out.
        Play.paying = true
        // Once Play.paying is set, the shadow's flow ends with a purchase signed with the key the
        // server holds for the app.
        val (paid, receipt) = purchase()
        assertTrue(paid.toString(), paid.isSuccess)
        // single() also checks that exactly one receipt has reached the server so far.
        assertEquals("gems" to "gem100", receipt.product!!.gamePid to server.iap().verified().single()["productId"].asString)
        // One that Play still holds unfinished is restored through the server.
        Play.own("gem100")
        // Play.own adds a signed, unconsumed gem100 straight to Play.owned, without running a
        // billing flow.
        val (restored, receipts) = restore()
        assertTrue(restored.toString(), restored.isSuccess)
        assertEquals(listOf("gems"), receipts.map { it.product!!.gamePid })
        // The count of 2 is one receipt from the paid purchase plus one from the restore.
        assertEquals(2, server.iap().verified().size)
    }

    /**
     * IAP.purchase takes the game pid gems, not the market pid gem100.
     */
    private fun purchase() = Game.answer<Pair<ResultAPI, IAPReceipt>> { done ->
        IAP.purchase("gems", "info", object : IAP.IAPPurchaseReceiptListener {
            override fun onIAPPurchaseReceipt(result: ResultAPI, iapReceipt: IAPReceipt) = done(result to iapReceipt)
        })
    }

    private fun restore() = Game.answer<Pair<ResultAPI, List<IAPReceipt>>> { done ->
        IAP.restoreReceipt(object : IAP.IAPRestoreReceiptListener {
            override fun onIAPRestoreReceipt(result: ResultAPI, receiptList: ArrayList<IAPReceipt>) = done(result to receiptList)
        })
    }
}
