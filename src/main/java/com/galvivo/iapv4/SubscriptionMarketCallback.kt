/*
 * Finishes in-app purchase market setup. It takes the subscription market reply and requests the
 * consumable market list, and once both succeed it picks a selected market. It then copies each
 * subscription market's product ids onto the matching consumable entry and connects each supported
 * store object. Every store reports to one shared listener that counts replies; once the count
 * equals the number of consumable entries, it posts one combined result to the caller on the
 * handler. Along the way it writes the shared IAPV4Impl state isMarketConnecting, selectedMarket,
 * marketSelectUrl, isInitialized and markets.
 */
package com.galvivo.iapv4

import android.os.Handler
import com.prilerex.hiveprotocol.iapv4.Market
import com.galvivo.IAPV4.IAPV4MarketInfoListener
import com.galvivo.IAPV4.IAPV4Type
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Property
import com.galvivo.iapv4.IAPV4Impl.IAPV4Market
import com.galvivo.iapv4.IAPV4Impl.isInitialized
import com.galvivo.iapv4.IAPV4Impl.isMarketConnecting
import com.galvivo.iapv4.IAPV4Impl.marketSelectUrl
import com.galvivo.iapv4.IAPV4Impl.markets
import com.galvivo.iapv4.IAPV4Impl.selectedMarket
import com.galvivo.iapv4.amazon.Amazon
import com.galvivo.iapv4.facebook.FBCloudGame
import com.galvivo.iapv4.google.PlayStore
import com.galvivo.iapv4.huawei.Huawei
import com.galvivo.iapv4.lebi.LebiStore
import com.galvivo.iapv4.onestore.OneStore
import com.galvivo.iapv4.onestoreapi4.OneStoreApi4
import com.galvivo.iapv4.oppo.OppoStore
import com.galvivo.iapv4.samsung.GalaxyStore
import com.galvivo.iapv4.vivo.VivoStore
import com.galvivo.iapv4.xiaomi.XiaomiStore

/**
 * Called as a function with the subscription request's outcome. Final results go to the caller's
 * listener through the handler, while a OneStore sign-in failure goes to the listener directly
 * from the reply's thread.
 */
