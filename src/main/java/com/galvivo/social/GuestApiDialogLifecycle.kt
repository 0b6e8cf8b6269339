/*
 * Builds and shows a SocialDialog for the given URL when the hosting activity is created, and
 * tears it down with the activity. The dialog's result is rebuilt through
 * SocialHiveImpl.getSocialDialogResultJson, passed to the caller's listener, and then the activity
 * is finished.
 */
package com.galvivo.social

import android.app.Activity
import android.os.Bundle

import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.ui.OnActivityLifecycle

import org.json.JSONObject

internal class GuestApiDialogLifecycle(
    private val url: String,
    private val listener: SocialHive.ShowHiveDialogDataListener) : OnActivityLifecycle() {

    /**
     * Assigned only in onCreate, so onDestroy relies on onCreate having run first.
     */
    lateinit var dialog: SocialDialog
    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)
        // SocialHiveImpl.isClear picks a translucent theme and is also passed to the dialog.
        val themeId = if (SocialHiveImpl.isClear) {
            LoggerImpl.i("showGuestApiDialog, socialDialog, theme change to Theme_Translucent_NoTitleBar_Fullscreen")
            android.R.style.Theme_Translucent_NoTitleBar
        } else {
            android.R.style.Theme_Black_NoTitleBar
        }
        dialog = SocialDialog(activity, url, false, themeId, SocialHiveImpl.isClear, object : SocialHive.ShowHiveDialogDataListener {
            override fun onShowHiveDialogWithData(result: ResultAPI, jsonData: JSONObject?) {
                listener.onShowHiveDialogWithData(result, SocialHiveImpl.getSocialDialogResultJson(result, jsonData))
                activity.finish()
            }
        })
        dialog.show()
    }

    override fun onDestroy(activity: Activity) {
        // The dialog is dismissed here only when isCalledFinish is false.
        if (!isCalledFinish) {
            dialog.dismiss()
        }
        super.onDestroy(activity)
    }
}
