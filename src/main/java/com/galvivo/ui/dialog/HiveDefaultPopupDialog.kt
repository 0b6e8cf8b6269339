/*
 * Builds the default popup dialog from shared params. The builder's create loads the layout and
 * then wires the views, and that order matters because the view lookups need the content view to
 * be set first. Views are found by resource name through Resource, and empty text hides the
 * matching title, message or button. Every button click goes through one listener that posts to
 * the main thread, runs the matching params listener and then dismisses the dialog.
 */
package com.galvivo.ui.dialog

import android.annotation.TargetApi
import android.content.Context
import android.content.DialogInterface
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.text.Spanned
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import com.galvivo.ui.Resource
import com.galvivo.ui.effect.setTouchEffect
import com.galvivo.ui.view.HiveAnimationButton
import com.galvivo.ui.view.HiveTextView

class HiveDefaultPopupDialog(params: HivePopupDialog.HivePopupDialogParams) : HivePopupDialog(params) {
    override fun hivePopupDialogButtonSetting(params: HivePopupDialogParams) {
        // Each safe cast yields null when a view is missing or of another type, and the later ?.
        // calls then skip that view.
        val dialogTitle = findViewById<View>(Resource.getViewId(params.context, "hive_default_popup_dialog_title")) as? HiveTextView
        val dialogMessage = findViewById<View>(Resource.getViewId(params.context, "hive_default_popup_dialog_message")) as? TextView
        val subButton = findViewById<View>(Resource.getViewId(params.context, "hive_default_popup_dialog_sub_button")) as? TextView
        val mainButton = findViewById<View>(Resource.getViewId(params.context, "hive_default_popup_dialog_main_button")) as? TextView
        val closeButton = findViewById<HiveAnimationButton>(Resource.getViewId(params.context, "hive_default_popup_dialog_close"))

        // TextUtils.isEmpty is true for both null and "", so either one hides the title.
        if (TextUtils.isEmpty(params.title)) {
            dialogTitle?.visibility = View.GONE
        } else {
            dialogTitle?.text = params.title
        }

        if (TextUtils.isEmpty(params.message)) {
            dialogMessage?.visibility = View.GONE
        } else {
            dialogMessage?.text = params.message
        }

        // With empty button text, the layout's own text stays, and hivePopupDialogLoadLayout has
        // already hidden that button's container.
        if (!TextUtils.isEmpty(params.subButtonText)) {
            subButton?.text = params.subButtonText
        }

        if (!TextUtils.isEmpty(params.mainButtonText)) {
            mainButton?.text = params.mainButtonText
        }

        if (params.closeButtonListener == null) {
            closeButton?.visibility = View.GONE
        }

        // Forwards the click to the matching button listener on the main thread, then dismisses the dialog
        val buttonListener = View.OnClickListener { view ->
            Handler(Looper.getMainLooper()).post {
                var viewOnClickListener: View.OnClickListener? = null
                // Dispatch compares view ids, so a view that matches no button runs no listener.
                // Dismiss still follows in every case, even when the matched listener is null.
                if (subButton != null && view.id == subButton.id) {
                    viewOnClickListener = params.subButtonListener
                    viewOnClickListener?.onClick(view)
                } else if (mainButton != null && view.id == mainButton.id) {
                    viewOnClickListener = params.mainButtonListener
                    viewOnClickListener?.onClick(view)
                } else if (closeButton != null && view.id == closeButton.id) {
                    viewOnClickListener = params.closeButtonListener
                    viewOnClickListener?.onClick(view)
                }

                dismiss()
            }
        }

        // Both text buttons route their touch-effect callback into the shared listener, so they
        // share its posting and dismissal.
        subButton?.setTouchEffect { view -> buttonListener.onClick(view) }
        mainButton?.setTouchEffect { view -> buttonListener.onClick(view) }
        closeButton.setOnClickedListener { buttonListener.onClick(closeButton) }

        // The cancel and dismiss listeners are registered only when they were set on the builder.
        if (params.cancelListener != null) {
            setOnCancelListener(params.cancelListener)
        }

        if (params.dismissListener != null) {
            setOnDismissListener(params.dismissListener)
        }
    }

    override fun hivePopupDialogLoadLayout(params: HivePopupDialogParams) {
        setContentView(Resource.getLayoutId(params.context, "hive_default_popup"))

        // A button with empty text is hidden. The spacer becomes visible only when both buttons
        // have text, for example "OK" and "Cancel" together.
        if (TextUtils.isEmpty(params.subButtonText)) {
            findViewById<View>(Resource.getViewId(params.context, "popup_button_sub_button")).visibility = View.GONE
        }

        if (TextUtils.isEmpty(params.mainButtonText)) {
            findViewById<View>(Resource.getViewId(params.context, "popup_button_main_button")).visibility = View.GONE
        }

        if (!TextUtils.isEmpty(params.subButtonText) && !TextUtils.isEmpty(params.mainButtonText)) {
            findViewById<View>(Resource.getViewId(params.context, "popup_button_space")).visibility = View.VISIBLE
        }
    }

    /**
     * TargetApi marks the N-only flag in setHtmlMessage for lint, and the code guards that flag
     * with a runtime version check.
     */
    @TargetApi(Build.VERSION_CODES.N)
    class Builder(context: Context) : HivePopupDialog.Builder(context) {
        override fun create(): HiveDefaultPopupDialog {
            val createDialog = HiveDefaultPopupDialog(hivePopupDialogParams)
            createDialog.hivePopupDialogLoadLayout(hivePopupDialogParams)
            createDialog.hivePopupDialogButtonSetting(hivePopupDialogParams)
            return createDialog
        }

        /**
         * Each setter stores into the shared params and returns this for chaining, so these
         * setters must be called before create.
         */
        fun setCancelListener(listener: DialogInterface.OnCancelListener): Builder {
            hivePopupDialogParams.cancelListener = listener
            return this
        }

        fun setDismissListener(listener: DialogInterface.OnDismissListener): Builder {
            hivePopupDialogParams.dismissListener = listener
            return this
        }

        fun setHtmlMessage(message: String): Builder {
            val spanned: Spanned

            // Below Android N the single-argument fromHtml is used. From N on,
            // FROM_HTML_MODE_LEGACY is passed, which matches the older parsing.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                spanned = Html.fromHtml(message)
            } else {
                spanned = Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY)
            }

            // The cast to this Builder holds when setMessage returns the same builder instance.
            return setMessage(spanned) as Builder
        }
    }
}
