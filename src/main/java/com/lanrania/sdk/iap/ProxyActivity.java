/*
 * Started with an intent that carries a ResultReceiver and either the download action or a pending
 * store screen. onCreate opens that screen for result, onActivityResult turns the store's answer
 * into a response code, and finishWithResult sends the code with any extras to the receiver and
 * closes the activity.
 */
package com.lanrania.sdk.iap;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

/**
 * Runs one store screen for the purchase client and hands its result to the caller's
 * ResultReceiver ("result_receiver"): the store's purchase screen ("purchaseIntent"), its login
 * screen ("loginIntent"), or, for action "action_download", the download page of the store app
 * described by "connection_info".
 */
public class ProxyActivity extends Activity {
    private static final String TAG = "ProxyActivity";
    private static final int REQUEST_CODE = 100;

    private ResultReceiver resultReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Read before the saved-state check so that a recreated activity can still report the
        // result it is waiting for.
        resultReceiver = intent.getParcelableExtra("result_receiver");
        // On recreation the first instance has already started the store screen; starting it again
        // would open it twice, so only onActivityResult is left to run.
        if (savedInstanceState != null) {
            return;
        }

        if ("action_download".equals(intent.getAction())) {
            startDownload((StoreConfig) intent.getSerializableExtra("connection_info"));
            return;
        }

        PendingIntent pendingIntent = intent.getParcelableExtra("purchaseIntent");
        // A purchase screen takes precedence when the intent carries both.
        if (pendingIntent == null) {
            pendingIntent = intent.getParcelableExtra("loginIntent");
        }
        if (pendingIntent == null) {
            Logger.error(TAG, "No store screen to start.");
            // 6 is the code Messages names a fatal error.
            finishWithResult(6, null);
            return;
        }
        try {
            startIntentSenderForResult(pendingIntent.getIntentSender(), REQUEST_CODE, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            Logger.error(TAG, "The store screen could not be started.", e);
            finishWithResult(6, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CODE) {
            return;
        }
        int responseCode;
        // A screen closed without RESULT_OK and without a responseCode extra, such as one left
        // with the back key, counts as 1, the user cancel; any other result takes its code from
        // data.
        if (resultCode != RESULT_OK && (data == null || !data.hasExtra("responseCode"))) {
            responseCode = 1;
        } else {
            responseCode = IapHelper.getIntentResponseCode(data, TAG);
        }
        finishWithResult(responseCode, data == null ? null : data.getExtras());
    }

    /**
     * Reports 0 when the download page was opened and 3 when the store has no page or nothing can
     * show it.
     */
    private void startDownload(StoreConfig storeConfig) {
        String url = null;
        try {
            // A null config or an empty stores list throws here, so url stays null and the check
            // below reports 3.
            url = storeConfig.getStore(0).downloadUrl;
        } catch (Exception e) {
            Logger.error(TAG, "No store to download.", e);
        }
        if (TextUtils.isEmpty(url)
                || new Intent(Intent.ACTION_VIEW, Uri.parse(url)).resolveActivity(getPackageManager()) == null) {
            finishWithResult(3, null);
            return;
        }
        InstallHelper.openInBrowser(this, url);
        finishWithResult(0, null);
    }

    private void finishWithResult(int responseCode, Bundle resultData) {
        if (resultReceiver != null) {
            resultReceiver.send(responseCode, resultData);
        }
        finish();
    }
}
