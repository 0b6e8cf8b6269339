/*
 * Shows a promotion inside a framed web view. It inflates the frame layout into this view,
 * connects the close button to the shared listener, sets the rounded corners by orientation, and
 * then loads the URL.
 */
package com.galvivo.ui.promotion

import android.annotation.SuppressLint
import android.app.Activity
import android.view.View
import com.galvivo.ui.HiveWebView
import com.galvivo.ui.R
import com.galvivo.ui.Resource
import com.galvivo.ui.RoundedCornerView
import com.galvivo.ui.Util
import com.galvivo.ui.view.HiveAnimationButton

@SuppressLint("ViewConstructor")
class PromotionViewFrame(activity: Activity, url: String)
    : PromotionView(activity, url) {

    override fun onCreateView(url: String) {
        mRoot = View.inflate(mActivity, Resource.getLayoutId(mActivity, "promotion_view_frame"), this) as PromotionView
        // Each click passes onClose to whichever listener is set at that moment.
        mRoot.findViewById<HiveAnimationButton>(R.id.frame_close_btn).setOnClickedListener(object : HiveAnimationButton.OnClickedListener {
            override fun onClick() {
                buttonClickedListener?.onClose()
            }

        })

        mRoot.findViewById<RoundedCornerView>(R.id.rounded_corner).apply {
            val view: RoundedCornerView = this
            // Portrait and landscape pass different arguments to the corner sizing.
            if (Util.isPortrait(mActivity)) {
                view.setScaledCornerSize(1, 439f, 8.5f)
            } else {
                view.setScaledCornerSize(0, 456f, 8.5f)
            }
        }

        showWebView(url)
    }

    override fun onCreateWebView(): HiveWebView {
        // The web view is found by its resource name in the layout inflated above.
        return findViewById(Resource.getViewId(mActivity, "webView"))
    }
}
