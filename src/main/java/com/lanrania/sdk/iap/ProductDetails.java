/*
 * Wraps one product's JSON text, parsed once in the constructor, and exposes its fields through
 * getters. ProductDetailsResult pairs a BillingResult with a list of these as the outcome of one
 * query.
 */
package com.lanrania.sdk.iap;

import androidx.annotation.NonNull;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product as the store describes it, read from its JSON form. The price amount is in micros.
 */
public class ProductDetails {

    /**
     * Kept unchanged next to the parsed copy, for getOriginalJson and toString.
     */
    private final String originalJson;
    private final JSONObject json;

    /**
     * Throws JSONException when originalJson is not a JSON object, so no instance exists for
     * unreadable text.
     */
    public ProductDetails(@NonNull String originalJson) throws JSONException {
        this.originalJson = originalJson;
        this.json = new JSONObject(originalJson);
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getProductId() {
        // optString returns empty text when the key is absent, and the other getters behave the
        // same way.
        return json.optString("productId");
    }

    public String getType() {
        return json.optString("type");
    }

    public String getTitle() {
        return json.optString("title");
    }

    public String getPrice() {
        return json.optString("price");
    }

    /**
     * Text, not a number: for example "1990000" stands for 1.99 in the currency of
     * getPriceCurrencyCode.
     */
    public String getPriceAmountMicros() {
        return json.optString("priceAmountMicros");
    }

    public String getPriceCurrencyCode() {
        return json.optString("priceCurrencyCode");
    }

    @NonNull
    @Override
    public String toString() {
        return "ProductDetails: " + originalJson;
    }

    /**
     * The result of a product query: a {@link BillingResult} and the details found.
     */
    static class ProductDetailsResult {
        private final BillingResult billingResult;
        private final List<ProductDetails> productDetailsList;

        ProductDetailsResult(BillingResult billingResult, List<ProductDetails> productDetailsList) {
            this.billingResult = billingResult;
            this.productDetailsList = productDetailsList;
        }

        BillingResult getBillingResult() {
            return billingResult;
        }

        List<ProductDetails> getProductDetailsList() {
            return productDetailsList;
        }
    }
}
