/*
 * Hosts an offerwall promotion dialog inside a lifecycle-bound activity. onCreate builds a
 * PromotionDialog from the converted web view info list, stores it in
 * PromotionImpl.mPromotionDialog and shows it. The dialog listener maps dialog events to
 * PromotionViewResultType values for the caller's listener. On a close, it clears PromotionImpl's
 * offerwall listener and showing flag and finishes the activity.
 */
package com.galvivo.promotion

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.galvivo.Promotion
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.ui.OnActivityLifecycle
import java.util.ArrayList

class OfferwallLifecycle (
    private val webViewInfoList : ArrayList<PromotionNetwork.WebViewInfo>,
    private val fApiName : String,
    private val listener : Promotion.PromotionViewListener?
) : OnActivityLifecycle() {
    /**
     * This is set in onCreate before show(), and onDestroy dismisses it, so destruction before
     * onCreate would throw.
     */
    lateinit var dialog : PromotionDialog

    /**
     * Activity results are forwarded unchanged to PromotionImpl.
     */
    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        PromotionImpl.onActivityResult(activity, requestCode, resultCode, data)
    }

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)

        val promotionDialogListener = object : PromotionDialog.DialogListener {
            override fun needDialogClosed(result: ResultAPI) {
                // Cleanup and the CLOSED callback run only if PromotionImpl still holds a dialog,
                // so a repeated close reports nothing, but the activity is finished either way.
                PromotionImpl.mPromotionDialog?.let {
                    it.dismissQuietly()

                    PromotionImpl.mPromotionDialogOfferwallListener = null
                    PromotionImpl.mShowingOfferwall = false

                    LoggerImpl.apiCallbackLog(Promotion.TAG, fApiName, result.toString())
                    listener?.onPromotionView(result, Promotion.PromotionViewResultType.CLOSED)
                }
                PromotionImpl.mPromotionDialog = null
                activity.finish()
            }

            // This does the same cleanup as the plain close but reports GOBACK to the listener.
            override fun needDialogClosed(result: ResultAPI, scheme: String) {
                PromotionImpl.mPromotionDialog?.let {
                    it.dismissQuietly()

                    PromotionImpl.mPromotionDialogOfferwallListener = null
                    PromotionImpl.mShowingOfferwall = false

                    LoggerImpl.apiCallbackLog(Promotion.TAG, fApiName, result.toString())
                    listener?.onPromotionView(result, Promotion.PromotionViewResultType.GOBACK)
                }
                PromotionImpl.mPromotionDialog = null
                activity.finish()
            }

            // OPENED is reported with a new default ResultAPI, since showing the dialog yields no
            // result of its own.
            override fun onDialogShow() {
                val resultApi = ResultAPI()
                LoggerImpl.apiCallbackLog(Promotion.TAG, fApiName, resultApi.toString())
                listener?.onPromotionView(resultApi, Promotion.PromotionViewResultType.OPENED)
            }

            // This reports FINISH_PLAYBACK and finishes the activity without touching
            // PromotionImpl's dialog fields, unlike the close handlers.
            override fun onPlaybackFinish(result: ResultAPI) {
                listener?.onPromotionView(result, Promotion.PromotionViewResultType.FINISH_PLAYBACK)
                activity.finish()
            }

            override fun onPlaybackStart(result: ResultAPI) {
                listener?.onPromotionView(result, Promotion.PromotionViewResultType.START_PLAYBACK)
            }
        }
        val builder: PromotionDialog.Builder = PromotionDialog.Builder(activity, PromotionImpl.convertWebViewInfoList(webViewInfoList), promotionDialogListener)
        // Scheme handling and POST data generation are delegated to PromotionImpl.
        builder.setOffAuto(true)
        builder.setSchemeEventFunc { scheme -> PromotionImpl.processPromotionScheme(scheme) }
        builder.setGeneratePostDataFunc { webViewInfo, s -> PromotionImpl.generatePromotionViewPostData(webViewInfo, s) }

        val promotionDialog = builder.build()
        PromotionImpl.mPromotionDialog = promotionDialog
        dialog = promotionDialog
        dialog.show()
    }

    override fun onDestroy(activity: Activity) {
        // Before dismissing, whatever listener PromotionImpl.mPromotionDialogListener holds is
        // told to close with an empty ResultAPI; nothing is called if it is null.
        PromotionImpl.mPromotionDialogListener?.needDialogClosed(ResultAPI())
        // Dismisses the dialog only when isCalledFinish is false.
        if (!isCalledFinish) {
            dialog.dismiss()
        }
        super.onDestroy(activity)
    }
}
