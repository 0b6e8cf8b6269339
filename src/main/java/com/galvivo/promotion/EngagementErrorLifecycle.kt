package com.galvivo.promotion

import android.app.Activity
import android.os.Bundle

import com.galvivo.ui.OnActivityLifecycle

/**
 * 인게이지 오류 Lifecycle 객체
 */
class EngagementErrorLifecycle : OnActivityLifecycle() {

    /**
     * 인게이지 오류 다이얼로그
     */
    lateinit var dialog: EngagementErrorDialog

    /**
     * onCreate Overrride Method
     *
     * @param activity 현재 Activity
     * @param savedInstanceState
     */
    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)

        // The close listener is bound to this activity instance.
        dialog = EngagementErrorDialog(activity, EngagementErrorCloseListener(activity))
        dialog.show()
    }

    /**
     * onDestroy Overrride Method
     *
     * @param activity 현재 Activity
     */
    override fun onDestroy(activity: Activity) {
        // The dialog is dismissed only when the activity is torn down without finish() having been
        // called. dialog is lateinit, so onCreate must have run.
        if(!isCalledFinish) {
            dialog.dismiss()
        }
        super.onDestroy(activity)
    }
}
