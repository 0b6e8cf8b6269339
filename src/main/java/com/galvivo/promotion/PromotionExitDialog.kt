/*
 * Builds an exit confirmation popup from a MoreGames response, with its buttons chosen by the
 * under-13 age gate. Under the gate, the single main button exits. Otherwise a sub button exits,
 * and the main button opens the response URL and reports onMoreGames. Any dismissal finishes the
 * host activity, and bShowing keeps show() from queuing a second display while one is pending or
 * visible. After creation, init adjusts the title, the top spacer and the button area margins by
 * looking up view IDs by name.
 */
package com.galvivo.promotion

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import com.prilerex.hivecore.startActivityCatching
import com.prilerex.hiveprotocol.promotionv2.MoreGames
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.ui.Resource
import com.galvivo.ui.promotion.PromotionPopupDialog
import com.galvivo.ui.view.HiveTextView

class PromotionExitDialog(activity: Activity, responseApiMoregames: MoreGames.MoreGamesResponse, listener: PromotionExitDialogListener?) {
    private val exitDialog: PromotionPopupDialog
    /**
     * Set to true in show() and cleared only in the dismiss listener, which also finishes the
     * activity.
     */
    private var bShowing = false

    interface PromotionExitDialogListener {
        fun onExit()
        fun onCancel()
        fun onMoreGames()
        fun onDialogShow()
    }

    init {
        exitDialog = PromotionPopupDialog.Builder(activity)
                .setTitle(responseApiMoregames.labelMsg)
                .setCloseButton(responseApiMoregames.labelCancel) {
                    listener?.onCancel()
                }
                .apply {
                    if (!ConfigurationImpl.getAgeGateU13()) {
                        setSubButton(responseApiMoregames.labelClose) {
                            listener?.onExit()
                        }
                        setMainButton(responseApiMoregames.labelMore) {
                            // A null or blank URL skips the browser launch, but onMoreGames is
                            // still reported below.
                            if (responseApiMoregames.url.isNullOrBlank().not()) {
                                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(responseApiMoregames.url))
                                // The new-task flag starts the URL's viewer in its own task, and
                                // startActivityCatching prints the stack trace of any failure from
                                // starting the intent.
                                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                activity.startActivityCatching(intent) { it.printStackTrace() }
                            }
                            listener?.onMoreGames()
                        }
                    } else {
                        setMainButton(responseApiMoregames.labelClose) {
                            listener?.onExit()
                        }
                    }
                }
                .create() as PromotionPopupDialog

        // A cancel, such as from the back key, runs the cancel listener and then dismisses, so
        // onCancel is followed by the activity finishing.
        exitDialog.setCancelable(true)
        exitDialog.setOnCancelListener {
            listener?.onCancel()
        }
        exitDialog.setOnDismissListener {
            bShowing = false
            // Every dismissal, whichever button caused it, ends the host activity.
            activity.finish()
        }
        exitDialog.setOnShowListener {
            listener?.onDialogShow()
        }
        val title = exitDialog.findViewById<HiveTextView>(Resource.getViewId(activity, "hive_default_popup_dialog_title"))
        // The title is limited to three centered lines with forced line breaks.
        title.maxLines = 3
        title.gravity = Gravity.CENTER
        title.forceLineBreak = true

        val view = exitDialog.findViewById<View>(
            Resource.getViewId(
                activity,
                "hive_default_popup_top_margin"
            )
        )
        val lp = view.layoutParams
        // Sets the height of the spacer view, not a margin, to the exit-popup top margin
        // dimension.
        lp.height = Resource.getDimensionPixelSize(activity, "com_galvivo_sdk_exit_popup_text_margin_top")
        view.layoutParams = lp

        val vg = exitDialog.findViewById<ConstraintLayout>(Resource.getViewId(activity, "popup_button_area_layout"))
        val layoutParams = vg.layoutParams as ViewGroup.MarginLayoutParams
        // Mutates the existing margin params in place without reassigning them to the view.
        layoutParams.setMargins(0, Resource.getDimensionPixelSize(activity, "com_galvivo_sdk_exit_popup_button_layout_margin_top"), 0, 0)
    }

    fun cancel() {
        exitDialog.cancel()
    }

    fun show() {
        // A second call is dropped while bShowing is true, even before the posted runnable has
        // run.
        if (bShowing) {
            return
        }

        bShowing = true

        // Posting lets show() be called from any thread, while the dialog itself is displayed on
        // the main thread.
        Handler(Looper.getMainLooper()).post {
            exitDialog.show()
        }
    }
}
