/*
 * Converts between the Bundle and Intent extras exchanged with the billing service and the
 * library's own types. Response codes are read from an Intent or Bundle, and owned-item bundles
 * are checked for three parallel lists. Request bundles are built that always carry the SDK
 * version under inAppSdkLibraryVersion, and data and signature strings are parsed into Purchase
 * objects. createResponse maps any code to a BillingResult with the message from Messages. Every
 * member is static and the only shared state is the log tag; the purchase receiver calls
 * parsePurchases, then getResponseCode, then createResponse for each broadcast.
 */
package com.lanrania.sdk.iap;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Helper class for IAP(in-app billing) client.
 */

public final class IapHelper {

    private static final String TAG = "IapHelper";


    /**
     * Extract response code from {@code intent}.
     */
    static int getResponseCode(Intent intent) {
        // A null intent gives code 6, while an intent that lacks the extra gives the default -1,
        // so the two cases stay distinguishable.
        if (intent == null) {
            Logger.error(TAG, "Got null intent!");
            return 6;
        }
        return intent.getIntExtra("responseCode", -1);
    }
    /**
     * Extract response code from {@code intent}.
     */
    static int getIntentResponseCode(Intent intent, String tag) {
        // Unlike getResponseCode, this goes through the Bundle path: a missing extra counts as 0
        // instead of -1, and an intent with no extras at all gives 6.
        if (intent == null) {
            Logger.error(TAG, "Got null intent!");
            return 6;
        }
        return getBundleResponseCode(intent.getExtras(), tag);
    }

    /**
     * Extract response code from {@code bundle}.
     */
    static int getBundleResponseCode(Bundle bundle, String tag) {

        if (bundle == null) {
            Logger.error(tag, "Unexpected null bundle received!");
            return 6;
        }

        // Bundle.get is used rather than getInt because getInt would quietly return 0 for a value
        // of the wrong type, hiding the error.
        Object obj = bundle.get("responseCode");
        // Missing key means success (0), an Integer is unboxed, and any other type, such as the
        // String "0", is logged and mapped to 6.
        if (obj == null) {
            Logger.debug(tag, "getResponseCodeFromBundle() got null response code, assuming OK");
            return 0;
        } else if (obj instanceof Integer) {
            return ((Integer) obj).intValue();
        } else {
            Logger.error(tag, "Unexpected type for bundle response code: " + obj.getClass().getName());
            return 6;
        }
    }

    /**
     * Validates the bundle containing owned items.
     *
     * @param bundle Bundle containing owned items
     * @param tag    Tag for logging
     * @param where  Used for descriptive logging
     * @return Response code for the validation result
     */
    static int validateOwnedItemsBundle(Bundle bundle, String tag, String where) {
        // Each failure branch below only sets errorMsg and falls through to the shared log and
        // return of 1001 at the end, so every validation failure except a non-zero service code
        // becomes 1001, with the detail kept only in the log.
        String errorMsg;
        if (bundle == null) {
            errorMsg = String.format("%s got null owned items list", where);
        } else {
            int responseCode = IapHelper.getBundleResponseCode(bundle, tag);
            // A non-zero service code is handed back unchanged, so the caller sees the service's
            // own code rather than 1001.
            if (responseCode != 0) {
                Logger.error(tag, String.format("%s failed. Response code: %s", where, responseCode));
                return responseCode;
            } else if (!bundle.containsKey("productIdList")
                    || !bundle.containsKey("purchaseDetailList")
                    || !bundle.containsKey("purchaseSignatureList")) {
                errorMsg = String.format("Bundle returned from %s doesn't contain required fields.", where);
            } else {
                ArrayList<String> ids =
                        bundle.getStringArrayList("productIdList");
                ArrayList<String> purchases =
                        bundle.getStringArrayList("purchaseDetailList");
                ArrayList<String> signatures =
                        bundle.getStringArrayList("purchaseSignatureList");

                // containsKey is true for a key mapped to null, so each list is still null-checked
                // here, and the first null list decides the message.
                if (ids == null) {
                    errorMsg = String.format("Bundle returned from %s contains null Product ID list.", where);
                } else if (purchases == null) {
                    errorMsg = String.format("Bundle returned from %s contains null purchases list.", where);
                } else if (signatures == null) {
                    errorMsg = String.format("Bundle returned from %s contains null signatures list.", where);
                } else {
                    return 0;
                }
            }
        }

        Logger.error(tag, errorMsg);
        return 1001;
    }

    /**
     * Creates a Bundle with the SDK version and, if present, the developer payload of an acknowledge request.
     */
    static Bundle createAcknowledgeBundle(AcknowledgeParams params, String sdkVersion) {
        // A null or empty payload is left out of the bundle entirely rather than stored as an
        // empty string.
        Bundle bundle = new Bundle();
        bundle.putString("inAppSdkLibraryVersion", sdkVersion);
        String developerPayload = params.getDeveloperPayload();
        if (!TextUtils.isEmpty(developerPayload)) {
            bundle.putString("developerPayload", developerPayload);
        }
        return bundle;
    }

