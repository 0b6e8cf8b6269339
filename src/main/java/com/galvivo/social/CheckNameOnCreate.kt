package com.galvivo.social

import android.app.Activity
import org.json.JSONObject

/**
 * Answer to the real-name popup: closes the host activity, then runs the real-name check again or,
 * when the user declined, closes the social dialog with the login result it holds.
 */
internal class CheckNameOnCreate(
    private val activity: Activity,
    private val dialog: SocialDialog,
    private val optionJsonData: JSONObject
) : (Boolean) -> Unit {

    override fun invoke(retry: Boolean) {
        activity.finish()
        if (retry) {
            dialog.handleSocialRequestCheckRealNameScheme(optionJsonData)
        } else {
            dialog.dismiss()
        }
    }
}
