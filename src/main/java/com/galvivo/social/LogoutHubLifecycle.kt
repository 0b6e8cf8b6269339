/*
 * Activity lifecycle hook that builds the logout dialog for that Activity on creation and shows it
 * immediately. The dialog's listener later finishes the same Activity.
 */
package com.galvivo.social

import android.app.Activity
import android.os.Bundle

import com.galvivo.SocialHive
import com.galvivo.ui.OnActivityLifecycle

/**
 * ActivityLifecycle内でLogoutHubDialogを呼び出す
 */
internal class LogoutHubLifecycle(
    listener: SocialHive.ShowPeppermintDialogListener
) : OnActivityLifecycle() {

    /**
     * Assigned only in onCreate, so reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var socialDialog: SocialDialog
    private val listener: SocialHive.ShowPeppermintDialogListener = listener

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)

        socialDialog = SocialDialog.logoutHive(activity, LogoutHubDialogDataListener(listener, activity))
        socialDialog.show()
    }
}
