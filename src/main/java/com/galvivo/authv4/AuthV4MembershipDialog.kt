/*
 * Opens the membership login page in a full-screen web-view dialog by reusing AuthV4WebViewDialog
 * with the membership login URL, empty strings for its two string arguments and a theme-styled
 * close button. The base class calls createWebViewDialog, which inflates the membership layout. It
 * then fills in the inherited webView, progressBar and dialogResizer fields and styles and wires
 * the close button. Next it applies the web settings with the given client and sizes the cutout
 * spacer views from the display insets. Every view lookup depends on setContentView having run
 * first.
 */
package com.galvivo.authv4

import android.app.Activity
import android.app.Dialog
import android.os.Build
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import com.prilerex.hiveprotocol.UrlManager
import com.galvivo.ui.DialogResizer
import com.galvivo.ui.HiveWebView
import com.galvivo.ui.HiveWebViewClient
import com.galvivo.ui.R
import com.galvivo.ui.Resource
import com.galvivo.ui.view.HiveAnimationButton

class AuthV4MembershipDialog(
    activity: Activity, postData: String,
    onPostWebViewListener: AuthV4WebViewDialog.AuthV4WebViewDialogListener
) : AuthV4WebViewDialog(
    activity,
    UrlManager.Membership.login,
    postData,
    "",
    "",
    AuthV4WebViewDialog.CloseButtonType.TYPE_THEME,
    onPostWebViewListener
) {
    /**
     * On Android P and later, registers inset listeners on three spacer layouts, so that each one
     * matches the cutout's safe inset on its side: height for the top, width for the left and
     * right. On older versions no listener is set, and the spacers stay as the layout defines
     * them.
     */
    private fun onApplyWindowInsets(dialog: Dialog) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            (dialog.findViewById<View>(Resource.getViewId(activity, "topCutoutLayout")) as LinearLayout).setOnApplyWindowInsetsListener { v, insets ->
                val cutout = insets.displayCutout
                // Insets without a display cutout leave the spacer's current size untouched.
                if (cutout != null) {
                    val layoutParams = v.layoutParams
                    layoutParams.height = cutout.safeInsetTop
                    // Assigning the params back is what makes the view pick up the new height and
                    // lay itself out again.
                    v.layoutParams = layoutParams
                }
                // The insets are returned as received, so the listener only reads them.
                insets
            }
            (dialog.findViewById<View>(Resource.getViewId(activity, "leftCutoutLayout")) as LinearLayout).setOnApplyWindowInsetsListener { v, insets ->
                val cutout = insets.displayCutout
                if (cutout != null) {
                    val layoutParams = v.layoutParams
                    // For example, a cutout with a left safe inset of 90 px makes this spacer 90
                    // px wide.
                    layoutParams.width = cutout.safeInsetLeft
                    v.layoutParams = layoutParams
                }
                insets
            }
            (dialog.findViewById<View>(Resource.getViewId(activity, "rightCutoutLayout")) as LinearLayout).setOnApplyWindowInsetsListener { v, insets ->
                val cutout = insets.displayCutout
                if (cutout != null) {
                    val layoutParams = v.layoutParams
                    layoutParams.width = cutout.safeInsetRight
                    v.layoutParams = layoutParams
                }
                insets
            }
        }
    }

    /**
     * Builds the dialog that the base class shows. The order matters: the content view must be set
     * before any findViewById, and the close button and insets are wired only after the views
     * exist.
     */
    override fun createWebViewDialog(webViewClient: HiveWebViewClient): AuthV4WebViewDialog.AuthV4Dialog {
        // The translucent, title-less full-screen theme lets the inflated layout fill the screen.
        val dialog = AuthV4Dialog(
            activity,
            android.R.style.Theme_Translucent_NoTitleBar_Fullscreen
        )
        dialog.setContentView(Resource.getLayoutId(activity, "hive_authv4_membership_dialog"))
        // The resizer is attached only after the content view is set, so it works on the inflated
        // layout.
        dialogResizer = DialogResizer(dialog)

        webView = dialog.findViewById<View>(Resource.getViewId(activity, "hive_authv4_webview")) as HiveWebView
        progressBar = dialog.findViewById<View>(Resource.getViewId(activity, "hive_authv4_webview_spinner")) as ProgressBar
        // The spinner starts hidden.
        progressBar?.visibility = View.GONE

        // The !! throws if the inflated layout has no view with this id.
        val closeButton = dialog.findViewById<HiveAnimationButton>(
            Resource.getViewId(
                activity,
                "hive_authv4_close_button"
            )
        )!!
        // The constructor passes TYPE_THEME, which leaves the button exactly as the layout defines
        // it.
        when (closeButtonType) {
            CloseButtonType.TYPE_NONE -> closeButton.visibility = View.GONE
            CloseButtonType.TYPE_THEME -> {}
            CloseButtonType.TYPE_NORMAL -> {
                // TYPE_NORMAL swaps in the dark close images and pairs the on and off animation
                // drawables with them.
                closeButton.setImageResource(R.drawable.authv4_social_close_btn_down_to_up_dark)
                closeButton.offAnimationResourcesId = R.drawable.authv4_social_close_btn_up_to_down_dark
                closeButton.onAnimationResourcesId = R.drawable.authv4_social_close_btn_down_to_up_dark
            }
            else -> {}
        }

        closeButton.setOnClickedListener(AuthV4MembershipCloseListener(dialog))
        setWebViewSettings(webViewClient)
        onApplyWindowInsets(dialog)
        return dialog
    }
}
