/*
 * Listens for purchase-update broadcasts while registered and passes each one to a
 * PurchasesUpdatedListener as a BillingResult plus a purchase list. The outer class owns a Context
 * and one receiver and forwards register and unregister to it. The receiver's registered flag
 * makes repeated calls harmless in either direction. Each broadcast goes through
 * IapHelper.parsePurchases, then optional signature checks, then getResponseCode and
 * createResponse.
 */
package com.lanrania.sdk.iap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

/**
 * registration of receiver
 */
public class PurchaseReceiverRegistrar {

	private static final String RECEIVER_ACTION_NAME = "com.lanrania.extern.iap.PURCHASES_UPDATED";

	private final Context context;
	private final PurchaseReceiver receiver;

	PurchaseReceiverRegistrar(Context context, String key, PurchasesUpdatedListener listener) {
		this.context = context;
		this.receiver = new PurchaseReceiver(key, listener);
	}

	void unregister() {
		receiver.unregisterReceiver(context);
	}

	PurchasesUpdatedListener getListener() {
		return receiver.listener;
	}

	void register() {
		receiver.registerReceiver(context);
	}

	@SuppressWarnings("WeakerAccess")
	private static class PurchaseReceiver extends BroadcastReceiver {
		private String billingKey;
		private final PurchasesUpdatedListener listener;
		private boolean registered;

		/**
		 * Counstuct a PurchaseReceiver instance.
		 * </p>
		 * @param billingKey Public key to use for verifying purchase signature.
		 *                     Leave empty to skip signature verification.
		 */
		private PurchaseReceiver(@Nullable String billingKey, @NonNull PurchasesUpdatedListener listener) {
			this.billingKey = billingKey;
			this.listener = listener;
		}

		/**
		 * Register this receiver if it is not registered.
		 */
		public void registerReceiver(Context context) {
			if (!registered) {
				IntentFilter intentFilter = new IntentFilter(RECEIVER_ACTION_NAME);
				context.registerReceiver(this, intentFilter);
				registered = true;
			}
		}

		/**
		 * Unregister this receiver if it is registred.
		 */
		public void unregisterReceiver(Context context) {
			if (registered) {
				context.unregisterReceiver(this);
				registered = false;
			}
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			List<Purchase> purchases = IapHelper.parsePurchases(intent.getExtras());
			BillingResult result;
			try {
				if (purchases != null) {
					for (Purchase purchase : purchases) {
						// Verification runs only when billingKey is non-empty; the first purchase
						// that fails ends the loop, and code 1005 replaces the broadcast's own
						// response code.
						if (!TextUtils.isEmpty(billingKey))
							if (!SignatureVerifier.verifyPurchase(billingKey, purchase.getOriginalJson(), purchase.getSignature())) {
								throw new IapException(1005);
							}
					}
				}
				// The code comes from the intent's responseCode extra, so a missing extra gives -1
				// even when purchases parsed; purchases may be null and are passed on as is.
				result = IapHelper.createResponse(IapHelper.getResponseCode(intent));
				listener.onPurchasesUpdated(result, purchases);
			} catch (IapException ie) {
				result = IapHelper.createResponse(ie.getErrorCode());
				// On a failure the listener gets a null list, never a partly verified one.
				listener.onPurchasesUpdated(result, null);
			}
		}
	}
}
