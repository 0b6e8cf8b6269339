/*
 * An activity lifecycle hook that shows the chatbot inquiry dialog with additionalInfo when its
 * activity is created, and dismisses the dialog on destroy unless isCalledFinish is set;
 * ChatbotInquiryDismissListener reports back and finishes that same activity.
 */
package com.galvivo.authv4

import android.app.Activity
import android.os.Bundle
import com.galvivo.AuthV4
import com.galvivo.social.AuthV4SocialDialog
import com.galvivo.ui.OnActivityLifecycle

internal class ChatbotInquiryLifecycle(private val additionalInfo: String, private val fApiName: String, private val listener: AuthV4.AuthV4ShowChatbotInquiryListener) :
    OnActivityLifecycle() {

    /**
     * This is assigned only in onCreate, so onDestroy reading it before onCreate ran would throw.
     */
    lateinit var authV4SocialDialog: AuthV4SocialDialog

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)
        authV4SocialDialog = AuthV4SocialDialog(activity, AuthV4SocialDialog.DialogType.CHATBOT, additionalInfo, ChatbotInquiryDismissListener(fApiName, listener, activity))
        authV4SocialDialog.show()
    }

    override fun onDestroy(activity: Activity) {
        if (isCalledFinish.not()) {
            authV4SocialDialog.dismiss()
        }
        super.onDestroy(activity)
    }
}
