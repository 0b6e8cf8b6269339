/*
 * Routes social calls to registered providers and opens a share dialog in its own UI activity.
 * Photo sharing goes only to the FACEBOOK provider and community display only to the HIVE
 * provider, each looked up through SocialV4ProviderAdapter.getInstance. When a provider is found,
 * its callback is forwarded to the caller and the method returns early. Otherwise a NOT_SUPPORTED
 * result is sent synchronously from the shared tail of the method. showShare launches
 * HiveUiActivity and ties a PromotionUAShareDialog to that activity's create and destroy
 * callbacks.
 */
package com.galvivo.socialv4

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import com.galvivo.HiveActivity
import com.galvivo.Promotion
import com.galvivo.ResultAPI
import com.galvivo.SocialV4
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.promotion.PromotionUAShareDialog
import com.galvivo.social.provider.SocialV4ProviderAdapter
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import com.galvivo.ui.Util

object SocialV4Impl {
    val TAG: String = SocialV4Impl::class.java.simpleName

    fun sharePhoto(providerType: SocialV4.ProviderType, listener: SocialV4.SocialV4SharePhotoListener) {
        LoggerImpl.i(TAG, "Call sharePhoto(providerType: ${providerType.getStringValue()}")
        // Assigned once in each branch that does not return, so the final onShare call only
        // reports failures.
        val result: ResultAPI
        when (providerType) {
            SocialV4.ProviderType.FACEBOOK -> {
                val provider = SocialV4ProviderAdapter.getInstance(SocialV4.ProviderType.FACEBOOK)
                if (provider == null) {
                    LoggerImpl.d(SocialV4.TAG, "SocialProvider is not initialized.")
                    // A missing provider gives SocialProviderNotInitialized, while any other
                    // provider type gives SocialInvalidParam. For example, sharePhoto(HIVE, l)
                    // falls to the else branch and l receives NOT_SUPPORTED with
                    // SocialInvalidParam.
                    result = ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.SocialProviderNotInitialized)
                } else {
                    provider.sharePhoto(object : SocialV4ProviderAdapter.SharePhotoListener {
                        override fun onShare(result: ResultAPI) {
                            listener.onShare(result)
                        }
                    })
                    // Without this return the listener would also receive the unassigned-result
                    // path after the provider call.
                    return
                }
            }
            else -> {
                LoggerImpl.d(TAG, "sharePhoto() ProviderType(${providerType}) is not supported")
                result = ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.SocialInvalidParam)
            }
        }
        listener.onShare(result)
    }

    fun showCommunity(providerType: SocialV4.ProviderType, viewType: SocialV4.ViewType, listener: SocialV4.SocialV4ShowCommunityListener) {
        LoggerImpl.i(TAG, "Call showCommunity(providerType: ${providerType.getStringValue()}, viewType: ${viewType.name})")
        val result: ResultAPI
        when (providerType) {
            // This mirrors sharePhoto, with HIVE as the only accepted type and the same two
            // failure codes.
            SocialV4.ProviderType.HIVE -> {
                val provider = SocialV4ProviderAdapter.getInstance(SocialV4.ProviderType.HIVE)
                if (provider == null) {
                    LoggerImpl.d(SocialV4.TAG, "SocialProvider is not initialized.")
                    result = ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.SocialProviderNotInitialized)
                } else {
                    provider.showCommunity(viewType, object : SocialV4ProviderAdapter.ShowCommunityListener {
                        override fun onShowCommunity(result: ResultAPI) {
                            listener.onShowCommunity(result)
                        }
                    })
                    // Returning here keeps the listener from being called both by the provider and
                    // by the final line.
                    return
                }
            }
            else -> {
                LoggerImpl.d(TAG, "showCommunity() ProviderType(${providerType}) is not supported")
                result = ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.SocialInvalidParam)
            }
        }
        listener.onShowCommunity(result)
    }

    fun showShare(inviteMessage: String, inviteLink: String) {
        val intent = Intent()
        // The new activity keeps the portrait or landscape orientation of the most recent
        // activity, and the sensor variants still allow flipping within it.
        intent.putExtra("hive_ui_activity_orientation", if (Util.isPortrait(HiveActivity.recentActivity)) ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT else ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)
        HiveUiActivity.launch(HiveActivity.recentActivity, intent, object : OnActivityLifecycle() {
            // Set in onCreate and read in onDestroy, so onDestroy relies on onCreate having run
            // first.
            private lateinit var promotionUAShareDialog: PromotionUAShareDialog
            override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                super.onCreate(activity, savedInstanceState)
                promotionUAShareDialog = PromotionUAShareDialog(
                    activity,
                    inviteMessage,
                    inviteLink,
                    false,
                    object : Promotion.PromotionShareListener {
                        // The share result is only logged; showShare has no listener to report
                        // back to.
                        override fun onPromotionShare(result: ResultAPI) {
                            LoggerImpl.i(TAG, "showShare ShareDialog's result : $result")
                        }
                    })
                promotionUAShareDialog.show()
            }

            override fun onDestroy(activity: Activity) {
                // The dialog is dismissed here only when isCalledFinish is false, before the base
                // class cleanup runs.
                if (!isCalledFinish) {
                    promotionUAShareDialog.dismiss()
                }
                super.onDestroy(activity)
            }
        })
    }
}
