/*
 * Defines the public purchase API. newBuilder returns a Builder that collects a context, an
 * optional license key and the required purchase listener, and build checks them and creates a
 * PurchaseClientImpl. The abstract methods are the calls made on that client; most report through
 * a listener passed to each call, while launchPurchaseFlow also returns a BillingResult directly.
 */
package com.lanrania.sdk.iap;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Client of the store's purchase service. Use {@link #newBuilder(Context)} to create an instance;
 * purchase results arrive at the {@link PurchasesUpdatedListener} given to the builder.
 */
public abstract class BillingClient {

    public static final class Builder {
        private final Context context;
        private String base64PublicKey;
        private PurchasesUpdatedListener listener;

        /**
         * Private so that newBuilder is the only way to get a builder.
         */
        private Builder(Context context) {
            this.context = context;
        }

        /**
         * Sets the license key used to verify purchase signatures. Without one, signatures are not
         * checked.
         */
        @NonNull
        public Builder setBase64PublicKey(@Nullable String base64PublicKey) {
            this.base64PublicKey = base64PublicKey;
            return this;
        }

        @NonNull
        public Builder setListener(@NonNull PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        @NonNull
        public BillingClient build() {
            // Checked here rather than in newBuilder, so a null context passed there surfaces only
            // when build is called.
            if (context == null) {
                throw new IllegalArgumentException("Please provide a valid Context.");
            }
            // There is no default listener, so a builder on which setListener was never called
            // always fails here.
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            // base64PublicKey may still be null at this point.
            return new PurchaseClientImpl(context, base64PublicKey, listener);
        }
    }

    @NonNull
    public static Builder newBuilder(@NonNull Context context) {
        return new Builder(context);
    }

    public abstract void startConnection(@NonNull ConnectionListener listener);

    public abstract void endConnection();

    public abstract void queryStoreInfo(@NonNull StoreInfoListener listener);

    public abstract void launchLoginFlow(@NonNull Activity activity, @NonNull LoginListener listener);

    public abstract BillingResult launchPurchaseFlow(@NonNull Activity activity, @NonNull PurchaseParams params);

    public abstract void queryProductDetailsAsync2(@NonNull ProductDetailsParams params, @NonNull ProductDetailsListener listener);

    public abstract void queryPurchasesAsync(String productType, @NonNull PurchasesResponseListener listener);

    /**
     * The listener may be null here, unlike in launchLoginFlow.
     */
    public abstract void launchDownloadFlow(@NonNull Activity activity, @Nullable LoginListener listener);

    public abstract void acknowledgePurchaseAsync(@NonNull AcknowledgeParams params, @NonNull AcknowledgeListener listener);

    public abstract void consumeAsync(@NonNull ConsumeParams params, @NonNull ConsumeListener listener);
}
