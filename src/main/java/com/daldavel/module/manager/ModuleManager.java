/*
 * Logs calls to deprecated APIs and, when an activity is available, shows a long toast naming the
 * API on the main thread. It does this through a single instance created when the class loads. A
 * nested enum maps server kinds to integer codes.
 */
package com.daldavel.module.manager;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.galvivo.HiveActivity;
import com.galvivo.analytics.logger.LoggerImpl;

public class ModuleManager {
    private final static String LOG_TAG = "ModuleManager";
    public static ModuleManager manager = new ModuleManager();

    private ModuleManager() {}

    public static enum SERVER_STATE {
        NON_SETTING(-1),
        LIVE_SERVER(0),
        STAGING_SERVER(1),
        SANDBOX_SERVER(2),
        DEV_SERVER(3);

        /**
         * Code stored for each constant. For example, SANDBOX_SERVER holds 2 and getStringValue
         * returns "2", while NON_SETTING uses -1.
         */
        int number;
        SERVER_STATE(int number) {
            setValue(number);
        }
        private void setValue(int input) {
            this.number = input;
        }
        public String getStringValue() {
            return String.valueOf(number);
        }
        public int getValue() {
            return number;
        }
    }

    public static ModuleManager getInstance() {
        return manager;
    }

    public void showToastMessageAboutDeprecatedApi(final String apiName) {
        if (TextUtils.isEmpty(apiName)) {
            LoggerImpl.INSTANCE.i(LOG_TAG, "showToastMessageAboutDeprecatedApi");
        } else {
            LoggerImpl.INSTANCE.i(LOG_TAG, "showToastMessageAboutDeprecatedApi, API : " + apiName);
        }

        // The toast is posted only when there is a recent activity and a non-empty name. Posting
        // to the main looper lets callers on any thread trigger it. The activity is fetched again
        // when the runnable runs.
        if (HiveActivity.INSTANCE.getRecentActivity() != null && !TextUtils.isEmpty(apiName)) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    Toast.makeText(HiveActivity.INSTANCE.getRecentActivity(), "[API : " + apiName + "] deprecated.", Toast.LENGTH_LONG).show();
                }
            });
        }
    }
}
