package com.galvivo.iapv4

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.daldavel.ootpbbgo24.android.google.global.normal.BuildConfig
import com.galvivo.AuthV4
import com.galvivo.AuthV4.ProviderType.GUEST
import com.galvivo.IAPV4
import com.galvivo.IAPV4.IAPV4Product
import com.galvivo.IAPV4.IAPV4Receipt
import com.galvivo.IAPV4.IAPV4Type
import com.galvivo.ResultAPI
import com.galvivo.authv4.Game
import standin.server.Server

/** What the IAP tests do as the game: an app that sells on Google Play, a signed-in guest, and the public IAPV4 API. */
internal object Store {
    const val APP = BuildConfig.APPLICATION_ID

    /**
     * The app sells gem100 (1.99 USD; game pid "gems", in its IAP v2 shop MAIN) and the subscription vip
     * (4.99 USD) on the markets given (Google Play by default), with the same products in its Play console;
     * the device has Play unless play is false. Boots and signs a guest in.
     */
    fun open(server: Server, vararg markets: Int = intArrayOf(IAPV4Type.GOOGLE_PLAYSTORE.value), play: Boolean = true): Activity {
        server.iap().apply {
            setMarkets(APP, *markets.toTypedArray())
            for (market in markets) {
                addProduct(APP, market, false, "gem100", "gems", 1.99, "USD", "100 gems")
                addProduct(APP, market, true, "vip", "vip", 4.99, "USD", "VIP")
            }
            setKey(APP, 2, Play.key)
            setShop(APP, "MAIN", "gems")
        }
        BillingClient.catalog.clear()
        Play.owned.clear()
        Play.sell("gem100", 1_990_000, "USD")
        Play.sell("vip", 4_990_000, "USD", subscription = true)
        Play.paying = false
        val activity = Game.boot(server.url())
        if (play) Play.install()
        // The SDK's objects outlive a test method, and with them an earlier method's session.
        if (AuthV4.getPlayerInfo() != null) Game.signOut()
        check(Game.signIn(GUEST).first.isSuccess)
        return activity
    }

    fun connect() = Game.answer<Pair<ResultAPI, List<IAPV4Type>?>> { done ->
        IAPV4.marketConnect(object : IAPV4.IAPV4MarketInfoListener {
            override fun onIAPV4MarketInfo(result: ResultAPI, iapV4TypeList: ArrayList<IAPV4Type>?) = done(result to iapV4TypeList)
        })
    }

    fun products(subscription: Boolean = false) = Game.answer<Pair<ResultAPI, List<IAPV4Product>?>> { done ->
        val listener = object : IAPV4.IAPV4ProductInfoListener {
            override fun onIAPV4ProductInfo(result: ResultAPI, iapV4ProductList: ArrayList<IAPV4Product>?, balance: Int) = done(result to iapV4ProductList)
        }
        if (subscription) IAPV4.getSubscriptionProductInfo(listener) else IAPV4.getProductInfo(listener)
    }

    fun purchase(pid: String) = Game.answer<Pair<ResultAPI, IAPV4Receipt?>> { done ->
        IAPV4.purchase(pid, "info", object : IAPV4.IAPV4PurchaseListener {
            override fun onIAPV4Purchase(result: ResultAPI, iapV4Receipt: IAPV4Receipt?) = done(result to iapV4Receipt)
        })
    }

    fun restore(subscription: Boolean = false) = Game.answer<Pair<ResultAPI, List<IAPV4Receipt>?>> { done ->
        val listener = object : IAPV4.IAPV4RestoreListener {
            override fun onIAPV4Restore(result: ResultAPI, iapv4ReceiptList: ArrayList<IAPV4Receipt>?) = done(result to iapv4ReceiptList)
        }
        if (subscription) IAPV4.restoreSubscription(listener) else IAPV4.restore(listener)
    }

    fun finish(pid: String) = Game.answer<ResultAPI> { done ->
        IAPV4.transactionFinish(pid, object : IAPV4.IAPV4TransactionFinishListener {
            override fun onIAPV4TransactionFinish(result: ResultAPI, marketPid: String) = done(result)
        })
    }
}
