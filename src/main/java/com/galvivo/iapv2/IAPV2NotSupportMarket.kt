/*
 * Singleton market for the case where no supported market is available: every operation logs a
 * warning and calls its listener at once with NOT_SUPPORTED and IAPNotSupportedMarket, plus null
 * or zero payloads. These calls are not posted through a Handler, so listeners run synchronously
 * on the caller's thread, unlike internalShopInfo in the base class. The lookups come from the
 * base class unchanged, and nothing here fills shopHashMap or sets isInitialized.
 */
package com.galvivo.iapv2

import com.galvivo.IAP
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import unnamed.IAPV2Impl

internal object IAPV2NotSupportMarket : IAPV2BaseMarketAPI() {
    override fun getBalanceInfo(listener: IAP.IAPBalanceInfoListener) {
        LoggerImpl.w("[HiveIAP] NotSupportMarket balance")
        listener.onIAPBalance(ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.IAPNotSupportedMarket, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"), 0)
    }
    /**
     * locationCode is ignored, and no shop is stored, so product lookups on this object find only
     * what other code has put in shopHashMap.
     */
    override fun getShopInfo(locationCode: String, listener: IAP.IAPShopInfoListener) {
        LoggerImpl.w("[HiveIAP] NotSupportMarket shopInfo")
        listener.onIAPShopInfo(ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.IAPNotSupportedMarket, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"), null, 0)
    }
    /**
     * isInitialized is never set here, so isInitialized() stays false after this call.
     */
    override fun initialize(listener: IAP.IAPMarketInfoListener) {
        LoggerImpl.w("[HiveIAP] NotSupportMarket initialize")
        listener.onIAPMarketInfo(ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.IAPNotSupportedMarket, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"), null)
    }
    /**
     * pid is ignored; both receipt arguments are null, so the callback must accept nulls.
     */
    override fun purchase(pid: String, listener: IAPV2Impl.PurchaseCallback) {
        LoggerImpl.w("[HiveIAP] NotSupportMarket purchase")
        listener.deliverReceipt(ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.IAPNotSupportedMarket, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"), null, null)
    }
    /**
     * All four payload arguments after the result are null.
     */
    override fun restore(listener: IAPV2Impl.RestoreCallback) {
        LoggerImpl.w("[HiveIAP] NotSupportMarket restore")
        listener.deliverReceipts(ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.IAPNotSupportedMarket, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"), null, null, null, null)
    }
    override fun showCharge(listener: IAP.IAPBalanceInfoListener) {
        LoggerImpl.w("[HiveIAP] NotSupportMarket showCharge")
        listener.onIAPBalance(ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.IAPNotSupportedMarket, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"), 0)
    }
    override fun showMarketSelection(listener: IAP.IAPMarketInfoListener) {
        // The log text says showPayment, so logs for this method appear under that name.
        LoggerImpl.w("[HiveIAP] NotSupportMarket showPayment")
        listener.onIAPMarketInfo(ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.IAPNotSupportedMarket, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"), null)
    }
}
