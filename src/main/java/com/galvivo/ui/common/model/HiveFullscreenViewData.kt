/*
 * Holds the URL, post data and nullable clients for a fullscreen web view; unlike the banner data,
 * it carries no appearance.
 */
package com.galvivo.ui.common.model

import android.webkit.WebChromeClient
import com.galvivo.ui.HiveWebViewClient

data class HiveFullscreenViewData(
    override val url: String,
    override val postData: String,
    override val webViewClient: HiveWebViewClient?,
    override val chromeClient: WebChromeClient?
) : HiveViewData()
