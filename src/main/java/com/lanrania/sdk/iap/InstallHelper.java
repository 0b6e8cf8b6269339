/*
 * Checks whether another app package is installed at a minimum version, and otherwise sends the
 * user away, either to a URL in a browser or to a deep link that downloads a seed app by product
 * id. getInstallStatus builds on queryPackageInfo, and isInstalled narrows its three-way result to
 * a boolean.
 */
package com.lanrania.sdk.iap;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Install  helper class.
 */

public final class InstallHelper {
	private static final String TAG= "c";

	enum InstallStatus {
		INSTALLED,
		NOT_INSTALLED,
		NEED_UPDATE
	}

	@Nullable
	static PackageInfo queryPackageInfo(Context context, String packageName, int flags) {
		// An empty name returns null without asking PackageManager; any exception, a missing
		// package included, is logged at debug level and also gives null.
		if (TextUtils.isEmpty(packageName)) {
			return null;
		}

		PackageManager packageManager = context.getPackageManager();
		try {
			@SuppressWarnings("deprecation")
			PackageInfo res = packageManager.getPackageInfo(packageName, flags);
			return res;
		}catch (Exception e) {
			Logger.debug(TAG, "getPackageInfo",e);
			return null;
		}
	}

	static InstallStatus getInstallStatus(@NonNull Context context, @NonNull String packageName, long versionCode) {
		// No package info gives NOT_INSTALLED; otherwise installed 5 against required 7 gives
		// NEED_UPDATE, and 7 or more gives INSTALLED.
		PackageInfo packageInfo = queryPackageInfo(context, packageName, PackageManager.GET_META_DATA);
		if (packageInfo != null){
			if (packageInfo.versionCode >= versionCode){
				return InstallStatus.INSTALLED;
			}
			return InstallStatus.NEED_UPDATE;
		}
		return InstallStatus.NOT_INSTALLED;
	}

	static boolean isInstalled(@NonNull Context context, @NonNull String packageName, long versionCode) {
		return getInstallStatus(context, packageName, versionCode) == InstallStatus.INSTALLED;
	}

	static void openInBrowser(Activity activity, String url) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW , Uri.parse(url));
			intent.addCategory(Intent.CATEGORY_BROWSABLE);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// Only a missing handler is caught; the user sees a short toast with message 101
			// instead of a crash.
			Logger.error(TAG, "Not found the browser app.", e);
			Toast.makeText(activity.getApplicationContext(), Messages.getMessage(101), Toast.LENGTH_SHORT).show();
		}
	}

	static void downloadSeedApp(Activity activity, String productId) throws IapException {
		if (TextUtils.isEmpty(productId)){
			// An empty product id is rejected with code 1003 before any intent is built.
			throw  new IapException(1003);
		}
		String url = "gaa://common/product/download_seedapp/" +productId;
		final Uri uri = Uri.parse(url);
		final Intent deepLink = new Intent(Intent.ACTION_VIEW, uri);
		deepLink.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(deepLink);
	}
}
