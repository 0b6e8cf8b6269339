package com.lanrania.sdk.iap;

import androidx.annotation.NonNull;

/**
 * Receives the result of the store's login or download flow.
 */
public interface LoginListener {
    void onLoginResponse(@NonNull BillingResult result);
}
