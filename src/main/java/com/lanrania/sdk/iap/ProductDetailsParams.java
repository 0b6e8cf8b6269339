/*
 * Carries the product ids and the type of a product details query; the Builder gathers them and
 * build copies them into a new instance each time.
 */
package com.lanrania.sdk.iap;

import androidx.annotation.NonNull;

import java.util.List;

/**
 * Params for querying product details. Use {@link #newBuilder()} to create an instance.
 */
public class ProductDetailsParams {

    private List<String> productIds;
    private String productType;

    private ProductDetailsParams() {}

    public static final class Builder {
        private List<String> productIds;
        /**
         * Both stay null until set; build does not check either one.
         */
        private String productType;

        private Builder() {}

        @NonNull
        public Builder setProductIdList(@NonNull List<String> productIds) {
            this.productIds = productIds;
            return this;
        }

        @NonNull
        public Builder setProductType(@NonNull String productType) {
            this.productType = productType;
            return this;
        }

        @NonNull
        public ProductDetailsParams build() {
            // A new instance per call, so one builder can build several params.
            ProductDetailsParams params = new ProductDetailsParams();
            // The list itself is stored, not copied, so changes the caller makes to it later show
            // through getProductIds.
            params.productIds = productIds;
            params.productType = productType;
            return params;
        }
    }

    @NonNull
    public static Builder newBuilder() {
        return new Builder();
    }

    public List<String> getProductIds() {
        return productIds;
    }

    public String getProductType() {
        return productType;
    }
}
