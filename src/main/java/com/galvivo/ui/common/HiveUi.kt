/*
 * Shows a view built from HiveViewData inside a HiveUiActivity. show() launches the activity with
 * this object as its lifecycle callback, and onCreate picks the view class by the data's subtype
 * and adds it to the layout. The closed listener is handed to the view when it is created, so it
 * needs to be set before the activity's onCreate runs.
 */
package com.galvivo.ui.common

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import com.prilerex.hivecore.Logger
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import com.galvivo.ui.R
import com.galvivo.ui.common.model.HiveCustomViewBannerData
import com.galvivo.ui.common.model.HiveFullscreenViewData
import com.galvivo.ui.common.model.HiveViewData
import com.galvivo.ui.common.model.OnClosedListener
import com.galvivo.ui.common.view.HiveCustomViewBanner
import com.galvivo.ui.common.view.HiveFullscreenView
import com.galvivo.ui.common.view.HiveView

/**
 * 커스텀 뷰 배너, 전체 화면 뷰 등 HiveViewData 기반 UI
 */
class HiveUi(
    private val activity: Activity,
    private val hiveViewData: HiveViewData
) : OnActivityLifecycle() {
    private val TAG = HiveUi::class.java.simpleName
    private var listener: OnClosedListener? = null

    /**
     * Keeps only the latest listener, replacing any earlier one, and returns this for chaining
     * before show().
     */
    fun addOnClosedListener(listener: OnClosedListener): HiveUi {
        this.listener = listener
        return this
    }

    override fun onBackPressed(): Boolean {
        Logger.d(TAG, "onBackPressed()")
        listener?.onClosed()
        // Back press and an unexpected destroy both notify the same listener.
        return false
    }

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        activity.setContentView(R.layout.hive_socialv4_ui)

        val layout = activity.findViewById<FrameLayout>(R.id.socialv4_layout)

        val hiveView: HiveView? = when (hiveViewData) {
            is HiveCustomViewBannerData -> HiveCustomViewBanner(activity, hiveViewData, listener)
            is HiveFullscreenViewData -> HiveFullscreenView(activity, hiveViewData, listener)
            else -> null
        }

        if (hiveView != null) {
            layout.addView(hiveView)
        } else {
            // Any other HiveViewData subtype has no view class, so the activity closes instead of
            // staying empty.
            Logger.w(TAG, "HiveView did not create. will finish()")
            activity.finish()
        }

    }

    override fun onDestroy(activity: Activity) {
        Logger.d(TAG, "onDestroy()")
        val recreate = if (activity is HiveUiActivity) {
            activity.isRecreate()
        } else false

        // A non-HiveUiActivity counts as not recreating, so there only a missing finish() decides
        // whether closing is reported.
        if (!isCalledFinish && !recreate) {
            Logger.d(TAG, "unexpected onDestroy()")
            listener?.onClosed()
        }
    }

    fun show() {
        Logger.d(TAG, "show()")
        val intent = Intent()

        // Only fullscreen data sets the clear-background extra; banner data launches with an empty
        // intent.
        when (hiveViewData) {
            is HiveFullscreenViewData -> {
                intent.putExtra("hive_ui_clear_background", true)
            }
        }

        HiveUiActivity.launch(activity, intent, this)
    }

}
