/*
 * Hosts the auth hub login dialog inside an activity's lifecycle. `onCreate` chooses a PGS or a
 * Hive dialog by `loginType`, attaches optional extra post data and shows the dialog. The dialog
 * listeners report the outcome and finish the activity. `onDestroy` resets
 * `SocialHiveImpl.isAuthHubInProgress` and builds a user-cancel result for the peppermint
 * listener.
 */
package com.galvivo.social

import android.app.Activity
import android.os.Bundle
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.ui.OnActivityLifecycle
import org.json.JSONObject

internal class AuthHubLifecycle(private val loginType: SocialHiveImpl.AuthLoginWebviewType, private val jsonData: JSONObject?, private val listener: SocialHive.ShowPeppermintDialogListener) :
    OnActivityLifecycle() {
    /**
     * Assigned only in `onCreate`; reading it earlier throws
     * `UninitializedPropertyAccessException`.
     */
    lateinit var socialDialog: SocialDialog

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)

        socialDialog = when (loginType) {
            SocialHiveImpl.AuthLoginWebviewType.PGS -> {
                SocialDialog.loginPGS(
                    activity,
                    AuthHubPgsDialogDataListener(listener, activity)
                )
            }
            else -> {
                // Every type other than PGS gets the Hive dialog; `isClear` switches the black
                // no-title theme to a translucent one and is also passed on to `loginHive`.
                var theme = android.R.style.Theme_Black_NoTitleBar
                if (SocialHiveImpl.isClear) {
                    LoggerImpl.i("authHub, socialDialog, theme change to Theme_Translucent_NoTitleBar_Fullscreen")
                    theme = android.R.style.Theme_Translucent_NoTitleBar
                }
                SocialDialog.loginHive(
                    activity,
                    theme,
                    SocialHiveImpl.isClear,
                    AuthHubHiveDialogDataListener(listener, activity)
                )
            }
        }

        // The post data is attached before `show()`, and a null `jsonData` skips the call.
        if(jsonData != null)
            socialDialog.setAdditionalPostData(jsonData)
        socialDialog.show()
    }

    override fun onDestroy(activity: Activity) {

        val tmp = JSONObject()
        try {
            tmp.put("type", "auth")
        } catch (ex: Exception) {
            LoggerImpl.i("authHub, socialDialog onShowHiveDialogWithData(HIVE) onDestroy exception : $ex")
        }

        // Cleared here as well as in the dialog listeners, so the flag resets even when the
        // activity is destroyed without a dialog callback.
        SocialHiveImpl.isAuthHubInProgress = false

        val resultAPI =  ResultAPI(
            ResultAPI.CANCELED,
            ResultAPI.Code.SocialHIVESocialDialogClosed,
            "User Cancel"
        )

        // The cancel result with SocialHIVESocialDialogClosed goes out only when isCalledFinish
        // returns false.
        if(isCalledFinish == false)
            listener.onPeppermintDialog(resultAPI, SocialHiveImpl.getSocialDialogResultJson(resultAPI, tmp))

        super.onDestroy(activity)
    }
}
