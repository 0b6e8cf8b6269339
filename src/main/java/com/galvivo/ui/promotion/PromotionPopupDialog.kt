package com.galvivo.ui.promotion

import android.content.Context
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import com.galvivo.ui.Resource
import com.galvivo.ui.dialog.HivePopupDialog
import com.galvivo.ui.view.HiveAnimationButton

/**
 * The popup of the promotion exit and review prompts, on the default popup layout: a title, a
 * message, a sub and a main button, and a close button shown when it has a listener. Each button
 * calls its listener and then dismisses the popup.
 */
class PromotionPopupDialog(params: HivePopupDialogParams) : HivePopupDialog(params) {

    override fun hivePopupDialogLoadLayout(params: HivePopupDialogParams) {
        setContentView(Resource.getLayoutId(params.context, "hive_default_popup"))

        // An empty label hides its button, and the spacer shows only between two buttons.
        if (TextUtils.isEmpty(params.subButtonText)) {
            findViewById<View>(Resource.getViewId(params.context, "popup_button_sub_button"))?.visibility = View.GONE
        }
        if (TextUtils.isEmpty(params.mainButtonText)) {
            findViewById<View>(Resource.getViewId(params.context, "popup_button_main_button"))?.visibility = View.GONE
        }
        if (!TextUtils.isEmpty(params.subButtonText) && !TextUtils.isEmpty(params.mainButtonText)) {
            findViewById<View>(Resource.getViewId(params.context, "popup_button_space"))?.visibility = View.VISIBLE
        }
    }

    override fun hivePopupDialogButtonSetting(params: HivePopupDialogParams) {
        val title = findViewById<TextView>(Resource.getViewId(params.context, "hive_default_popup_dialog_title"))
        val message = findViewById<TextView>(Resource.getViewId(params.context, "hive_default_popup_dialog_message"))
        val subButton = findViewById<TextView>(Resource.getViewId(params.context, "hive_default_popup_dialog_sub_button"))
        val mainButton = findViewById<TextView>(Resource.getViewId(params.context, "hive_default_popup_dialog_main_button"))
        val closeButton = findViewById<HiveAnimationButton>(Resource.getViewId(params.context, "hive_default_popup_dialog_close"))

        if (TextUtils.isEmpty(params.title)) title?.visibility = View.GONE else title?.text = params.title
        if (TextUtils.isEmpty(params.message)) message?.visibility = View.GONE else message?.text = params.message
        subButton?.text = params.subButtonText
        mainButton?.text = params.mainButtonText

        subButton?.setOnClickListener {
            params.subButtonListener?.onClick(it)
            dismiss()
        }
        mainButton?.setOnClickListener {
            params.mainButtonListener?.onClick(it)
            dismiss()
        }
        if (params.closeButtonListener == null) {
            closeButton?.visibility = View.GONE
        } else {
            closeButton?.setOnClickedListener(object : HiveAnimationButton.OnClickedListener {
                override fun onClick() {
                    params.closeButtonListener?.onClick(closeButton)
                    dismiss()
                }
            })
        }

        params.cancelListener?.let { setOnCancelListener(it) }
        params.dismissListener?.let { setOnDismissListener(it) }
    }

    class Builder(context: Context) : HivePopupDialog.Builder(context) {
        override fun create(): PromotionPopupDialog {
            // The layout loads first, since the button setup looks up views inside it.
            return PromotionPopupDialog(hivePopupDialogParams).apply {
                hivePopupDialogLoadLayout(hivePopupDialogParams)
                hivePopupDialogButtonSetting(hivePopupDialogParams)
            }
        }
    }
}
