/*
 * Runs the IAPV4 jobs on Google Play through Store. Store gives each test a fresh server and a
 * freshly reset Play shadow, and signs a guest in. Each test calls Store.connect before any
 * product, purchase, restore or finish call. Play.paying decides whether a billing flow ends
 * canceled or with a signed purchase kept in Play.owned. Finishing consumes that purchase, and
 * restore lists whatever Play still owns. Because SDK objects outlive a test method, one test
 * clears the product list the SDK kept from an earlier method.
 */
package com.galvivo.iapv4

import com.daldavel.ootpbbgo24.android.google.global.normal.AppProcess
import com.galvivo.IAPV4
import com.galvivo.IAPV4.IAPV4Type
import com.galvivo.IAPV4.IAPV4Type.GOOGLE_PLAYSTORE
import com.galvivo.IAPV4.IAPV4Type.HIVE_LEBI
import com.galvivo.ResultAPI
import com.galvivo.authv4.Game
import com.galvivo.iapv4.google.PlayStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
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
    fun marketConnectGivesTheAppsMarketsAndTheServersSelectionPageSetsThePlayersPick() {
        // Both markets are listed, so connect returns both but selects neither until the player
        // picks one.
        val activity = Store.open(server, GOOGLE_PLAYSTORE.value, HIVE_LEBI.value)
        val (result, markets) = Store.connect()
        assertTrue(result.toString(), result.isSuccess)
        assertEquals(setOf(GOOGLE_PLAYSTORE, HIVE_LEBI), markets!!.toSet())
        assertEquals(IAPV4Type.NOT_SELECTED, IAPV4.getSelectedMarket())
        // The player has not picked one yet: the selection page opens, and its answer picks Lebi.
        var picked: Pair<ResultAPI, List<IAPV4Type>?>? = null
        // The listener's answer is stored in picked rather than through Game.answer, because the
        // page has to be answered before the callback can come.
        IAPV4.showMarketSelection(object : IAPV4.IAPV4MarketInfoListener {
            override fun onIAPV4MarketInfo(result: ResultAPI, iapV4TypeList: ArrayList<IAPV4Type>?) { picked = result to iapV4TypeList }
        })
        // shownDialog returns an inner object of IAPWebViewDialog; its outer-instance field this$0
        // is read by reflection to reach the page and its WebView.
        val page = Game.shownDialog(activity).let { it.javaClass.getDeclaredField("this$0").apply { isAccessible = true }.get(it) as IAPWebViewDialog }
        // Passing the c2s URL to the WebView client plays the page's answer; result=lebi should
        // select HIVE_LEBI.
        shadowOf(page.mWebView).webViewClient.shouldOverrideUrlLoading(page.mWebView, "c2s://marketSelectResult?result=lebi")
        AppProcess.await { picked != null }
        assertEquals(ResultAPI.SUCCESS to listOf(HIVE_LEBI), picked!!.first.errorCode to picked!!.second)
        assertEquals(HIVE_LEBI, IAPV4.getSelectedMarket())
    }

    @Test
    fun aPromotedPurchaseIsHandedOutOnce() {
        Store.open(server)
        Store.connect()
        // gem100 is marked as a promoted purchase; the first check should hand it out and the
        // second find nothing, giving RESTORE_NOT_OWNED and a null pid.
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
        // Both sources agree on the price: the server lists gem100 at 1.99, and Play.sell's
        // 1_990_000 micros divided by 1e6 is 1.99.
        assertEquals(listOf("gem100" to 1.99), products!!.map { it.marketPid to it.price })
        val (subsResult, subs) = Store.products(subscription = true)
        assertTrue(subsResult.toString(), subsResult.isSuccess)
        assertEquals(listOf("vip" to 4.99), subs!!.map { it.marketPid to it.price })
    }

    @Test
    fun aPurchaseNobodyPaysEndsCanceledWithNothingToRestoreOrFinish() {
        Store.open(server)
        Store.connect()
        // Product details for both kinds are loaded first, so the purchase and the subscription
        // update get to the billing flow.
        Store.products()
        Store.products(subscription = true)
        // Play.paying is false, so the real launchBillingFlow runs and the purchase should end
        // canceled with a null receipt.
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
        // Play.owned is still empty, so every finish, single or multiple, should give NOT_OWNED.
        assertEquals(ResultAPI.NOT_OWNED, Store.finish("gem100").errorCode)
        assertEquals(listOf(ResultAPI.NOT_OWNED, ResultAPI.NOT_OWNED), multiFinish("gem100", "vip"))
    }

    @Test
    fun aPaidPurchaseIsVerifiedByTheServerAndRestoredUntilItIsFinished() {
        Store.open(server)
        Store.connect()
        Store.products()
        Play.paying = true
        val (result, receipt) = Store.purchase("gem100")
        assertTrue(result.toString(), result.isSuccess)
        assertEquals("gem100", receipt!!.product.marketPid)
        // The server's verification can land after the purchase callback, so the test waits for
        // it.
        AppProcess.await { server.iap().verified().isNotEmpty() }
        assertEquals("gem100", server.iap().verified().single()["productId"].asString)
        // Not finished yet, the purchase is restored; finishing consumes it.
        assertEquals(listOf("gem100"), Store.restore().second!!.map { it.product.marketPid })
        // Finishing consumes the purchase, and consumeAsync removes it from Play.owned by its
        // token, so the next restore finds nothing.
        assertTrue(Store.finish("gem100").isSuccess)
        assertEquals(ResultAPI.Code.IAPV4NothingToRestore, Store.restore().first.code)
        // A second paid gem100 is finished through transactionMultiFinish this time, which gives
        // one SUCCESS for its one pid.
        assertTrue(Store.purchase("gem100").first.isSuccess)
        assertEquals(listOf(ResultAPI.SUCCESS), multiFinish("gem100"))
        assertEquals(ResultAPI.Code.IAPV4NothingToRestore, Store.restore().first.code)
    }

    @Test
    fun anOwnedSubscriptionIsRestoredBeforeItsProductsAreLoaded() {
        Store.open(server)
        Store.connect()
        // The SDK's objects outlive a test method, and with them the products an earlier method loaded.
        PlayStore.clearProductList()
        // queryPurchasesAsync returns this purchase only because the catalog lists vip with the
        // subs type.
        Play.own("vip")
        val (result, receipts) = Store.restore(subscription = true)
        assertTrue(result.toString(), result.isSuccess)
        assertEquals(listOf("vip"), receipts!!.map { it.product.marketPid })
    }

    /**
     * The result codes come back in the order of resultList.
     */
    private fun multiFinish(vararg pids: String) = Game.answer<List<Int>> { done ->
        IAPV4.transactionMultiFinish(arrayListOf(*pids), object : IAPV4.IAPV4TransactionMultiFinishListener {
            override fun onIAPV4TransactionMultiFinish(resultList: ArrayList<ResultAPI>, marketPidList: ArrayList<String>) = done(resultList.map { it.errorCode })
        })
    }
}
