/*
 * Handles the exit dialog's MORE, CANCEL and CLOSE buttons and its open event. Each button handler
 * runs only while PromotionImpl's mShowingExit is true. It logs that button's key from the
 * MoreGames response, reports CLOSED to the listener, and then clears the flag. The CLOSE handler
 * also finishes the app or resets auth memory, depending on configuration, and then sends a second
 * callback.
 */
package com.galvivo.promotion

import com.prilerex.hiveprotocol.promotionv2.MoreGames
import com.galvivo.Promotion
import com.galvivo.Promotion.PromotionViewResultType
import com.galvivo.Promotion.TAG
import com.galvivo.ResultAPI
import com.galvivo.ResultAPI.Code
import com.galvivo.analytics.logger.LoggerImpl.apiCallbackLog
import com.galvivo.auth.AuthImpl
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.base.Android
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.promotion.PromotionImpl.logExit
import com.galvivo.promotion.PromotionImpl.mShowingExit

/**
 * 종료 다이얼로그 리스너
 *
 * @property moreGames 프로모션 V2 데이터
 * @property apiName
 * @property listener
 *
 * @see PromotionExitDialog.PromotionExitDialogListener
 */
class ExitDialogListener(private val moreGames: MoreGames, private val apiName: String, private val listener: Promotion.PromotionViewListener?) :
    PromotionExitDialog.PromotionExitDialogListener {
    /**
     * 종료 다이얼로그 MORE 버튼 이벤트 처리
     */
    override fun onMoreGames() {
        // Once any handler has cleared mShowingExit, later or repeated button events return here
        // with no log and no callback.
        if (!mShowingExit) return
        logExit(moreGames.response.keyMore)

        val api = ResultAPI(Code.Success,"MORE")
        apiCallbackLog(TAG, apiName, api.toString())
        listener?.onPromotionView(api, PromotionViewResultType.CLOSED)
        // The flag is cleared only after the listener has been notified.
        mShowingExit = false
    }

    /**
     * 종료 다이얼로그 CANCEL 버튼 이벤트 처리
     */
    override fun onCancel() {
        if (!mShowingExit) return
        logExit(moreGames.response.keyCancel)

        val api = ResultAPI(Code.Success,"CANCEL")
        apiCallbackLog(TAG, apiName, api.toString())
        listener?.onPromotionView(api, PromotionViewResultType.CLOSED)
        mShowingExit = false
    }

    /**
     * 종료 다이얼로그 CLOSE 버튼 이벤트 처리
     */
    override fun onExit() {
        if (!mShowingExit) return
        logExit(moreGames.response.keyClose)

        var api = ResultAPI(Code.Success,"CLOSE")
        apiCallbackLog(TAG, apiName, api.toString())
        listener?.onPromotionView(api, PromotionViewResultType.CLOSED)

        // When exit events are disabled, the SDK ends the app itself. Otherwise it only resets the
        // AuthImpl and AuthV4Impl memory.
        if (!ConfigurationImpl.getExitEventEnabled()) {
            Android.finish()
        } else {
            AuthImpl.memoryReset()
            AuthV4Impl.memoryReset()
        }

        // This runs on both branches, so a CLOSE press always gives two callbacks: first "CLOSE"
        // with CLOSED, then "EXIT" with NEED_TO_EXIT.
        api = ResultAPI(Code.Success,"EXIT")
        apiCallbackLog(TAG, apiName, api.toString())
        listener?.onPromotionView(api, PromotionViewResultType.NEED_TO_EXIT)

        mShowingExit = false
    }

    /**
     * 종료 다이얼로그 열기 이벤트 처리
     */
    override fun onDialogShow() {
        // The open event does not check mShowingExit and reports OPENED with a default ResultAPI.
        val api = ResultAPI()
        apiCallbackLog(TAG, apiName, api.toString())
        listener?.onPromotionView(api, PromotionViewResultType.OPENED)
    }
}
