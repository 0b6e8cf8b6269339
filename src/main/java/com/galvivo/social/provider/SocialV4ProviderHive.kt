package com.galvivo.social.provider

import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Platform
import com.prilerex.hivecore.put
import com.prilerex.hivecore.putCI
import com.prilerex.hiveprotocol.UrlManager
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.SocialV4
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.social.HivePicture
import com.galvivo.socialv4.SocialV4Impl
import com.galvivo.ui.HiveWebViewClient
import com.galvivo.ui.Scheme
import com.galvivo.ui.common.HiveUi
import com.galvivo.ui.common.model.HiveCustomViewBannerData
import com.galvivo.ui.common.model.HiveFullscreenViewData
import com.galvivo.ui.common.model.OnClosedListener
import com.galvivo.ui.common.view.HiveCustomViewBanner
import java.net.URLDecoder
import org.json.JSONObject

internal object SocialV4ProviderHive : SocialV4ProviderAdapter(SocialV4.ProviderType.HIVE) {

    init {
        providerMap[providerType] = this
    }

    override val serviceName: String
        get() = providerType.name

    override fun isConnected(): Boolean {
        // Connection state is not tracked for this provider, so it always reports connected.
        return true
    }

    override fun disconnect() {
    }

    override fun isAuthorized(listener: SocialV4ProviderAdapter.SocialV4RequestListener): Int {
        // Returns 0 without ever calling the listener.
        return 0
    }

    override fun showCommunity(viewType: SocialV4.ViewType, listener: SocialV4ProviderAdapter.ShowCommunityListener) {
        val playerInfo = AuthV4Impl.playerInfo
        // Without a signed-in player nothing is shown, and the listener gets CANCELED with
        // SocialNeedSignIn right away.
        if (playerInfo == null) {
            LoggerImpl.d("[SocialV4ProviderHive] PlayerInfo is null. Need signIn")
            listener.onShowCommunity(ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.SocialNeedSignIn))
            return
        }

        val activity = HiveActivity.recentActivity
        // ifBlank turns an empty or whitespace-only configured URL into null, so the elvis
        // operator falls back to the UrlManager community view URL.
        val url = Configuration.hiveCommunityUrl.ifBlank { null } ?: UrlManager.CommunityWeb.view

        // Device and player data is only posted to the community domain
        var postData = ""
        url.takeIf { it.contains("portal.example") }?.run {
            val jsonPostData = JSONObject().putCI()
            // The device id is read from the property store and may be whatever value was last
            // saved under that key.
            val did = Property.INSTANCE.getValue("authv4.did")
            try {
                jsonPostData.put(HiveKeys.KEY_appid, ConfigurationImpl.getAppId())
                jsonPostData.put(HiveKeys.KEY_did, did)
                jsonPostData.put(HiveKeys.KEY_sdk_version, "4.16.0.3")
                jsonPostData.put(HiveKeys.KEY_os_version, Android.getOSVersion())
                jsonPostData.put(HiveKeys.KEY_os_api_level, Android.getOSVersionCode().toString())
                jsonPostData.put(HiveKeys.KEY_os, Platform.platform)
                jsonPostData.put(HiveKeys.KEY_device_model, Android.getDeviceModel())
                jsonPostData.put(HiveKeys.KEY_country, Android.getCountry())
                jsonPostData.put(HiveKeys.KEY_game_language, ConfigurationImpl.getHiveLanguage())
                jsonPostData.put(HiveKeys.KEY_player_id, playerInfo.playerId)
                jsonPostData.put(HiveKeys.KEY_player_token, playerInfo.playerToken)
            } catch (e: Exception) {
                LoggerImpl.d(SocialV4Impl.TAG, "showCommunity() Invalid post data. " + e.message)
                listener.onShowCommunity(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.SocialInvalidParam))
                // run is inline, so this return leaves showCommunity itself: after INVALID_PARAM
                // is reported, no UI is created.
                return
            }
            // For URLs outside that domain, postData stays "" and the viewers receive an empty
            // string.
            postData = jsonPostData.toString()
        }

        val webViewClient = SocialV4WebViewClient()
        val webChromeClient = SocialV4ChromeClient()
        val onClosedListener = object : OnClosedListener {
            override fun onClosed() {
                listener.onShowCommunity(ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success))
            }
        }

        // Only FullScreen and Frame produce a UI. Any other view type returns without showing
        // anything and without calling the listener.
        val ui: HiveUi = when (viewType) {
            SocialV4.ViewType.FullScreen -> {
                val viewData = HiveFullscreenViewData(url, postData, webViewClient, webChromeClient)
                HiveUi(activity, viewData)
            }
            SocialV4.ViewType.Frame -> {
                val appearance = HiveCustomViewBanner.ViewAppearance("#2A84D8", "#000000", "#61676d")
                val viewData = HiveCustomViewBannerData(appearance, url, postData, webViewClient, webChromeClient)
                HiveUi(activity, viewData)
            }
            else -> return
        }

        // The success callback fires when the view closes, not when it opens.
        ui.addOnClosedListener(onClosedListener).show()
    }

    private class SocialV4WebViewClient : HiveWebViewClient() {
        override fun schemeEvent(view: WebView, scheme: Scheme): Boolean {
            LoggerImpl.d("[SocialV4WebViewClient] schemeEvent: $scheme")
            // Only links with the hivesocial scheme and the sharesns host are handled here; every
            // other link goes to HiveWebViewClient.
            return if (scheme.scheme == "hivesocial" && scheme.host == "sharesns") {
                LoggerImpl.d("[SocialV4WebViewClient] schemeEvent handle \"sharesns\"")

                // A missing or non-string title becomes "".
                val msg: String = scheme.parameter["title"] as? String ?: ""
                var decodedUrl = ""
                val url = scheme.parameter["url"] as? String
                if (url != null) {
                    try {
                        // If decoding throws, decodedUrl stays "", and the share below still runs
                        // with an empty URL.
                        decodedUrl = URLDecoder.decode(url, Charsets.UTF_8.name())
                    } catch (e: Exception) {
                        LoggerImpl.d("[SocialV4WebViewClient] schemeEvent handle \"sharesns\"\n exception: ${e.message}")
                    }
                } else {
                    LoggerImpl.d("[SocialV4WebViewClient] schemeEvent handle url is null")
                }
                // showShare is called even when the url parameter was missing, in which case the
                // URL is "".
                SocialV4Impl.showShare(msg, decodedUrl)
                // Returning true marks the link as consumed, so the base client does not handle it
                // too.
                true
            } else {
                super.schemeEvent(view, scheme)
            }

        }
    }

    private class SocialV4ChromeClient : WebChromeClient() {
        /**
         * Returning true tells the WebView that the app now owns filePathCallback and will call it
         * with the result.
         */
        override fun onShowFileChooser(webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: FileChooserParams?): Boolean {

            LoggerImpl.i("[SocialV4ChromeClient] Call SocialV4ChromeClient.onShowFileChooser()")

            HivePicture.getPictureFromChooser(object : HivePicture.ChooserResultListener {
                override fun onChooserResult(result: ResultAPI, uri: Uri?) {
                    LoggerImpl.i("[SocialV4ChromeClient] HivePicture.onChooserResult()" + "\nResultAPI: $result" + " Uri: $uri")
                    if (result.isSuccess && uri != null) {
                        filePathCallback?.onReceiveValue(arrayOf(uri))
                    } else {
                        // Passing null reports a cancelled pick, so the page's file input can be
                        // used again.
                        filePathCallback?.onReceiveValue(null)
                    }
                }
            })
            return true
        }
    }
}
