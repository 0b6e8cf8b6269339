/*
 * Shows a page full screen in a vertical layout: a close button row above a web view that fills
 * the remaining height. Http and https links load in place, and any other scheme goes to onScheme,
 * which blocks it if no handler is set. Back steps through the page history before it closes the
 * dialog.
 */
package com.galvivo.auth

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.view.Gravity
import android.view.KeyEvent
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.LinearLayout

/**
 * Full-screen page of the terms, with a close button on top. Pages that navigate to a scheme other
 * than http(s) are handed to [onScheme]; returning true there keeps the page where it is.
 */
@SuppressLint("SetJavaScriptEnabled")
class TermsDialog(activity: Activity) : Dialog(activity, android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen) {
    /**
     * The handler returns false to let the web view load the non-http(s) url itself, or true to
     * stop that navigation.
     */
    var onScheme: ((Uri) -> Boolean)? = null

    private val webView = WebView(activity).apply {
        // Height 0 with weight 1 makes the web view take all the space the close button leaves.
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f)
        settings.javaScriptEnabled = true
        settings.useWideViewPort = true
        settings.loadWithOverviewMode = true
        webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val uri = request.url
                if (uri.scheme == "http" || uri.scheme == "https") return false
                // When onScheme is null, the elvis gives true, so unknown schemes are dropped
                // instead of loaded.
                return onScheme?.invoke(uri) ?: true
            }
        }
    }

    init {
        val closeButton = ImageView(activity).apply {
            setImageResource(android.R.drawable.ic_menu_close_clear_cancel)
            setBackgroundColor(Color.BLACK)
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setOnClickListener { dismiss() }
        }
        setContentView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.TOP
            addView(closeButton)
            addView(webView)
        })
    }

    fun setUrl(url: String) {
        webView.loadUrl(url)
    }

    fun onConfigurationChanged(newConfig: Configuration) {
        // Resets the window to full size after a configuration change. This is not an override, so
        // the owning activity has to call it.
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    /** Back goes back in the page first; on the first page it closes. */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }
}
