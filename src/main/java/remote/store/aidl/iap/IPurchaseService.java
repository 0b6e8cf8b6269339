/*
 * Carries a purchase service's calls between processes over Binder. A client hands the service's
 * IBinder to Stub.asInterface and gets back either the local object or a Proxy. Each Proxy method
 * writes the interface token, apiVersion and packageName through start, then its own arguments,
 * and transacts. On the service side, Stub.onTransact reads them back in the same order and calls
 * the implementation. Both sides share writeBundle and readBundle, so the order of writes in a
 * Proxy method must match the order of reads in its case in onTransact.
 */
package remote.store.aidl.iap;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the store's purchase service, written the way the AIDL tool writes one:
 * {@link Stub} is the service side, {@link Stub#asInterface(IBinder)} gives the client a proxy that
 * sends each call as one transaction. Bundles travel with a presence flag, as AIDL writes them.
 */
public interface IPurchaseService extends IInterface {

    /**
     * This is the only call whose reply is an int rather than a Bundle, which is why its Proxy
     * method has its own transact code.
     */
    int isBillingSupported(int apiVersion, String packageName, String productType, Bundle extraParams) throws RemoteException;

    Bundle getPurchaseIntent(int apiVersion, String packageName, String productId, String productName,
                             String productType, String developerPayload, Bundle extraParams) throws RemoteException;

    Bundle getProductDetails(int apiVersion, String packageName, String productType, Bundle productsBundle,
                             Bundle extraParams) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String productType, String continuationKey,
                        Bundle extraParams) throws RemoteException;

    Bundle consumePurchase(int apiVersion, String packageName, String purchaseToken, Bundle extraParams) throws RemoteException;

    Bundle acknowledgePurchase(int apiVersion, String packageName, String purchaseToken, Bundle extraParams) throws RemoteException;

    Bundle getStoreInfo(int apiVersion, String packageName, Bundle extraParams) throws RemoteException;

    Bundle getLoginIntent(int apiVersion, String packageName) throws RemoteException;

    /**
     * Service side: an implementation extends Stub and fills in the eight calls, and onTransact
     * turns incoming parcels into those calls.
     */
    abstract class Stub extends Binder implements IPurchaseService {
        /**
         * Each Proxy call writes this token and enforceInterface checks it, so both processes must
         * use the same string; asInterface also uses it to find an object in the same process.
         */
        private static final String DESCRIPTOR = "remote.store.aidl.iap.IPurchaseService";
        /**
         * The codes run in a row from FIRST_CALL_TRANSACTION, with offsets 0 to 7. The range check
         * in onTransact depends on isBillingSupported being the lowest and getLoginIntent the
         * highest.
         */
        static final int TRANSACTION_isBillingSupported = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_getPurchaseIntent = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getProductDetails = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getPurchases = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_consumePurchase = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_acknowledgePurchase = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_getStoreInfo = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_getLoginIntent = IBinder.FIRST_CALL_TRANSACTION + 7;

        public Stub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface in the same
            // process return it directly.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. A binder from the same process gives the object itself, with
         * no parceling. Any other binder is wrapped in a Proxy.
         */
        public static IPurchaseService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IPurchaseService) {
                return (IPurchaseService) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Binder's interface query is answered with the descriptor.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside 0 to 7 above FIRST_CALL_TRANSACTION are left to Binder's default
            // handling.
            if (code < TRANSACTION_isBillingSupported || code > TRANSACTION_getLoginIntent) {
                return super.onTransact(code, data, reply, flags);
            }
            // This throws a SecurityException when the caller's token differs from DESCRIPTOR,
            // before any argument is read.
            data.enforceInterface(DESCRIPTOR);
            // Every call starts with these two values, in the order Proxy.start writes them.
            int apiVersion = data.readInt();
            String packageName = data.readString();
            Bundle result;
            switch (code) {
                case TRANSACTION_isBillingSupported: {
                    String productType = data.readString();
                    // readBundle(data) runs as the last argument, after productType has been read,
                    // which matches the Proxy's write order.
                    int supported = isBillingSupported(apiVersion, packageName, productType, readBundle(data));
                    // The no-exception header has to come before the result, because the client's
                    // readException reads it first.
                    reply.writeNoException();
                    reply.writeInt(supported);
                    return true;
                }
                case TRANSACTION_getPurchaseIntent: {
                    String productId = data.readString();
                    String productName = data.readString();
                    String productType = data.readString();
                    String developerPayload = data.readString();
                    result = getPurchaseIntent(apiVersion, packageName, productId, productName, productType,
                            developerPayload, readBundle(data));
                    break;
                }
                case TRANSACTION_getProductDetails: {
                    String productType = data.readString();
                    // The products bundle is read before the extras bundle, just as the Proxy
                    // writes them.
                    Bundle productsBundle = readBundle(data);
                    result = getProductDetails(apiVersion, packageName, productType, productsBundle, readBundle(data));
                    break;
                }
                case TRANSACTION_getPurchases: {
                    String productType = data.readString();
                    String continuationKey = data.readString();
                    result = getPurchases(apiVersion, packageName, productType, continuationKey, readBundle(data));
                    break;
                }
                case TRANSACTION_consumePurchase:
                    // Java evaluates arguments left to right, so the token is read before the
                    // bundle, matching the Proxy.
                    result = consumePurchase(apiVersion, packageName, data.readString(), readBundle(data));
                    break;
                case TRANSACTION_acknowledgePurchase:
                    result = acknowledgePurchase(apiVersion, packageName, data.readString(), readBundle(data));
                    break;
                case TRANSACTION_getStoreInfo:
                    result = getStoreInfo(apiVersion, packageName, readBundle(data));
                    break;
                // The range check together with the cases above leaves only
                // TRANSACTION_getLoginIntent to reach here.
                default:
                    result = getLoginIntent(apiVersion, packageName);
                    break;
            }
            reply.writeNoException();
            // A null result is written as the flag 0 alone.
            writeBundle(reply, result);
            return true;
        }

        /**
         * A bundle is written as the flag 1 followed by its contents, and null as the flag 0
         * alone; readBundle reads the same layout.
         */
        static void writeBundle(Parcel parcel, Bundle bundle) {
            if (bundle != null) {
                parcel.writeInt(1);
                bundle.writeToParcel(parcel, 0);
            } else {
                parcel.writeInt(0);
            }
        }

        static Bundle readBundle(Parcel parcel) {
            // For example, a flag of 0 gives null and reads nothing more, so the next field stays
            // in place.
            return parcel.readInt() != 0 ? Bundle.CREATOR.createFromParcel(parcel) : null;
        }

        /**
         * Client side: each call is packed into a parcel, sent through remote, and its reply is
         * unpacked.
         */
        private static class Proxy implements IPurchaseService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /**
             * The Parcel returned here is owned by the caller, which recycles it in the finally of
             * callForBundle or isBillingSupported.
             */
            private Parcel start(int apiVersion, String packageName) {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeInt(apiVersion);
                data.writeString(packageName);
                return data;
            }

            /**
             * Both parcels are recycled even when transact or readException throws. readException
             * rethrows an exception that the service wrote in place of a result.
             */
            private Bundle callForBundle(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    // With flags 0 the call is synchronous, so the reply is filled in when
                    // transact returns.
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                    return readBundle(reply);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int isBillingSupported(int apiVersion, String packageName, String productType, Bundle extraParams) throws RemoteException {
                Parcel data = start(apiVersion, packageName);
                data.writeString(productType);
                writeBundle(data, extraParams);
                Parcel reply = Parcel.obtain();
                try {
                    remote.transact(TRANSACTION_isBillingSupported, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public Bundle getPurchaseIntent(int apiVersion, String packageName, String productId, String productName,
                                            String productType, String developerPayload, Bundle extraParams) throws RemoteException {
                Parcel data = start(apiVersion, packageName);
                data.writeString(productId);
                data.writeString(productName);
                data.writeString(productType);
                data.writeString(developerPayload);
                writeBundle(data, extraParams);
                return callForBundle(TRANSACTION_getPurchaseIntent, data);
            }

            @Override
            public Bundle getProductDetails(int apiVersion, String packageName, String productType, Bundle productsBundle,
                                            Bundle extraParams) throws RemoteException {
                Parcel data = start(apiVersion, packageName);
                data.writeString(productType);
                // The products bundle comes before the extras, matching the read order in
                // onTransact.
                writeBundle(data, productsBundle);
                writeBundle(data, extraParams);
                return callForBundle(TRANSACTION_getProductDetails, data);
            }

            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String productType, String continuationKey,
                                       Bundle extraParams) throws RemoteException {
                Parcel data = start(apiVersion, packageName);
                data.writeString(productType);
                // Parcel.writeString accepts null, so an absent continuation key reaches the
                // service as null.
                data.writeString(continuationKey);
                writeBundle(data, extraParams);
                return callForBundle(TRANSACTION_getPurchases, data);
            }

            @Override
            public Bundle consumePurchase(int apiVersion, String packageName, String purchaseToken, Bundle extraParams) throws RemoteException {
                Parcel data = start(apiVersion, packageName);
                data.writeString(purchaseToken);
                writeBundle(data, extraParams);
                return callForBundle(TRANSACTION_consumePurchase, data);
            }

            @Override
            public Bundle acknowledgePurchase(int apiVersion, String packageName, String purchaseToken, Bundle extraParams) throws RemoteException {
                Parcel data = start(apiVersion, packageName);
                data.writeString(purchaseToken);
                writeBundle(data, extraParams);
                return callForBundle(TRANSACTION_acknowledgePurchase, data);
            }

            @Override
            public Bundle getStoreInfo(int apiVersion, String packageName, Bundle extraParams) throws RemoteException {
                Parcel data = start(apiVersion, packageName);
                writeBundle(data, extraParams);
                return callForBundle(TRANSACTION_getStoreInfo, data);
            }

            @Override
            public Bundle getLoginIntent(int apiVersion, String packageName) throws RemoteException {
                // No arguments follow the common header for this call.
                return callForBundle(TRANSACTION_getLoginIntent, start(apiVersion, packageName));
            }
        }
    }
}
