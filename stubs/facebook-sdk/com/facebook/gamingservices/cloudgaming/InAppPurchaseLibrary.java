// Stand-in for the Facebook SDK's cloud gaming InAppPurchaseLibrary (com.facebook:facebook-gamingservices), not served by Maven Central.
package com.facebook.gamingservices.cloudgaming;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.facebook.j0;
import com.facebook.q0;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The cloud gaming store, answering like a store where nothing is bought: its catalog, an empty
 * purchase list, ready at once, and every purchase or consume refused. The answers arrive on the
 * main thread.
 */
public final class InAppPurchaseLibrary {
    /** The products the app lists in the store, as the store gives them; empty until a test fills it. */
    public static final JSONArray catalog = new JSONArray();

    private InAppPurchaseLibrary() {
    }

    public static void getCatalog(Context context, DaemonRequest.Callback callback) {
        answer(callback, new q0(null, catalog, null));
    }

    public static void getPurchases(Context context, DaemonRequest.Callback callback) {
        answer(callback, new q0(null, new JSONArray(), null));
    }

    public static void onReady(Context context, DaemonRequest.Callback callback) {
        answer(callback, new q0(new JSONObject(), null, null));
    }

    public static void purchase(Context context, String productId, String developerPayload, DaemonRequest.Callback callback) {
        answer(callback, new q0(null, null, new j0(1, "Purchases are not available for " + productId + ".")));
    }

    public static void consumePurchase(Context context, String purchaseToken, DaemonRequest.Callback callback) {
        answer(callback, new q0(null, null, new j0(1, "No purchase with token " + purchaseToken + ".")));
    }

    private static void answer(final DaemonRequest.Callback callback, final q0 response) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(response);
            }
        });
    }
}
