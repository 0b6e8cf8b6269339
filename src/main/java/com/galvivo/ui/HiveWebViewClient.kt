/*
 * Watches page loads in a WebView: it logs the time from start to finish, serves image requests
 * from HiveResourceLoader, and checks each URL navigation against the HiveWebView whitelist before
 * handing it to schemeEvent. Both overloads of shouldInterceptRequest end in hiveResourceHandle,
 * and both overloads of shouldOverrideUrlLoading end in hiveSchemeHandle. timeLogMap is shared
 * between onPageStarted, which writes a start time per URL, and onPageFinished, which reads it.
 */
package com.galvivo.ui

import android.annotation.TargetApi
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.webkit.MimeTypeMap
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.prilerex.hivecore.Logger
import com.galvivo.ui.cache.HiveResourceLoader

open class HiveWebViewClient : WebViewClient() {

    /**
     * Start times keyed by the exact URL string; a finish for a URL that onPageStarted never
     * recorded logs unknown.
     */
    private val timeLogMap: MutableMap<String, Long> = mutableMapOf()

    private fun getCurrentTimeMillis(): Long {
        return System.currentTimeMillis()
    }

    override fun onLoadResource(view: WebView, url: String) {
        Logger.d("[HiveWebViewClient] onLoadResource : $url")
        super.onLoadResource(view, url)
    }

    override fun onPageFinished(view: WebView, url: String) {
        // A page that started at 1000 and finished at 1450 logs 450 Millis.
        Logger.d("[HiveWebViewClient] onPageFinished : $url (${timeLogMap[url]?.let { getCurrentTimeMillis() - it } ?: "unknown"} Millis)")
        super.onPageFinished(view, url)
    }

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        Logger.d("[HiveWebViewClient] onPageStarted : $url")
        timeLogMap[url] = getCurrentTimeMillis()
        HiveResourceLoader.delayed()
        super.onPageStarted(view, url, favicon)
    }

    override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
        Logger.d("[HiveWebViewClient] onReceivedSslError errorCode: ${error.primaryError}, failingUrl : ${error.url}")
        // The base implementation cancels the load, so SSL errors are logged and the page is not
        // shown.
        super.onReceivedSslError(view, handler, error)
    }

    /**
     * 이미지 리소스 요청은 HiveResourceLoader에서 로드한 데이터로 응답한다.
     * null 리턴: WebView가 직접 로드한다
     */
    @TargetApi(21)
    override fun shouldInterceptRequest(
        view: WebView,
        request: WebResourceRequest
    ): WebResourceResponse? {
        Logger.d("[HiveWebViewClient] shouldInterceptRequest WebResourceRequest(WebResourceRequest) : ${request.url}")
        return hiveResourceHandle(request.url.toString())
    }

    /**
     * Older overload that receives only the URL; it takes the same path as the request variant.
     */
    override fun shouldInterceptRequest(view: WebView, url: String): WebResourceResponse? {
        Logger.d("[HiveWebViewClient] shouldInterceptRequest WebResourceRequest(url) : $url")
        return hiveResourceHandle(url)
    }

    @TargetApi(24)
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        Logger.d("[HiveWebViewClient] shouldOverrideUrlLoading WebResourceRequest : ${request.url}")
        return hiveSchemeHandle(view, request.url)
    }

    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        Logger.d("[HiveWebViewClient] shouldOverrideUrlLoading url : $url")
        var isHandling = false
        // Unlike the request overload, this one catches any failure in parsing or in schemeEvent
        // and reports the URL as not handled, so the WebView loads it itself.
        try {
            isHandling = hiveSchemeHandle(view, Uri.parse(url))
        } catch (e: Exception) {
            Logger.w("[HiveWebViewClient] schemeEvent Exception : $e")
        }
        return isHandling
    }

    /**
     * 각 특화 시나리오가 필요한 웹뷰에서 URL 로딩(shouldOverrideUrlLoading) 시 호출함
     * true 리턴: 로딩을 가로챈다
     */
    open fun schemeEvent(view: WebView, scheme: Scheme): Boolean {
        // By default this returns false, so the WebView loads the URL normally.
        return false
    }

    private fun hiveResourceHandle(url: String): WebResourceResponse? {
        // The extension is read from the URL, so a URL without one gives no MIME type and the
        // request falls through to null.
        val extensionMime = MimeTypeMap.getFileExtensionFromUrl(url)
        val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extensionMime)
        Logger.d("[HiveWebViewClient] extension: $extensionMime, mimeType: $mimeType")

        return when {
            // Only image MIME types are served here; for a.png the extension png maps to
            // image/png. If the loader returns no bytes, the let is skipped and the null result
            // lets the WebView fetch the image itself.
            mimeType?.startsWith("image", true) == true -> {
                HiveResourceLoader.loadResourceImmediately(url)?.inputStream()?.let {
                    WebResourceResponse(mimeType, "utf-8", it)
                }
            }
            else -> null
        }
    }

    /**
     * A URL outside the whitelist turns off JavaScript on any WebView, and on a HiveWebView it
     * also removes the bridges. Whether the navigation goes ahead is still decided by schemeEvent.
     */
    private fun hiveSchemeHandle(view: WebView, uri: Uri): Boolean {
        if (!HiveWebView.isWhitelistDomain(uri.toString())) {
            view.settings.javaScriptEnabled = false
            if (view is HiveWebView) {
                view.blacklistDomain()
            }
        }
        val scheme = Scheme(uri)
        Logger.d("[HiveWebViewClient] schemeEvent : $scheme")
        return schemeEvent(view, scheme)
    }
}
