/*
 * An activity lifecycle hook that opens the inquiry dialog in onCreate, wiring an
 * InquiryDismissListener that reports to the caller and finishes the same activity, and closes the
 * dialog in onDestroy unless isCalledFinish is set.
 */
package com.galvivo.authv4

import android.app.Activity
import android.os.Bundle
import com.galvivo.AuthV4
import com.galvivo.social.AuthV4SocialDialog
import com.galvivo.ui.OnActivityLifecycle

internal class InquiryLifecycle(private val fApiName: String,
                                private val listener: AuthV4.AuthV4ShowInquiryListener
) : OnActivityLifecycle() {

    /**
     * This is assigned in onCreate; reading it in onDestroy before that throws.
     */
    lateinit var authV4SocialDialog: AuthV4SocialDialog

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)
        authV4SocialDialog = AuthV4SocialDialog(activity, AuthV4SocialDialog.DialogType.INQUIRY, InquiryDismissListener(fApiName, listener, activity))
        authV4SocialDialog.show()
    }

    override fun onDestroy(activity: Activity) {
        if (isCalledFinish.not()) {
            authV4SocialDialog.dismiss()
        }
        super.onDestroy(activity)
    }
}
