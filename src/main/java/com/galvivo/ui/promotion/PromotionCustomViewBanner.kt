/*
 * Builds a promotion banner that shows a web page in a framed layout with back, forward, refresh
 * and close buttons. onCreateView inflates the layout named by layoutName, shows the URL and then
 * wires the buttons. onCreateWebView looks up the web view and the two progress bars in that
 * layout. A history listener reads the web view's back-forward list and enables or disables each
 * button, and updateButtons tints it with the frame or inactive color.
 */
package com.galvivo.ui.promotion

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import com.galvivo.ui.HiveWebView
import com.galvivo.ui.Resource
import com.galvivo.ui.effect.setTouchEffect

open class PromotionCustomViewBanner : PromotionView {
	constructor(activity: Activity, webViewInfo: WebViewInfo, showAlways: String) : super(activity, webViewInfo, showAlways)
	constructor(activity: Activity, url: String) : super(activity, url)

	/**
	 * The layout inflated by onCreateView; a getter, since onCreateView runs during construction.
	 */
	protected open val layoutName: String
		get() = "promotion_customview_v2_banner"

	/**
	 * Set only in onCreateWebView, and read by the button handlers and the history listener when
	 * they fire, so that lookup must have run first.
	 */
	private lateinit var myWebView: HiveWebView
	internal lateinit var btnNext: ImageView
	internal lateinit var btnPrev: ImageView
	internal lateinit var btnRefresh: ImageView
	internal lateinit var btnClose: ImageView

	private fun initButtons() {
		// Each lookup casts a nullable result, so the inflated layout must contain every one of
		// these ids or the cast throws.
		val bottomBar = findViewById<LinearLayout?>(Resource.getViewId(mActivity,"promotion_customview_v2_bottom")) as LinearLayout
		val bg = findViewById<LinearLayout?>(Resource.getViewId(mActivity,"promotion_customview_v2_bg")) as LinearLayout

		this.btnPrev = findViewById<ImageView?>(Resource.getViewId(mActivity,"promotion_customview_v2_btn_prev")) as ImageView
		this.btnNext = findViewById<ImageView?>(Resource.getViewId(mActivity,"promotion_customview_v2_btn_next")) as ImageView
		this.btnRefresh = findViewById<ImageView?>(Resource.getViewId(mActivity,"promotion_customview_v2_btn_refresh")) as ImageView
		this.btnClose = findViewById<ImageView?>(Resource.getViewId(mActivity,"promotion_customview_v2_btn_close")) as ImageView

		// Colors and touch handlers are applied only when appearance is non-null. Each color
		// string goes through Color.parseColor, which throws on a malformed value, and the frame
		// background must be a GradientDrawable.
		this.mWebViewInfo.appearance?.let {
			(bg.background.current as GradientDrawable).setColor(Color.parseColor(it.frameColor))
			bottomBar.setBackgroundColor(Color.parseColor(it.navbarColor))

			btnPrev.setColorFilter(Color.parseColor(it.frameColor))
			btnNext.setColorFilter(Color.parseColor(it.frameColor))
			btnRefresh.setColorFilter(Color.parseColor(it.frameColor))
			btnClose.setColorFilter(Color.parseColor(it.frameColor))

			btnPrev.setTouchEffect(
					0,
					Color.parseColor(it.frameColor)) {
					// A zero index means no back step; any other value is passed as the step
					// offset to goBackOrForward.
					if (this.getBackUrlIndex() != 0) {
						this.myWebView.goBackOrForward(this.getBackUrlIndex())
					}
			}

			btnNext.setTouchEffect(
					0,
					Color.parseColor(it.frameColor)) {
					if (this.getForwardUrlIndex() != 0) {
						this.myWebView.goBackOrForward(this.getForwardUrlIndex())
					}
			}

			btnRefresh.setTouchEffect(
					0,
					Color.parseColor(it.frameColor)) {
					this.myWebView.reload()
			}

			btnClose.setTouchEffect(
					0,
					Color.parseColor(it.frameColor)) {
					// The listener is dropped before the close callback, so later history checks
					// no longer update these buttons.
					mWebViewHistoryListener?.let {
						mWebViewHistoryListener = null
					}

					buttonClickedListener?.onClose()
			}
		}

		btnPrev.setImageResource(Resource.getDrawableId(mActivity,"promotion_customview_btn_prev_vector"))
		btnNext.setImageResource(Resource.getDrawableId(mActivity,"promotion_customview_btn_next_vector"))
		btnRefresh.setImageResource(Resource.getDrawableId(mActivity,"promotion_customview_btn_refresh_vector"))
		btnClose.setImageResource(Resource.getDrawableId(mActivity,"promotion_customview_btn_close_vector"))

		mWebViewHistoryListener = object : PromotionWebViewHistoryListener {
			override fun checkHistoryAndUpdateButtons() {
				val list = myWebView.copyBackForwardList()
				if (list.size == 0) {
					// No history yet: only refresh is available
					updateButtons(btnPrev, false)
					updateButtons(btnNext, false)
					updateButtons(btnRefresh, true)
					return
				}
				var isError = false
				// If the current entry is the embedded error page, all three navigation buttons
				// are disabled and the index checks below are skipped.
				val item = list.getItemAtIndex(list.currentIndex)
				item?.let {
					isError = item.url.contains("hive_error_embed.html")
				}
				if (isError) {
					updateButtons(btnPrev, false)
					updateButtons(btnNext, false)
					updateButtons(btnRefresh, false)
					return
				}

				// Example: with a nonzero back index and a zero forward index, prev is enabled,
				// next is disabled and refresh is enabled.
				if (getBackUrlIndex() == 0) {
					updateButtons(btnPrev, false)
				} else {
					updateButtons(btnPrev, true)
				}
				if (getForwardUrlIndex() == 0) {
					updateButtons(btnNext, false)
				} else {
					updateButtons(btnNext, true)
				}
				updateButtons(btnRefresh, true)
			}
		}
	}

	private fun updateButtons(view: ImageView, isEnable: Boolean) {
		view.isEnabled = isEnable

		// Enabled buttons take frameColor and disabled ones take navbarButtonInactiveColor. With
		// no appearance the color is null and the current tint stays.
		val color = if (isEnable) {
			this@PromotionCustomViewBanner.mWebViewInfo.appearance?.frameColor
		} else {
			this@PromotionCustomViewBanner.mWebViewInfo.appearance?.navbarButtonInactiveColor
		}
		color?.let { view.setColorFilter(Color.parseColor(it)) }
	}

	override fun onCreateView(url: String) {
		// initButtons runs only after inflation, because it finds all of its views in this layout.
		this.mRoot = inflate(this.mActivity, Resource.getLayoutId(mActivity, layoutName), this) as PromotionView

		this.showWebView(url)
		this.initButtons()
	}

	override fun onCreateWebView(): HiveWebView {
		// This uses the same nullable-cast lookup as initButtons, and the progress bars are stored
		// in inherited fields.
		myWebView = findViewById<HiveWebView?>(Resource.getViewId(mActivity,"promotion_customview_v2_webview")) as HiveWebView
		promotion_view_spinner = findViewById<ProgressBar?>(Resource.getViewId(mActivity,"promotion_view_spinner")) as ProgressBar
		promotion_customview_loading_progress = findViewById<ProgressBar?>(Resource.getViewId(mActivity,"promotion_customview_v2_loadingbar")) as ProgressBar
		return myWebView
	}
}