internal class SubscriptionMarketCallback(
    private val handler: Handler,
    private val listener: IAPV4MarketInfoListener
) : (ResultAPI, Market, ArrayList<IAPV4Market>?, String?) -> Unit {
    override fun invoke(
        subscriptionResultApi: ResultAPI,
        subscriptionMarket: Market,
        subscriptionMarketList: ArrayList<IAPV4Market>?,
        s: String?
    ) {
        // The consumable request starts only after the subscription reply has arrived, so both
        // lists are available in this callback. Its s parameter shadows the outer s.
        IAPV4Network.market("consumable") { consumableResultApi, market, list, s ->
            LoggerImpl.i("[HiveIAP] onRequestNetworkTaskListener REQUEST_MARKET")
            // Cleared as soon as the reply arrives, whether or not it succeeded.
            isMarketConnecting = false
            // Both replies must report success and carry a non-null list; otherwise the final else
            // branch reports a single failure.
            if (market.response.isSuccess() && list != null && subscriptionMarket.response.isSuccess() && subscriptionMarketList != null) {
                if (list.size == 1) {
                    LoggerImpl.i("[HiveIAP] Market list length: 1")
                    // With exactly one consumable market, that market is selected without reading
                    // the property.
                    selectedMarket = list[0].iapType.value
                } else {
                    // This local string shadows the market parameter and holds the configured
                    // market id as text.
                    val market = Property.INSTANCE.getValue("iapv4.selected_market")
                    var marketId: Int
                    // A missing, blank or non-numeric property gives 0; for example "3" gives 3,
                    // and "abc" gives 0 through getOrDefault.
                    marketId = if (market.isNullOrBlank()) {
                        0
                    } else {
                        runCatching {
                            market.toInt()
                        }.getOrDefault(0)
                    }
                    // Each entry that does not match resets selectedMarket to 0 until a match
                    // breaks the loop. For example, types [1, 3] with property 3 set 0 on the
                    // first entry and 3 on the second. An empty list skips the loop and keeps the
                    // previous value.
                    for (responseMarket in list) {
                        if (responseMarket.iapType.value == marketId) {
                            selectedMarket = marketId
                            LoggerImpl.d("[HiveIAP] match with selected market property.")
                            break
                        } else {
                            selectedMarket = 0
                        }
                    }
                    if (selectedMarket == 0) {
                        LoggerImpl.d("[HiveIAP] mismatch between response market ids and selected market property.")
                    }
                }
                LoggerImpl.i("[HiveIAP] selectedMarket: $selectedMarket")
                // Taken from the consumable reply, not the subscription one.
                marketSelectUrl = s
                LoggerImpl.i("[HiveIAP] marketSelectUrl: $marketSelectUrl")
                // Connect for Each Market
                val onMarketListener = object : IAPV4MarketInfoListener {
                    var initializedMarketCount: Int = 0
                    // Holds the first type of each successful reply in arrival order, which is the
                    // order reported to the caller.
                    var marketIds: ArrayList<IAPV4Type> = ArrayList()

                    // Synchronized on this object so that counter increments and list additions
                    // from concurrent market replies do not interleave.
                    @Synchronized
                    override fun onIAPV4MarketInfo(
                        result: ResultAPI,
                        iapV4TypeList: ArrayList<IAPV4Type>?
                    ) {
                        LoggerImpl.i("[HiveIAP] onMarketListener: $result, market: $iapV4TypeList")
                        // Every reply counts, including failures and the immediate not-supported
                        // call below, so the total matches list.size once each connected entry has
                        // answered.
                        initializedMarketCount++
                        if (result.isSuccess) {
                            if (iapV4TypeList != null) {
                                // Only the first element is used; a successful reply with a null
                                // list is counted but adds nothing.
                                marketIds.add(iapV4TypeList[0])
                            }
                        }

                        // A OneStore sign-in failure goes straight to the caller without the
                        // handler. Because of the else-if, if this is the last reply the combined
                        // result is never posted. If it comes earlier, the caller can later also
                        // receive the combined result.
                        if (result.errorCode == ResultAPI.RESPONSE_FAIL && result.code == ResultAPI.Code.IAPV4OneStoreNeedSignIn) {
                            LoggerImpl.d("[HiveIAP] onMarketListener: initialize response: need Onestore SignIn")
                            listener.onIAPV4MarketInfo(
                                ResultAPI(
                                    ResultAPI.RESPONSE_FAIL,
                                    ResultAPI.Code.IAPV4OneStoreNeedSignIn,
                                    "[HiveIAP] ResponseMarket need Onestore login"
                                ), null
                            )
                        } else if (initializedMarketCount == list.size) {
                            // Runs on the handler after the last reply is counted; the outcome
                            // depends only on how many replies succeeded.
                            handler.post {
                                val resultMarketIds = ArrayList<IAPV4Type>(marketIds.size)
                                when (marketIds.size) {
                                    // No market connected successfully, so the instance is marked
                                    // uninitialized with a NETWORK result.
                                    0 -> {
                                        isInitialized = false
                                        LoggerImpl.d("[HiveIAP] onMarketListener: initialize response: market initialize error")
                                        listener.onIAPV4MarketInfo(
                                            ResultAPI(
                                                ResultAPI.NETWORK,
                                                ResultAPI.Code.IAPV4FailMarketConnect,
                                                "[HiveIAP] ResponseMarket market initialize error"
                                            ), null
                                        )
                                    }
                                    1 -> {
                                        // A single successful market overrides any selectedMarket
                                        // chosen from the property. For example, if property 3
                                        // matched but only type 1 connected, selectedMarket ends
                                        // as 1.
                                        selectedMarket = marketIds[0].value
                                        isInitialized = true
                                        resultMarketIds.add(0, marketIds[0])
                                        LoggerImpl.d("[HiveIAP] onMarketListener: initialize response: success, market: $selectedMarket")
                                        listener.onIAPV4MarketInfo(
                                            ResultAPI(
                                                ResultAPI.SUCCESS,
                                                ResultAPI.Code.Success,
                                                "success"
                                            ), resultMarketIds
                                        )
                                        // The log sender starts only after a successful
                                        // initialization.
                                        IAPV4LogSender.doWork()
                                    }
                                    else -> {
                                        // When several markets succeed, all are copied in arrival
                                        // order. selectedMarket keeps the value chosen from the
                                        // property, which can be 0 or a market that failed to
                                        // connect.
                                        var index = 0
                                        marketIds.forEach {
                                            resultMarketIds.add(index, it)
                                            index++
                                        }
                                        isInitialized = true
                                        LoggerImpl.d("[HiveIAP] onMarketListener: initialize response: success")
                                        listener.onIAPV4MarketInfo(
                                            ResultAPI(
                                                ResultAPI.SUCCESS,
                                                ResultAPI.Code.Success,
                                                "success"
                                            ), resultMarketIds
                                        )
                                        IAPV4LogSender.doWork()
                                    }
                                }
                            }
                        }
                    }
                }

                // An empty consumable list passes the success check above, so it is reported here
                // as a failure and no market is connected.
                if (list.isEmpty()) {
                    isInitialized = false
                    handler.post {
                        LoggerImpl.e("[HiveIAP] initialize : No response market data in IAP Server.")
                        listener.onIAPV4MarketInfo(
                            ResultAPI(
                                ResultAPI.RESPONSE_FAIL,
                                ResultAPI.Code.IAPV4FailMarketConnect,
                                "[HiveIAP] initialize : No response market data in IAP Server."
                            ), null
                        )
                    }
                } else {
                    // Before connecting, each entry gets the product ids of the subscription entry
                    // with the same type, so the store object sees both lists. If several entries
                    // match, the last one wins; if none match, the field stays unchanged.
                    list.forEach { responseOpenApiMarket ->
                        LoggerImpl.i("[HiveIAP] Market: $responseOpenApiMarket")
                        // add subscription market pid
                        subscriptionMarketList.forEach { subscriptionMarket ->
                            if (subscriptionMarket.iapType == responseOpenApiMarket.iapType) {
                                responseOpenApiMarket.marketSubscriptionPidList =
                                    subscriptionMarket.marketPidList
                            }
                        }

                        // Each supported type assigns this entry to its store object, registers it
                        // in markets under the type's value and calls marketConnect, whose reply
                        // reaches onMarketListener.
                        when (responseOpenApiMarket.iapType) {
                            IAPV4Type.GOOGLE_PLAYSTORE -> {
                                PlayStore.apply {
                                    this.market = responseOpenApiMarket
                                    markets[IAPV4Type.GOOGLE_PLAYSTORE.value] = this
                                    marketConnect(onMarketListener)
                                }
                            }
                            IAPV4Type.ONESTORE -> {
                                // receiptLevel 4 selects OneStoreApi4 and any other level selects
                                // OneStore; both are registered under the same ONESTORE key.
                                if (responseOpenApiMarket.receiptLevel == 4) {
                                    OneStoreApi4.apply {
                                        this.market = responseOpenApiMarket
                                        markets[IAPV4Type.ONESTORE.value] = this
                                        marketConnect(onMarketListener)
                                    }
                                } else {
                                    OneStore.apply {
                                        this.market = responseOpenApiMarket
                                        markets[IAPV4Type.ONESTORE.value] = this
                                        marketConnect(onMarketListener)
                                    }
                                }
                            }
                            IAPV4Type.SAMSUNG_GALAXYSTORE -> {
                                GalaxyStore.apply {
                                    this.market = responseOpenApiMarket
                                    markets[IAPV4Type.SAMSUNG_GALAXYSTORE.value] = this
                                    marketConnect(onMarketListener)
                                }
                            }
                            IAPV4Type.HUAWEI_APPGALLERY -> {
                                Huawei.apply {
                                    this.market = responseOpenApiMarket
                                    markets[IAPV4Type.HUAWEI_APPGALLERY.value] = this
                                    marketConnect(onMarketListener)
                                }
                            }
                            // This type is registered on the same Huawei object as
                            // HUAWEI_APPGALLERY and overwrites its market field, but marketConnect
                            // is not called. So this entry sends no reply to onMarketListener and
                            // does not advance initializedMarketCount.
                            IAPV4Type.HUAWEI_APPGALLERY_CHINA -> {
                                Huawei.apply {
                                    this.market = responseOpenApiMarket
                                    markets[IAPV4Type.HUAWEI_APPGALLERY_CHINA.value] = this
                                }
                            }
                            IAPV4Type.AMAZON_APPSTORE -> {
                                Amazon.apply {
                                    this.market = responseOpenApiMarket
                                    markets[IAPV4Type.AMAZON_APPSTORE.value] = this
                                    marketConnect(onMarketListener)
                                }
                            }
                            IAPV4Type.HIVE_LEBI -> {
                                LebiStore.apply {
                                    this.market = responseOpenApiMarket
                                    markets[IAPV4Type.HIVE_LEBI.value] = this
                                    marketConnect(onMarketListener)
                                }
                            }
                            IAPV4Type.OPPO_APPMARKET -> {
                                OppoStore.apply {
                                    this.market = responseOpenApiMarket
                                    markets[IAPV4Type.OPPO_APPMARKET.value] = this
                                    marketConnect(onMarketListener)
                                }
                            }
                            IAPV4Type.VIVO_APPSTORE -> {
                                VivoStore.apply {
                                    this.market = responseOpenApiMarket
                                    markets[IAPV4Type.VIVO_APPSTORE.value] = this
                                    marketConnect(onMarketListener)
                                }
                            }
                            IAPV4Type.XIAOMI_APPSTORE -> {
                                XiaomiStore.apply {
                                    this.market = responseOpenApiMarket
                                    markets[IAPV4Type.XIAOMI_APPSTORE.value] = this
                                    marketConnect(onMarketListener)
                                }
                            }
                            IAPV4Type.FACEBOOK_CLOUD_GAME -> {
                                FBCloudGame.apply {
                                    this.market = responseOpenApiMarket
                                    markets[IAPV4Type.FACEBOOK_CLOUD_GAME.value] = this
                                    marketConnect(onMarketListener)
                                }
                            }
                            else -> {
                                // Unknown types are stored as NotSupportMarket and reported to
                                // onMarketListener immediately with NOT_SUPPORTED. The reply is
                                // counted but adds no market id.
                                markets[responseOpenApiMarket.iapType.value] = NotSupportMarket
                                val notSupportedList =
                                    ArrayList<IAPV4Type>().apply { add(responseOpenApiMarket.iapType) }
                                onMarketListener.onIAPV4MarketInfo(
                                    ResultAPI(
                                        ResultAPI.NOT_SUPPORTED,
                                        ResultAPI.Code.IAPV4NotSupportedMarket,
                                        "[HiveIAP] initialize not supported market"
                                    ), notSupportedList
                                )
                            }
                        }
                    }
                }
            } else {
                // Either request failed or a list was null, so the instance is marked
                // uninitialized and one failure result is posted.
                isInitialized = false
                handler.post {
                    // The failed request's result is reported.
                    val failResult = if (!consumableResultApi.isSuccess) consumableResultApi else subscriptionResultApi
                    LoggerImpl.w("[HiveIAP] onMarketListener: ResponseMarket instance error $failResult")
                    listener.onIAPV4MarketInfo(failResult, null)
                }
            }
        }
    }
}
