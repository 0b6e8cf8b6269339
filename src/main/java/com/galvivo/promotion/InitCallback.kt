/*
 * Reads the web view entries from a finished Init response into WebViewInfo objects, then passes
 * them to the wrapped callback together with the response's count.
 */
package com.galvivo.promotion

import com.prilerex.hiveprotocol.promotionv2.Init

internal class InitCallback(private val callback: (Init, Int, ArrayList<PromotionNetwork.WebViewInfo>) -> Unit) : (Init) -> Unit {
    override fun invoke(request: Init) {
        val webViewInfos = ArrayList<PromotionNetwork.WebViewInfo>()
        // With no array the list is empty, and entries that are not JSON objects are skipped.
        request.response.webViewInfoJsonArray?.let {
            for (i in 0 until it.length()) {
                it.optJSONObject(i)?.let { jo ->
                    webViewInfos.add(PromotionNetwork.WebViewInfo(jo))
                }
            }
        }
        callback(request, request.response.count, webViewInfos)
    }
}
