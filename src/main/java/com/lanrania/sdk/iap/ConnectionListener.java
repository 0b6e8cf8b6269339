package com.lanrania.sdk.iap;

import androidx.annotation.NonNull;

/**
 * Receives the state of the connection to the store's purchase service.
 */
public interface ConnectionListener {
    void onSetupFinished(@NonNull BillingResult result);

    void onServiceDisconnected();
}
