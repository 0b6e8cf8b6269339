/*
 * Wraps the platform WebView so each page it opens gets the same settings and a domain check. Each
 * constructor applies the shared settings and the density scale. addJavascriptInterface records
 * each bridge name. loadUrl and postUrl check the URL against a JSON whitelist and, on a miss,
 * call blacklistDomain to turn off JavaScript and drop the recorded bridges; the request is still
 * sent afterwards. Both load paths also add the theme value, and postUrlCI adds the common
 * identifier before taking the POST path.
 */
package com.galvivo.ui

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.webkit.WebSettings
import android.webkit.WebView
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.putCI
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.abs

open class HiveWebView : WebView {

    /**
     * Names passed to addJavascriptInterface, kept so blacklistDomain can remove each bridge
     * later.
     */
    private var jsInterfaceNames: MutableSet<String> = mutableSetOf()
    /**
     * Per-instance switches read on every loadUrl and postUrl call, so they must be set before
     * loading for them to apply.
     */
    var requestOptions = RequestOptions()

    constructor(context: Context) : super(context) {
        // All three constructors apply the same settings: cached copies are used before the
        // network, pages are laid out at their wide viewport and zoomed out to fit, DOM storage is
        // on, and text zoom is fixed at 100 percent.
        settings.apply {
            cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
            loadWithOverviewMode = true
            useWideViewPort = true
            domStorageEnabled = true
            defaultTextEncodingName = Charsets.UTF_8.name()
            textZoom = 100
        }
        setInitialScaleWhenDifferentDensity()
    }

