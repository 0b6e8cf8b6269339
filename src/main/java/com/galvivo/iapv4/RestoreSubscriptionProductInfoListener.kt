/*
 * Serves as the product-info callback for a subscription restore, with the same steps as
 * RestoreProductInfoListener. After a successful lookup it calls the same restore on the selected
 * market. On failure it finishes with IAPV4EmptyProductList and reuses the plain restore message
 * text.
 */
package com.galvivo.iapv4

import com.galvivo.IAPV4.IAPV4Product
import com.galvivo.IAPV4.IAPV4ProductInfoListener
import com.galvivo.IAPV4.IAPV4RestoreListener
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.iapv4.IAPV4Impl.markets
import com.galvivo.iapv4.IAPV4Impl.onRestoreFinish
import com.galvivo.iapv4.IAPV4Impl.selectedMarket

internal class RestoreSubscriptionProductInfoListener(private val listener: IAPV4RestoreListener) : IAPV4ProductInfoListener {
    override fun onIAPV4ProductInfo(
        result: ResultAPI,
        iapV4ProductList: ArrayList<IAPV4Product>?,
        balance: Int
    ) {
        // Only the result flag decides the branch; iapV4ProductList and balance are not read.
        if (result.isSuccess) {
            LoggerImpl.w("[HiveIAP] restoreSubscription internal getProductInfo() success. try restore.")
            (markets[selectedMarket] as BaseMarketAPI).restore(listener)
        } else {
            LoggerImpl.w("[HiveIAP] restoreSubscription product list is empty. plz try getProductInfo() first. : $result")
            onRestoreFinish(
                ResultAPI(
                    ResultAPI.RESPONSE_FAIL,
                    ResultAPI.Code.IAPV4EmptyProductList,
                    "[HiveIAP] restore product list is empty. plz try getProductInfo() first. : $result"
                ),
                null,
                listener
            )
        }
    }
}
