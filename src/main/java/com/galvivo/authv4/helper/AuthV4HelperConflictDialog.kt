/*
 * Shows a full-screen, dimmed dialog that cannot be closed with the back button, whose title names
 * the given provider type and whose two buttons each close it and report back to the caller's
 * listener. Tapping buttonYes reports a PLAYER_CHANGE result, and tapping buttonNo reports a
 * default ResultAPI. The isDismiss flag makes sure the listener is called at most once.
 */
package com.galvivo.authv4.helper

import android.app.Activity
import android.app.Dialog
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.ResultAPI.Code
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.ui.Resource
import com.galvivo.ui.effect.setTouchEffect

internal class AuthV4HelperConflictDialog(activity: Activity, providerType: AuthV4.ProviderType, listener: AuthV4.Helper.AuthV4HelperListener) : Dialog(activity, android.R.style.Theme_NoTitleBar_Fullscreen) {
    private var titleText: TextView? = null
    private var messageText: TextView? = null
    private var buttonYes: TextView? = null
    private var buttonNo: TextView? = null
    private val listener: AuthV4.Helper.AuthV4HelperListener
    /**
     * Set once the first button tap has been handled, so later taps are ignored.
     */
    private var isDismiss = false
    /**
     * If both buttons are tapped in quick succession, the guard means only the first tap's result
     * reaches the listener.
     */
    fun dismiss(isChangeAccout: Boolean) {
        if (isDismiss) return
        dismiss()
        isDismiss = true
        var result = ResultAPI()
        if (isChangeAccout) result = ResultAPI(
            ResultAPI.PLAYER_CHANGE,
            Code.AuthV4PlayerChange
        )
        listener.onAuthV4Helper(result, null)
    }

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window?.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        window?.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        window?.attributes?.dimAmount = 0.8f
        setContentView(Resource.getLayoutId(activity, "hive_authv4_helper_conflict_popup"))
        // With cancel turned off, the buttons are the only way to close the dialog, so the
        // listener always hears about it.
        setCancelable(false)
        titleText = findViewById<View>(Resource.getViewId(activity, "hive_helper_conflict_dialog_title")) as TextView?
        messageText =
            findViewById<View>(Resource.getViewId(activity, "hive_helper_conflict_dialog_message")) as TextView?
        buttonYes =
            findViewById<View>(Resource.getViewId(activity, "hive_helper_conflict_dialog_sub_button")) as TextView?
        buttonNo =
            findViewById<View>(Resource.getViewId(activity, "hive_helper_conflict_dialog_main_button")) as TextView?
        var s: String? = Resource.getString("hive_authv4helper_dialog_conflictmsg2")
        // If the string resource is missing, an empty format string is used, which formats to an
        // empty title.
        s = String.format(s ?: "", AuthV4Impl.providerTypeToString(providerType))
        titleText?.setText(s)
        s = Resource.getString("hive_authv4helper_dialog_warningmsg")
        messageText?.setText(s)
        buttonYes?.setText(Resource.getString("hive_authv4helper_dialog_yesbutton"))
        buttonNo?.setText(Resource.getString("hive_authv4helper_dialog_nobutton"))
        buttonYes?.setTouchEffect { dismiss(true) }
        buttonNo?.setTouchEffect { dismiss(false) }
        // The listener is assigned last, but button taps can only arrive after construction has
        // finished, so dismiss(Boolean) always sees it.
        this.listener = listener
    }
}
