package com.lanrania.sdk.iap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

/**
 * Receives the purchases made through a purchase flow or reported by the store.
 */
public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(@NonNull BillingResult result, @Nullable List<Purchase> purchases);
}
