/*
 * Holds the settings for a banner web view: its appearance, plus the URL, post data and nullable
 * clients that HiveViewData declares.
 */
package com.galvivo.ui.common.model

import android.webkit.WebChromeClient
import com.galvivo.ui.HiveWebViewClient
import com.galvivo.ui.common.view.HiveCustomViewBanner

data class HiveCustomViewBannerData(
    val appearance: HiveCustomViewBanner.ViewAppearance,

    override val url: String,
    override val postData: String,
    override val webViewClient: HiveWebViewClient?,
    override val chromeClient: WebChromeClient?
) : HiveViewData()
