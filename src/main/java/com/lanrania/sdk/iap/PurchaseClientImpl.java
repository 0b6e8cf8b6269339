/*
 * Connects the app to an in-app purchase service in another app through a bound AIDL interface.
 * startConnection resolves and binds the service named by the bundled store config, and a support
 * check on a worker thread then moves the client to the connected state. Most request methods
 * first need that state and an installed store app, then check their parameters, run the remote
 * call on an executor under a timeout, and post the outcome to the caller's listener on the main
 * thread. The shared mutable state is connectionState, the service binder, serviceConnection and
 * the lazily created executor, and endConnection clears it and marks the client closed. Purchase
 * and login flows hand a PendingIntent to ProxyActivity, and results return through
 * ResultReceivers on the main handler.
 */
package com.lanrania.sdk.iap;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;

import remote.store.aidl.iap.IPurchaseService;

public class PurchaseClientImpl extends com.lanrania.sdk.iap.BillingClient {
    /**
     * Supplies the PurchasesUpdatedListener read by purchaseReceiver and returnResult;
     * startConnection calls unregister on it and endConnection calls register.
     */
    private final PurchaseReceiverRegistrar listenerHolder;
    /**
     * Every listener callback, timeout check and ResultReceiver delivery runs on the main looper
     * through this handler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Binder proxy to the remote service, null whenever the client is not connected;
     * package-visible so StoreInfoCallable can call it directly.
     */
    IPurchaseService service;
    /**
     * Application context used for binding, unbinding, asset reads and package queries, so none of
     * these depend on an activity's lifetime.
     */
    final Context appContext;
    /**
     * Sent to the service in the bind intent extra and in every request bundle.
     */
    private String libraryVersion;
    // 0 = disconnected, 1 = connecting, 2 = connected, 3 = closed
    private int connectionState;
    private BillingServiceConnection serviceConnection;
    private ExecutorService executor;
    /**
     * Parsed from the bundled asset; the store at index 0 supplies the service action, package
     * name and minimum version.
     */
    private StoreConfig storeConfig;
    private String publicKey;
    /**
     * Handed to ProxyActivity with each purchase flow; because it is built on mainHandler,
     * onReceiveResult runs on the main thread.
     */
    private final ResultReceiver purchaseReceiver = new ResultReceiver(mainHandler) {
        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            PurchasesUpdatedListener listener = listenerHolder.getListener();
            if (listener == null) {
                Logger.error("PurchaseClientImpl", "PurchasesUpdatedListener is null - no way to return the response.");
                return;
            }

            // When parsing yields null, the loop below is skipped and the listener receives the
            // raw result code with a null list.
            List<Purchase> purchasesList = IapHelper.parsePurchases(resultData);
            try {
                if (purchasesList != null) {
                    for (Purchase purchase : purchasesList) {
                        // One bad signature rejects the whole batch: the thrown 1005 lands in the
                        // catch below, so with three purchases where the second fails, the
                        // listener gets 1005 and null rather than the other two.
                        if (!verifyPurchase2(purchase.getOriginalJson(), purchase.getSignature())) {
                            throw new IapException(1005);
                        }
                    }
                }
                listener.onPurchasesUpdated(getBillingResult(resultCode), purchasesList);
            } catch (IapException ise) {
                listener.onPurchasesUpdated(getBillingResult(ise.getErrorCode()), null);
            }
        }
    };

    /**
     * One instance per startConnection call; lock guards listener and disconnected, which the
     * binder callback thread, executor threads and the main thread all touch.
     */
    private final class BillingServiceConnection implements ServiceConnection {
        private final Object lock = new Object();
        private boolean disconnected = false;
        private ConnectionListener listener;

        private BillingServiceConnection(@NonNull ConnectionListener billingClientStateListener) {
            listener = billingClientStateListener;
        }

        /**
         * The listener is read under the lock when the posted runnable runs, not when it is
         * posted, so a disconnect in between suppresses the setup callback.
         */
        private void notifyListener(final BillingResult billingResult) {
            postToMain(new Runnable() {
                @Override
                public void run() {
                    synchronized (lock) {
                        if (listener != null) {
                            listener.onSetupFinished(billingResult);
                        }
                    }
                }
            });
        }

        /**
         * Called from endConnection; afterwards no setup or disconnect callbacks reach the caller,
         * and a SupportCheckTask that has not started yet returns without probing the service.
         */
        void disconnect() {
            synchronized (lock) {
                listener = null;
                disconnected = true;
            }
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Logger.info("PurchaseClientImpl", "Purchasing service connected.");
            // The binder is stored here, but connectionState stays 1 until the support check below
            // succeeds, so isReady is still false.
            PurchaseClientImpl.this.service = IPurchaseService.Stub.asInterface(service);
            // The support check runs on the executor with a 30000 ms limit (checked at 28500 ms).
            // On timeout the state and binder are cleared and 1009 is reported; if the task cannot
            // be submitted at all, getConnectionStateResult reports 6 because the state is still
            // 1.
            if (PurchaseClientImpl.this.submitWithTimeout(new SupportCheckTask(),
                    30000L, new Runnable() {
                        @Override
                        public void run() {
                            connectionState = 0;
                            PurchaseClientImpl.this.service = null;
                            notifyListener(PurchaseClientImpl.this.getBillingResult(1009));
                        }
                    }) == null) {
                notifyListener(getConnectionStateResult());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.error("PurchaseClientImpl", "Purchasing service disconnected");
            // Clearing the binder and state makes isReady false, so later requests answer 1007
            // until startConnection runs again.
            PurchaseClientImpl.this.service = null;
            PurchaseClientImpl.this.connectionState = 0;
            synchronized (lock) {
                if (listener != null) {
                    listener.onServiceDisconnected();
                }
            }
        }

        /**
         * Probes the bound service on an executor thread and sets the final connection state for
         * this setup attempt.
         */
        private class SupportCheckTask implements Callable<Void> {
            @Override
            public Void call() {
                synchronized (lock) {
                    if (disconnected) {
                        return null;
                    }
                }

                // Starts at 3 so that when the remote call throws, the listener still receives a
                // failure code.
                int responseCode = 3;
                try {
                    String packageName = appContext.getPackageName();
                    responseCode = service.isBillingSupported(6, packageName, "inapp", null);
                    // Both 0 and 10 count as connected; any other code drops the binder and is
                    // passed on to the listener as is.
                    if (responseCode == 0 || 10 == responseCode) {
                        connectionState = 2;
                    } else {
                        connectionState = 0;
                        PurchaseClientImpl.this.service = null;
                    }

                } catch (Exception exception) {
                    Logger.info("PurchaseClientImpl", "Exception while checking if purchasing is supported; try to reconnect", exception);
                    connectionState = 0;
                    PurchaseClientImpl.this.service = null;
                }
                // Posted for success and failure alike; postToMain drops it when this worker was
                // interrupted by the timeout, whose callback has already reported 1009.
                notifyListener(getBillingResult(responseCode));
                return null;
            }
        }
    }

    PurchaseClientImpl(@NonNull Context context, @Nullable String base64PublicKey,
                       @NonNull PurchasesUpdatedListener listener) {
        // Package-private entry point that fixes the library version string sent to the service.
        this(context, base64PublicKey, listener, "19.00.02");
    }

    private PurchaseClientImpl(@NonNull Context context, @Nullable String base64PublicKey,
                               @NonNull PurchasesUpdatedListener listener, String version) {
        connectionState = 0;
        appContext = context.getApplicationContext();
        // The asset is read synchronously on the constructing thread; readStoreConfig passes null
        // here when the asset cannot be read.
        storeConfig = new StoreConfig(readStoreConfig(appContext));
        listenerHolder = new PurchaseReceiverRegistrar(context.getApplicationContext(),
                base64PublicKey, listener);
        publicKey = base64PublicKey;
        libraryVersion = version;
    }

    /**
     * Reads the asset as UTF-8 and joins its lines with no separator between them; any IOException
     * is logged and yields null.
     */
    private String readStoreConfig(Context context) {

        try {
            InputStream inputStream = context.getAssets().open("global-appstores.json");
            StringBuilder builder = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            reader.close();
            return builder.toString();
        } catch (IOException e) {
            Logger.error("PurchaseClientImpl", "global-appstores.json file could not be loaded.", e);
        }
        return null;
    }

    @Override
    public void startConnection(@NonNull ConnectionListener listener) {
        // An already working connection answers 0 at once without rebinding.
        if (isReady()) {
            Logger.info("PurchaseClientImpl", "Service connection is valid. No need to re-initialize.");
            listener.onSetupFinished(getBillingResult(0));
            return;
        }
        // A call made while a bind is in progress gets 5 and leaves the first attempt untouched.
        if (connectionState == 1) {
            Logger.error("PurchaseClientImpl", "Client is already in the process of connecting to purchasing service.");
            listener.onSetupFinished(getBillingResult(5));
            return;
        }

        // Marked connecting before any work so overlapping calls hit the check above; every
        // failure branch below resets the state to 0.
        connectionState = 1;
        listenerHolder.unregister();

        Logger.info("PurchaseClientImpl", "Starting in-app purchase client setup.");
        serviceConnection = new BillingServiceConnection(listener);
        try {
            // The configured package narrows intent resolution to that store app.
            StoreConfig.ServiceConfig serviceConfig = getServiceInfo();
            Intent serviceIntent = new Intent(serviceConfig.action);
            serviceIntent.setPackage(serviceConfig.packageName);
            ResolveInfo resolveInfo = findService(serviceIntent);
            String packageName = resolveInfo.serviceInfo.packageName;
            String className = resolveInfo.serviceInfo.name;
            // Throws ServiceUnavailableException(11) when the package is missing or its
            // versionCode is below the configured minimum.
            checkVersion(packageName, serviceConfig.minVersion);
            ComponentName component = new ComponentName(packageName, className);
            // Binds through an explicit component copied from the resolved service, with the
            // library version as an extra.
            serviceIntent = new Intent(serviceIntent);
            serviceIntent.setComponent(component);
            serviceIntent.putExtra("inAppSdkLibraryVersion", libraryVersion);
            // A true result means the setup outcome arrives later through onServiceConnected and
            // the support check, so the listener is not called here.
            if (appContext.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE)) {
                Logger.info("PurchaseClientImpl", "Service was bonded successfully.");
                return;
            }

            // bindService returned false: state goes back to 0 and the caller gets 3.
            connectionState = 0;
            Logger.error("PurchaseClientImpl", "Connection to Purchase service is blocked.");
            listener.onSetupFinished(getBillingResult(3));
        } catch (SecurityException securityException) {
            connectionState = 0;
            Logger.info("PurchaseClientImpl", "Purchase service security exception");
            // SecurityException from binding or resolution maps to 9.
            listener.onSetupFinished(getBillingResult(9));
        } catch (ServiceUnavailableException serviceUnavailableException) {
            connectionState = 0;
            Logger.info("PurchaseClientImpl", "Purchase service unavailable on device. : " + serviceUnavailableException.responseCode);
            // Resolution and version failures carry their own code, 11 in findService and
            // checkVersion.
            listener.onSetupFinished(getBillingResult(serviceUnavailableException.responseCode));
        } catch (Exception exception) {
            connectionState = 0;
            Logger.info("PurchaseClientImpl", "Purchase service exception: ", exception);
            // Any other failure maps to 2.
            listener.onSetupFinished(getBillingResult(2));
        }
    }

    @Override
    public void endConnection() {
        try {
            listenerHolder.register();
            if (serviceConnection != null) {
                // Disconnecting first drops setup and disconnect callbacks that race with the
                // teardown.
                serviceConnection.disconnect();
            }
            // unbindService is called only once a binder has arrived.
            if (serviceConnection != null && service != null) {
                Logger.info("PurchaseClientImpl", "Unbinding from service.");
                appContext.unbindService(serviceConnection);
                serviceConnection = null;
            }
            service = null;
            // shutdownNow interrupts running tasks, and their postToMain calls then discard their
            // results.
            shutdownExecutor();
        } catch (Exception exception) {
            // Log exception and continue.
            Logger.error("PurchaseClientImpl", "There was an exception while ending connection: " + exception);
        } finally {
            // Set in finally so the client is marked closed even when unbinding throws; state 3
            // makes getConnectionStateResult answer 2.
            connectionState = 3;
        }
    }

    @Override
    public void queryStoreInfo(@NonNull final StoreInfoListener listener) {
        if (!isReady()) {
            listener.onStoreInfoResponse(getBillingResult(1007), null);
            return;
        }
        if (isAppMissing()) {
            listener.onStoreInfoResponse(getBillingResult(11), null);
            return;
        }
        final Bundle bundle = IapHelper.createSdkVersionBundle(libraryVersion);
        Future future = submitWithTimeout(new StoreInfoCallable(this, bundle, listener),
                30000L, new Runnable() {
                    @Override
                    public void run() {
                        listener.onStoreInfoResponse(getBillingResult(1009), null);
                    }
                });
        // A null future means submission failed, so the caller gets a code derived from
        // connectionState.
        if (null == future) {
            listener.onStoreInfoResponse(getConnectionStateResult(), null);
        }
    }

    @Override
    public void launchLoginFlow(@NonNull Activity activity, @NonNull LoginListener listener) {
        BillingResult loginResult;
        if (!isReady()) {
            loginResult = getBillingResult(1007);
            listener.onLoginResponse(loginResult);
            return;
        }
        if (isAppMissing()) {
            loginResult = getBillingResult(11);
            listener.onLoginResponse(loginResult);
            return;
        }

        Future future = submitWithTimeout(new LoginCallable(), 5000L, new Runnable() {
            @Override
            public void run() {
                listener.onLoginResponse(getBillingResult(1009));
            }
        });
        try {
            // Waits up to 5000 ms while the main-thread cancel check is set for 4750 ms. A null
            // future from a failed submission throws here and ends in the generic catch with 1007.
            Bundle bundle = (Bundle) future.get(5000L, TimeUnit.MILLISECONDS);
            // Only 0 continues to the login UI; any other code from the bundle goes straight to
            // the listener.
            int responseCode = IapHelper.getBundleResponseCode(bundle, "PurchaseClientImpl");
            if (responseCode != 0) {
                Logger.error("PurchaseClientImpl", "Unable to login, Error response code: " + responseCode);
                listener.onLoginResponse(getBillingResult(responseCode));
                return;
            }
            startProxyLogin(activity, bundle, listener);
        } catch (TimeoutException | CancellationException e) {
            Logger.error("PurchaseClientImpl", "Time out while launching purchasing flow: " + "; try to reconnect");
            listener.onLoginResponse(getBillingResult(1007));
        } catch (Exception exception) {
            Logger.error("PurchaseClientImpl", "Exception while launching login flow; try to reconnect");
            listener.onLoginResponse(getBillingResult(1007));
        }

    }

    @Override
    public BillingResult launchPurchaseFlow(@NonNull Activity activity, @NonNull PurchaseParams params) {

        BillingResult billingResult;
        if (!isReady()) {
            billingResult = getBillingResult(1007);
            return returnResult(billingResult);
        }
        if (isAppMissing()) {
            billingResult = getBillingResult(11);
            return returnResult(billingResult);
        }
        final String productId = params.getProductId();
        final String productSerialNum = params.getProductName();
        final String productType = params.getProductType();
        final String developerPayload = params.getDeveloperPayload();

        // Product ID and type are required, while the product name and payload may be null.
        if (productId == null) {
            Logger.error("PurchaseClientImpl", "Please fix the input params. product ID can't be null.");
            billingResult = getBillingResult(1003);
            return returnResult(billingResult);
        }
        if (productType == null) {
            Logger.error("PurchaseClientImpl", "Please fix the input params. productType can't be null.");
            billingResult = getBillingResult(1003);
            return returnResult(billingResult);
        }

        // The limit counts bytes in the platform default charset: on Android, 100 two-byte UTF-8
        // characters make 200 bytes and pass, while 101 make 202 and are rejected with 1003.
        if (developerPayload != null && developerPayload.getBytes().length > 200) {
            Logger.error("PurchaseClientImpl", "Please fix the input params. payload can't be over size.");
            billingResult = getBillingResult(1003);
            return returnResult(billingResult);
        }

        Logger.info("PurchaseClientImpl", "Constructing buy intent for " + productId + ", item type: " + productType);

        final Bundle extraParams = IapHelper.createUserBundle(params, libraryVersion);

        // No timeout callback is given; a timeout shows up instead through the get below as 1009.
        Future future = submitWithTimeout(new Callable<Bundle>() {
            @Override
            public Bundle call() throws RemoteException {
                return service.getPurchaseIntent(6,
                        appContext.getPackageName(),
                        productId,
                        productSerialNum,
                        productType,
                        developerPayload,
                        extraParams);
            }
        }, 5000L, null);

        try {
            // A TimeoutException after 5000 ms or a CancellationException from the main-thread
            // cancel both map to 1009.
            Bundle buyIntentBundle = (Bundle) future.get(5000L, TimeUnit.MILLISECONDS);
            int responseCode = IapHelper.getBundleResponseCode(buyIntentBundle, "PurchaseClientImpl");
            if (responseCode != 0) {
                Logger.error("PurchaseClientImpl", "Unable to buy item, Error response code: " + responseCode);
                billingResult = getBillingResult(responseCode);
                return returnResult(billingResult);
            }
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent slot for matching
            // intents; FLAG_IMMUTABLE is added from API 23.
            PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, (Intent) buyIntentBundle.getParcelable("purchaseIntent"), Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
            // ProxyActivity receives the pending intent and purchaseReceiver, which delivers the
            // final result and the signature check.
            Intent intent = new Intent(activity, ProxyActivity.class);
            intent.putExtra("result_receiver", purchaseReceiver);
            intent.putExtra("purchaseIntent", pendingIntent);
            activity.startActivity(intent);
        } catch (TimeoutException | CancellationException e) {
            Logger.error("PurchaseClientImpl", "Time out while launching purchasing flow: " + "; for productId: " + productId + "; try to reconnect");
            billingResult = getBillingResult(1009);
            return returnResult(billingResult);
        } catch (Exception e) {
            // Other failures, such as a remote error wrapped by the future or a missing future,
            // map to 1007.
            Logger.error("PurchaseClientImpl", "Exception while launching purchasing flow: " + "; for productId: " + productId + "; try to reconnect");
            billingResult = getBillingResult(1007);
            return returnResult(billingResult);
        }

        return getBillingResult(0);
    }


    @Override
    public void queryProductDetailsAsync2(@NonNull ProductDetailsParams params, @NonNull ProductDetailsListener listener) {
        BillingResult billingResult;
        if (!isReady()) {
            billingResult = getBillingResult(1007);
            listener.onProductDetailsResponse(billingResult, null);
            return;
        }
        if (isAppMissing()) {
            billingResult = getBillingResult(11);
            listener.onProductDetailsResponse(billingResult, null);
            return;
        }
        final String productType = params.getProductType();
        final List<String> productList = params.getProductIds();
        if (TextUtils.isEmpty(productType)) {
            Logger.error("PurchaseClientImpl", "Please fix the input params. Product type can't be empty.");
            billingResult = getBillingResult(1003);
            listener.onProductDetailsResponse(billingResult, null);
            return;
        }
        if (productList == null) {
            Logger.error("PurchaseClientImpl", "Please fix the input params. The list of Product IDs can't be empty.");
            billingResult = getBillingResult(1003);
            listener.onProductDetailsResponse(billingResult, null);
            return;
        }
        // The task posts its own result to the main thread; the callback here runs only on
        // timeout, with 1009.
        Future future = submitWithTimeout(new QueryProductDetailsRunnable(productType, productList, listener), 30000L, new Runnable() {
            @Override
            public void run() {
                listener.onProductDetailsResponse(getBillingResult(1009), null);
            }
        });
        if (null == future) {
            listener.onProductDetailsResponse(getConnectionStateResult(), null);
            return;
        }

    }

    @Override
    public void queryPurchasesAsync(String productType, @NonNull final PurchasesResponseListener listener) {
        if (!isReady()) {
            BillingResult billingResult = getBillingResult(1007);
            listener.onPurchasesResponse(billingResult, null);
            return;
        }
        if (isAppMissing()) {
            BillingResult billingResult = getBillingResult(11);
            listener.onPurchasesResponse(billingResult, null);
            return;
        }

        if (TextUtils.isEmpty(productType)) {
            Logger.error("PurchaseClientImpl", "Please provide a valid Product type.");
            BillingResult billingResult = getBillingResult(1003);
            listener.onPurchasesResponse(billingResult, null);
            return;
        }

        Future future = submitWithTimeout(new QueryPurchasesRunnable(productType, listener), 30000L, new Runnable() {
            @Override
            public void run() {
                listener.onPurchasesResponse(PurchaseClientImpl.this.getBillingResult(1009), null);
            }
        });
        if (null == future) {
            listener.onPurchasesResponse(getConnectionStateResult(), null);
            return;
        }
    }

    @Override
    public void launchDownloadFlow(@NonNull Activity activity, @Nullable LoginListener listener) {
        ResultReceiver receiver = new ResultReceiver(mainHandler) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                if (listener != null) {
                    listener.onLoginResponse(getBillingResult(resultCode));
                }
            }
        };
        Intent intent = new Intent(activity, ProxyActivity.class);
        intent.setAction("action_download");
        intent.putExtra("result_receiver", receiver);
        // The whole parsed store config goes with the intent, under the download action.
        intent.putExtra("connection_info", storeConfig);
        activity.startActivity(intent);
    }

    @Override
    public void acknowledgePurchaseAsync(@NonNull final AcknowledgeParams params,
                                         @NonNull final AcknowledgeListener listener) {
        if (!isReady()) {
            listener.onAcknowledgeResponse(getBillingResult(1007), null);
            return;
        }
        if (isAppMissing()) {
            listener.onAcknowledgeResponse(getBillingResult(11), null);
            return;
        }
        Purchase purchase = params.getPurchase();
        if (TextUtils.isEmpty(purchase.getPurchaseToken())) {
            Logger.error("PurchaseClientImpl", "Please fix the input params. purchaseData with "
                    + "purchaseToken can't be null.");
            listener.onAcknowledgeResponse(getBillingResult(1003), null);
            return;
        }
        Future future = submitWithTimeout(new Callable<Void>() {
            @Override
            public Void call() {
                // acknowledgePurchase posts its own result to the main thread, and the timeout
                // callback answers 1009.
                acknowledgePurchase(params, listener);
                return null;
            }
        }, 30000L, new Runnable() {
            @Override
            public void run() {
                listener.onAcknowledgeResponse(getBillingResult(1009), null);
            }
        });

        if (null == future) {
            listener.onAcknowledgeResponse(getConnectionStateResult(), null);
            return;
        }
    }

    @Override
    public void consumeAsync(@NonNull final ConsumeParams params, @NonNull final ConsumeListener listener) {
        if (!isReady()) {
            listener.onConsumeResponse(getBillingResult(1007), null);
            return;
        }
        if (isAppMissing()) {
            listener.onConsumeResponse(getBillingResult(11), null);
            return;
        }

        Purchase purchase = params.getPurchase();
        String purchaseToken = purchase.getPurchaseToken();
        String fallbackToken = purchase.getFallbackToken();
        if (TextUtils.isEmpty(purchaseToken) && TextUtils.isEmpty(fallbackToken)) {
            Logger.error("PurchaseClientImpl", "Please fix the input params. purchaseData with "
                    + "purchaseToken can't be null.");
            listener.onConsumeResponse(getBillingResult(1003), null);
            return;
        }

        Future<Void> future = submitWithTimeout(new Callable<Void>() {
            @Override
            public Void call() {
                consumePurchase(params, listener);
                return null;
            }
        }, 30000L, new Runnable() {
            @Override
            public void run() {
                listener.onConsumeResponse(getBillingResult(1009), null);
            }
        });
        if (null == future) {
            listener.onConsumeResponse(getConnectionStateResult(), null);
        }

    }

    /**
     * Connecting (1) or connected (2) gives 6; disconnected (0) or closed (3) gives 2.
     */
    private BillingResult getConnectionStateResult() {
        return getBillingResult(connectionState != 0 && connectionState != 3 ? 6 : 2);
    }

    /**
     * Compares the installed versionCode with the minimum: a minimum of 100 with 99 installed
     * throws 11, and 100 or more passes. A package that cannot be found also throws 11.
     */
    private void checkVersion(String packageName, long minVersion) throws ServiceUnavailableException {
        PackageInfo packageInfo = InstallHelper.queryPackageInfo(appContext, packageName, PackageManager.GET_META_DATA);
        if (packageInfo != null) {
            long oldPackageVersionCode = packageInfo.versionCode;
            if (minVersion <= oldPackageVersionCode) {
                return;
            }
        }

        throw new ServiceUnavailableException(11);
    }

    /**
     * Only the store at index 0 of the config is ever used.
     */
    private StoreConfig.ServiceConfig getServiceInfo() {
        return storeConfig.getStore(0).serviceConfig;
    }

    /**
     * Takes the first matching service; an empty result makes get(0) throw, and that and any other
     * failure become code 11.
     */
    private ResolveInfo findService(Intent serviceIntent) throws ServiceUnavailableException {
        try {
            List<ResolveInfo> queryIntentServices = appContext.getPackageManager().queryIntentServices(serviceIntent, 0);
            ResolveInfo resolveInfo = (ResolveInfo) queryIntentServices.get(0);
            Logger.info("PurchaseClientImpl", "queryIntentService() - packageName: " + resolveInfo.serviceInfo.packageName);
            Logger.info("PurchaseClientImpl", "queryIntentService() - className: " + resolveInfo.serviceInfo.name);
            return resolveInfo;
        } catch (Exception e) {
            throw new ServiceUnavailableException(11);
        }
    }

    /**
     * Package-visible so StoreInfoRunnable can convert codes on the main thread.
     */
    BillingResult getBillingResult(int errorCode) {
        return IapHelper.createResponse(errorCode);
    }

    /**
     * Calls the PurchasesUpdatedListener on the current thread before handing the result back to
     * the caller.
     */
    private BillingResult returnResult(BillingResult billingResult) {
        PurchasesUpdatedListener listener = listenerHolder.getListener();
        listener.onPurchasesUpdated(billingResult, null);
        return billingResult;
    }

    /**
     * Queries in chunks of at most 20 IDs and collects the details from every chunk; the first
     * failing chunk ends the query and discards the earlier chunks.
     */
    private ProductDetails.ProductDetailsResult queryProductDetails(String productType,
                                                                    @NonNull List<String> productList) {
        List<ProductDetails> productDetails = new ArrayList<>();
        // One base bundle carrying the library version is reused for every chunk request.
        final Bundle querySkus = IapHelper.createBaseBundle(libraryVersion);
        int total = productList.size();
        // Product IDs are sent to the service in chunks of 20.
        for (int start = 0; start < total; start += 20) {
            // End index of the chunk: with 45 IDs the chunks are [0,20), [20,40) and [40,45).
            int overflow = start + 20 > total ? total : start + 20;
            ArrayList<String> productBundleList = new ArrayList(productList.subList(start, overflow));
            Bundle querySkusBundle = new Bundle();
            querySkusBundle.putStringArrayList("productDetailList", productBundleList);
            try {
                Bundle skuDetails = service.getProductDetails(6, appContext.getPackageName(), productType, querySkusBundle, querySkus);
                // A null bundle and a bundle with no detail list both give 4.
                if (skuDetails == null) {
                    return new ProductDetails.ProductDetailsResult(getBillingResult(4), null);
                }
                int responseCode = IapHelper.getBundleResponseCode(skuDetails, "PurchaseClientImpl");
                if (responseCode != 0) {
                    return new ProductDetails.ProductDetailsResult(getBillingResult(responseCode), null);
                } else {
                    List<String> responseBodyList = skuDetails.getStringArrayList("productDetailList");
                    if (responseBodyList == null) {
                        Logger.error("PurchaseClientImpl", "Bundle returned from queryProductDetailsAsync() contains null product detail List.");
                        return new ProductDetails.ProductDetailsResult(getBillingResult(4), null);
                    }
                    // Each entry is a JSON string, and one that cannot be parsed fails the whole
                    // query with 1001.
                    for (String str : responseBodyList) {
                        ProductDetails productDetail;
                        try {
                            productDetail = new ProductDetails(str);
                            Logger.info("PurchaseClientImpl", "Got product details: " + productDetail);
                        } catch (JSONException exception) {
                            Logger.error("PurchaseClientImpl", "Got a JSON exception trying to decode ProductDetail.");
                            return new ProductDetails.ProductDetailsResult(getBillingResult(1001), null);
                        }
                        productDetails.add(productDetail);
                    }
                }
            } catch (Exception e) {
                // Remote and other failures map to 1007.
                Logger.error("PurchaseClientImpl", "Got exception trying to get product details: " + e + "; try to reconnect");
                return new ProductDetails.ProductDetailsResult(getBillingResult(1007), null);
            }
        }
        return new ProductDetails.ProductDetailsResult(getBillingResult(0), productDetails);
    }

    /**
     * Runs on an executor thread and reports through notifyAcknowledged; on any exception the code
     * is 1007 and the purchase is passed as null.
     */
    private void acknowledgePurchase(@NonNull AcknowledgeParams params, @NonNull AcknowledgeListener listener) {
        int responseCode;
        Purchase purchase = params.getPurchase();
        try {
            String purchaseToken = purchase.getPurchaseToken();
            Logger.info("PurchaseClientImpl", "Acknowledging purchaseToken: " + purchaseToken);
            Bundle extraParams = IapHelper.createAcknowledgeBundle(params, libraryVersion);
            Bundle bundle = service.acknowledgePurchase(6, appContext.getPackageName(), purchaseToken, extraParams);
            responseCode = IapHelper.getBundleResponseCode(bundle, "PurchaseClientImpl");
            Logger.info("PurchaseClientImpl", responseCode == 0 ? "Successfully acknowledged purchaseToken: " + purchaseToken : "Error acknowledging purchaseData with purchaseToken. Response code: " + responseCode);
            notifyAcknowledged(responseCode, purchase, listener);
        } catch (Exception ex) {
            responseCode = 1007;
            Logger.error("PurchaseClientImpl", "Error acknowledging purchaseData; ex: " + ex);
            notifyAcknowledged(responseCode, null, listener);
        }

    }

    /**
     * Runs on an executor thread and reports through notifyConsumed, with 1007 and a null purchase
     * on any exception.
     */
    private void consumePurchase(@NonNull ConsumeParams params, @NonNull ConsumeListener listener) {
        int responseCode;
        int version = 6;
        Purchase purchase = params.getPurchase();
        try {
            String purchaseToken = purchase.getPurchaseToken();
            // Without a purchase token, fall back to the older API with the fallback token.
            if (TextUtils.isEmpty(purchaseToken)) {
                purchaseToken = purchase.getFallbackToken();
                version = 5;
            }
            Logger.info("PurchaseClientImpl", "Consuming api: " + version + ", purchaseToken: " + purchaseToken);
            Bundle extraParams = IapHelper.createConsumeBundle(params, libraryVersion);
            // Calls the service with version 6 and the purchase token, or with version 5 and the
            // fallback token when the purchase token is empty.
            Bundle bundle = service.consumePurchase(version, appContext.getPackageName(), purchaseToken, extraParams);
            responseCode = IapHelper.getBundleResponseCode(bundle, "PurchaseClientImpl");
            Logger.info("PurchaseClientImpl", responseCode == 0 ? "Successfully consumed purchaseToken: " + purchaseToken : "Error consuming purchaseData with purchaseToken. Response code: " + responseCode);
            notifyConsumed(responseCode, purchase, listener);
        } catch (Exception ex) {
            responseCode = 1007;
            Logger.error("PurchaseClientImpl", "Error consuming purchaseData; ex: " + ex);
            notifyConsumed(responseCode, null, listener);
        }

    }

    /**
     * Checked before each request, so a store app removed or downgraded after connecting answers
     * 11.
     */
    private boolean isAppMissing() {
        StoreConfig.ServiceConfig serviceConfig = getServiceInfo();
        return !InstallHelper.isInstalled(appContext, serviceConfig.packageName, serviceConfig.minVersion);
    }

    /**
     * State 2 alone is not enough, because a timeout or disconnect clears the binder.
     */
    private boolean isReady() {
        return connectionState == 2 && service != null && serviceConnection != null;
    }

    private boolean verifyPurchase2(String purchaseData, String signature) throws IapException {
        if (TextUtils.isEmpty(publicKey)) {
            Logger.info("PurchaseClientImpl", "verifyPurchase() - base64PublicKey is empty!");
            return true;
        }
        // Verification uses the key given at construction; an IapException from the verifier
        // reaches the caller.
        return SignatureVerifier.verifyPurchase(publicKey, purchaseData, signature);
    }

    /**
     * Schedules a main-thread check at 95% of the limit (30000 ms gives 28500, 5000 gives 4750).
     * Only a task still unfinished is cancelled with an interrupt, and only then does the callback
     * run.
     */
    private <T> void cancelAfterTimeout(final Future<T> future, long timeoutMs,
                                        final Runnable runWhenTimedOut) {
        postToMainDelayed(new Runnable() {
            @Override
            public void run() {
                if (!future.isDone() && !future.isCancelled()) {
                    future.cancel(true);
                    Logger.error("PurchaseClientImpl", "Async task is taking too long, cancel it!");
                    if (runWhenTimedOut != null) {
                        runWhenTimedOut.run();
                    }
                }
            }
        }, (long) (timeoutMs * 0.95));
    }

    @Nullable
    private <T> Future<T> submitWithTimeout(@NonNull Callable<T> callable, long timeoutMs,
                                            @Nullable Runnable timeoutCallback) {
        try {
            Future<T> future = getExecutor().submit(callable);
            cancelAfterTimeout(future, timeoutMs, timeoutCallback);
            return future;
        } catch (Exception e) {
            Logger.error("PurchaseClientImpl", "Async task throws exception " + e);
            return null;
        }
    }

    /**
     * Posted to the main thread; dropped when the worker was interrupted by a timeout.
     */
    private void notifyAcknowledged(final int responseCode, @Nullable final Purchase purchases,
                                    final AcknowledgeListener listener) {
        postToMain(new Runnable() {
            @Override
            public void run() {
                listener.onAcknowledgeResponse(getBillingResult(responseCode), purchases);
            }
        });
    }

    private void notifyConsumed(final int responseCode, @Nullable final Purchase purchases,
                                final ConsumeListener listener) {
        postToMain(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeResponse(getBillingResult(responseCode), purchases);
            }
        });
    }

    /**
     * The service's login intent is wrapped in a PendingIntent for ProxyActivity, and the
     * resulting code reaches the listener on the main thread through the receiver.
     */
    private void startProxyLogin(Activity activity, Bundle bundle,
                                 @NonNull LoginListener listener) {
        ResultReceiver receiver = new ResultReceiver(mainHandler) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                listener.onLoginResponse(getBillingResult(resultCode));
            }
        };
        PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, (Intent) bundle.getParcelable("loginIntent"), Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
        Intent intent = new Intent(activity, ProxyActivity.class);
        intent.putExtra("result_receiver", receiver);
        intent.putExtra("loginIntent", pendingIntent);
        activity.startActivity(intent);
    }

    /**
     * Thread.interrupted also clears the flag. A worker cancelled by the timeout therefore skips
     * its late result, because the timeout callback has already answered.
     */
    void postToMain(Runnable runnable) {
        if (Thread.interrupted()) {
            return;
        }
        mainHandler.post(runnable);
    }

    /**
     * When the submitting thread is interrupted, no timeout check is scheduled for that task.
     */
    private void postToMainDelayed(Runnable runnable, long delay) {
        if (Thread.interrupted()) {
            return;
        }
        mainHandler.postDelayed(runnable, delay);
    }

    /**
     * Pool sized to the processor count and created on first use, so a new pool replaces one shut
     * down by endConnection.
     */
    private ExecutorService getExecutor() {
        if (executor == null) {
            executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
        }
        return executor;
    }

    private void shutdownExecutor() {
        if (null != executor) {
            // shutdownNow interrupts running tasks; clearing the field lets the next submission
            // create a fresh pool.
            executor.shutdownNow();
            executor = null;
        }
    }

    /**
     * Carries the response code that startConnection reports to its listener.
     */
    private static class ServiceUnavailableException extends Exception {
        int responseCode;

        ServiceUnavailableException(int errorCode) {
            responseCode = errorCode;
        }
    }

    /**
     * Fetches the login intent bundle using API version 5.
     */
    private class LoginCallable implements Callable<Bundle> {

        @Override
        public Bundle call() throws RemoteException {
            return service.getLoginIntent(5, appContext.getPackageName());
        }
    }

    /**
     * Runs queryProductDetails on an executor thread and posts the combined result to the listener
     * on the main thread.
     */
    private class QueryProductDetailsRunnable implements Callable<Void> {
        final List<String> productList;
        final ProductDetailsListener listener;
        final String productType;

        QueryProductDetailsRunnable(String productType, List<String> productList,
                                    ProductDetailsListener listener) {
            this.productType = productType;
            this.productList = productList;
            this.listener = listener;
        }

        @Override
        public Void call() {
            final ProductDetails.ProductDetailsResult skuDetailsResult = queryProductDetails(productType, productList);
            postToMain(new Runnable() {
                @Override
                public void run() {
                    listener.onProductDetailsResponse(skuDetailsResult.getBillingResult(), skuDetailsResult.getProductDetailsList());
                }
            });
            return null;
        }
    }

    /**
     * Runs queryPurchases on an executor thread and posts the result to the listener on the main
     * thread.
     */
    private class QueryPurchasesRunnable implements Callable<Void> {
        final PurchasesResponseListener listener;
        final String productType;

        QueryPurchasesRunnable(String productType, PurchasesResponseListener listener) {
            this.productType = productType;
            this.listener = listener;
        }

        @Override
        public Void call() {
            final Purchase.PurchaseResult purchaseResult = queryPurchases(productType);
            postToMain(new Runnable() {
                @Override
                public void run() {
                    listener.onPurchasesResponse(purchaseResult.getBillingResult(),
                            purchaseResult.getPurchasesList());
                }
            });
            return null;
        }
    }

    /**
     * Pages through owned items until the service returns no continuation key; for example, a
     * first page with key "k" leads to a second call with "k", and an empty key on that page ends
     * the loop with both pages combined.
     */
    private Purchase.PurchaseResult queryPurchases(String itemType) {

        Logger.info("PurchaseClientImpl", "Querying owned items, item type: " + itemType);
        List<Purchase> purchasesList = new ArrayList<>();

        String continuationKey = null;
        Bundle extraParams = IapHelper.createLibraryVersionBundle(libraryVersion);
        do {
            try {
                Bundle ownedItems = service.getPurchases(6,
                        appContext.getPackageName(), itemType, continuationKey, extraParams);
                // Any nonzero code from the validation ends the query and discards the pages
                // already gathered.
                int response = IapHelper.validateOwnedItemsBundle(ownedItems, "PurchaseClientImpl", "getPurchases()");
                if (response != 0) {
                    return new Purchase.PurchaseResult(getBillingResult(response), null);
                }

                ArrayList<String> productList = ownedItems.getStringArrayList("productIdList");
                ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("purchaseDetailList");
                ArrayList<String> signatureList = ownedItems.getStringArrayList("purchaseSignatureList");

                // The three lists are parallel by index; a missing list raises a
                // NullPointerException, which maps to 1001.
                for (int i = 0; i < purchaseDataList.size(); ++i) {
                    String product = productList.get(i);
                    String purchaseData = purchaseDataList.get(i);
                    String signature = signatureList.get(i);
                    Logger.info("PurchaseClientImpl", "Product is owned: " + product);
                    Purchase purchase;
                    try {
                        purchase = new Purchase(purchaseData, signature, "");
                    } catch (JSONException e) {
                        Logger.error("PurchaseClientImpl", "Got an exception trying to decode the purchase: " + e);
                        BillingResult billingResult = getBillingResult(1001);
                        return new Purchase.PurchaseResult(billingResult, null);
                    }
                    // A signature failure fails the whole query with 1002, a different code from
                    // the 1005 used by purchaseReceiver.
                    if(!verifyPurchase2(purchaseData, signature)) {
                        BillingResult billingResult = getBillingResult(1002);
                        return new Purchase.PurchaseResult(billingResult, null);
                    }
                    purchasesList.add(purchase);
                }
                // A null or empty key ends the loop.
                continuationKey = ownedItems.getString("continuationKey");
                Logger.info("PurchaseClientImpl", "Continuation key: " + continuationKey);
            } catch (NullPointerException ex) {
                Logger.error("PurchaseClientImpl", "Got an exception trying to decode the purchase: " + ex);
                BillingResult billingResult = getBillingResult(1001);
                return new Purchase.PurchaseResult(billingResult, null);

            } catch (IapException ise) {
                Logger.error("PurchaseClientImpl", "Got an IapException trying to decode the purchase: " + ise);
                BillingResult billingResult = getBillingResult(ise.getErrorCode());
                return new Purchase.PurchaseResult(billingResult, null);

            } catch (Exception e) {
                Logger.error("PurchaseClientImpl", "Got exception trying to get purchases: " + e + "; try to reconnect");
                BillingResult billingResult = getBillingResult(1007);
                return new Purchase.PurchaseResult(billingResult, null);

            }

        } while (!TextUtils.isEmpty(continuationKey));

        return new Purchase.PurchaseResult(getBillingResult(0), purchasesList);
    }
}
