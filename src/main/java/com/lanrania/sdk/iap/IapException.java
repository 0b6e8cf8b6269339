package com.lanrania.sdk.iap;

/**
 * Exception class for IAP library exceptions.
 */
public class IapException extends Exception {

    private final int errorCode;

    public IapException(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
