/*
 * Shows a promotion dialog inside a host activity and ties it to that activity's lifecycle
 * callbacks. onCreate installs a dialog listener in PromotionImpl, builds the dialog from the web
 * view info list and stores it both in PromotionImpl and locally before showing it. Listener
 * callbacks report results to the optional listener, and the close paths clear PromotionImpl's
 * shared dialog state before finishing the activity. Configuration changes rebuild the dialog
 * views, and onDestroy forces a close callback if one is still pending.
 */
package com.galvivo.promotion

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle

import com.galvivo.Promotion
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.ui.OnActivityLifecycle


class PromotionActivityLifecycle(val webViewInfoList: ArrayList<PromotionNetwork.WebViewInfo>,
                                 val showAlways:Boolean,
                                 val apiName: String,
                                 val promotionWebviewType: Promotion.PromotionWebviewType,
                                 val listener: Promotion.PromotionViewListener?
) : OnActivityLifecycle() {

    /**
     * Set only in onCreate, so onConfigurationChanged or onDestroy running before it would throw
     * on the uninitialized lateinit.
     */
    lateinit var dialog: PromotionDialog

    override fun onActivityResult(
        activity: Activity,
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        // Activity results go straight to PromotionImpl; this class keeps no request-code handling
        // of its own.
        PromotionImpl.onActivityResult(activity, requestCode, resultCode, data)
    }

    override fun onConfigurationChanged(activity: Activity, newConfig: Configuration) {
        super.onConfigurationChanged(activity, newConfig)
        dialog.reCreatePromotionViews()
    }

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)

        // Kept in PromotionImpl rather than a local, so onDestroy can reach the same listener;
        // both close paths set it back to null.
        PromotionImpl.mPromotionDialogListener = object : PromotionDialog.DialogListener {
            override fun onDialogShow() {
                ResultAPI().let {
                    LoggerImpl.apiCallbackLog(Promotion.TAG, apiName, it.toString())
                    listener?.onPromotionView(it, Promotion.PromotionViewResultType.OPENED)
                }
            }

            override fun needDialogClosed(result: ResultAPI, scheme: String) {
                PromotionImpl.mPromotionDialog?.let {

                    // The dialog is dismissed and the shared flags are reset before the caller is
                    // notified, so a callback sees PromotionImpl with no dialog showing.
                    it.dismissSelf()
                    PromotionImpl.mPromotionDialogListener = null
                    PromotionImpl.mShowing = false
                    LoggerImpl.apiCallbackLog(Promotion.TAG, apiName, result.toString())
                    // Banner and banner-detail types report CLOSED when a scheme closes them, and
                    // every other type reports GOBACK.
                    val resultType = if (promotionWebviewType == Promotion.PromotionWebviewType.BANNER_DETAIL || promotionWebviewType == Promotion.PromotionWebviewType.BANNER){
                        Promotion.PromotionViewResultType.CLOSED
                    } else {
                        Promotion.PromotionViewResultType.GOBACK
                    }
                    listener?.onPromotionView(result, resultType)
                }
                // Cleared and the activity finished even when no dialog was registered, so the
                // host never outlives a close request.
                PromotionImpl.mPromotionDialog = null
                activity.finish()
            }

            // Unlike the scheme overload, this path always reports CLOSED whatever the webview
            // type.
            override fun needDialogClosed(result: ResultAPI) {
                PromotionImpl.mPromotionDialog?.let {

                    it.dismissSelf()
                    PromotionImpl.mPromotionDialogListener = null
                    PromotionImpl.mShowing = false
                    LoggerImpl.apiCallbackLog(Promotion.TAG, apiName, result.toString())
                    listener?.onPromotionView(result, Promotion.PromotionViewResultType.CLOSED)
                }
                PromotionImpl.mPromotionDialog = null
                activity.finish()
            }

            override fun onPlaybackStart(result: ResultAPI) {
                listener?.onPromotionView(result, Promotion.PromotionViewResultType.START_PLAYBACK)
            }

            override fun onPlaybackFinish(result: ResultAPI) {
                listener?.onPromotionView(result, Promotion.PromotionViewResultType.FINISH_PLAYBACK)
                // Only finished playback ends the activity, while start of playback just reports.
                activity.finish()
            }
        }

        // The non-null assertion holds because the listener was assigned a few lines above.
        PromotionDialog.Builder(activity, PromotionImpl.convertWebViewInfoList(webViewInfoList),
            PromotionImpl.mPromotionDialogListener!!
        ).apply {
            setOffAuto(showAlways)
            setSchemeEventFunc(SchemeFilter())
            setGeneratePostDataFunc(PostDataGenerator())
            setImageBannerListener(PromotionBannerImageListener())
        }.build().also {
            PromotionImpl.mPromotionDialog = it
            dialog = it
        }.run {
            show()
        }
    }

    override fun onDestroy(activity: Activity) {
        // After either close path the listener is null, so this skips and no second result is
        // reported; otherwise the activity going away is reported as CLOSED.
        PromotionImpl.mPromotionDialogListener?.needDialogClosed(ResultAPI())
        if (!isCalledFinish) dialog.dismiss()
        super.onDestroy(activity)
    }
}
