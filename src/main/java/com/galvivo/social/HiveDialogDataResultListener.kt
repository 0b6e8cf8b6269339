/*
 * Passes a dialog's result and JSON unchanged to the caller's ShowHiveDialogDataListener, then
 * finishes the hosting activity after the caller is notified.
 */
package com.galvivo.social

import android.app.Activity

import com.galvivo.ResultAPI
import com.galvivo.SocialHive

import org.json.JSONObject

internal class HiveDialogDataResultListener(
    private val listener: SocialHive.ShowHiveDialogDataListener,
    private val activity: Activity) : SocialHive.ShowHiveDialogDataListener {

    override fun onShowHiveDialogWithData(result: ResultAPI, jsonData: JSONObject?) {
        listener.onShowHiveDialogWithData(result, jsonData)
        activity.finish()
    }
}
