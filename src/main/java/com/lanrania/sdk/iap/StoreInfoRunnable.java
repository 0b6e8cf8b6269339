/*
 * Delivers a store-info result on the main thread, turning the response code into a BillingResult
 * through the client.
 */
package com.lanrania.sdk.iap;

class StoreInfoRunnable implements Runnable {
    final StoreInfoCallable callable;
    final int responseCode;
    final String storeCode;

    StoreInfoRunnable(StoreInfoCallable join, int responseCode, String debugMessage) {
        this.callable = join;
        this.responseCode = responseCode;
        this.storeCode = debugMessage;
    }

    @Override
    public void run() {
        callable.listener.onStoreInfoResponse(callable.outer.getBillingResult(responseCode), storeCode);
    }
}
