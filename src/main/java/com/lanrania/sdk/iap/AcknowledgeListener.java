package com.lanrania.sdk.iap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A callback interface that receives the result of an acknowledge call.
 */
public interface AcknowledgeListener {
    /**
     * This method is called with the result of the acknowledge method.
     *
     * @param result The {@link BillingResult} containing an int result code
     * @param purchase The {@link Purchase} object containing the purchase related information.
     */
    void  onAcknowledgeResponse(@NonNull BillingResult result, @Nullable Purchase purchase);
}
