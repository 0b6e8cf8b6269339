/*
 * Adapts a data-dialog callback to a ShowHiveDialogListener by forwarding only the result and
 * dropping the JSON, then finishes the hosting activity.
 */
package com.galvivo.social

import android.app.Activity

import com.galvivo.ResultAPI
import com.galvivo.SocialHive

import org.json.JSONObject

internal class HiveDialogResultListener(
    private val listener: SocialHive.ShowHiveDialogListener,
    private val activity: Activity) : SocialHive.ShowHiveDialogDataListener {

    override fun onShowHiveDialogWithData(result: ResultAPI, jsonData: JSONObject?) {
        listener.onShowHiveDialog(result)
        activity.finish()
    }
}
