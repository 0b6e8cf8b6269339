/*
 * Relays a promotion dialog's events to the caller's PromotionViewListener, writing an API
 * callback log for open and close events. Both close paths dismiss the dialog held in
 * PromotionImpl's shared state, clear the shared dialog listener and showing flag, and then report
 * CLOSED or GOBACK. Open and playback events only forward to the listener and leave that state
 * alone.
 */
package com.galvivo.promotion

import com.galvivo.Promotion
import com.galvivo.Promotion.PromotionViewResultType
import com.galvivo.Promotion.TAG
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl.apiCallbackLog
import com.galvivo.promotion.PromotionImpl.mPromotionDialog
import com.galvivo.promotion.PromotionImpl.mPromotionDialogListener
import com.galvivo.promotion.PromotionImpl.mShowing


/**
 * 커스텀 컨텐츠 다이얼로그 리스너
 */
class CustomContentsDialogListener(private val apiName: String,
                                 private val listener: Promotion.PromotionViewListener?) : PromotionDialog.DialogListener {

    /**
     * 다이얼로그 종료 요청
     *
     * @param resultAPI
     */
    override fun needDialogClosed(resultAPI: ResultAPI) {
        mPromotionDialog?.apply {
            // Inside apply the dialog is the receiver, so the qualified this reads this listener's
            // own fields rather than any same-named dialog member.
            val apiName = this@CustomContentsDialogListener.apiName
            val mPromotionViewListener = this@CustomContentsDialogListener.listener
            // The dialog is dismissed before the shared state is reset and before the caller is
            // told it closed.
            dismissSelf()
            mPromotionDialogListener = null
            mShowing = false
            apiCallbackLog(TAG, apiName, resultAPI.toString())
            mPromotionViewListener?.onPromotionView(resultAPI, PromotionViewResultType.CLOSED)
        }
        // Runs even when the dialog was already null, so a second close call skips the apply block
        // and sends no callback.
        mPromotionDialog = null
    }

    /**
     * 다이얼로그 종료 요청
     *
     * @param resultAPI
     * @param scheme 리다이렉트 요청 URL
     */
    override fun needDialogClosed(resultAPI: ResultAPI, scheme: String) {
        mPromotionDialog?.apply {
            val apiName = this@CustomContentsDialogListener.apiName
            val mPromotionViewListener = this@CustomContentsDialogListener.listener
            dismissSelf()
            mPromotionDialogListener = null
            mShowing = false
            apiCallbackLog(TAG, apiName, resultAPI.toString())
            // This overload does the same as the one-argument close but reports GOBACK, and it
            // does not read the scheme.
            mPromotionViewListener?.onPromotionView(resultAPI, PromotionViewResultType.GOBACK)
        }
        mPromotionDialog = null
    }

    /**
     * 다이얼로그 열기 요청
     */
    override fun onDialogShow() {
        // The open report carries a default ResultAPI, and nothing in PromotionImpl's state
        // changes.
        val api = ResultAPI()
        apiCallbackLog(TAG, apiName, api.toString())
        listener?.onPromotionView(api, PromotionViewResultType.OPENED)
    }

    /**
     * 플레이백 시작 요청
     * @param resultAPI
     */
    override fun onPlaybackStart(resultAPI: ResultAPI) {
        // Playback start is forwarded without an API callback log.
        listener?.onPromotionView(resultAPI, PromotionViewResultType.START_PLAYBACK)
    }

    /**
     * 플레이백 종료 요청
     * @param resultAPI
     */
    override fun onPlaybackFinish(resultAPI: ResultAPI) {
        // Playback finish is also forwarded without a log or any state change.
        listener?.onPromotionView(resultAPI, PromotionViewResultType.FINISH_PLAYBACK)
    }
}
