/*
 * Shows the Apple sign-in web page in a full-screen dialog by reusing the AuthV4WebViewDialog flow
 * and overriding only how the dialog is built. createWebViewDialog inflates the sign-in-Apple
 * layout and fills the base class's webView, progressBar and dialogResizer fields. It then styles
 * the close button, applies the shared web view settings and pads the cutout spacers.
 * getAppleLoginUrl assembles the authorize address from the configured service id and fixed query
 * values.
 */
package com.galvivo.authv4

import android.app.Activity
import android.app.Dialog
import android.os.Build
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.ui.DialogResizer
import com.galvivo.ui.HiveWebView
import com.galvivo.ui.HiveWebViewClient
import com.galvivo.ui.R
import com.galvivo.ui.Resource
import com.galvivo.ui.view.HiveAnimationButton

/**
 * Passes empty strings for the three text arguments and fixes the close button type to
 * TYPE_SIGN_IN_APPLE, which createWebViewDialog reads.
 */
class AuthV4SignInAppleDialog(activity: Activity, url: String, onPostWebViewListener: AuthV4WebViewDialog.AuthV4WebViewDialogListener) : AuthV4WebViewDialog(activity, url, "", "", "", AuthV4WebViewDialog.CloseButtonType.TYPE_SIGN_IN_APPLE, onPostWebViewListener) {

    /**
     * The four constants below are sent as fixed query values in the authorize request built by
     * getAppleLoginUrl; the nonce is the same on every request.
     */
    private val APPLE_LOGIN_URL_DEFINED_REDIRECT_URI = "https://www.game-studio.example"
    private val APPLE_LOGIN_URL_DEFINED_RESPONSE_TYPE = "code"
    private val APPLE_LOGIN_URL_DEFINED_RESPONSE_MODE = "query"
    private val APPLE_LOGIN_URL_DEFINED_NONCE = "xprodse8n21"

    private fun getAppleLoginUrl(): String? {
        // Returns null instead of a URL when no service id is configured, so callers must handle
        // the null case.
        if (TextUtils.isEmpty(ConfigurationImpl.getSignInAppleServiceId())) {
            return null
        }
        // Values are concatenated as-is without encoding, so the service id and constants must
        // already be URL-safe.
        return "https://appleid.apple.com/auth/authorize?" +
                "client_id" + "=" + ConfigurationImpl.getSignInAppleServiceId() + "&" +
                "nonce" + "=" + APPLE_LOGIN_URL_DEFINED_NONCE + "&" +
                "redirect_uri" + "=" + APPLE_LOGIN_URL_DEFINED_REDIRECT_URI + "&" +
                "response_mode" + "=" + APPLE_LOGIN_URL_DEFINED_RESPONSE_MODE + "&" +
                "response_type" + "=" + APPLE_LOGIN_URL_DEFINED_RESPONSE_TYPE
    }

    // Pads the cutout spacer views to the display cutout's safe insets
    private fun onApplyWindowInsets(dialog : Dialog) {
        // Display cutout insets exist only from API 28; on older devices no listener is set and
        // the spacers keep their layout size.
        if(Build.VERSION.SDK_INT >= 28) {
            // The !! throws if the inflated layout lacks this spacer, so all three spacer ids must
            // stay in hive_authv4_signinapple_dialog.
            val topCutoutLayout = dialog.findViewById<LinearLayout>(Resource.getViewId(activity, "topCutoutLayout"))!!
            topCutoutLayout.setOnApplyWindowInsetsListener { v, insets ->
                val displayCutout = insets.displayCutout
                // Without a cutout the spacer keeps its existing size.
                if(displayCutout != null) {
                    val layoutParams = v.layoutParams
                    layoutParams.height = displayCutout.safeInsetTop
                    // Reassigning layoutParams is what makes the new height take effect; changing
                    // the object's fields alone would not request a layout.
                    v.layoutParams = layoutParams
                }
                // The insets are returned unchanged so that dispatch carries on to the other
                // views.
                insets
            }
            val leftCutoutLayout = dialog.findViewById<LinearLayout>(Resource.getViewId(activity, "leftCutoutLayout"))!!
            leftCutoutLayout.setOnApplyWindowInsetsListener { v, insets ->
                val displayCutout = insets.displayCutout
                if(displayCutout != null) {
                    val layoutParams = v.layoutParams
                    layoutParams.width = displayCutout.safeInsetLeft
                    v.layoutParams = layoutParams
                }
                insets
            }
            val rightCutoutLayout = dialog.findViewById<LinearLayout>(Resource.getViewId(activity, "rightCutoutLayout"))!!
            rightCutoutLayout.setOnApplyWindowInsetsListener { v, insets ->
                val displayCutout = insets.displayCutout
                if(displayCutout != null) {
                    val layoutParams = v.layoutParams
                    layoutParams.width = displayCutout.safeInsetRight
                    v.layoutParams = layoutParams
                }
                insets
            }
        }
    }

    override fun createWebViewDialog(webViewClient: HiveWebViewClient): AuthV4Dialog {
        val dialog = AuthV4Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen)
        // The content view must be set before any findViewById below, since every lookup searches
        // this layout.
        dialog.setContentView(Resource.getLayoutId(activity, "hive_authv4_signinapple_dialog"))

        dialogResizer = DialogResizer(dialog)
        webView = dialog.findViewById<View>(Resource.getViewId(activity, "hive_authv4_webview")) as HiveWebView
        webView.requestOptions.supportHiveTheme = false
        progressBar = dialog.findViewById<View>(Resource.getViewId(activity, "hive_authv4_webview_spinner")) as ProgressBar
        progressBar?.visibility = View.GONE

        val hiveAnimationButton: HiveAnimationButton = dialog.findViewById(Resource.getViewId(activity, "hive_authv4_close_button"))!!
        // With the constructor's TYPE_SIGN_IN_APPLE the second branch applies, giving a dark close
        // button whose still image matches its on-animation drawable.
        when (closeButtonType) {
            CloseButtonType.TYPE_NONE -> hiveAnimationButton.visibility = View.GONE
            CloseButtonType.TYPE_NORMAL, CloseButtonType.TYPE_SIGN_IN_APPLE -> {
                hiveAnimationButton.setImageResource(R.drawable.authv4_social_close_btn_down_to_up_dark)
                hiveAnimationButton.offAnimationResourcesId = R.drawable.authv4_social_close_btn_up_to_down_dark
                hiveAnimationButton.onAnimationResourcesId = R.drawable.authv4_social_close_btn_down_to_up_dark
            }
            else -> {}
        }
        hiveAnimationButton.setOnClickedListener(AuthV4SignInAppleCloseListener(dialog))

        // Runs only after webView has been taken from this layout above.
        setWebViewSettings(webViewClient)


        // Insets listeners are registered last, once the spacer views exist in the content view.
        onApplyWindowInsets(dialog)

        return dialog
    }

}
