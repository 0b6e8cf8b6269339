package com.lanrania.sdk.iap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Params for consuming a purchase.
 * Use {@link #builder()} to create an instance.
 */
public class ConsumeParams {

    private Purchase purchase;
    private String developerPayload;

    private ConsumeParams() {}

    public static final class Builder {

        private String developerPayload;
        private Purchase purchase;

        private Builder() {}

        /**
         * Sets the {@link Purchase} instance
         */
        @NonNull
        public Builder setPurchase(@NonNull Purchase purchase) {
            this.purchase = purchase;
            return this;
        }

        /**
         * Creates an instance of {@link ConsumeParams}.
         */
        @NonNull
        public ConsumeParams build() {
            ConsumeParams params = new ConsumeParams();
            params.purchase = purchase;
            params.developerPayload = developerPayload;
            return params;
        }
    }

    /**
     * Returns a builder instance for this class.
     */
    @NonNull
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Returns the developer payload.
     */
    @Nullable
    public String getDeveloperPayload() {
        return developerPayload;
    }

    /**
     * Returns the {@link Purchase} containing details about the purchase.
     */
    @NonNull
    public Purchase getPurchase() {
        return purchase;
    }
}
