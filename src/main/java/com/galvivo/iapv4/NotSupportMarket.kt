package com.galvivo.iapv4

import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

/**
 * Market kept for every store type that has no connected market. The required calls answer at
 * once with NOT_SUPPORTED and IAPV4NotSupportedMarket on the caller's thread; the optional ones use
 * BaseMarketAPI's NOT_SUPPORTED defaults. isInitialized is never set here.
 */
internal object NotSupportMarket : BaseMarketAPI() {
    private fun notSupported() = ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.IAPV4NotSupportedMarket, "[HiveIAP] HIVEIAP_NOT_SUPPORTED")

    override fun marketConnect(listener: IAPV4.IAPV4MarketInfoListener) {
        LoggerImpl.w("[HiveIAP] NotSupportMarket marketConnect")
        listener.onIAPV4MarketInfo(notSupported(), null)
    }

    override fun getProductInfo(listener: IAPV4.IAPV4ProductInfoListener) {
        LoggerImpl.w("[HiveIAP] NotSupportMarket getProductInfo")
        listener.onIAPV4ProductInfo(notSupported(), null, 0)
    }

    override fun purchase(marketPid: String, additionalInfo: String?, listener: IAPV4.IAPV4PurchaseListener) {
        LoggerImpl.w("[HiveIAP] NotSupportMarket purchase")
        IAPV4Impl.onPurchaseFinish(notSupported(), null, listener)
    }

    override fun restore(listener: IAPV4.IAPV4RestoreListener) {
        LoggerImpl.w("[HiveIAP] NotSupportMarket restore")
        IAPV4Impl.onRestoreFinish(notSupported(), null, listener)
    }

    override fun transactionFinish(marketPid: String, listener: IAPV4.IAPV4TransactionFinishListener) {
        LoggerImpl.w("[HiveIAP] NotSupportMarket transactionFinish")
        IAPV4Impl.onTransactionFinish(notSupported(), marketPid, null, listener)
    }
}
