/*
 * Carries popup content from a builder to a dialog. Each Builder owns one HivePopupDialogParams,
 * and its chained setters fill it. A subclass's create() passes that same object to the dialog's
 * constructor and then to the two abstract hooks. The constructor hands only params.context and
 * the HivePopupDialog style to Dialog; the texts, listeners and timer values reach the views only
 * through the hooks.
 */
package com.galvivo.ui.dialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.view.View
import com.galvivo.ui.R

/**
 * Base of the SDK's native popups. A subclass loads its layout and wires its buttons from the
 * params; its Builder collects the params and creates it.
 */
abstract class HivePopupDialog(params: HivePopupDialogParams) : Dialog(params.context, R.style.HivePopupDialog) {

    /**
     * Runs first in a subclass's create(), as in PromotionPopupDialog.Builder, so that the views
     * exist before hivePopupDialogButtonSetting looks them up.
     */
    abstract fun hivePopupDialogLoadLayout(params: HivePopupDialogParams)

    /**
     * Runs after the layout is loaded and reads the same params. In PromotionPopupDialog this hook
     * sets the texts, wraps each button listener so the popup dismisses afterwards, and attaches
     * the cancel and dismiss listeners.
     */
    abstract fun hivePopupDialogButtonSetting(params: HivePopupDialogParams)

    /**
     * Plain mutable holder. Every field starts as null, DEFAULT or 0, so a button never set
     * through the Builder has neither text nor listener.
     */
    class HivePopupDialogParams(val context: Context) {
        var title: CharSequence? = null
        var message: CharSequence? = null

        var subButtonText: CharSequence? = null
        var mainButtonText: CharSequence? = null
        var closeButtonText: CharSequence? = null

        var subButtonListener: View.OnClickListener? = null
        var mainButtonListener: View.OnClickListener? = null
        var closeButtonListener: View.OnClickListener? = null

        var cancelListener: DialogInterface.OnCancelListener? = null
        var dismissListener: DialogInterface.OnDismissListener? = null

        var dialogType = NativeDialogType.DEFAULT

        /** Seconds left on the popup's timer; 0 or less shows no timer. */
        var remainingTime: Int = 0

        /** SystemClock.elapsedRealtime() at which the timer runs out. */
        var dialogCloseTime: Long = 0L

        enum class NativeDialogType {
            DEFAULT,
            BLACKLIST,
            PROMOTION_REVIEW
        }
    }

    abstract class Builder(context: Context) {
        /**
         * One params object per builder. Its context becomes the dialog's context through the
         * constructor.
         */
        val hivePopupDialogParams = HivePopupDialogParams(context)

        /**
         * Every setter returns the base Builder type. A chain ending in create() is therefore
         * typed HivePopupDialog unless the caller keeps the subclass builder.
         */
        fun setTitle(title: CharSequence?): Builder {
            hivePopupDialogParams.title = title
            return this
        }

        fun setMessage(message: CharSequence?): Builder {
            hivePopupDialogParams.message = message
            return this
        }

        /**
         * Text and listener are set together. An empty or null text lets a subclass hide the
         * button, as PromotionPopupDialog does.
         */
        fun setSubButton(text: CharSequence?, listener: View.OnClickListener?): Builder {
            hivePopupDialogParams.subButtonText = text
            hivePopupDialogParams.subButtonListener = listener
            return this
        }

        fun setMainButton(text: CharSequence?, listener: View.OnClickListener?): Builder {
            hivePopupDialogParams.mainButtonText = text
            hivePopupDialogParams.mainButtonListener = listener
            return this
        }

        /** The close button shows only when it has a listener. */
        fun setCloseButton(text: CharSequence?, listener: View.OnClickListener?): Builder {
            hivePopupDialogParams.closeButtonText = text
            hivePopupDialogParams.closeButtonListener = listener
            return this
        }

        fun setDialogType(dialogType: HivePopupDialogParams.NativeDialogType): Builder {
            hivePopupDialogParams.dialogType = dialogType
            return this
        }

        /**
         * The dialog is built from hivePopupDialogParams, and both hooks must run, layout first.
         */
        abstract fun create(): HivePopupDialog
    }
}
