/*
 * Collects the fields of one purchase request through a Builder whose setters write straight into
 * a single PurchaseParams instance, which build then hands out.
 */
package com.lanrania.sdk.iap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Params for a purchase flow. Use {@link #newBuilder()} to create an instance.
 */
public class PurchaseParams {

    private String productId;
    private String productName;
    private String productType;
    private String developerPayload;
    private String gameUserId;
    private String oldProductId;
    private boolean promotionApplicable;

    private PurchaseParams() {}

    public static final class Builder {
        /**
         * Created once per builder, so each build call returns this same object.
         */
        private final PurchaseParams params = new PurchaseParams();

        /**
         * Private so that newBuilder is the way to get a builder.
         */
        private Builder() {}

        /**
         * Any field whose setter is never called stays null in the built params.
         */
        @NonNull
        public Builder setProductId(@NonNull String productId) {
            params.productId = productId;
            return this;
        }

        /**
         * The nullable setters accept null, which clears a value set earlier.
         */
        @NonNull
        public Builder setProductName(@Nullable String productName) {
            params.productName = productName;
            return this;
        }

        @NonNull
        public Builder setProductType(@NonNull String productType) {
            params.productType = productType;
            return this;
        }

        @NonNull
        public Builder setDeveloperPayload(@Nullable String developerPayload) {
            params.developerPayload = developerPayload;
            return this;
        }

        @NonNull
        public Builder setGameUserId(@Nullable String gameUserId) {
            params.gameUserId = gameUserId;
            return this;
        }

        /**
         * The subscription that this purchase replaces.
         */
        @NonNull
        public Builder setOldProductId(@Nullable String oldProductId) {
            params.oldProductId = oldProductId;
            return this;
        }

        @NonNull
        public PurchaseParams build() {
            // Returns the builder's own instance rather than a copy, so setter calls made after
            // build change params already handed out.
            return params;
        }
    }

    @NonNull
    public static Builder newBuilder() {
        return new Builder();
    }

    public String getProductId() {
        return productId;
    }

    public String getProductName() {
        return productName;
    }

    public String getProductType() {
        return productType;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getGameUserId() {
        return gameUserId;
    }

    public boolean isPromotionApplicable() {
        return promotionApplicable;
    }
}
