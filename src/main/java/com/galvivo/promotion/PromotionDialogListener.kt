/*
 * Connects PromotionDialog events to the caller's PromotionViewListener and to the shared dialog
 * state in PromotionImpl. Showing the dialog reports OPENED, and playback start and finish are
 * forwarded; finishing playback also restores the orientation given at construction. Both close
 * paths dismiss the current dialog, clear the shared listener and showing flag, log, and report
 * CLOSED or GOBACK. They then clear the dialog reference and finish the host activity.
 */
package com.galvivo.promotion

import android.app.Activity
import com.galvivo.Promotion
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

class PromotionDialogListener(
    private val activity: Activity,
    private val apiName: String,
    private val listener: Promotion.PromotionViewListener?,
    private val orientation: Int
) : PromotionDialog.DialogListener {

    override fun needDialogClosed(result: ResultAPI) {
        // Cleanup and the callback run only while a dialog is set, so a repeated close only nulls
        // the reference again and finishes the activity.
        PromotionImpl.mPromotionDialog?.let {
            val s = apiName
            val l = listener

            it.dismissSelf()
            PromotionImpl.mPromotionDialogListener = null
            PromotionImpl.mShowing = false
            LoggerImpl.apiCallbackLog(Promotion.TAG, s, result.toString())
            l?.onPromotionView(result, Promotion.PromotionViewResultType.CLOSED)
        }
        PromotionImpl.mPromotionDialog = null
        activity.finish()
    }

    override fun needDialogClosed(result: ResultAPI, scheme: String) {
        PromotionImpl.mPromotionDialog?.let {
            val s = apiName
            val l = listener

            it.dismissSelf()
            PromotionImpl.mPromotionDialogListener = null
            PromotionImpl.mShowing = false
            LoggerImpl.apiCallbackLog(Promotion.TAG, s, result.toString())
            l?.onPromotionView(result, Promotion.PromotionViewResultType.GOBACK)
        }
        PromotionImpl.mPromotionDialog = null
        activity.finish()
    }

    override fun onDialogShow() {
        val resultAPI = ResultAPI()
        LoggerImpl.apiCallbackLog(Promotion.TAG, apiName, resultAPI.toString())

        listener?.onPromotionView(resultAPI, Promotion.PromotionViewResultType.OPENED)
    }

    override fun onPlaybackFinish(result: ResultAPI) {
        listener?.onPromotionView(result, Promotion.PromotionViewResultType.FINISH_PLAYBACK)
        // The orientation passed in at construction is applied again once playback ends.
        activity.requestedOrientation = orientation
    }

    override fun onPlaybackStart(result: ResultAPI) {
        listener?.onPromotionView(result, Promotion.PromotionViewResultType.START_PLAYBACK)
    }
}
