package com.lanrania.sdk.iap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A callback interface that receives the result of a consume call.
 */
public interface ConsumeListener {
    /**
     * This method is called with the result of the consume method.
     *
     * @param result The {@link BillingResult} containing an int result code
     * @param purchase The {@link Purchase} object containing the purchase related information.
     */
    void onConsumeResponse(@NonNull BillingResult result,@Nullable Purchase purchase);
}
