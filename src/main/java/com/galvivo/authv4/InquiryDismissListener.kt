/*
 * When the inquiry dialog closes, this logs its result, hands the caller's inquiry listener a new
 * default ResultAPI rather than that result, and finishes the hosting activity.
 */
package com.galvivo.authv4

import android.app.Activity
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.social.AuthV4SocialDialog

internal class InquiryDismissListener(
    private val fApiName: String,
    private val listener: AuthV4.AuthV4ShowInquiryListener,
    private val activity: Activity
) : AuthV4SocialDialog.DismissListener {
    override fun onDismiss(result: ResultAPI) {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
        listener.onAuthV4ShowInquiry(ResultAPI())
        activity.finish()
    }
}
