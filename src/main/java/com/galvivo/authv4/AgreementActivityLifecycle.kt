/*
 * Shows the agreement dialog when the hosting activity is created and turns the user's answer into
 * the outcome of a suspended setup step. On accept, the agreement list and the same continuation
 * go to AuthV4Impl.onAgreementUiResult. On deny, the continuation is resumed with false and a
 * failure is reported. The paths shown here check isActive before resuming, so the continuation is
 * not resumed twice by them. Each dialog callback finishes the activity itself, and onDestroy
 * reads isCalledFinish to tell that close from any other destruction.
 */
package com.galvivo.authv4

import android.app.Activity
import android.os.Bundle
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Android
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume
import org.json.JSONObject

class AgreementActivityLifecycle(
    private val agreementArrayList: ArrayList<AuthV4Impl.Agreement>,
    private val cont: CancellableContinuation<Boolean>
) : OnActivityLifecycle() {
    /**
     * Assigned only in onCreate, and onDestroy dismisses it, so onDestroy running without an
     * earlier onCreate would throw on this lateinit access.
     */
    lateinit var dialog: AuthV4AgreementDialog

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)

        // A new dialog is built on every onCreate, so a recreated activity gets its own dialog
        // bound to the new activity instance.
        dialog = AuthV4AgreementDialog(activity, agreementArrayList, object : AuthV4AgreementDialog.AuthV4AgreementDialogListener {
            override fun onAgreementFinish(agreementList: ArrayList<AuthV4Impl.Agreement>, jsMessage: String) {
                try {
                   // A blank message skips all parsing, leaving the age gate and every hwIds flag
                   // at whatever value they already had.
                   if (jsMessage.isNotBlank()) {
                       val jsonObject = JSONObject(jsMessage)
                       LoggerImpl.i(AuthV4.TAG, "[Setup. JS Interface] : \n${jsonObject.toString(4)}")
                       // optInt yields 0 for a missing or non-numeric key, so only an explicit 1
                       // turns the age gate on; nothing here ever turns it off.
                       if (jsonObject.optInt("age_gate_u13") == 1)
                           ConfigurationImpl.setAgeGateU13(true)
                       // Each of the ten flags falls back to false when its key is absent, so
                       // {"age_gate_u13":1} turns the age gate on and sets all ten hwIds entries
                       // to false.
                       Android.hwIds[Android.HW_IDS_ANDROID_ID] = jsonObject.optBoolean(Android.HW_IDS_ANDROID_ID, false)
                       Android.hwIds[Android.HW_IDS_IMEI] = jsonObject.optBoolean(Android.HW_IDS_IMEI, false)
                       Android.hwIds[Android.HW_IDS_ADVERTISING_ID] = jsonObject.optBoolean(Android.HW_IDS_ADVERTISING_ID, false)
                       Android.hwIds[Android.HW_IDS_IS_LIMIT_AD_TRACKING] =
                           jsonObject.optBoolean(Android.HW_IDS_IS_LIMIT_AD_TRACKING, false)
                       Android.hwIds[Android.HW_IDS_VENDOR_ID] = jsonObject.optBoolean(Android.HW_IDS_VENDOR_ID, false)
                       Android.hwIds[Android.HW_IDS_DEVICE_TOKEN] = jsonObject.optBoolean(Android.HW_IDS_DEVICE_TOKEN, false)
                       Android.hwIds[Android.HW_IDS_DEVICE_MODEL] = jsonObject.optBoolean(Android.HW_IDS_DEVICE_MODEL, false)
                       Android.hwIds[Android.HW_IDS_MDN] = jsonObject.optBoolean(Android.HW_IDS_MDN, false)
                       Android.hwIds[Android.HW_IDS_MCC] = jsonObject.optBoolean(Android.HW_IDS_MCC, false)
                       Android.hwIds[Android.HW_IDS_MNC] = jsonObject.optBoolean(Android.HW_IDS_MNC, false)
                   }
                } catch (e: Exception) {
                    // A parse failure is only logged and the agreement list is still passed on
                    // below, so malformed script data does not stop the agreement result.
                    LoggerImpl.w(AuthV4.TAG, "[Setup. JS Interface Exception] : $e")
                }
                // agreementList를 처리하고 응답으로 보낸다.
                AuthV4Impl.onAgreementUiResult(agreementList, cont)
                // The activity is finished only after the result has been handed over.
                activity.finish()
            }

            override fun onAgreementDeny(resultAPI: ResultAPI) {
                // 동의 안했으니 실패임.
                if (cont.isActive) cont.resume(false)

                // The failure is reported with the dialog's own ResultAPI, after the continuation
                // has already been resumed with false.
                AuthV4Impl.onAgreementFail(resultAPI)
                activity.finish()
            }
        })

        dialog.show()
    }

    override fun onDestroy(activity: Activity) {
        // If the activity is destroyed without its own finish(), the dialog is dismissed so it
        // does not outlive the activity. Unless the activity is only recreated (onCreate shows the
        // dialog again), setup then fails as on deny instead of waiting forever.
        if (!isCalledFinish) {
            dialog.dismiss()
            if (!(activity is HiveUiActivity && activity.isRecreate()) && cont.isActive) {
                cont.resume(false)
                AuthV4Impl.onAgreementFail(ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthV4CancelDialog, "[agreement] closed"))
            }
        }

        super.onDestroy(activity)
    }
}
