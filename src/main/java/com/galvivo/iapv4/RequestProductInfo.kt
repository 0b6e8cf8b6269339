/*
 * Fetches product info for the selected market and connects the market first if needed. When
 * IAPV4Impl is not initialized, the function suspends on an internal marketConnect, and a failure
 * there ends the call with one error callback. Then a selectedMarket of 0 opens market selection,
 * while any other value queries markets right away.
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

internal suspend inline fun requestProductInfo(
    listener: IAPV4ProductInfoListener,
    handler: Handler
) {
    if (isInitialized.not()) {
        LoggerImpl.w("[HiveIAP] getProductInfo need market initialize. Try to internal marketConnect.")
        // Wraps the callback-based marketConnect so this coroutine stays suspended until the
        // listener fires or the coroutine is cancelled.
        val marketConnectResult = suspendCancellableCoroutine<ResultAPI> {
            marketConnect(object : IAPV4MarketInfoListener {
                override fun onIAPV4MarketInfo(result: ResultAPI, iapV4TypeList: ArrayList<IAPV4Type>?) {
                    LoggerImpl.d("[HiveIAP] getProductInfo: internal marketConnect result: $result")

                    // After the first resume the continuation is no longer active, so a repeated
                    // or late callback is dropped instead of resuming twice.
                    if (it.isActive) {
                        it.resume(result) {
                        }
                    }
                }
            })
        }

        if (marketConnectResult.isFailure) {
            // The error goes to the listener on the main dispatcher with a null list and 0, and
            // the return skips selection and the query.
            withContext(Dispatchers.Main) {
                listener.onIAPV4ProductInfo(
                    ResultAPI(
                        ResultAPI.RESPONSE_FAIL,
                        ResultAPI.Code.IAPV4NeedMarketConnect,
                        "[HiveIAP] getProductInfo need market initialize"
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
        // Unlike the direct query below, which runs in the caller's context, both outcomes here go
        // through handler.
        showMarketSelection(object : IAPV4MarketInfoListener {
            override fun onIAPV4MarketInfo(result: ResultAPI, iapV4TypeList: ArrayList<IAPV4Type>?) {
                // selectedMarket is read inside the posted block, after selection succeeded, so it
                // holds the newly chosen market rather than 0.
                if (result.isSuccess) {
                    // 마켓을 선택했다면, 등록된 상품 정보를 요청한다.
                    handler.post {
                        (markets[selectedMarket] as BaseMarketAPI).run { getProductInfo(listener) }
                    }
                } else {
                    LoggerImpl.e("[HiveIAP] getProductInfo showMarketSelection failed")
                    // The selection's own failure result is passed through unchanged.
                    handler.post {
                        listener.onIAPV4ProductInfo(result, null, 0)
                    }
                }
            }
        })
    } else {
        (markets[selectedMarket] as BaseMarketAPI).run { getProductInfo(listener) }
    }
}
