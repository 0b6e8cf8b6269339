/*
 * Builds and sends the promotion server requests. Each request method gets a typed Protocol from
 * protocol(), which first copies the base post data into its parameters: the app id, device,
 * player, SDK and game settings, and the shared additionalInfo. The method then adds its own
 * parameters and sends the request with the caller's callback, which is wrapped in a per-type
 * callback class in most cases. additionalInfo is the only mutable state, and it is read each time
 * a request is built. WebViewInfo parses one web view entry of an init response.
 */
package com.galvivo.promotion

import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.Protocol
import com.prilerex.hiveprotocol.promotionv2.Banner
import com.prilerex.hiveprotocol.promotionv2.Cpi
import com.prilerex.hiveprotocol.promotionv2.Init
import com.prilerex.hiveprotocol.promotionv2.MoreGames
import com.prilerex.hiveprotocol.promotionv2.MoreGamesClick
import com.prilerex.hiveprotocol.promotionv2.NewsLogClickBanner
import com.prilerex.hiveprotocol.promotionv2.NewsLogOpenBanner
import com.prilerex.hiveprotocol.promotionv2.Review
import com.prilerex.hiveprotocol.promotionv2.ReviewClick
import com.prilerex.hiveprotocol.promotionv2.UaSenderInfo
import com.prilerex.hiveprotocol.promotionv2.UaUser
import com.prilerex.hiveprotocol.promotionv2.VideoClose
import com.prilerex.hiveprotocol.promotionv2.VideoEnd
import com.prilerex.hiveprotocol.promotionv2.newsv2.BannerList
import com.prilerex.hiveprotocol.promotionv2.newsv2.Navigation
import com.galvivo.Promotion
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.promotion.PromotionView
import org.json.JSONObject

/**
 * The promotion server calls. Every request carries the base post data; each callback runs on the
 * request's own thread.
 */
object PromotionNetwork {

    /**
     * Starts empty. Whatever string was set last goes out as the additionalinfo field of every
     * later request until it is replaced.
     */
    private var additionalInfo = ""

    fun getAdditionalInfo(): String = additionalInfo

    fun setAdditionalInfo(additionalInfo: String) {
        this.additionalInfo = additionalInfo
    }

    /**
     * The fields that identify the app, the player and the game to the promotion server; also the
     * POST body of the promotion web pages.
     */
    fun JSONObject.putPromotionBasePostData(): JSONObject = apply {
        val account = HiveLifecycle.account
        put(HiveKeys.KEY_appid, ConfigurationImpl.getAppId())
        put(HiveKeys.KEY_did, account.did)
        // Falls back to uid when the account has no vid, so the vid field then carries the uid.
        put(HiveKeys.KEY_vid, account.vid ?: account.uid)
        put(HiveKeys.KEY_vid_type, account.vidType)
        put(HiveKeys.KEY_os, "android")
        put(HiveKeys.KEY_sdk_version, Configuration.sdkVersion)
        put(HiveKeys.KEY_game_language, Configuration.gameLanguage)
        put(HiveKeys.KEY_server_id, Configuration.serverId)
        put(HiveKeys.KEY_hive_country, Configuration.hiveCountry)
        put(HiveKeys.KEY_additionalinfo, additionalInfo)
    }

    /**
     * Rebuilds the base data on each call, so a change to the account, the configuration or
     * additionalInfo shows up in the next request without any reset. Each key of the base object
     * is copied into the protocol's parameters one by one.
     */
    private inline fun <reified T : com.prilerex.hiveprotocol.ProtocolRequest> protocol(): Protocol<T> =
        Protocol<T>().apply {
            val base = JSONObject().putPromotionBasePostData()
            base.keys().forEach { setParam(it, base.opt(it)) }
        }

    /**
     * [extra] holds further request fields; every current caller passes null.
     */
    fun init(contentKey: String?, type: Promotion.PromotionWebviewType, isForced: Boolean, extra: JSONObject?,
             callback: (Init, Int, ArrayList<WebViewInfo>) -> Unit) {
        // The request's own parameters are set after the base copy, and the keys of extra come
        // last.
        protocol<Init>().apply {
            setParam(HiveKeys.KEY_type_webview, type.value)
            setParam(HiveKeys.KEY_content_key, contentKey)
            // The server gets the flag as the text "on" or "off", not as a boolean.
            setParam(HiveKeys.KEY_forced, if (isForced) "on" else "off")
            // A null extra adds nothing.
            extra?.keys()?.forEach { setParam(it, extra.opt(it)) }
        }.request(InitCallback(callback))
    }

    fun banner(campaignType: String, bannerType: String, callback: (Banner, ArrayList<Promotion.PromotionBanner>) -> Unit) {
        protocol<Banner>().apply {
            setParam("type_campaign", campaignType)
            setParam("type_banner", bannerType)
        }.request(BannerCallback(callback))
    }

    /**
     * bannerList and navigation hand the caller's callback straight to request, with no wrapping
     * class, unlike the other calls here.
     */
    fun bannerList(promotionType: String, bannerType: String, callback: (BannerList) -> Unit) {
        protocol<BannerList>().apply {
            setParam("promotion_type", promotionType)
            setParam("banner_type", bannerType)
        }.request(callback)
    }

