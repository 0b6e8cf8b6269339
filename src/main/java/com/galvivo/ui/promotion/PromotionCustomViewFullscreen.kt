package com.galvivo.ui.promotion

import android.annotation.SuppressLint
import android.app.Activity

/**
 * The custom view of appearance "fullscreen": the same page with its prev, next, refresh and close
 * bar as the framed custom view, laid out over the whole screen.
 */
@SuppressLint("ViewConstructor")
class PromotionCustomViewFullscreen(activity: Activity, webViewInfo: WebViewInfo, showAlways: String) :
	PromotionCustomViewBanner(activity, webViewInfo, showAlways) {

	override val layoutName: String
		get() = "promotion_customview_v2_fullscreen"
}
