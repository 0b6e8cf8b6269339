/*
 * Shows the profile dialog when the host activity is created and dismisses it when the activity is
 * destroyed, unless the inherited isCalledFinish flag is set.
 */
package com.galvivo.authv4

import android.app.Activity
import android.os.Bundle
import com.prilerex.hiveprotocol.UrlManager
import com.galvivo.AuthV4
import com.galvivo.ui.OnActivityLifecycle

/**
 * Hosts the profile web page for one player in a dialog tied to the hosting activity's lifecycle;
 * closing goes through ProfileWebViewListener.
 */
internal class ShowProfileLifecycle(
    private val targetPlayerId: Long,
    private val postData: String,
    private val playerInfo: AuthV4.PlayerInfo,
    private val fApiName: String,
    private val listener: AuthV4.AuthV4ShowProfileListener
) : OnActivityLifecycle() {

    /**
     * Assigned only in onCreate, so onDestroy depends on onCreate having run first.
     */
    lateinit var dialog: AuthV4WebViewDialog

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)

        // For player ID 42 this is the profile view base URL followed by "/42".
        val url = "${UrlManager.ProfileWeb.view}/$targetPlayerId"

        dialog = AuthV4WebViewDialog(
            activity,
            url,
            postData,
            "",
            "",
            AuthV4WebViewDialog.CloseButtonType.TYPE_THEME,
            ProfileWebViewListener(playerInfo, targetPlayerId, activity, fApiName, listener)
        )
        dialog.show()
    }

    override fun onDestroy(activity: Activity) {
        if (!isCalledFinish) {
            dialog.dismiss()
        }
        super.onDestroy(activity)
    }
}