    fun navigation(callback: (Navigation) -> Unit) {
        protocol<Navigation>().request(callback)
    }

    /**
     * Sends the download info: the sign-in type and the deferred deep link that installed the app.
     */
    fun cpi(authType: String, callback: (Cpi) -> Unit) {
        protocol<Cpi>().apply {
            setParam("auth_type", authType)
            // The deferred deep link info is read from the configuration when the request is
            // built, not passed in by the caller.
            setParam("deferred_deeplink", ConfigurationImpl.getDeferredDeeplinkInfo())
        }.request(CpiCallback(callback))
    }

    fun moreGames(callback: (MoreGames) -> Unit) {
        protocol<MoreGames>().request(MoreGamesCallback(callback))
    }

    fun moreGamesClick(userSelected: String, callback: (MoreGamesClick) -> Unit) {
        protocol<MoreGamesClick>().apply {
            setParam("user_selected", userSelected)
        }.request(MoreGamesClickCallback(callback))
    }

    fun review(callback: (Review) -> Unit) {
        protocol<Review>().request(ReviewCallback(callback))
    }

    fun reviewClick(userSelected: String, callback: (ReviewClick) -> Unit) {
        protocol<ReviewClick>().apply {
            setParam("user_selected", userSelected)
        }.request(ReviewClickCallback(callback))
    }

    /**
     * The error message and runtime are sent with every close, whatever the close type.
     */
    fun videoClose(pid: Int, type: String, errorMessage: String, runtime: Int, callback: (VideoClose) -> Unit) {
        protocol<VideoClose>().apply {
            setParam(HiveKeys.KEY_pid, pid)
            setParam(HiveKeys.KEY_type, type)
            setParam(HiveKeys.KEY_message, errorMessage)
            setParam("runtime", runtime)
        }.request(VideoCloseCallback(callback))
    }

    fun videoEnd(pid: Int, callback: (VideoEnd) -> Unit) {
        protocol<VideoEnd>().apply {
            setParam(HiveKeys.KEY_pid, pid)
        }.request(VideoEndCallback(callback))
    }

    fun uaUser(callback: (UaUser, Promotion.AppInvitationData?) -> Unit) {
        protocol<UaUser>().request(UaUserCallback(callback))
    }

    fun uaSenderInfo(callback: (UaSenderInfo, Promotion.AppInvitationSenderInfo) -> Unit) {
        protocol<UaSenderInfo>().request(UaSenderInfoCallback(callback))
    }

    /**
     * This overload sends only the pid. The WebViewInfo overload below also sends the web view
     * type and content key.
     */
    fun newsLogClickAPI(pid: Int, callback: (NewsLogClickBanner) -> Unit) {
        protocol<NewsLogClickBanner>().apply {
            setParam(HiveKeys.KEY_pid, pid)
        }.request(NewsLogClickCallback(callback))
    }

    fun newsLogClickAPI(webViewInfo: WebViewInfo, callback: (NewsLogClickBanner) -> Unit) {
        protocol<NewsLogClickBanner>().apply {
            setParam(HiveKeys.KEY_pid, webViewInfo.pid)
            setParam(HiveKeys.KEY_type_webview, webViewInfo.typeWebView)
            setParam(HiveKeys.KEY_content_key, webViewInfo.contentKey)
        }.request(NewsLogClickWebViewInfoCallback(callback))
    }

    /**
     * Sends the same three fields as the WebViewInfo form of newsLogClickAPI, but through the
     * NewsLogOpenBanner protocol.
     */
    fun newsLogOpenAPI(webViewInfo: WebViewInfo, callback: (NewsLogOpenBanner) -> Unit) {
        protocol<NewsLogOpenBanner>().apply {
            setParam(HiveKeys.KEY_pid, webViewInfo.pid)
            setParam(HiveKeys.KEY_type_webview, webViewInfo.typeWebView)
            setParam(HiveKeys.KEY_content_key, webViewInfo.contentKey)
        }.request(NewsLogOpenCallback(callback))
    }

    /**
     * One web view entry of an init response; toString() gives back the JSON it was read from.
     */
    class WebViewInfo(val originJson: JSONObject) {
        /**
         * optString and optInt do not throw on a missing key. An absent url, type_webview or
         * content_key reads as "", and an absent pid or state reads as 0.
         */
        val url: String = originJson.optString("url")
        val typeWebView: String = originJson.optString("type_webview")
        val contentKey: String = originJson.optString("content_key")
        val pid: Int = originJson.optInt("pid")
        val state: Int = originJson.optInt("state")
        /**
         * badge and appearance stay null when the entry has no such JSON object.
         */
        val badge = originJson.optJSONObject("badge")?.let { PromotionView.WebViewInfo.Badge(it) }
        val appearance = originJson.optJSONObject("appearance")?.let { PromotionView.WebViewInfo.ViewAppearance(it) }

        override fun toString(): String = originJson.toString()
    }
}
