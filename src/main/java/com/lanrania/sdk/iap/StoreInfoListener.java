package com.lanrania.sdk.iap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Receives the code of the store the service belongs to.
 */
public interface StoreInfoListener {
    void onStoreInfoResponse(@NonNull BillingResult result, @Nullable String storeCode);
}
