package com.galvivo.auth

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import com.prilerex.hivecore.startActivityCatching
import com.galvivo.Configuration
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.permission.CheckPermission
import com.galvivo.permission.CheckPermissionLayoutV2

/**
 * Screen for what the user has to see before playing. With CheckPermission.CHECK_PERMISSION_ACTION
 * it explains the permissions, asks for them on OK and then tells CheckPermission's listener. With
 * AGREEMENT_ACTION it shows the agreement page of EXTRA_URL, which ends by navigating to
 * `<scheme>://agreement?result=Y&data=<agreement data>`; closing it otherwise counts as not agreed.
 */
class UserAgreeDialog : Activity() {
    private var permissionLayout: CheckPermissionLayoutV2? = null
    private var termsDialog: TermsDialog? = null
    private var agreed = false
    private var agreementData: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        when (intent.action) {
            CheckPermission.CHECK_PERMISSION_ACTION -> {
                AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.PERMISSION_POPUP)
                permissionLayout = CheckPermissionLayoutV2(this, object : CheckPermissionLayoutV2.OnFinishedListener {
                    override fun onFinished() = requestHivePermissions()
                })
            }
            AGREEMENT_ACTION -> {
                termsDialog = TermsDialog(this).apply {
                    onScheme = { uri ->
                        if (uri.host == "agreement") {
                            agreed = uri.getQueryParameter("result") == "Y"
                            agreementData = uri.getQueryParameter("data")
                            dismiss()
                            true
                        } else false
                    }
                    setOnDismissListener {
                        agreementCallback?.invoke(agreed, agreementData)
                        agreementCallback = null
                        finish()
                    }
                    setUrl(intent.getStringExtra(EXTRA_URL) ?: "")
                    show()
                }
            }
            else -> finish()
        }
    }

    /** Marks the check as done and asks for the permissions still denied. */
    private fun requestHivePermissions() {
        // Read before checked(): once the check is marked done, the list turns to the rationale ones only.
        val permissions = (CheckPermission.getShouldShowRationalePermissions() + CheckPermission.getShouldRequestPermissions()).distinct()
        CheckPermission.checked()
        if (permissions.isEmpty() || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            finishPermissionCheck()
        } else {
            requestPermissions(permissions.toTypedArray(), CheckPermission.CHECK_PERMISSION_REQUEST_CODE)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == CheckPermission.CHECK_PERMISSION_REQUEST_CODE) finishPermissionCheck()
    }

    private fun finishPermissionCheck() {
        CheckPermission.getListener()?.onAuthCheckPermissionListener()
        finish()
    }

    @Deprecated("Activity.onBackPressed")
    override fun onBackPressed() {
        val layout = permissionLayout
        if (layout != null) layout.onBackKeyDown() else super.onBackPressed()
    }

    override fun onConfigurationChanged(newConfig: android.content.res.Configuration) {
        super.onConfigurationChanged(newConfig)
        termsDialog?.onConfigurationChanged(newConfig)
    }

    override fun onDestroy() {
        termsDialog?.takeIf { it.isShowing }?.dismiss()
        permissionLayout?.release()
        super.onDestroy()
    }

    companion object {
        const val AGREEMENT_ACTION = "com.galvivo.auth.AGREEMENT"
        const val EXTRA_URL = "url"
        private var agreementCallback: ((Boolean, String?) -> Unit)? = null

        /** Shows the agreement page; the callback hears whether the user agreed, and the data. */
        fun showAgreement(url: String, callback: (agreed: Boolean, agreementData: String?) -> Unit) {
            agreementCallback = callback
            val context = Configuration.context
            val intent = Intent(context, UserAgreeDialog::class.java)
                .setAction(AGREEMENT_ACTION)
                .putExtra(EXTRA_URL, url)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivityCatching(intent) {
                agreementCallback = null
                callback(false, null)
            }
        }
    }
}
