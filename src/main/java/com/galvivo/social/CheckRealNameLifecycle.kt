/*
 * Activity lifecycle hook that shows a name-check popup once the activity is created and dismisses
 * it when the activity is destroyed.
 */
package com.galvivo.social

import android.app.Activity
import android.os.Bundle

import com.galvivo.ui.OnActivityLifecycle

import org.json.JSONObject

internal class CheckRealNameLifecycle constructor(
    private val dialog: SocialDialog,
    private val optionJsonData: JSONObject
) : OnActivityLifecycle() {
    lateinit var checkNamePopupDialog: CheckNamePopupDialog

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)
        checkNamePopupDialog = CheckNamePopupDialog(
            activity,
            CheckNameOnCreate(activity, dialog, optionJsonData)
        )
        checkNamePopupDialog.show()
    }

    override fun onDestroy(activity: Activity) {
        // The lateinit popup is assigned only in onCreate, so reaching this line without onCreate
        // having run would throw; dismissal is skipped when isCalledFinish is true.
        if (!isCalledFinish) {
            checkNamePopupDialog.dismiss()
        }
        super.onDestroy(activity)
    }
}
