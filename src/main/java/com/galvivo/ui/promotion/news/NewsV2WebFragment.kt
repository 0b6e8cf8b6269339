package com.galvivo.ui.promotion.news

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.galvivo.ui.HiveWebView
import com.galvivo.ui.HiveWebViewClient
import com.galvivo.ui.Scheme
import org.json.JSONObject

/**
 * A news tab whose contents are a web page: the menu's contents link, posted with basePostData
 * when there is one.
 */
class NewsV2WebFragment : NewsV2Fragment {
    private var menu: Navigation.Menu? = null
    private var basePostData: JSONObject? = null
    private var webView: HiveWebView? = null

    /**
     * The framework rebuilds fragments with this constructor; the retained instance keeps menu and
     * basePostData across configuration changes.
     */
    constructor() : super()

    constructor(menu: Navigation.Menu, basePostData: JSONObject?) : this() {
        this.menu = menu
        this.basePostData = basePostData
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val context = activity ?: return super.onCreateView(inflater, container, savedInstanceState)
        val webView = HiveWebView(context)
        webView.settings.javaScriptEnabled = true
        // Scheme links of the page go to the news screen's handler when one is set.
        webView.webViewClient = object : HiveWebViewClient() {
            override fun schemeEvent(view: WebView, scheme: Scheme): Boolean {
                return if (NewsV2Activity.isSchemeEventFuncInitialized) NewsV2Activity.schemeEventFunc(scheme)
                else super.schemeEvent(view, scheme)
            }
        }
        val link = menu?.contents?.link ?: ""
        if (link.isNotBlank()) {
            basePostData?.let { webView.postUrl(link, it.toString().toByteArray()) } ?: webView.loadUrl(link)
        }
        this.webView = webView
        return webView
    }

    /**
     * Back goes back in the page history while it can, then closes the news screen.
     */
    override fun onBackPressed() {
        val webView = webView
        if (webView != null && webView.canGoBack()) {
            webView.goBack()
        } else {
            activity?.finish()
        }
    }
}
