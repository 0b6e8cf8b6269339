/*
 * Shows the terms dialog inside a lifecycle-hosted activity. Any dismissal logs and delivers a
 * default-constructed ResultAPI to the listener and finishes the activity. On destroy the
 * terms-in-progress flag is cleared, so a later request can start.
 */
package com.galvivo.authv4

import android.app.Activity
import android.content.res.Configuration
import android.os.Bundle
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.auth.TermsDialog
import com.galvivo.ui.OnActivityLifecycle

class AuthV4ShowTermsCallback(
    private val reviewUrl: String?,
    private val fApiName: String,
    private val listener: AuthV4.AuthV4ShowTermsListener
) : OnActivityLifecycle() {
    lateinit var dialog: TermsDialog

    override fun onConfigurationChanged(activity: Activity, newConfig: Configuration) {
        super.onConfigurationChanged(activity, newConfig)
        // Forwards configuration changes to the dialog. It relies on onCreate having already
        // assigned the lateinit dialog.
        dialog.onConfigurationChanged(newConfig)
    }

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)

        dialog = TermsDialog(activity).apply {
            // A null review URL is passed on as an empty string.
            setUrl(reviewUrl ?: "")
            // Every dismissal, whatever caused it, reports the same default ResultAPI and then
            // ends the host activity.
            setOnDismissListener {
                val result = ResultAPI()
                LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
                listener.onAuthV4ShowTerms(result)
                activity.finish()
            }
        }
        dialog.show()
    }

    override fun onDestroy(activity: Activity) {
        if (!isCalledFinish) {
            dialog.dismiss()
        }
        // The flag is cleared whether or not the dialog was dismissed here.
        AuthV4Impl.isInProgressTerms = false
        super.onDestroy(activity)
    }
}
