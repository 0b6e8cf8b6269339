/*
 * Maps numeric codes to English text: getResponseMessage covers the store's codes 0 through 11 and
 * the client's own codes from 1001, and getMessage covers notice codes.
 */
package com.lanrania.sdk.iap;

/**
 * Texts for the response codes of the purchase client and for its own notices.
 */
final class Messages {

    /**
     * No instances; every member is static.
     */
    private Messages() {}

    static String getResponseMessage(int responseCode) {
        switch (responseCode) {
            // 0 is also the only code BillingResult.isSuccess accepts.
            case 0: return "Success";
            case 1: return "User canceled";
            case 2: return "The network connection is down";
            case 3: return "The purchase service is not supported on this device";
            case 4: return "The requested product is not available";
            case 5: return "Invalid arguments were provided to the API";
            case 6: return "A fatal error occurred";
            case 7: return "The product is already owned";
            case 8: return "The product is not owned";
            case 9: return "The request failed";
            case 10: return "Login to the store is required";
            case 11: return "The store app must be installed or updated";
            case 1001: return "The data could not be parsed";
            case 1002: return "The purchase signature could not be verified";
            case 1003: return "Invalid request parameters";
            case 1005: return "The purchase signature is not valid";
            case 1007: return "The purchase service is not connected";
            case 1009: return "The request timed out";
            // Codes not listed, such as 12 or 1004, keep the number in the text, for example
            // "Unknown error (1004)".
            default: return "Unknown error (" + responseCode + ")";
        }
    }

    /**
     * Notice codes form their own set, separate from the response codes above.
     */
    static String getMessage(int messageCode) {
        switch (messageCode) {
            case 101: return "No browser app was found.";
            // Any other notice code gives empty text, not null.
            default: return "";
        }
    }
}
