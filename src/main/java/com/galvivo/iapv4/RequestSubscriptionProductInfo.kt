/*
 * Fetches subscription product info for the selected market and connects the market on demand,
 * following the same path as the plain product query. An uninitialized IAPV4Impl triggers a
 * suspending marketConnect, and a failed connect reports IAPV4NeedMarketConnect and stops. After
 * that, a selectedMarket of 0 runs market selection before getSubscriptionProductInfo, and the
 * results still arrive through onIAPV4ProductInfo.
 */
package com.galvivo.iapv4

import android.os.Handler
import com.galvivo.IAPV4.IAPV4MarketInfoListener
import com.galvivo.IAPV4.IAPV4ProductInfoListener
import com.galvivo.IAPV4.IAPV4Type
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.iapv4.IAPV4Impl.isInitialized
import com.galvivo.iapv4.IAPV4Impl.marketConnect
import com.galvivo.iapv4.IAPV4Impl.markets
import com.galvivo.iapv4.IAPV4Impl.selectedMarket
import com.galvivo.iapv4.IAPV4Impl.showMarketSelection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

internal suspend inline fun requestSubscriptionProductInfo(
    listener: IAPV4ProductInfoListener,
    handler: Handler
) {
    if (isInitialized.not()) {
        LoggerImpl.w("[HiveIAP] getSubscriptionProductInfo need market initialize. Try to internal marketConnect.")
        // Suspends until marketConnect answers through its listener, turning that callback into
        // the ResultAPI checked below.
        val marketConnectResult = suspendCancellableCoroutine<ResultAPI> {
            marketConnect(object : IAPV4MarketInfoListener {
                override fun onIAPV4MarketInfo(result: ResultAPI, iapV4TypeList: ArrayList<IAPV4Type>?) {
                    LoggerImpl.d("[HiveIAP] getSubscriptionProductInfo: internal marketConnect result: $result")

                    // The isActive guard ignores a callback that arrives after cancellation or
                    // after an earlier resume, so the continuation is resumed at most once.
                    if (it.isActive) {
                        it.resume(result) {
                        }
                    }
                }
            })
        }

        if (marketConnectResult.isFailure) {
            // The failure is reported on the main dispatcher with a null list and 0, and the
            // return stops before any market is touched.
            withContext(Dispatchers.Main) {
                listener.onIAPV4ProductInfo(
                    ResultAPI(
                        ResultAPI.RESPONSE_FAIL,
                        ResultAPI.Code.IAPV4NeedMarketConnect,
                        "[HiveIAP] getSubscriptionProductInfo need market initialize"
                    ),
                    null,
                    0,
                )
            }
            return
        }
    }
    // 마켓이 초기화 되어있다면 상품 정보를 요청한다.
    // 사용자가 선택한 스토어가 없다면 스토어를 선택하도록 한다.
    if (selectedMarket == 0) {
        LoggerImpl.d("[HiveIAP] no selected market")
        // Both selection outcomes are posted to handler, whereas a nonzero selectedMarket below is
        // queried at once in the caller's context.
        showMarketSelection(object : IAPV4MarketInfoListener {
            override fun onIAPV4MarketInfo(result: ResultAPI, iapV4TypeList: ArrayList<IAPV4Type>?) {
                // The posted block reads selectedMarket only after selection succeeded, so the
                // market just picked is indexed.
                if (result.isSuccess) {
                    // 마켓을 선택했다면, 등록된 상품 정보를 요청한다.
                    handler.post {
                        (markets[selectedMarket] as BaseMarketAPI).run { getSubscriptionProductInfo(listener) }
                    }
                } else {
                    LoggerImpl.e("[HiveIAP] getSubscriptionProductInfo showMarketSelection failed")
                    // The selection's failing result reaches the listener as is, with a null list
                    // and 0.
                    handler.post {
                        listener.onIAPV4ProductInfo(result, null, 0)
                    }
                }
            }
        })
    } else {
        (markets[selectedMarket] as BaseMarketAPI).run { getSubscriptionProductInfo(listener) }
    }
}