    /**
     * Same setup as the one-argument constructor, for inflation from XML attributes.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        settings.apply {
            cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
            loadWithOverviewMode = true
            useWideViewPort = true
            domStorageEnabled = true
            defaultTextEncodingName = Charsets.UTF_8.name()
            textZoom = 100
        }
        setInitialScaleWhenDifferentDensity()
    }

    /**
     * Same setup again, for inflation with a default style attribute.
     */
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        settings.apply {
            cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
            loadWithOverviewMode = true
            useWideViewPort = true
            domStorageEnabled = true
            defaultTextEncodingName = Charsets.UTF_8.name()
            textZoom = 100
        }
        setInitialScaleWhenDifferentDensity()
    }

    /**
     * Compares the display density with the WebView's current scale. Only when they differ by more
     * than 0.0001 does it set the initial scale, as a percentage of the 160 dpi baseline: a
     * densityDpi of 480 gives 480 / 160 * 100 = 300.
     */
    private fun setInitialScaleWhenDifferentDensity() {
        try {
            val density = context.resources.displayMetrics.density
            val dpi = context.resources.displayMetrics.densityDpi
            if (abs(density - scale) > 0.0001f) {
                setInitialScale(((dpi / 160f) * 100).toInt())
            }
        } catch (t: Throwable) {
            // Any failure while reading the metrics or scaling is only logged, so construction
            // still completes.
            Logger.w("[HiveWebView] Failed setWebViewScale.\nmessage: ${t.message}")
        }
    }

    @SuppressLint("JavascriptInterface", "AddJavascriptInterface")
    override fun addJavascriptInterface(obj: Any, name: String) {
        // The name is recorded before registering so that a later blacklistDomain can remove it.
        jsInterfaceNames.add(name)
        super.addJavascriptInterface(obj, name)
    }

    /**
     * Turns off JavaScript and removes every recorded bridge without stopping the request; loadUrl
     * and postUrl still send it afterwards. Nothing in this class turns JavaScript back on for
     * later loads.
     */
    open fun blacklistDomain() {
        Logger.w("[HiveWebView - blacklistDomain")
        settings.javaScriptEnabled = false
        for (name in jsInterfaceNames) {
            super.removeJavascriptInterface(name)
        }
    }

    /**
     * Declared as an inner class, so each instance belongs to one HiveWebView; both options
     * default to on.
     */
    inner class RequestOptions(
        var checkWhiteListDomain: Boolean = true,
        var supportHiveTheme: Boolean = true
    )

    override fun loadUrl(url: String) {
        Logger.d("[HiveWebView - GET] $url")
        /**
         * Only http and https URLs can fail this check, because isWhitelistDomain passes every
         * other scheme.
         */
        if (requestOptions.checkWhiteListDomain && !isWhitelistDomain(url)) {
            blacklistDomain()
        }
        var newUrl = url
        val uri = Uri.parse(url)
        /**
         * The theme is added only to http and https URLs. appendQueryParameter adds a parameter
         * rather than replacing one, so a parameter of the same name already in the URL is kept
         * beside the new one.
         */
        if (requestOptions.supportHiveTheme && (uri.scheme == "http" || uri.scheme == "https")) {
            newUrl = uri.buildUpon().appendQueryParameter(
                HiveKeys.KEY_hive_theme.value,
                Configuration.hiveTheme.lowerCaseValue
            ).build().toString()
        }
        super.loadUrl(newUrl)
    }

    /**
     * Sends a POST whose body holds only the common identifier, because postUrlCI turns a null
     * body into a new JSON object. It falls back to a GET only if building that object throws.
     */
    open fun loadUrlCI(url: String) {
        postUrlCI(url, null)
    }

    override fun postUrl(url: String, postData: ByteArray) {
        Logger.d("[HiveWebView - POST] url=$url\ndata=${String(postData)}")
        if (requestOptions.checkWhiteListDomain && !isWhitelistDomain(url)) {
            blacklistDomain()
        }
        var newPostData = postData
        // The theme is added only when the body parses as a JSON object; a form-encoded or other
        // body fails the parse and is sent unchanged.
        if (requestOptions.supportHiveTheme) {
            val jsonObject: JSONObject?
            try {
                // The body is decoded and re-encoded as UTF-8, which is Kotlin's default for
                // String(ByteArray) and toByteArray.
                jsonObject = JSONObject(String(newPostData))
                jsonObject.put(HiveKeys.KEY_hive_theme.value, Configuration.hiveTheme.lowerCaseValue)
                newPostData = jsonObject.toString().toByteArray()
            } catch (e: Exception) {
                Logger.d("[HiveWebView - POST] postData is not json-string")
            }
        }
        super.postUrl(url, newPostData)
    }

    /**
     * PostData(JSON)에 공통 식별자(CI)를 추가하여 POST 요청한다.
     * PostData가 JSON이 아니면 그대로 POST 요청한다.
     */
    open fun postUrlCI(url: String, postData: ByteArray?) {
        var newPostData = postData
        try {
            // A null body gives a null orgJson, so the identifier goes into an empty object
            // instead.
            val orgJson = newPostData?.let {
                JSONObject(String(it))
            }
            newPostData = (orgJson?.putCI() ?: JSONObject().putCI())
                .toString().toByteArray()

        } catch (e: Exception) {
            // If the body is not JSON the parse throws, newPostData keeps the original bytes and
            // the request is sent as given.
            Logger.w(e.toString())
        }
        // Only a null body that also failed to get an identifier reaches loadUrl. Both paths still
        // run the whitelist and theme steps.
        if (newPostData != null) postUrl(url, newPostData) else loadUrl(url)
    }

    companion object {
        /**
         * Decides whether a URL's scheme and host match an entry of the stored whitelist, a JSON
         * array of objects with protocol and domain fields. URLs that are not http or https always
         * pass. A blank list, unparsable JSON or no matching entry gives false.
         */
        fun isWhitelistDomain(inputUrl: String): Boolean {
            try {
                val inputUri = Uri.parse(inputUrl)
                Logger.d("[HiveWebView - isWhitelistDomain] input protocol / domain : ${inputUri.scheme} / ${inputUri.host}")
                if (inputUri.scheme != "http" && inputUri.scheme != "https") return true
                val whiteListStringData = com.prilerex.hivecore.Configuration.whiteListDomains
                if (whiteListStringData.isNullOrBlank()) return false.apply {
                    Logger.w("[HiveWebView - isWhitelistDomain] whiteList is empty.")
                } else {
                    Logger.d("[HiveWebView - isWhitelistDomain] saved whiteList is not empty.")
                }
                val whiteListArrayData = JSONArray(whiteListStringData)
                val whiteListDomainSize = whiteListArrayData.length()
                var whiteDomainJson: JSONObject?
                var protocol: String?
                var domain: String?
                var isPassProtocol = false
                var isPassDomain: Boolean
                if (whiteListDomainSize > 0) {
                    for (i in 0 until whiteListDomainSize) {
                        // Array items that are not JSON objects come back as null from
                        // optJSONObject and are skipped.
                        whiteDomainJson = whiteListArrayData.optJSONObject(i)
                        if (whiteDomainJson != null) {
                            try {
                                protocol = whiteDomainJson.optString("protocol")
                                domain = whiteDomainJson.optString("domain")
                                // A missing or blank protocol, or the text null, matches any
                                // scheme. Otherwise the protocol must equal the URL scheme
                                // exactly, so https does not match HTTPS.
                                isPassProtocol = protocol.isNullOrBlank()
                                isPassProtocol = when {
                                    isPassProtocol -> true
                                    protocol == "null" -> true
                                    else -> protocol == inputUri.scheme
                                }
                                // The domain must be set. The host then matches either by exact
                                // equality or, ignoring case, by ending in a dot plus the domain:
                                // with domain example.com, host api.example.com passes but
                                // myexample.com does not.
                                isPassDomain = if (domain.isNullOrBlank() || domain == "null") false else {
                                    when {
                                        inputUri.host == domain -> true
                                        inputUri.host?.endsWith(".$domain", true) ?: false -> true
                                        else -> false
                                    }
                                }
                                // The first entry that passes both checks ends the search.
                                if (isPassProtocol && isPassDomain) return true
                            } catch (e: Exception) {
                                // An entry that throws is logged and the next one is tried.
                                Logger.w("[HiveWebView - isWhitelistDomain] whiteDomainJson Exception: $e")
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                Logger.w("[HiveWebView - isWhitelistDomain] Exception: $e")
            }
            // Reached when no entry matches or when anything above throws.
            Logger.w("[HiveWebView - isWhitelistDomain] inputDomain was invalid: $inputUrl")
            return false
        }
    }
}
