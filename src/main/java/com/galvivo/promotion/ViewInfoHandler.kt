/*
 * For the PromotionViewInfoListener, builds a URL and a JSON post body for each web view entry in
 * a promotion Init callback. Request and response failures are reported with null data on the
 * invoking thread. On success, every entry is converted without filtering by type, and the list is
 * posted on the main looper. Each body is PromotionNetwork's base post data, with a promotion
 * object nested under KEY_promotion. responseCode is unused.
 */
package com.galvivo.promotion

import android.os.Handler
import android.os.Looper
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.promotionv2.Init
import com.galvivo.Promotion
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import org.json.JSONObject

/**
 * Handler for [PromotionImpl.getViewInfo].
 * Parameter for network callback, [Init] & ArrayList<[PromotionNetwork.WebViewInfo]>.
 */
internal class ViewInfoHandler(
    private val apiName: String,
    private val listener: Promotion.PromotionViewInfoListener?
) : Function3<Init, Int, ArrayList<PromotionNetwork.WebViewInfo>, Unit> {

    override fun invoke(
        promotionInit: Init,
        responseCode: Int,
        webViewInfoList: ArrayList<PromotionNetwork.WebViewInfo>
    ) {
        if (promotionInit.response.result.isFailure) {
            LoggerImpl.w(Promotion.TAG, "[Promotion::getViewInfo] request failed")
            // Here the raw request result is logged, not a ResultAPI.
            LoggerImpl.apiCallbackLog(Promotion.TAG, apiName, promotionInit.response.result.toString())
            listener?.onReceiveInfo(
                ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.PromotionNetworkError),
                null
            )
        } else if (promotionInit.response.isFailure()) {
            LoggerImpl.w(Promotion.TAG, "[Promotion::getViewInfo] response failed")
            val retVal =
                ResultAPI(
                    ResultAPI.RESPONSE_FAIL,
                    ResultAPI.Code.PromotionServerResponseError
                )
            LoggerImpl.apiCallbackLog(Promotion.TAG, apiName, retVal.toString())
            listener?.onReceiveInfo(retVal, null)
        } else {
            LoggerImpl.i(Promotion.TAG, "[Promotion::getViewInfo] success")
            val list = ArrayList<Promotion.PromotionViewInfo>()

            for (webViewInfo in webViewInfoList) {
                // promotion field
                val promotionField = JSONObject()
                promotionField.put(HiveKeys.KEY_content_key, webViewInfo.contentKey)
                promotionField.put(HiveKeys.KEY_pid, webViewInfo.pid)
                promotionField.put(HiveKeys.KEY_type_webview, webViewInfo.typeWebView)
                // forced is always set to the literal on for every entry, whatever the entry's own
                // data holds.
                promotionField.put(HiveKeys.KEY_forced, "on")
                // A fresh base object is built for each entry, so no two view infos share the same
                // JSONObject.
                val basePostData = PromotionNetwork.run { JSONObject().putPromotionBasePostData() }
                basePostData.put(HiveKeys.KEY_promotion, promotionField)
                // The body is serialized to a string at this point, so later changes to
                // basePostData cannot reach the list item.
                list.add(Promotion.PromotionViewInfo(webViewInfo.url, basePostData.toString()))
            }

            val retVal = ResultAPI(
                ResultAPI.Code.Success,
                promotionInit.response.resultMessage
            )
            LoggerImpl.apiCallbackLog(Promotion.TAG, apiName, retVal.toString())
            val handler = Handler(Looper.getMainLooper())
            // The listener runs later from the main looper's queue, unlike the two failure
            // branches, which call it immediately.
            handler.post { listener?.onReceiveInfo(retVal, list) }
        }
    }
}
