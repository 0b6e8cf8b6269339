/*
 * Completes a PGS login dialog for the auth hub. It marks the dialog's JSON with type "pgs/signup"
 * and forwards the result through `SocialHiveImpl.getSocialDialogResultJson` to the peppermint
 * listener. It then clears the in-progress flag and closes the activity.
 */
package com.galvivo.social

import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.analytics.logger.LoggerImpl
import android.app.Activity
import org.json.JSONObject

internal class AuthHubPgsDialogDataListener(
    private val listener: SocialHive.ShowPeppermintDialogListener,
    private val activity: Activity
) : SocialHive.ShowHiveDialogDataListener {

    override fun onShowHiveDialogWithData(result: ResultAPI, jsonData: JSONObject?) {
        // Reuse the dialog's data when present, otherwise report a fresh object
        var tmp = JSONObject()
        // `put` returns its receiver, so `typed` is null only when `jsonData` is null; otherwise
        // the caller's object is reused and mutated.
        val typed = jsonData?.let {
            tmp = it
            it.put("type", "pgs/signup")
        }
        if (typed == null) {
            try {
                tmp.put("type", "pgs/signup")
            } catch (ex: java.lang.Exception) {
                LoggerImpl.i("authHub, socialDialog onShowHiveDialogWithData(PGS) exception : $ex")
            }
        }

        listener.onPeppermintDialog(result, SocialHiveImpl.getSocialDialogResultJson(result, tmp))

        SocialHiveImpl.isAuthHubInProgress = false

        activity.finish()
    }
}
