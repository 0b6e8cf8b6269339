package com.lanrania.sdk.iap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

/**
 * Receives the details of the queried products.
 */
public interface ProductDetailsListener {
    void onProductDetailsResponse(@NonNull BillingResult result, @Nullable List<ProductDetails> productDetails);
}
