/*
 * Reacts to image banner events by calling the news log APIs. Each event re-parses the UI
 * WebViewInfo's string form as JSON into a PromotionNetwork.WebViewInfo. Load completion sends an
 * open log. A touch sends a click log whose successful response builds the link that
 * processPromotionScheme opens.
 */
package com.galvivo.promotion

import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.galvivo.Promotion
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.ui.Scheme
import com.galvivo.ui.promotion.PromotionView
import com.galvivo.ui.promotion.PromotionViewImageBanner
import org.json.JSONObject

internal class PromotionBannerImageListener : PromotionViewImageBanner.PromotionViewImageBannerListener {
    override fun onLoadingComplete(webViewInfo: PromotionView.WebViewInfo) {
        val mWebViewInfo = PromotionNetwork.WebViewInfo(JSONObject(webViewInfo.toString()))
        PromotionNetwork.newsLogOpenAPI(mWebViewInfo) { }
    }

    override fun onTouch(webViewInfo: PromotionView.WebViewInfo) {
        val mWebViewInfo = PromotionNetwork.WebViewInfo(JSONObject(webViewInfo.toString()))
        PromotionNetwork.newsLogClickAPI(mWebViewInfo) {
            // A failed request or a result code other than 200 returns here, so the link opens
            // only after the click log succeeds.
            if (!it.response.isSuccess()) {
                LoggerImpl.wL(Promotion.TAG, "[newsLogClick] request failed : ${it.response}")
                return@newsLogClickAPI
            }

            if (it.response.resultCode != 200) {
                LoggerImpl.wL(Promotion.TAG, "[newsLogClick] response failed : ${it.response}")
                return@newsLogClickAPI
            }

            var _bannerLink = if (webViewInfo.bannerDetail?.interworkUrl.isNullOrBlank()) {
                StringBuilder().apply {
                    append(webViewInfo.bannerDetail?.bannerLink)
                    if (it.response.tail.isNotBlank()) {
                        append("&cid=").append(it.response.id)
                        append("&tid=").append(it.response.tail)
                    }
                }.toString()
            } else {
                webViewInfo.bannerDetail?.interworkUrl
            }

            val _uri = Uri.parse(_bannerLink)
            val parameter: MutableMap<String, String> = LinkedHashMap()
            // A LinkedHashMap keeps the query order, and a repeated key keeps only its first
            // value.
            for (key in _uri.queryParameterNames) {
                try {
                    parameter[key] = _uri.getQueryParameter(key)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            val scheme = Scheme(_uri.scheme, _uri.host, _uri.path, parameter, _uri.toString())

            // The scheme is processed on the main looper, whatever thread delivers the network
            // callback.
            val mainHandler = Handler(Looper.getMainLooper())
            mainHandler.post {
                PromotionImpl.processPromotionScheme(scheme)
            }
        }
    }
}
