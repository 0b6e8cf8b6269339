/*
 * Runs the remote store-info request on an executor thread for PurchaseClientImpl.queryStoreInfo.
 * It reads the response code and store code from the returned bundle and posts both to the main
 * thread in a StoreInfoRunnable.
 */
package com.lanrania.sdk.iap;

import android.os.Bundle;
import android.os.RemoteException;

import java.util.concurrent.Callable;

class StoreInfoCallable implements Callable<Void> {
    final PurchaseClientImpl outer;
    final Bundle bundle;
    final StoreInfoListener listener;

    StoreInfoCallable(PurchaseClientImpl client, Bundle bundle, StoreInfoListener listener) {
        this.outer = client;
        this.bundle = bundle;
        this.listener = listener;
    }

    @Override
    public Void call() throws RemoteException {
        Bundle bundle = outer.service.getStoreInfo(6, outer.appContext.getPackageName(), this.bundle);
        int response = IapHelper.getBundleResponseCode(bundle, "PurchaseClientImpl");
        String debugMessage = IapHelper.getStoreCode(bundle);

        Logger.info("PurchaseClientImpl", response == 0 ? "Successfully get store information: " + debugMessage : "Error get store information. Response code: " + response);

        // postToMain drops this when the worker was interrupted by the timeout, because the
        // timeout callback has already answered 1009.
        outer.postToMain(new StoreInfoRunnable(this, response, debugMessage));
        return null;
    }
}