    /**
     * Creates a Bundle with the SDK version and, if present, the developer payload of a consume request.
     */
    static Bundle createConsumeBundle(ConsumeParams params, String sdkVersion) {
        Bundle bundle = new Bundle();
        bundle.putString("inAppSdkLibraryVersion", sdkVersion);
        String developerPayload = params.getDeveloperPayload();
        if (!TextUtils.isEmpty(developerPayload)) {
            bundle.putString("developerPayload", developerPayload);
        }
        return bundle;
    }

    /**
     * Creates a Bundle with the SDK version and, if a game user id is set, the user id and promotion flag.
     */
    static Bundle createUserBundle(PurchaseParams params, String sdkVersion) {
        Bundle bundle = new Bundle();

        bundle.putString("inAppSdkLibraryVersion", sdkVersion);

        // gameUserId and promotionApplicable are written together, and only when a user id is set;
        // with no id, promotionApplicable is omitted even if it is true.
        if (!TextUtils.isEmpty(params.getGameUserId())) {
            bundle.putString("gameUserId", params.getGameUserId());
            bundle.putBoolean("promotionApplicable", params.isPromotionApplicable());
        }
        return bundle;
    }

    /**
     * Creates a base Bundle
     */
    static Bundle createBaseBundle(String sdkVersion) {
        Bundle bundle = new Bundle();
        bundle.putString("inAppSdkLibraryVersion", sdkVersion);
        return bundle;
    }

    /**
     * Creates a BillingResult for the response code.
     */
    public static BillingResult createResponse(int responseCode) {
        // The code is passed through unchanged, so library codes such as 1001 and service codes
        // alike get whatever message Messages holds for that value.
        String message = Messages.getResponseMessage(responseCode);

        BillingResult.Builder builder = BillingResult.newBuilder();
        builder.setResponseCode(responseCode);
        builder.setMessage(message);
        return builder.build();
    }

    /**
     * Returns null instead of throwing when data or signature is null or the JSON fails to parse,
     * letting callers skip bad entries; the key itself is not checked here.
     */
    private static Purchase parsePurchase(String data, String signature, String key) {
        if (data == null || signature == null) {
            Logger.error(TAG, "Received a bad purchase data.");
            return null;
        }

        Purchase result = null;
        try {
            result = new Purchase(data, signature, key);
        } catch (JSONException je) {
            Logger.error(TAG, "Got JSONException while parsing purchase data: " + je);
        }
        return result;
    }

    /**
     * Parse received {@link Purchase} list from {@link Intent} extras.
     */
    static List<Purchase> parsePurchases(Bundle bundle) {
        if (bundle == null)
            return null;
        Purchase result;
        List<String> datas = bundle.getStringArrayList("purchaseDetailList");
        List<String> signatures = bundle.getStringArrayList("purchaseSignatureList");

        List<Purchase> purchases = new ArrayList<>();
        // The parallel lists are walked by index up to the shorter length: for example, 3 data
        // strings and 2 signatures give only the first 2 parsed. Entries that fail to parse are
        // dropped, so the list can come back shorter or empty.
        if (datas != null && signatures != null) {
            for (int i = 0; i < datas.size() && i < signatures.size(); ++i) {
                result = parsePurchase(datas.get(i), signatures.get(i), "");
                if (result != null)
                    purchases.add(result);
            }
        } else {
            // Fallback when either list is missing: a single purchase read from purchaseData and
            // purchaseSignature, using the billingKey extra as its key.
            Logger.error(TAG, "Couldn't find purchase lists, trying to find single data.");
            String purchase = bundle.getString("purchaseData");
            String signature = bundle.getString("purchaseSignature");
            String key = bundle.getString("billingKey");
            result = parsePurchase(purchase, signature, key);
            if (result == null) {
                Logger.error(TAG, "Couldn't find single purchase data as well.");
                // Unlike the list path, which returns an empty list when every entry fails, this
                // path returns null when its one purchase fails.
                return null;
            }
            purchases.add(result);
        }

        return purchases;
    }

    /**
     * Creates a Bundle containing the SDK library version.
     */
    static Bundle createLibraryVersionBundle(String version) {
        Bundle bundle = new Bundle();
        bundle.putString("inAppSdkLibraryVersion", version);
        return bundle;
    }

    /**
     * Returns null both for a null bundle and for a bundle with no storeCode entry.
     */
    static String getStoreCode(Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        return bundle.getString("storeCode", null);
    }

    static Bundle createSdkVersionBundle(String version) {
        Bundle result = new Bundle();
        result.putString("inAppSdkLibraryVersion", version);
        return result;
    }
}
