/*
 * Handles the logout hub dialog result. On success it runs the sign-out lifecycle hook, then it
 * tags the data with type logout, passes it to the Peppermint listener, clears the auth-hub flag
 * and finishes the hosting Activity.
 */
package com.galvivo.social

import android.app.Activity

import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.standalone.HiveLifecycle

import org.json.JSONObject

/**
 * ログアウトダイアログの結果に "type" を付加してリスナーへ返し、Activityを終了する
 */
internal class LogoutHubDialogDataListener(
    private val listener: SocialHive.ShowPeppermintDialogListener,
    private val activity: Activity
) : SocialHive.ShowHiveDialogDataListener {

    override fun onShowHiveDialogWithData(result: ResultAPI, jsonData: JSONObject?) {

        if (result.isSuccess) {
            HiveLifecycle.onSignOut()
        }

        // put changes and returns the given object, so caller-supplied JSON is tagged in place,
        // and a null one gets a fresh object.
        val jsonObject = jsonData?.put("type", "logout")
            ?: JSONObject().put("type", "logout")

        listener.onPeppermintDialog(
            result,
            SocialHiveImpl.getSocialDialogResultJson(result, jsonObject)
        )
        // Cleared after the listener call, on failure as well as success.
        SocialHiveImpl.isAuthHubInProgress = false
        activity.finish()
    }
}
