/*
 * Holds the outcome of one store call as a code and a message, built only through its Builder;
 * code 0 alone counts as success.
 */
package com.lanrania.sdk.iap;

import androidx.annotation.NonNull;

/**
 * Result of a call to the store: a response code (0 is success) and a message.
 * Use {@link #newBuilder()} to create an instance.
 */
public class BillingResult {

    private int responseCode;
    private String message;

    /**
     * Private so that instances come only from Builder.build, which sets both fields.
     */
    private BillingResult() {}

    public static final class Builder {
        /**
         * Defaults to 0, so a builder built without setResponseCode yields a success.
         */
        private int responseCode;
        /**
         * Defaults to empty text, but setMessage accepts null.
         */
        private String message = "";

        private Builder() {}

        @NonNull
        public Builder setResponseCode(int responseCode) {
            this.responseCode = responseCode;
            return this;
        }

        @NonNull
        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        @NonNull
        public BillingResult build() {
            BillingResult result = new BillingResult();
            result.responseCode = responseCode;
            result.message = message;
            return result;
        }
    }

    @NonNull
    public static Builder newBuilder() {
        return new Builder();
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return responseCode == 0;
    }

    /**
     * True for every nonzero code, including 1, which Messages names a user cancel.
     */
    public boolean isFailure() {
        return !isSuccess();
    }

    @NonNull
    @Override
    public String toString() {
        return "BillingResult(" + responseCode + ", " + message + ")";
    }
}
