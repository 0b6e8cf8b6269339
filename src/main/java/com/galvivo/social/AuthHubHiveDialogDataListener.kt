/*
 * Completes a Hive login dialog for the auth hub. It tags the dialog's JSON with type "auth" and
 * passes the result to the peppermint listener. It then clears the in-progress flag and closes the
 * hosting activity.
 */
package com.galvivo.social

import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.analytics.logger.LoggerImpl
import android.app.Activity
import org.json.JSONObject

internal class AuthHubHiveDialogDataListener(
    private val listener: SocialHive.ShowPeppermintDialogListener,
    private val activity: Activity
) : SocialHive.ShowHiveDialogDataListener {
    override fun onShowHiveDialogWithData(result: ResultAPI, jsonData: JSONObject?) {
        // Reuse the dialog's data when present, otherwise report a fresh object
        var tmp = JSONObject()
        // `put` returns the same object, so `typed` is null only when `jsonData` is null;
        // otherwise `tmp` points at the caller's object, which gets mutated.
        val typed = jsonData?.let {
            tmp = it
            it.put("type", "auth")
        }
        if(typed == null) {
            try {
                tmp.put("type", "auth")
            } catch (ex: Exception) {
                LoggerImpl.i("authHub, socialDialog onShowHiveDialogWithData(HIVE) exception : $ex")
            }
        }

        // The result is reported before the flag is reset and the activity finishes.
        listener.onPeppermintDialog(result, SocialHiveImpl.getSocialDialogResultJson(result, tmp))

        SocialHiveImpl.isAuthHubInProgress = false

        activity.finish()
    }
}
