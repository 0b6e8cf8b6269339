package com.galvivo.ui.common.model

import android.webkit.WebChromeClient
import com.galvivo.ui.HiveWebViewClient

/**
 * What a HiveUi shows: the page to load (posted when postData is not empty) and the clients that
 * handle its schemes and file choosers.
 */
abstract class HiveViewData {
    abstract val url: String
    abstract val postData: String
    abstract val webViewClient: HiveWebViewClient?
    abstract val chromeClient: WebChromeClient?
}
