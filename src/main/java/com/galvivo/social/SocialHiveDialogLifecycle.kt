/*
 * Hosts a social dialog inside the activity whose lifecycle it receives, then reports the dialog's
 * outcome to the caller's listener. The dialog is built in onCreate and shown right away. When the
 * dialog delivers its result, the result is reshaped by SocialHiveImpl.getSocialDialogResultJson,
 * passed on, and the activity finishes. onDestroy dismisses the dialog when isCalledFinish is
 * false.
 */
package com.galvivo.social

import android.app.Activity
import android.os.Bundle

import com.galvivo.SocialHive
import com.galvivo.ResultAPI
import com.galvivo.ui.OnActivityLifecycle

import org.json.JSONObject

class SocialHiveDialogLifecycle(private val subpath: String,
                                private val listener: SocialHive.ShowHiveDialogDataListener) : OnActivityLifecycle() {

    /**
     * Assigned only in onCreate, so onDestroy depends on onCreate having run first.
     */
    lateinit var dialog: SocialDialog

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)

        // Only an exact match with the MYINQUIRY value opens the typed dialog; any other subpath
        // is turned into a URL instead.
        if (SocialHive.HiveDialogType.MYINQUIRY.value == subpath) {
            dialog = SocialDialog(activity, SocialHive.HiveDialogType.MYINQUIRY,true,
                object : SocialHive.ShowHiveDialogDataListener {
                    override fun onShowHiveDialogWithData(result: ResultAPI, responseJsonData: JSONObject?) {
                        // The caller gets the reshaped JSON, not the dialog's raw
                        // responseJsonData.
                        listener.onShowHiveDialogWithData(result, SocialHiveImpl.getSocialDialogResultJson(result, responseJsonData))
                        activity.finish()
                    }
                })
        } else {
            val url = SocialHiveImpl.getUrlWithSubpath(subpath)
            dialog = SocialDialog(activity,url,true,
                object : SocialHive.ShowHiveDialogDataListener {
                    override fun onShowHiveDialogWithData(result: ResultAPI, responseJsonData: JSONObject?) {
                        listener.onShowHiveDialogWithData(result, SocialHiveImpl.getSocialDialogResultJson(result, responseJsonData))
                        // Finishing after forwarding means the hosting activity lives only as long
                        // as one dialog result.
                        activity.finish()
                    }
                })
        }
        dialog.show()
    }

    override fun onDestroy(activity: Activity) {
        if(!isCalledFinish){
            dialog.dismiss()
        }
        super.onDestroy(activity)
    }
}
