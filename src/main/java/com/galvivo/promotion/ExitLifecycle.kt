package com.galvivo.promotion

import android.app.Activity
import android.os.Bundle

import com.prilerex.hiveprotocol.promotionv2.MoreGames
import com.galvivo.Promotion
import com.galvivo.ui.OnActivityLifecycle

/**
 * 종료 Lifecycle 객체
 *
 * @property moreGames 프로모션 V2 데이터
 * @property apiName
 * @property listener
 */
class ExitLifecycle(private val moreGames: MoreGames, private val apiName: String, private val listener: Promotion.PromotionViewListener?) :
    OnActivityLifecycle() {

    /**
     * 종료 다이얼로그
     */
    lateinit var promotionExitDialog: PromotionExitDialog

    /**
     * onCreate Overrride Method
     *
     * @param activity 현재 Activity
     * @param savedInstanceState
     */
    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)

        // Only the response part is given to the dialog. The listener gets the whole moreGames
        // object so it can read the log keys.
        promotionExitDialog = PromotionExitDialog(activity, moreGames.response, ExitDialogListener(moreGames, apiName, listener))
        promotionExitDialog.show()
    }

    /**
     * onDestroy Overrride Method
     *
     * @param activity 현재 Activity
     */
    override fun onDestroy(activity: Activity) {
        if(!isCalledFinish) {
            // cancel() is used instead of dismiss() so that any cancel listener set on the dialog
            // also runs.
            promotionExitDialog.cancel()
        }
        super.onDestroy(activity)
    }
}
