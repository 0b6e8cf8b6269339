/*
 * Public entry point for photo sharing and community display: each call logs its arguments,
 * delegates to SocialV4Impl with the provider and listener, then logs an empty return.
 */
package com.galvivo

import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.socialv4.SocialV4Impl

object SocialV4 {
    val TAG = SocialV4::class.java.simpleName

    /**
     * Each provider carries a numeric code, which is what getStringValue reports in the call logs;
     * the codes are not contiguous.
     */
    enum class ProviderType(val value: Int, val description: String) {
        HIVE      (1,    "HIVE"),
        FACEBOOK  (2,    "FACEBOOK"),
        GOOGLE    (3,    "GOOGLE"),
        QQ        (4,    "QQ"),
        HUAWEI    (13,   "HUAWEI"),
        OPPO      (14,   "OPPO"),
        VIVO      (15,   "VIVO"),
        XIAOMI    (16,   "XIAOMI");

        /**
         * Returns the numeric code as text rather than the description; for example, FACEBOOK
         * gives "2".
         */
        fun getStringValue() : String {
            return this.value.toString()
        }
    }

    fun sharePhoto(providerType: ProviderType, listener: SocialV4SharePhotoListener) {
        val arguments = String.format("ProviderType = %s, listener = %s", providerType.getStringValue(), listener)
        LoggerImpl.apiCalledLog(TAG, arguments)
        SocialV4Impl.sharePhoto(providerType, listener)
        // The return log is written right after SocialV4Impl.sharePhoto returns, regardless of
        // whether the listener has been called yet.
        LoggerImpl.apiReturnLog(TAG, "")
    }

    interface SocialV4SharePhotoListener {
        fun onShare(result: ResultAPI)
    }

    enum class ViewType {
        FullScreen,
        Frame
    }

    /**
     * Overload without a view type; it logs no view type but always passes FullScreen to the
     * implementation.
     */
    fun showCommunity(providerType: ProviderType, listener: SocialV4ShowCommunityListener) {
        val arguments = String.format("ProviderType = %s, listener = %s", providerType.getStringValue(), listener)
        LoggerImpl.apiCalledLog(TAG, arguments)
        SocialV4Impl.showCommunity(providerType, ViewType.FullScreen, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun showCommunity(providerType: ProviderType, viewType: ViewType, listener: SocialV4ShowCommunityListener) {
        val arguments = String.format("ProviderType = %s, viewType = %s, listener = %s", providerType.getStringValue(), viewType, listener)
        LoggerImpl.apiCalledLog(TAG, arguments)
        SocialV4Impl.showCommunity(providerType, viewType, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    interface SocialV4ShowCommunityListener {
        fun onShowCommunity(result: ResultAPI)
    }
}
