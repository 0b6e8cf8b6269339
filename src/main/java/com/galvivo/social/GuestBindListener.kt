/*
 * Marks the dialog data with type guest/bind and forwards the result, in the form built by
 * getSocialDialogResultJson, to the Peppermint dialog listener. It then clears
 * isAuthHubInProgress.
 */
package com.galvivo.social

import com.galvivo.ResultAPI
import com.galvivo.SocialHive

import org.json.JSONObject

class GuestBindListener internal constructor(private val listener: SocialHive.ShowPeppermintDialogListener) : SocialHive.ShowHiveDialogDataListener {
    override fun onShowHiveDialogWithData(resultAPI: ResultAPI, data: JSONObject?) {
        try {
            if (data != null) {
                data.put("type", "guest/bind")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        listener.onPeppermintDialog(resultAPI, SocialHiveImpl.getSocialDialogResultJson(resultAPI, data))
        // The flag is reset after the listener has been called, whatever the result was.
        SocialHiveImpl.isAuthHubInProgress = false
    }
}
