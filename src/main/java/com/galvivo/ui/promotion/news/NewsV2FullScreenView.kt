/*
 * Full-screen variant of NewsV2View: it inflates news_v2_fullscreen_view into itself and hands its
 * web view to the base class. It wires the back button to onBackPressed, shown or made invisible
 * depending on showBackButton, and the close button to finish the activity. On window attach it
 * applies the Util display-cutout settings to the inflated root.
 */
package com.galvivo.ui.promotion.news

import android.app.Activity
import android.view.View
import android.view.ViewGroup

import com.galvivo.ui.HiveWebView
import com.galvivo.ui.R
import com.galvivo.ui.Util
import com.galvivo.ui.view.HiveAnimationButton

import org.json.JSONObject

internal class NewsV2FullScreenView constructor(activity: Activity, url: String = "", basePostData: JSONObject? = null, showBackButton: Boolean = true)
    : NewsV2View(activity, url, basePostData, showBackButton){
    init {
        viewType = ViewType.FullScreenView
        initialize()
    }

    /**** UI  */
    private lateinit var backBtn: HiveAnimationButton
    private lateinit var closeBtn: HiveAnimationButton

    /**
     * Set only in onCreateView; both button setups and onAttachedToWindow read it, so reading it
     * before then throws UninitializedPropertyAccessException.
     */
    private lateinit var rootView: ViewGroup
    /**** UI  */
    private fun initBackButton() {
        backBtn = rootView.findViewById<View>(R.id.back_imageView) as HiveAnimationButton
        backBtn.setOnClickedListener(object : HiveAnimationButton.OnClickedListener {
            override fun onClick() {
                onBackPressed()
            }
        })
        backBtn.setVisibility(if (showBackButton) View.VISIBLE else View.INVISIBLE)
    }

    private fun initCloseButton() {
        closeBtn = rootView.findViewById<View>(R.id.close_imageView) as HiveAnimationButton
        closeBtn.setOnClickedListener(object : HiveAnimationButton.OnClickedListener {
            override fun onClick() {
                // Close ends the activity directly instead of going through onBackPressed as the
                // back button does.
                activity.finish()
            }
        })
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        Util.setDisplayCutoutNever(rootView)
        Util.setOnDisplayCutoutNever(rootView)
    }

    override fun onCreateView() {
        rootView = View.inflate(activity, R.layout.news_v2_fullscreen_view, this) as ViewGroup
        setWebView(rootView.findViewById<HiveWebView>(R.id.webView))
        initBackButton()
        initCloseButton()
    }
}
