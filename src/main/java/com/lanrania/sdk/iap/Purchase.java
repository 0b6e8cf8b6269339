package com.lanrania.sdk.iap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store reports it: its JSON data, the store's signature of that data and the
 * billing key it was made with.
 */
public class Purchase {

    private final String originalJson;
    private final String signature;
    private final String billingKey;
    private final JSONObject json;

    public Purchase(@NonNull String originalJson, @NonNull String signature, @Nullable String billingKey) throws JSONException {
        this.originalJson = originalJson;
        this.signature = signature;
        this.billingKey = billingKey;
        this.json = new JSONObject(originalJson);
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public String getBillingKey() {
        return billingKey;
    }

    public String getOrderId() {
        return json.optString("orderId");
    }

    public String getPackageName() {
        return json.optString("packageName");
    }

    public String getProductId() {
        return json.optString("productId");
    }

    public long getPurchaseTime() {
        return json.optLong("purchaseTime");
    }

    public int getPurchaseState() {
        return json.optInt("purchaseState");
    }

    public int getRecurringState() {
        return json.optInt("recurringState");
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

    /**
     * The purchase id, used by the older consume API when there is no purchase token.
     */
    public String getFallbackToken() {
        return json.optString("purchaseId");
    }

    public String getDeveloperPayload() {
        return json.optString("developerPayload");
    }

    public boolean isAcknowledged() {
        return json.optInt("acknowledgeState") == 1;
    }

    @NonNull
    @Override
    public String toString() {
        return "Purchase: " + originalJson;
    }

    /**
     * The result of a purchase query: a {@link BillingResult} and the purchases found.
     */
    static class PurchaseResult {
        private final BillingResult billingResult;
        private final List<Purchase> purchasesList;

        PurchaseResult(BillingResult billingResult, List<Purchase> purchasesList) {
            this.billingResult = billingResult;
            this.purchasesList = purchasesList;
        }

        BillingResult getBillingResult() {
            return billingResult;
        }

        List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }
}
