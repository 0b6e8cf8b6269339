package com.galvivo.promotion

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import com.galvivo.Promotion
import com.galvivo.ResultAPI
import com.galvivo.promotion.PromotionImpl.convertWebViewInfoList
import com.galvivo.promotion.PromotionImpl.mPromotionDialog
import com.galvivo.promotion.PromotionImpl.mPromotionDialogListener
import com.galvivo.ui.OnActivityLifecycle


/**
 * 커스텀 컨텐츠 Lifecycle 객체
 *
 * @property webViewInfoList 기반 다이얼로그를 띄우기 위한 데이터.
 * @property apiName
 * @property listener
 */
class CustomContentsLifecycle(private val webViewInfoList: ArrayList<PromotionNetwork.WebViewInfo>, private val apiName: String, private val listener: Promotion.PromotionViewListener?) : OnActivityLifecycle() {
    /**
     * 프로모션 웹 다이얼로그
     */
    lateinit var dialog: PromotionDialog

    /**
     * onActivityResult Overrride Method
     *
     * @param activity 현재 Activity
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Suppress( "SENSELESS_COMPARISON")
    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        PromotionImpl.onActivityResult(activity, requestCode, resultCode, data)
    }

    /**
     * onCreate Overrride Method
     *
     * @param activity 현재 Activity
     * @param savedInstanceState
     */
    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)
        val currentOrientation = activity.resources.configuration.orientation
        val dialogListener = PromotionDialogListener(activity, apiName, listener, currentOrientation)
        // The listener is registered in PromotionImpl before the dialog is built. onDestroy below
        // reaches it through that global field, not through a local reference.
        PromotionImpl.mPromotionDialogListener = dialogListener
        val builder = PromotionDialog.Builder(activity, convertWebViewInfoList(webViewInfoList), dialogListener)
        builder.setOffAuto(true)
        builder.setSchemeEventFunc(SchemeEventFunction)
        builder.setGeneratePostDataFunc(GeneratePostDataFunction)
        val promotionDialog = builder.build()
        // The same instance is kept in PromotionImpl for the close path and in dialog for
        // onDestroy.
        mPromotionDialog = promotionDialog
        dialog = promotionDialog
        dialog.show()
    }

    /**
     * onDestroy Overrride Method
     *

     * @param activity 현재 Activity
     */
    override fun onDestroy(activity: Activity) {
        // A close result is reported before teardown. This is skipped when
        // mPromotionDialogListener is already null.
        mPromotionDialogListener?.needDialogClosed(ResultAPI())

        // The dialog is dismissed only when the activity is destroyed without finish() having been
        // called. dialog is lateinit, so onCreate must have run first.
        if(!isCalledFinish) {
            dialog.dismiss()
        }
        super.onDestroy(activity)
    }
}
