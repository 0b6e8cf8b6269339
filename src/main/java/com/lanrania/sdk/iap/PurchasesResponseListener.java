package com.lanrania.sdk.iap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

/**
 * Receives the owned purchases of one product type.
 */
public interface PurchasesResponseListener {
    void onPurchasesResponse(@NonNull BillingResult result, @Nullable List<Purchase> purchases);
}
