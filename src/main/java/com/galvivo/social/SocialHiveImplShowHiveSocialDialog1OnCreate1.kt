/*
 * Relays a social dialog result to the caller after rebuilding the JSON with
 * SocialHiveImpl.getSocialDialogResultJson, then finishes the hosting activity, the same steps
 * GuestApiDialogLifecycle performs inline.
 */
package com.galvivo.social

import android.app.Activity

import com.galvivo.ResultAPI
import com.galvivo.SocialHive

import org.json.JSONObject

internal class SocialHiveImplShowHiveSocialDialog1OnCreate1(
    private val listener: SocialHive.ShowHiveDialogDataListener,
    private val activity: Activity
) : SocialHive.ShowHiveDialogDataListener {

    override fun onShowHiveDialogWithData(result: ResultAPI, jsonData: JSONObject?) {
        listener.onShowHiveDialogWithData(result, SocialHiveImpl.getSocialDialogResultJson(result, jsonData))
        activity.finish()
    }
}
