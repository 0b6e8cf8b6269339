/*
 * Handles the scheme string returned after market selection and turns it into a market-info
 * callback. For a c2s URI with host marketSelectResult, the result query is mapped to one
 * IAPV4Type. On a match, the type's value becomes IAPV4Impl.selectedMarket and is saved under
 * iapv4.selected_market. Every path that produces a result, success or failure, reports through
 * the handler, so the listener runs on the handler's thread.
 */
package com.galvivo.iapv4

import android.net.Uri
import android.os.Handler
import com.galvivo.IAPV4.IAPV4MarketInfoListener
import com.galvivo.IAPV4.IAPV4Type
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Property

/**
 * Used as a function from the scheme string to Unit, so it can be passed wherever such a callback
 * is expected.
 */
internal class MarketSelectionSchemeHandler(private val handler: Handler, private val listener: IAPV4MarketInfoListener) : (String?) -> Unit {

    override fun invoke(scheme: String?) {
        // Cleared first on every call, including the null, mismatch and error paths.
        IAPV4Impl.isShowPayment = false
        if (scheme != null) {
            try {
                val uri = Uri.parse(scheme)
                // A URI with any other scheme or host falls through without posting anything, so
                // the listener gets no callback in that case.
                if ("c2s" == uri.scheme && "marketSelectResult" == uri.host) {
                    // Null when the result parameter is missing; null matches no branch below and
                    // ends as a failure.
                    val queryParameterName = uri.getQueryParameter("result")
                    LoggerImpl.d("[HiveIAP] HiveIAPActivity queryParameterName : $queryParameterName")

                    val resultAPI: ResultAPI
                    val iapV4Type: IAPV4Type?
                    if ("apple" == queryParameterName) {
                        resultAPI = ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "[HiveIAP] showPayment scheme success: $queryParameterName")
                        iapV4Type = IAPV4Type.APPLE_APPSTORE
                    } else if ("google" == queryParameterName) {
                        resultAPI = ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "[HiveIAP] showPayment scheme success: $queryParameterName")
                        iapV4Type = IAPV4Type.GOOGLE_PLAYSTORE
                    }else if ("lebi" == queryParameterName) {
                        resultAPI = ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "[HiveIAP] showPayment scheme success: $queryParameterName")
                        iapV4Type = IAPV4Type.HIVE_LEBI
                    } else if ("onestore" == queryParameterName) {
                        resultAPI = ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "[HiveIAP] showPayment scheme success: $queryParameterName")
                        iapV4Type = IAPV4Type.ONESTORE
                    } else if ("amazon" == queryParameterName) {
                        resultAPI = ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "[HiveIAP] showPayment scheme success: $queryParameterName")
                        iapV4Type = IAPV4Type.AMAZON_APPSTORE
                    } else if ("samsung" == queryParameterName) {
                        resultAPI = ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "[HiveIAP] showPayment scheme success: $queryParameterName")
                        iapV4Type = IAPV4Type.SAMSUNG_GALAXYSTORE
                    } else if ("huawei" == queryParameterName) {
                        resultAPI = ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "[HiveIAP] showPayment scheme success: $queryParameterName")
                        iapV4Type = IAPV4Type.HUAWEI_APPGALLERY
                    } else if ("oppo" == queryParameterName) {
                        resultAPI = ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "[HiveIAP] showPayment scheme success: $queryParameterName")
                        iapV4Type = IAPV4Type.OPPO_APPMARKET
                    } else if ("vivo" == queryParameterName) {
                        resultAPI = ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "[HiveIAP] showPayment scheme success: $queryParameterName")
                        iapV4Type = IAPV4Type.VIVO_APPSTORE
                    } else if ("xiaomi" == queryParameterName) {
                        resultAPI = ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "[HiveIAP] showPayment scheme success: $queryParameterName")
                        iapV4Type = IAPV4Type.XIAOMI_APPSTORE
                    } else if ("huawei_china" == queryParameterName) {
                        resultAPI = ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "[HiveIAP] showPayment scheme success: $queryParameterName")
                        iapV4Type = IAPV4Type.HUAWEI_APPGALLERY_CHINA
                    } else {
                        // Unrecognized names are reported as a cancelled market selection, not as
                        // a generic error.
                        resultAPI = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4CancelMarketSelect,
                                            "[HiveIAP] showPayment scheme fail: $queryParameterName")
                        iapV4Type = null
                    }

                    val iapV4Types = ArrayList<IAPV4Type>()
                    // On success the list holds exactly one type, and element 0 supplies the
                    // selected market value.
                    if (resultAPI.isSuccess && iapV4Type != null) {
                        iapV4Types.add(iapV4Type)
                        IAPV4Impl.selectedMarket = iapV4Types[0].value
                        val property = Property.INSTANCE
                        // Stored as the string form of selectedMarket and written out at once.
                        property.setValue("iapv4.selected_market", "${IAPV4Impl.selectedMarket}")
                        property.writeProperties()
                    }

                    handler.post {
                        // On failure the listener gets null rather than an empty list.
                        listener.onIAPV4MarketInfo(resultAPI, if (!resultAPI.isSuccess) null else iapV4Types)
                    }
                }
            } catch (e: Exception) {
                // Any exception from parsing or saving is reported with the same cancel code, and
                // the exception text goes in the message.
                LoggerImpl.w("[HiveIAP] HiveIAPActivity url scheme error: $e")
                handler.post {
                    listener.onIAPV4MarketInfo(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4CancelMarketSelect,
                                               "[HiveIAP] showPayment scheme fail: $e"), null)
                }
            }
        } else {
            // A null scheme is treated as a cancelled selection too.
            handler.post {
                listener.onIAPV4MarketInfo(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4CancelMarketSelect,
                                           "[HiveIAP] showPayment scheme is null"), null)
            }
        }
    }
}
