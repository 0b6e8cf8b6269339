/*
 * Shows a full-screen dialog whose WebView posts account, locale and option data to a social web
 * page, then acts on the c2shub links that page navigates to. show() posts to the main looper; the
 * first show builds the views in onCreate with the window hidden, and the show listener posts the
 * payload through loadUrlCI. SocialWebViewClient.schemeEvent turns each link's query into a
 * JSONObject and routes it to a handle*Scheme method. That method either answers the page through
 * a javascript: callback, or stores closeParam and calls dismiss(), which turns closeParam into a
 * ResultAPI for the close handler.
 */
package com.galvivo.social

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Point
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.TypedValue
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.CookieSyncManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.daldavel.peppermint.PeppermintConstant
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Product
import com.prilerex.hivecore.put
import com.prilerex.hivecore.startActivityCatching
import com.prilerex.hiveprotocol.UrlManager
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.SocialV4
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.auth.AuthImpl
import com.galvivo.auth.AuthKeys
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.repayment.Repayment
import com.galvivo.social.provider.SocialV4ProviderAdapter
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.HiveWebView
import com.galvivo.ui.HiveWebViewClient
import com.galvivo.ui.Resource
import com.galvivo.ui.Scheme
import com.galvivo.ui.effect.ColorAnimation
import com.galvivo.userengagement.UserEngagementEvent

import org.json.JSONException
import org.json.JSONObject

/**
 * Instances are normally built through the companion factories, which also set the shared login
 * web view type that loadUrlCI reads when the page is posted.
 */
class SocialDialog : Dialog {
    /**
     * True makes internalShow reveal the window right after super.show(). False keeps it hidden
     * until onPageFinished, and also makes a main-frame load error close the dialog.
     */
    private val _shouldShow: Boolean
    /**
     * Set only by the type constructor; MYINQUIRY adds the INQUIRIES anchor to the posted payload.
     */
    private var _type: SocialHive.HiveDialogType? = null
    /**
     * Called from every dismiss() with the result built from closeParam; when null, dismissing
     * only closes the window.
     */
    private val _closeHandler: SocialHive.ShowHiveDialogDataListener?
    private var _isClear = false
    val activity: Activity
    val themeId: Int
    /**
     * Chatbot parameters, kept only when the dialog opens the inquiry URL. An empty string is sent
     * as an empty param; any other value must parse as a JSON object.
     */
    private var chatbotJsonString: String? = null
    private lateinit var webView: HiveWebView

    private lateinit var spinner: ProgressBar

    private lateinit var closeButton: ImageView
    private lateinit var closeButtonText: TextView
    private lateinit var closeButtonTextAnimation: ColorAnimation
    private lateinit var closeButtonAnimation: ColorAnimation
    private lateinit var topLayout: RelativeLayout
    private lateinit var bottomLayout: RelativeLayout
    /**
     * Result payload for the close handler, set by the login, logout, guest and real-name
     * handlers. Null means the dialog closed without a result, which is reported as a cancel with
     * "User Cancel".
     */
    private var closeParam: JSONObject? = null
    /**
     * Extra request options from setAdditionalPostData. Only its showGuestLogin flag is read, and
     * only for the HIVE login type.
     */
    private var _additionalJsonData: JSONObject? = null
    /**
     * Activity orientation captured in onCreate and restored when navigation leaves the chatbot
     * page.
     */
    private var originOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR

    /**
     * Assigned in each url-taking constructor body, and by the type constructor. Read when the
     * dialog is shown, and again after a repayment in handleLoginScheme.
     */
    private lateinit var url: String
    /**
     * Set by dismiss() so a late showWebView call cannot make a closing window visible again.
     */
    private var isDismissing = false

    constructor(
            activity: Activity,
            type: SocialHive.HiveDialogType,
            shouldShow: Boolean,
            closeHandler: SocialHive.ShowHiveDialogDataListener?
    ) : this(activity, shouldShow, android.R.style.Theme_Black_NoTitleBar, closeHandler) {
        _type = type
        // Only MYINQUIRY has a URL; any other type gets an empty url.
        url = when (type) {
            SocialHive.HiveDialogType.MYINQUIRY -> UrlManager.CustomerCenter.inquiry
            else -> ""
        }
    }

    /*
     * constructors
     */
    constructor(
            activity: Activity,
            url: String,
            additionalInfo: String,
            shouldShow: Boolean,
            closeHandler: SocialHive.ShowHiveDialogDataListener?
    ) : this(activity, url, shouldShow, closeHandler) {
        // The additional info is kept only for the inquiry page; for any other URL it is dropped.
        if (url == UrlManager.CustomerCenter.inquiry) {
            chatbotJsonString = additionalInfo
        }
    }

    constructor(
            activity: Activity,
            url: String,
            additionalInfo: String,
            shouldShow: Boolean,
            themeId: Int,
            closeHandler: SocialHive.ShowHiveDialogDataListener?
    ) : this(activity, url, shouldShow, themeId, closeHandler) {
        if (url == UrlManager.CustomerCenter.inquiry) {
            chatbotJsonString = additionalInfo
        }
    }

    /**
     * Uses the no-title black theme, like the type constructor.
     */
    constructor(
            activity: Activity,
            url: String,
            shouldShow: Boolean,
            closeHandler: SocialHive.ShowHiveDialogDataListener?
    ) : this(activity, shouldShow, android.R.style.Theme_Black_NoTitleBar, closeHandler) {
        this.url = url
    }

    constructor(
            activity: Activity,
            url: String,
            shouldShow: Boolean,
            themeId: Int,
            closeHandler: SocialHive.ShowHiveDialogDataListener?
    ) : this(activity, shouldShow, themeId, closeHandler) {
        this.url = url
    }

    /**
     * Used by the loginHive overload that takes isClear; it is the only path that sets _isClear.
     */
    constructor(
            activity: Activity,
            url: String,
            shouldShow: Boolean,
            themeId: Int,
            isClear: Boolean,
            closeHandler: SocialHive.ShowHiveDialogDataListener?
    ) : this(activity, shouldShow, themeId, closeHandler) {
        this.url = url
        _isClear = isClear
    }

    /**
     * Every other constructor delegates here, so the show listener is always registered.
     */
    @SuppressLint("NewApi")
    constructor(
            activity: Activity,
            shouldShow: Boolean,
            themeId: Int,
            closeHandler: SocialHive.ShowHiveDialogDataListener?
    ) : super(activity, themeId) {
        this.activity = activity
        this.themeId = themeId
        _closeHandler = closeHandler
        _shouldShow = shouldShow

        // url is lateinit and is assigned by the delegating constructor body after this runs. The
        // lambda reads it only when the dialog is shown, by which time it is set.
        setOnShowListener { loadUrlCI(url) }
    }

    /**
     * Must be called before show(), because loadUrlCI reads this data when the page is first
     * posted.
     */
    fun setAdditionalPostData(jsonData: JSONObject) {
        _additionalJsonData = jsonData
    }

    /**
     * Treats its argument as a package name. Returns false when the package has no launch intent,
     * otherwise whether any activity matches that intent.
     */
    private fun checkApplicationInstalled(url: String): Boolean {
        val pm = activity.packageManager
        val intent = pm.getLaunchIntentForPackage(url) ?: return false
        val list = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
        return list.size > 0
    }

    private fun checkServerToast(data: JSONObject) {
        // Shows the page-supplied servertoast text if present; showToast ignores a missing or
        // blank value.
        val serverToast = data.optString("servertoast", null)
        showToast(serverToast)
    }

    /**
     * Maps a page service name to a provider type, with googleplus and googlepgs both giving
     * GOOGLE. Unknown names give null, and every caller then sends nothing to a provider.
     */
    private fun getSocialV4ProviderType(serviceName: String?): SocialV4.ProviderType? = when (serviceName) {
        "googleplus", "googlepgs" -> SocialV4.ProviderType.GOOGLE
        "facebook" -> SocialV4.ProviderType.FACEBOOK
        "huawei" -> SocialV4.ProviderType.HUAWEI
        "xiaomi" -> SocialV4.ProviderType.XIAOMI
        "qq" -> SocialV4.ProviderType.QQ
        "oppo" -> SocialV4.ProviderType.OPPO
        "vivo" -> SocialV4.ProviderType.VIVO
        else -> null
    }

    private fun handleCallAppSetting() {
        // Opens this app's details screen in system settings in a new task. A launch failure goes
        // to CallAppSettingErrorLogger through startActivityCatching.
        val uri = Uri.parse("package:" + activity.packageName)
        val intent =
                if (uri.toString().isBlank()) Intent(Settings.ACTION_SETTINGS)
                else Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri)

        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        activity.startActivityCatching(intent, CallAppSettingErrorLogger)
    }

    /*
     * HIVE SCHEMES
     */
    private fun handleCloseScheme(json: JSONObject) {
        // closeParam is left as it is, so a close link after a login reports that login; with
        // nothing stored, the handler gets a cancel.
        LoggerImpl.d("handleCloseScheme params=$json")
        dismiss()
    }

    private fun handleGetPictureScheme(json: JSONObject) {
        LoggerImpl.d("handleGetPictureScheme [$json]")

        // Defaults are the gallery, 500 for the longest side, JPEG output and quality 100. A type
        // other than camera or gallery does nothing.
        val type = json.optString("type", "gallery")
        val maxLongSize = json.optInt("maxLongSize", 500)
        val outputFileType = json.optString("outputFileType", "JPEG")
        val quality = json.optInt("quality", 100)

        if (type == "camera") {
            HivePicture.getPictureFromCamera(
                    maxLongSize,
                    outputFileType,
                    quality,
                    object : HivePicture.HivePictureResultListener {
                        // The image comes back as base64 and is handed to the page inside single
                        // quotes. A failure or an empty image is only logged, so the page gets no
                        // callback.
                        override fun onHivePictureResult(result: ResultAPI, base64encodeString: String?) {
                            val isData = !base64encodeString.isNullOrBlank()
                            if (result.isSuccess && isData)
                                loadUrl("javascript:window['native'].getPictureCallback('$base64encodeString')")
                            else
                                LoggerImpl.d("SocialDialog Fail handleGetPictureScheme \n result: $result isData: $isData")
                        }
                    }
            )
        } else if (type == "gallery") {
            HivePicture.getPictureFromGallery(
                    maxLongSize,
                    outputFileType,
                    quality,
                    object : HivePicture.HivePictureResultListener {
                        override fun onHivePictureResult(result: ResultAPI, base64encodeString: String?) {
                            val isData = !base64encodeString.isNullOrBlank()
                            if (result.isSuccess && isData)
                                loadUrl("javascript:window['native'].getPictureCallback('$base64encodeString')")
                            else
                                LoggerImpl.d("SocialDialog Fail handleGetPictureScheme \n result: $result isData: $isData")
                        }
                    }
            )
        }
    }

    /**
     * Stores the page data as the close result, then either follows redirect_uri on the social
     * server or, without one, flushes cookies and closes.
     */
    private fun handleGuestAcquireUidScheme(data: JSONObject) {
        LoggerImpl.d("handleGuestAcquireUidScheme [$data]")
        closeParam = data
        // Web content debugging is switched on only for debuggable builds on KitKat or newer; the
        // same check repeats in the bind and login handlers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && (activity.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true)
        }

        // The null fallback is returned only when the key is absent. A present but empty value
        // still loads the server address with a trailing slash.
        val redirectUrl = data.optString("redirect_uri", null)
        if (redirectUrl != null) {
            val loginUrl = UrlManager.SocialWeb.server + "/" + redirectUrl
            LoggerImpl.d("SOCIAL_URL_TEST", loginUrl)
            loadUrl(loginUrl)
        } else {
            // Cookies the page set are written to storage before the dialog closes.
            CookieSyncManager.getInstance().sync()
            dismiss()
        }
    }

    /**
     * Needs uid, did and sessionkey all present; otherwise it stores nothing and closes at once
     * with the page data as the result.
     */
    private fun handleGuestBindScheme(data: JSONObject) {
        LoggerImpl.d("handleGuestBindScheme [$data]")

        closeParam = data

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && (activity.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true)
        }

        val errorCode = data.optString("error_code", "0")

        if (
                data.has("uid") &&
                data.has("did") &&
                data.has("sessionkey")
        ) {
            val uid = data.optString("uid")
            val did = data.optString("did")
            val sessionToken = data.optString("sessionkey")
            val peppermint = data.optString("peppermint")

            // Stores the bound account, then clears both guest entries.
            Property.INSTANCE.setValue(SocialKeys.UID, uid)
            Property.INSTANCE.setValue(SocialKeys.UID_SESSION_TOKEN, sessionToken)
            Property.INSTANCE.setValue(SocialKeys.PEPPERMINT, peppermint)
            Property.INSTANCE.setValue(SocialKeys.DID, did)

            AuthImpl.peppermintCurrentUid = uid
            AuthImpl.peppermintCurrentSession = sessionToken

            Property.INSTANCE.setValue(SocialKeys.PEPPERMINT_GUEST_UID, "")
            Property.INSTANCE.setValue(SocialKeys.PEPPERMINT_GUEST, "")

            // The did passed to the module login comes from AuthKeys.DID, not from the did just
            // stored under SocialKeys.DID.
            if (AuthImpl.onC2SModuleLogin(uid, Property.INSTANCE.getValue(AuthKeys.DID), sessionToken)) {
                // Error code 2300 after a successful module login shows the repayment screen
                // first. The dialog closes only from its completion callback, and dismiss then
                // reports the code as RefundUser.
                if (errorCode == "2300") {
                    Repayment(HiveActivity.recentActivity)
                            .show {
                                CookieSyncManager.getInstance().sync()
                                dismiss()
                            }
                    return
                }
            }

            CookieSyncManager.getInstance().sync()
        }

        dismiss()
    }

    /**
     * Marks the result with needGuestLogin=true and closes, so the close handler finds the flag in
     * closeParam. A null data leaves closeParam null, which is reported as a cancel.
     */
    private fun handleGuestRequestLoginScheme(data: JSONObject?) {
        LoggerImpl.d("handleGuestRequestLoginScheme [$data]")
        closeParam = data
        data?.put("needGuestLogin", true)
        dismiss()
    }

    private fun handleLaunchAppScheme(json: JSONObject) {
        LoggerImpl.d("handleLaunchAppScheme params=$json")
        val appID = json.optString("appid", null)
        if (appID != null) {
            try {
                val launchIntent = Intent(Intent.ACTION_VIEW)
                launchIntent.data = Uri.parse(appID + "://")
                activity.startActivity(launchIntent)
            } catch (e: ActivityNotFoundException) {
                val downloadURL = json.optString("downloadurl", null)
                if (downloadURL != null) {
                    try {
                        val downloadIntent = Intent(Intent.ACTION_VIEW)
                        downloadIntent.data = Uri.parse(downloadURL)
                        activity.startActivity(downloadIntent)
                    } catch (e1: ActivityNotFoundException) {
                        showToast("Application does not exist.")
                    }
                }
            }
        }
    }

    /*
     * private methods
     */
    private fun handleLinkDownload(url: String, path: String, schemeParams: JSONObject): Boolean {
        checkApplicationInstalled("")

        // Returns true only after handing a URL to another app, and false otherwise. Everything
        // after the 18-character marker "link/download?url=" becomes the target.
        val downloadIndex = url.indexOf("link/download?url=")
        if (downloadIndex != -1) {
            val downloadURL = url.substring(downloadIndex + 18)
            var isRedirectLink = false
            // Targets matching one of these three patterns are not launched here. They fall
            // through to the store and .apk check below, and otherwise return false.
            if (downloadURL.contains("m.daldavel.com/r?c=")) {
                isRedirectLink = true
            } else if (downloadURL.contains("m.withhive.com/link/s")) {
                isRedirectLink = true
            } else if (downloadURL.contains("m.daldavel.com/b?")) {
                isRedirectLink = true
            }
            if (!isRedirectLink) {
                LoggerImpl.d("handleLinkDownload shouldOverrideUrlLoading downloadURL=$downloadURL")
                try {
                    val downloadIntent = Intent(Intent.ACTION_VIEW)
                    downloadIntent.data = Uri.parse(downloadURL)
                    activity.startActivity(downloadIntent)
                    return true
                } catch (e: ActivityNotFoundException) {
                    // A failed launch shows a toast and still falls through to the store check.
                    showToast("URL does not exist.")
                }
            }
        }

        // A URL containing a Play Store apps path or ".apk" anywhere is sent whole to an external
        // viewer.
        val playStoreIndex = url.indexOf("play.google.com/store/apps")
        val applicationIndex = url.indexOf(".apk")
        if (playStoreIndex != -1 || applicationIndex != -1) {
            try {
                val playStoreIntent = Intent(Intent.ACTION_VIEW)
                playStoreIntent.data = Uri.parse(url)
                activity.startActivity(playStoreIntent)
                return true
            } catch (e: ActivityNotFoundException) {
                showToast("GooglePlay does not exist.")
            }
        }

        return false
    }

    /**
     * Completes a web login. It stores the session, logs in the module, and then either shows the
     * repayment screen, follows a redirect, starts the real-name check or closes.
     */
    @SuppressLint("NewApi")
    private fun handleLoginScheme(params: JSONObject) {
        LoggerImpl.d("handleLoginScheme [$params]")

        this.closeParam = params

        checkServerToast(params)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && (activity.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true)
        }

        // error_code is compared as a string here. dismiss() later reads the same value with
        // optInt, which converts numeric strings, so "2300" becomes RefundUser there.
        val errorCode = params.optString("error_code", "0")
        val uid = params.optString("uid")
        val sessionToken = params.optString("sessionkey")
        val peppermint = params.optString("peppermint")

        // Missing keys are stored as empty strings, because optString without a fallback gives "".
        // Any previous session values are replaced either way.
        Property.INSTANCE.setValue(SocialKeys.UID, uid)
        Property.INSTANCE.setValue(SocialKeys.UID_SESSION_TOKEN, sessionToken)
        Property.INSTANCE.setValue(SocialKeys.PEPPERMINT, peppermint)

        Property.INSTANCE.setValue(SocialKeys.PEPPERMINT_GUEST_UID, "")
        Property.INSTANCE.setValue(SocialKeys.PEPPERMINT_GUEST, "")

        AuthImpl.peppermintCurrentUid = uid
        AuthImpl.peppermintCurrentSession = sessionToken

        LoggerImpl.dL("SocialDialog handleLoginScheme, uid : $uid")
        // The session token is masked in logs; only whether it is empty shows.
        LoggerImpl.dL("SocialDialog handleLoginScheme, sessionToken : ${if (sessionToken.isEmpty()) "" else "****"}")
        LoggerImpl.dL("SocialDialog handleLoginScheme, peppermint : $peppermint")

        val result = AuthImpl.onC2SModuleLogin(uid, Property.INSTANCE.getValue(AuthKeys.DID), sessionToken)
        if (result) {
            // On 2300, when the repayment screen completes, the original page is posted again with
            // a fresh payload instead of closing.
            if (errorCode == "2300") {
                Repayment(HiveActivity.recentActivity).show {
                    loadUrlCI(url)
                }
                return
            }
        }

        // An empty redirect_uri counts as absent here, unlike in the guest handler.
        val redirectUrl: String? = params.optString("redirect_uri").takeIf { it.length > 0 }
        if (redirectUrl != null) {
            val loginUrl = UrlManager.SocialWeb.server + "/" + redirectUrl
            LoggerImpl.d("SOCIAL_URL_TEST", loginUrl)
            loadUrl(loginUrl)
        } else {
            // Without a redirect, the real-name check runs only for the three listed service
            // names. closeParam is params itself, so checkRealName starts at 0 in the result and
            // becomes 1 only after a successful check.
            val serviceName: String = SocialV4ProviderAdapter.addedChinaProvider?.serviceName ?: ""
            when (serviceName) {
                "huawei", "oppo", "vivo" -> {
                    closeParam?.put("checkRealName", 0)
                    handleSocialRequestCheckRealNameScheme(params)
                }
                else -> {
                    CookieSyncManager.getInstance().sync()
                    dismiss()
                }
            }
        }
    }

    /**
     * Clears the stored session and player id, disconnects every registered provider, and closes
     * with the page data as the result.
     */
    private fun handleLogoutScheme(data: JSONObject) {
        LoggerImpl.d("handleLogoutScheme [$data]")
        closeParam = data
        Property.INSTANCE.setValue(SocialKeys.UID, "")
        Property.INSTANCE.setValue(SocialKeys.UID_SESSION_TOKEN, "")
        Property.INSTANCE.setValue(SocialKeys.PEPPERMINT, "")
        Property.INSTANCE.setValue(PeppermintConstant.PEPPERMINT_DATA_PGS_PLAYERID, "")

        for (provider in SocialV4ProviderAdapter.providerMap.values) {
            provider.disconnect()
        }

        dismiss()
    }

    /**
     * Opens the url parameter in an external viewer; a toast reports when no app can handle it.
     */
    private fun handleOpenBrowserScheme(json: JSONObject) {
        LoggerImpl.d("handleOpenBrowserScheme params=$json")

        val linkURL = json.optString("url", null)
        try {
            val browserIntent = Intent(Intent.ACTION_VIEW)
            browserIntent.data = Uri.parse(linkURL)
            activity.startActivity(browserIntent)
        } catch (e: ActivityNotFoundException) {
            showToast("Browser does not exist.")
        }
    }

    /**
     * Opens the SMS composer with no recipient and the body prefilled; a missing body is sent as
     * empty text.
     */
    private fun handleSendSMSScheme(json: JSONObject) {
        LoggerImpl.d("handleSendSMSScheme params=$json")
        val body = json.optString("body")
        try {
            val smsIntent = Intent(Intent.ACTION_SENDTO)
            smsIntent.data = Uri.parse("sms:")
            smsIntent.putExtra("sms_body", body)
            activity.startActivity(smsIntent)
        } catch (e: ActivityNotFoundException) {
            showToast("Application does not exist.")
        }
    }

    /**
     * Only facebook and googleplus reach a provider, whose reply goes to socialIsAuthorizedResult.
     * Any other service gets an error with HUB_E_SOCIAL_NOTSUP (-101). If no provider instance
     * exists, the page gets no reply.
     */
    private fun handleSocialIsAuthorizedScheme(data: JSONObject) {
        LoggerImpl.d("handleSocialIsAuthorizedScheme [$data]")

        val service = data.optString("service")
        if ("facebook" == service || "googleplus" == service) {
            val providerType = getSocialV4ProviderType(service)
            if (providerType != null) {
                val provider = SocialV4ProviderAdapter.getInstance(providerType)
                provider?.handleSocialIsAuthorizedScheme(
                        object : SocialV4ProviderAdapter.SocialSchemeListener {
                            override fun onResult(jsonObject: JSONObject) {
                                // The JSON text is embedded directly in the script and evaluated
                                // by the page; the other social handlers follow the same pattern.
                                val serialized = "javascript:window['native'].socialIsAuthorizedResult(eval($jsonObject))"
                                loadUrl(serialized)
                            }
                        })
            }
        } else {
            val result = JSONObject()
            try {
                result.put("service", service)
                result.put("type", "social/is_authorized")
                result.put("error_code", HUB_E_SOCIAL_NOTSUP)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            loadUrl("javascript:window['native'].socialIsAuthorizedResult(eval($result))")
        }
    }

    private fun handleSocialLogoutScheme(data: JSONObject) {
        LoggerImpl.d("handleSocialLogoutScheme [$data]")

        val service = data.optString("service")
        if (service != null) {
            // Only the four listed services go to a provider, and a missing provider returns with
            // no reply. Any other service gets the not-supported error below.
            if (service == "googleplus" ||
                    service == "huawei" ||
                    service == "qq" ||
                    service == "facebook") {
                val providerType = getSocialV4ProviderType(service) ?: return
                val provider = SocialV4ProviderAdapter.getInstance(providerType) ?: return
                provider.handleSocialLogoutScheme(
                        object : SocialV4ProviderAdapter.SocialSchemeListener {
                            override fun onResult(jsonObject: JSONObject) {
                                val serialized = "javascript:window['native'].socialLogoutResultCallback(eval($jsonObject))"
                                loadUrl(serialized)
                            }
                        })
                return
            }
        }

        val errorJson = JSONObject()
        try {
            errorJson.put("service", service)
            errorJson.put("type", "social/logout")
            errorJson.put("error_code", HUB_E_SOCIAL_NOTSUP)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        loadUrl("javascript:window['native'].socialLogoutResultCallback(eval($errorJson))")
    }

    /**
     * Runs the real-name check through the added China provider and closes with the outcome in
     * closeParam. Internal visibility lets other code in the module call it.
     */
    internal fun handleSocialRequestCheckRealNameScheme(optionJsonData: JSONObject) {
        LoggerImpl.d("handleSocialRequestCheckRealNameScheme [$optionJsonData]")

        val provider = SocialV4ProviderAdapter.addedChinaProvider
        // With no provider, closeParam is replaced by an auth error with code 2003. dismiss()
        // reports that as a cancel because it is not HUB_E_SUCCESS.
        if (provider == null) {
            LoggerImpl.d("handleSocialRequestCheckRealNameScheme, provider is null")
            val errorJson = JSONObject()
            try {
                errorJson.put("error_code", HUB_E_SOCIAL_REQUEST_FAIL)
                errorJson.put("error_msg", "ChinaMarket Check RealName Failed.(socialPlugin error)")
                errorJson.put("type", "auth")
            } catch (e: Exception) {
                LoggerImpl.w("handleSocialRequestCheckRealNameScheme, exception(provider is null): ${e.message}")
            }

            closeParam = errorJson
            dismiss()

        } else {
            provider.handleSocialRequestCheckRealName(optionJsonData,
                    object : SocialV4ProviderAdapter.SocialSchemeListener {
                        override fun onResult(jsonObject: JSONObject) {
                            // An empty result closes with closeParam unchanged.
                            if (jsonObject.length() == 0) {
                                LoggerImpl.d("handleSocialRequestCheckRealNameScheme, result data is empty")
                                dismiss()
                            } else {
                                LoggerImpl.d("handleSocialRequestCheckRealNameScheme, result data is exist")

                                try {
                                    // getInt throws when error_code is missing or not numeric, and
                                    // the catch below then closes the dialog.
                                    val errorCode = jsonObject.getInt("error_code")
                                    if (errorCode == HUB_E_SUCCESS) {
                                        LoggerImpl.d("handleSocialRequestCheckRealNameScheme, success")
                                        // closeParam is created when null, so the success flag
                                        // always reaches the close handler.
                                        closeParam ?: kotlin.run { closeParam = JSONObject() }
                                        closeParam?.put("checkRealName", 1)
                                        dismiss()

                                    } else {
                                        LoggerImpl.d("handleSocialRequestCheckRealNameScheme, failed")

                                        // When serviceName is "vivo", status 4 or 5 closes at once
                                        // with vivoStatusCode recorded, instead of opening the
                                        // real-name screen.
                                        if (provider.serviceName == "vivo") {
                                            val code = jsonObject.optInt("VivoRealNameStatus")
                                            if (code == 4 || code == 5) {
                                                LoggerImpl.d("handleSocialRequestCheckRealNameScheme, failed special case with vivo")
                                                closeParam ?: kotlin.run { closeParam = JSONObject() }
                                                closeParam?.put("vivoStatusCode", code)

                                                dismiss()
                                                return
                                            }
                                        }

                                        // Any other failure opens the real-name screen in a
                                        // separate activity and hands it this dialog and the
                                        // original options. dismiss is not called on this path.
                                        HiveUiActivity.launch(activity, CheckRealNameLifecycle(this@SocialDialog, optionJsonData))
                                    }
                                } catch (e: Exception) {
                                    LoggerImpl.w("handleSocialRequestCheckRealNameScheme, exception: ${e.message}")
                                    dismiss()
                                }
                            }
                        }
                    })
        }
    }

    /**
     * Same pattern as the authorization check, with the reply going to putSocialFriendList.
     */
    private fun handleSocialRequestFriendsScheme(data: JSONObject) {
        LoggerImpl.d("handleSocialRequestFriendsScheme [$data]")
        val service = data.optString("service")
        if ("facebook" == service || "googleplus" == service) {
            val providerType = getSocialV4ProviderType(service)
            if (providerType != null) {
                val provider = SocialV4ProviderAdapter.getInstance(providerType)
                provider?.handleSocialRequestFriendsScheme(
                        object : SocialV4ProviderAdapter.SocialSchemeListener {
                            override fun onResult(jsonObject: JSONObject) {
                                val serialized = "javascript:window['native'].putSocialFriendList(eval($jsonObject))"
                                loadUrl(serialized)
                            }
                        })
            }
        } else {
            val result = JSONObject()
            try {
                result.put("service", service)
                result.put("type", "social/request_friends")
                result.put("error_code", HUB_E_SOCIAL_NOTSUP)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            loadUrl("javascript:window['native'].putSocialFriendList(eval($result))")
        }
    }

    /**
     * Same pattern as the authorization check, with the reply going to putSocialUserData.
     */
    private fun handleSocialRequestUserProfileScheme(data: JSONObject) {
        LoggerImpl.d("handleSocialRequestUserProfileScheme [$data]")

        val service = data.optString("service")
        if ("facebook" == service || "googleplus" == service) {
            val providerType = getSocialV4ProviderType(service)
            if (providerType != null) {
                val provider = SocialV4ProviderAdapter.getInstance(providerType)
                provider?.handleSocialRequestUserProfileScheme(
                        object : SocialV4ProviderAdapter.SocialSchemeListener {
                            override fun onResult(jsonObject: JSONObject) {
                                val serialized = "javascript:window['native'].putSocialUserData(eval($jsonObject))"
                                loadUrl(serialized)
                            }
                        })
            }
        } else {
            val result = JSONObject()
            try {
                result.put("service", service)
                result.put("type", "social/request_user_profile")
                result.put("error_code", HUB_E_SOCIAL_NOTSUP)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            loadUrl("javascript:window['native'].putSocialUserData(eval($result))")
        }
    }

    /**
     * Two provider groups answer through putSocialUserToken, and any other service gets the
     * not-supported error. A null provider type or instance returns with no reply.
     */
    private fun handleSocialRequestUserTokenScheme(data: JSONObject) {
        LoggerImpl.d("handleSocialRequestUserTokenScheme [$data]")

        val service = data.optString("service")
        when (service) {
            "huawei", "qq", "facebook", "googlepgs" -> {
                val providerType = getSocialV4ProviderType(service) ?: return
                val provider = SocialV4ProviderAdapter.getInstance(providerType) ?: return
                val listener = object : SocialV4ProviderAdapter.SocialSchemeListener {
                    override fun onResult(jsonObject: JSONObject) {
                        val result = "javascript:window['native'].putSocialUserToken(eval($jsonObject))"
                        loadUrl(result)
                    }
                }
                provider.handleSocialRequestUserTokenScheme(listener)
            }

            "xiaomi", "oppo", "vivo" -> {
                val providerType = getSocialV4ProviderType(service) ?: return
                val provider = SocialV4ProviderAdapter.getInstance(providerType) ?: return
                val listener = object : SocialV4ProviderAdapter.SocialSchemeListener {
                    override fun onResult(jsonObject: JSONObject) {
                        // For the second group, a successful result gets the device id, app id and
                        // app version before it reaches the page, and a failed one passes
                        // unchanged. A put failure is only logged, and the partly filled result is
                        // still sent.
                        if (jsonObject.has("error_code") && jsonObject.optInt("error_code") == HUB_E_SUCCESS) {
                            try {
                                jsonObject.put("did", Property.INSTANCE.getValue(AuthKeys.DID, ""))
                                jsonObject.put("appid", Configuration.appId)
                                jsonObject.put("peppermint_version", Android.getAppVersion())
                            } catch (e: Exception) {
                                LoggerImpl.w("handleSocialRequestUserTokenScheme exception: ${e.message}")
                            }
                        }
                        val result = "javascript:window['native'].putSocialUserToken(eval($jsonObject))"
                        loadUrl(result)
                    }
                }
                provider.handleSocialRequestUserTokenScheme(listener)

            }

            else -> {
                val result = JSONObject()
                try {
                    result.put("service", service)
                    result.put("type", "social/request_user_token")
                    result.put("error_code", HUB_E_SOCIAL_NOTSUP)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                loadUrl("javascript:window['native'].putSocialUserToken(eval($result))")
            }
        }
    }

    /**
     * Closes the window directly; dismiss() calls it only after the close handler has run.
     */
    private fun internalDismiss() {
        super.dismiss()
    }

    private fun internalShow() {
        // On the first show, super.show() runs onCreate and then fires the show listener that
        // posts the page.
        super.show()
        // With _shouldShow false, the window stays GONE until onPageFinished.
        if (_shouldShow) this.showWebView()
    }

    /**
     * Posting puts the load on the WebView's UI thread queue, so provider and picture callbacks
     * can call this from any thread.
     */
    private fun loadUrl(url: String) {
        LoggerImpl.d("loadUrl [$url]")
        webView.post { webView.loadUrl(url) }
    }

    /**
     * Builds the JSON payload and posts it to url as a UTF-8 body through postUrlCI. Because it
     * runs inside webView.post, it reads _loginWebViewType, _additionalJsonData and
     * chatbotJsonString when the runnable runs, not when the dialog was built.
     */
    private fun loadUrlCI(url: String) {
        LoggerImpl.d("loadUrl [$url]")
        webView.post {
            val cookie = JSONObject()
            cookie.put(HiveKeys.KEY_vid, HiveLifecycle.account.vid)
            cookie.put(HiveKeys.KEY_vid_type, HiveLifecycle.account.vidType)
            cookie.put(HiveKeys.KEY_cookies, JSONObject(HiveGraph.defaultData))
            cookie.put(HiveKeys.KEY_game_language, ConfigurationImpl.getHiveLanguage())

            // The HIVE login always sends the guest option, false unless the additional data has
            // showGuestLogin set to true.
            if (_loginWebViewType == SocialHiveImpl.AuthLoginWebviewType.HIVE) {
                cookie.put("is_show_guest", false)
                _additionalJsonData?.let {
                    if (it.has("showGuestLogin")) {
                        if (it.optBoolean("showGuestLogin")) {
                            cookie.put("is_show_guest", true)
                        }
                    }
                }
            }

            // The PGS login sends the stored player id and access token.
            if (_loginWebViewType == SocialHiveImpl.AuthLoginWebviewType.PGS) {
                LoggerImpl.i("loadUrl, set pgs info (C2S AoP)")
                cookie.put("playerid", Property.INSTANCE.getValue(SocialKeys.PGS_PLAYERID))
                cookie.put("token", Property.INSTANCE.getValue(SocialKeys.PGS_ACCESS_TOKEN))
            }

            // The flag is added only when true, so the key is absent otherwise.
            if (Product.isFacebookCloudBuild()) {
                LoggerImpl.i("loadUrl, set isFacebookCloudGaming value")
                cookie.put("is_facebook_cloud_gaming", Product.isFacebookCloudBuild())
            }

            if (_type == SocialHive.HiveDialogType.MYINQUIRY) cookie.put(HiveKeys.KEY_anchor, "INQUIRIES")

            chatbotJsonString?.let {
                val json = JSONObject()
                /*
                   HEADER : chatbot
                   VALUE : {"action":"click_chatbot","param":{}}
                */
                json.put(HiveKeys.KEY_action, "click_chatbot")
                // The chatbot object goes into the payload as a JSON string, not as a nested
                // object.
                json.put(HiveKeys.KEY_param, if (it.isEmpty()) it else JSONObject(it))
                cookie.put(HiveKeys.KEY_chatbot, json.toString())
            }

            // UserEngagementEvent adds its own fields after all of the dialog's keys.
            UserEngagementEvent.appendQueryParameters(cookie)

            val parameters = cookie.toString().toByteArray(Charsets.UTF_8)
            webView.postUrlCI(url, parameters)
        }
    }

    /**
     * Treats the arrow and its text as one button. The rectangle spans from the text's left and
     * top to the arrow's right and bottom in parent coordinates. Returns true for down, move and
     * up so the rest of the gesture keeps coming, and false for any other action.
     */
    private fun onCloseButtonTouch(event: MotionEvent, delayMillis: Long): Boolean {
        val rect = Rect(closeButtonText.left, closeButtonText.top, closeButton.right, closeButton.bottom)

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                closeButtonTextAnimation.startChangeAnimation()
                closeButtonAnimation.startChangeAnimation()
                return true
            }

            MotionEvent.ACTION_MOVE -> {
                // Event coordinates are relative to the text view, so adding the rectangle's
                // origin moves them into parent coordinates. Example: rect.left 900 and event.x 30
                // give 930.
                val currentPoint = rect.left + event.x.toInt() to rect.top + event.y.toInt()
                if (!rect.contains(currentPoint.first, currentPoint.second)) {
                    closeButtonTextAnimation.startReverseAnimation()
                    closeButtonAnimation.startReverseAnimation()
                    return true
                }
                closeButtonTextAnimation.startChangeAnimation()
                closeButtonAnimation.startChangeAnimation()
                return true
            }

            MotionEvent.ACTION_UP -> {
                closeButtonTextAnimation.startReverseAnimation()
                closeButtonAnimation.startReverseAnimation()
                val currentPoint = rect.left + event.x.toInt() to rect.top + event.y.toInt()
                if (rect.contains(currentPoint.first, currentPoint.second)) {
                    // The close waits for the given delay, 150 ms from onCreate, which matches the
                    // colour animation. Releasing outside the rectangle only restores the colours.
                    Handler(Looper.getMainLooper()).postDelayed({ dismiss() }, delayMillis)
                }
                return true
            }
        }
        return false
    }

    /**
     * Scales a design size by the screen width in dp and rounds it. Text sizes are returned as
     * scaled; other sizes are floored, converted from dp to pixels and then rounded. Example:
     * portrait, 360 dp wide, density 3, sizeDP 68 gives 68/1.7777778 = 38.25, floored to 38, times
     * 3 = 114 px.
     */
    private fun setTopBarSize(sizeDP: Int, isText: Boolean): Int {
        val dm = activity.resources.displayMetrics

        val size: Point = if (Build.VERSION.SDK_INT >= 24 && activity.isInMultiWindowMode) Android.getDisplaySize(activity) else Android.getRealDisplaySize(activity)
        // Density cancels out, so landscape just means wider than tall.
        val isLandscape = size.x / dm.density > size.y / dm.density
        val horizontalSize = size.x / dm.density

        // Each portrait divisor is 640 over the bucket's lower bound (640/360 = 1.7777778). Each
        // landscape divisor is 960 over the bound (960/768 = 1.25), except that 1024 and above
        // keep the design size.
        val floatSizeDP = when (isLandscape) {
            false -> when {
                horizontalSize >= 640 -> sizeDP / 1.0f
                horizontalSize >= 600 -> sizeDP / 1.0666667f
                horizontalSize >= 480 -> sizeDP / 1.3333334f
                horizontalSize >= 414 -> sizeDP / 1.5458937f
                horizontalSize >= 360 -> sizeDP / 1.7777778f
                else -> sizeDP / 2.0f
            }
            else -> when {
                horizontalSize >= 1024 -> sizeDP / 1.0f
                horizontalSize >= 768 -> sizeDP / 1.25f
                horizontalSize >= 736 -> sizeDP / 1.3043479f
                horizontalSize >= 640 -> sizeDP / 1.5f
                horizontalSize >= 568 -> sizeDP / 1.6901408f
                else -> sizeDP / 2.0f
            }
        }

        return java.lang.Math.round(
                when (isText) {
                    true -> floatSizeDP
                    else -> TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Math.floor(floatSizeDP.toDouble()).toInt().toFloat(), dm)
                }
        )
    }

    private fun setTransparentUI() {
        // Needs the views bound in onCreate. Both bars get a black background with alpha 204.
        if (_isClear) {
            LoggerImpl.i("SocialDialog, set alpha (login page)")
            topLayout.setBackgroundColor(Color.BLACK)
            topLayout.background.setAlpha(204)
            webView.setBackgroundColor(Color.TRANSPARENT)
            bottomLayout.setBackgroundColor(Color.BLACK)
            bottomLayout.background.setAlpha(204)
        } else {
            LoggerImpl.i("SocialDialog, set alpha (login page) isClear false")
        }
    }

    private fun showToast(msg: String?) {
        // Null or blank messages are dropped, and the toast is always posted to the UI thread.
        if (msg != null && msg.isNotBlank()) activity.runOnUiThread { Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show() }
    }

    private fun showWebView() {
        // isDismissing stops a page that finishes after dismiss() from revealing a closing window.
        if (!isDismissing) window?.decorView?.visibility = View.VISIBLE
    }

    private fun updateNativeTopBar() {
        // Runs from onCreate and again on every configuration change through DummyView, so sizes
        // follow the new width. The text size is in sp; the other values are pixels.
        topLayout.layoutParams.height = setTopBarSize(68, false)

        var layoutParams = closeButton.layoutParams as RelativeLayout.LayoutParams
        layoutParams.width = setTopBarSize(16, false)
        layoutParams.height = setTopBarSize(26, false)
        layoutParams.rightMargin = setTopBarSize(20, false)

        layoutParams = closeButtonText.layoutParams as RelativeLayout.LayoutParams
        layoutParams.rightMargin = setTopBarSize(10, false)

        closeButtonText.textSize = setTopBarSize(28, true).toFloat()

        topLayout.invalidate()
    }

    /*
     * Dialog Override Methods
     */
    override fun dismiss() {
        // Marks the dialog as closing, clears the shared login type and stops loading at once. The
        // close callback and the real close are then posted to the main looper.
        isDismissing = true
        // Cleared on every close, so a later dialog needs a factory call to set it again.
        _loginWebViewType = null
        webView.stopLoading()
        LoggerImpl.d("runCloseCallback")

        Handler(Looper.getMainLooper()).post {
            val closeHandler = _closeHandler
            if (closeHandler != null) {
                if (closeParam != null) {
                    // No error_code reads as -1. Code 0 gives Success, 2300 gives a success with
                    // RefundUser, and any other value gives a cancel with
                    // SocialHIVESocialDialogClosed.
                    val errorCode = closeParam?.optInt("error_code", -1) ?: -1
                    val isSuccess = (errorCode == HUB_E_SUCCESS)
                    var result = ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.SocialHIVESocialDialogClosed, "")

                    if (isSuccess) {
                        result = ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "")
                    } else {
                        when (errorCode) {
                            2300 -> {
                                result = ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.RefundUser, "")
                            }
                        }
                    }
                    closeHandler.onShowHiveDialogWithData(result, closeParam)
                } else {
                    closeHandler.onShowHiveDialogWithData(ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.SocialHIVESocialDialogClosed, "User Cancel"), null)
                }
            }
            // The window closes after the handler returns, whether or not a handler was given.
            internalDismiss()
        }
    }

    @SuppressLint("NewApi", "InlinedApi", "ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Layout and views are looked up by name at run time through Resource, so these names must
        // exist in the resources.
        setContentView(Resource.getLayoutId(context, "social_dialog"))

        //[MARKER] HiveSocialTopBarLayout
        topLayout = this.findViewById<View>(Resource.getViewId(context, "social_DialogTopBar")) as RelativeLayout

        //[MARKER] HiveSocialBottomWebView
        bottomLayout = this.findViewById<View>(Resource.getViewId(context, "social_DialogBottomWebview")) as RelativeLayout

        //[MARKER] HiveSocialSpinner
        spinner = this.findViewById<View>(Resource.getViewId(context, "social_HiveSpinner")) as ProgressBar

        //[MARKER] HiveSocialWebview
        webView = this.findViewById<View>(Resource.getViewId(context, "social_HiveWebview")) as HiveWebView

        //[MARKER] HiveSocialGameBackArrow
        closeButton = this.findViewById<View>(Resource.getViewId(context, "social_BackToGameArrow")) as ImageView

        //[MARKER] HiveSocialGameBackText
        closeButtonText = this.findViewById<View>(Resource.getViewId(context, "social_BackToGame")) as TextView

        updateNativeTopBar()

        val params2 = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // The DummyView has no content; it is added only to receive configuration callbacks.
        addContentView(DummyView(context), params2)
        // Captured once here; onPageStarted restores it after the chatbot page has forced
        // portrait.
        originOrientation = activity.requestedOrientation

        // Both press colours have alpha 117 (255 × 0.46, truncated): white over the text, black
        // over the arrow.
        val entryColor = Color.argb((255 * 0.46f).toInt(), 255, 255, 255)
        val exitColor = Color.argb((255 * 0.46f).toInt(), 0, 0, 0)

        closeButtonTextAnimation = ColorAnimation(closeButtonText, prevColor = Color.WHITE, targetColor = entryColor, duration = 150)
        closeButtonAnimation = ColorAnimation(closeButton, prevColor = Color.TRANSPARENT, targetColor = exitColor, duration = 150)

        closeButtonText.setOnTouchListener { _, event -> onCloseButtonTouch(event, 150L) }

        closeButton.setOnTouchListener { _, event ->
            event.setLocation(event.x + (closeButton.left - closeButtonText.left), event.y)
            onCloseButtonTouch(event, 150L)
        }

        webView.setWebViewClient(SocialWebViewClient())
        // WebChromeClient handling UI-related calls
        webView.setWebChromeClient(object : WebChromeClient() {})

        webView.setVerticalScrollbarOverlay(true)
        val settings = webView.settings
        // JavaScript must stay enabled for the page and for every javascript: callback the
        // handlers send.
        settings.javaScriptEnabled = true
        settings.javaScriptCanOpenWindowsAutomatically = true
        settings.domStorageEnabled = true
        settings.defaultTextEncodingName = "UTF-8"
        settings.saveFormData = false
        settings.setAppCacheEnabled(true)
        // Each load skips the cache, and form data is not saved.
        settings.cacheMode = WebSettings.LOAD_NO_CACHE


        // The window starts GONE; showWebView makes it visible, either in internalShow or when the
        // first page finishes. The keyboard resizes the layout instead of covering it.
        if (window != null) {
            window?.attributes?.windowAnimations = android.R.style.Animation_Dialog
            window?.decorView?.visibility = View.GONE
            window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        }

        LoggerImpl.i("SocialDialog setTransparentUI() call")
        setTransparentUI()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Back steps back in the page history and closes the dialog only when there is nothing to
        // go back to; the key is always consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView.canGoBackOrForward(-1)) webView.goBackOrForward(-1) else dismiss()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    @SuppressLint("NewApi", "InlinedApi")
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        LoggerImpl.d("onWindowFocusChanged $hasFocus")
    }

    override fun show() {
        // Always deferred to the main looper, so show() may be called from any thread, and the
        // dialog appears on a later pass of the loop.
        Handler(Looper.getMainLooper()).post { internalShow() }
    }

    /**
     * Resizes the native top bar when the configuration changes
     */
    inner class DummyView(context: Context) : View(context) {
        override fun onConfigurationChanged(newConfig: android.content.res.Configuration) {
            super.onConfigurationChanged(newConfig)
            LoggerImpl.d("DummyView onConfigurationChanged")
            updateNativeTopBar()
        }
    }

    /**
     * WebViewClient subclass that handles the dialog's schemes and links
     */
    inner class SocialWebViewClient : HiveWebViewClient() {
        /**
         * Keeps only scheme, authority and path, so chat page detection ignores query and
         * fragment.
         */
        private fun getUrlWithoutParameters(url: String): String = run {
            val uri = Uri.parse(url)

            Uri.Builder()
                    .scheme(uri.scheme)
                    .authority(uri.authority)
                    .path(uri.path)
                    .build()
                    .toString()
        }

        override fun onPageFinished(view: WebView, url: String) {
            LoggerImpl.d("SocialWebviewClient onPageFinished url=$url")
            // The spinner hides on every finished page; for a hidden dialog this is also when the
            // window first appears.
            spinner.visibility = View.GONE
            if (!_shouldShow) showWebView()
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            LoggerImpl.d("SocialWebviewClient onPageStarted url=$url")
            spinner.visibility = View.VISIBLE

            // The chat page forces portrait. Any other page restores the saved orientation only
            // while the activity is in portrait, and leaves other orientations as they are.
            with(getUrlWithoutParameters(url)) {
                if (contains(UrlManager.Chatbot.chat)) {
                    activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                } else {
                    if (activity.requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                        return
                    }

                    activity.requestedOrientation = originOrientation
                }
            }
        }

        override fun onReceivedError(view: WebView, errorCode: Int, description: String?, failingUrl: String) {
            // Every forwarded error shows its description in a toast, and a dialog still waiting
            // for its first page (_shouldShow false) closes.
            super.onReceivedError(view, errorCode, description, failingUrl)
            LoggerImpl.d("SocialWebviewClient onReceivedError error($errorCode):$description")
            showToast("Error : $description")
            if (!_shouldShow) dismiss()
        }

        @SuppressLint("NewApi")
        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            // Only main-frame failures are forwarded; subresource errors are ignored.
            if (request.isForMainFrame) onReceivedError(view, error.errorCode, error.description.toString(), request.url.toString())
        }

        override fun schemeEvent(view: WebView, schemeObj: Scheme): Boolean {
            // c2shub links go to the handlers and return true; http and https go to
            // handleLinkDownload; about returns false. Any other scheme, or none, opens in an
            // external app and returns true, and any exception returns false.
            try {
                LoggerImpl.d("SocialWebViewClient shouldOverrideUrlLoading url=${schemeObj.url}")
                val uri = Uri.parse(schemeObj.url)
                val scheme = uri.scheme //스킴
                val query = uri.encodedQuery //쿼리스트링이 scheme에 포함돼서 넘어오기 때문에 query를 dialog로 보내야 함.
                val path: String //path
                val host: String?

                LoggerImpl.d("HIVE_URI", "Scheme=$scheme")
                LoggerImpl.d("HIVE_URI", "Query=$query")

                val params = JSONObject()
                // Each name=value pair is URL-decoded into params as a string, split only at the
                // first '='; a pair with no '=' is dropped. Example: uid=12&redirect_uri=a%2Fb&x
                // gives {"uid":"12","redirect_uri":"a/b"}.
                if (query != null && query.isNotBlank()) {
                    query.split("&".toRegex())
                            .dropLastWhile { it.isEmpty() }
                            .forEach {
                                val tmp = it.split("=".toRegex(), 2).toTypedArray()
                                if (tmp.size == 2) params.put(Uri.decode(tmp[0]), Uri.decode(tmp[1]))
                            }
                }

                if (scheme != null) {
                    when (scheme) {
                        "c2shub" -> {
                            host = uri.host //host
                            path = uri.path ?: "" //path

                            LoggerImpl.d("HIVE_URI", "host=$host")
                            LoggerImpl.d("HIVE_URI", "Path=$path")

                            // Unknown hosts and paths are ignored but still count as handled.
                            when (host) {
                                "guest" -> {
                                    when (path) {
                                        "/candidate_uid" -> handleGuestAcquireUidScheme(params)
                                        "/request_login" -> handleGuestRequestLoginScheme(params)
                                        "/bind" -> handleGuestBindScheme(params)
                                        else -> {
                                        }
                                    }
                                }
                                "launchapp" -> handleLaunchAppScheme(params)
                                "login" -> handleLoginScheme(params)
                                "social" -> {
                                    when (path) {
                                        "/is_authorized" -> handleSocialIsAuthorizedScheme(params)
                                        "/request_user_profile" -> handleSocialRequestUserProfileScheme(params)
                                        "/request_user_token" -> handleSocialRequestUserTokenScheme(params)
                                        "/request_friends" -> handleSocialRequestFriendsScheme(params)
                                        "/logout" -> handleSocialLogoutScheme(params)
                                        else -> {
                                        }
                                    }
                                }
                                "logout" -> handleLogoutScheme(params)
                                "openbrowser" -> handleOpenBrowserScheme(params)
                                "sendsms" -> handleSendSMSScheme(params)
                                "callappsettings" -> handleCallAppSetting()
                                "getpicture" -> handleGetPictureScheme(params)
                                "close" -> handleCloseScheme(params)
                                else -> {
                                }
                            }
                            return true
                        }

                        "http", "https" -> {
                            /*
                             * HTTP 링크 다운로드 처리
                             */
                            host = uri.host //host
                            path = uri.path ?: "" //path

                            LoggerImpl.d("HIVE_URI", "host=$host")
                            LoggerImpl.d("HIVE_URI", "Path=$path")

                            // The result of handleLinkDownload is returned as is.
                            return handleLinkDownload(schemeObj.url, path, params)
                        }

                        "about" -> {
                            return false
                        }

                        else -> {
                        }
                    }
                }
                // Reached by any scheme not matched above, including a null scheme; a toast
                // reports when no app can open it.
                try {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = uri
                    activity.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    e.printStackTrace()
                    showToast("Application does not exist.")
                }
            } catch (e: Exception) {
                return false
            }

            return true
        }
    }

    companion object {
        private const val REQUEST_PERMISSIONS = 583286
        private const val NATIVE_BAR = 1109826
        private const val CLOSE_BUTTON = 1108829

        /**
         * Compared with error_code in page and provider results: 0 for success, -101 for an
         * unsupported service, 2003 for a failed real-name request.
         */
        val HUB_E_SUCCESS = 0
        val HUB_E_SOCIAL_NOTSUP = -101
        val HUB_E_SOCIAL_REQUEST_FAIL = 2003

        /**
         * Shared by all instances: the login factories set it before construction, loadUrlCI reads
         * it when posting, and every dismiss() clears it.
         */
        private var _loginWebViewType: SocialHiveImpl.AuthLoginWebviewType? = null

        /**
         * The three loginHive overloads differ only in theme and isClear. All open the social
         * login URL with the window hidden until the page finishes.
         */
        fun loginHive(
                activity: Activity,
                themeId: Int,
                listener: SocialHive.ShowHiveDialogDataListener
        ): SocialDialog {
            val loginUrl = UrlManager.SocialWeb.login
            _loginWebViewType = SocialHiveImpl.AuthLoginWebviewType.HIVE
            LoggerImpl.i("SOCIAL_URL_TEST", loginUrl)
            return SocialDialog(activity, loginUrl, false, themeId, listener)
        }

        fun loginHive(
                activity: Activity,
                themeId: Int,
                isClear: Boolean = false,
                listener: SocialHive.ShowHiveDialogDataListener
        ): SocialDialog {
            val loginUrl = UrlManager.SocialWeb.login
            _loginWebViewType = SocialHiveImpl.AuthLoginWebviewType.HIVE
            LoggerImpl.i("SOCIAL_URL_TEST", loginUrl)
            return SocialDialog(activity, loginUrl, false, themeId, isClear, listener)
        }

        fun loginHive(
                activity: Activity,
                listener: SocialHive.ShowHiveDialogDataListener
        ): SocialDialog {
            val loginUrl = UrlManager.SocialWeb.login
            _loginWebViewType = SocialHiveImpl.AuthLoginWebviewType.HIVE
            LoggerImpl.i("SOCIAL_URL_TEST", loginUrl)
            return SocialDialog(activity, loginUrl, false, listener)
        }

        /**
         * The PGS login payload carries the stored player id and token; see loadUrlCI.
         */
        fun loginPGS(
                activity: Activity,
                listener: SocialHive.ShowHiveDialogDataListener
        ): SocialDialog {
            val loginUrl = UrlManager.SocialWeb.loginByPGS
            _loginWebViewType = SocialHiveImpl.AuthLoginWebviewType.PGS
            LoggerImpl.d("SOCIAL_URL_TEST", loginUrl)
            return SocialDialog(activity, loginUrl, false, listener)
        }

        fun logoutHive(
                activity: Activity,
                listener: SocialHive.ShowHiveDialogDataListener
        ): SocialDialog {
            // logoutHive does not set the shared login type, so the dialog uses whatever value an
            // earlier factory left, unless a dismiss cleared it.
            val logoutUrl = UrlManager.SocialWeb.logout
            LoggerImpl.d("SOCIAL_URL_TEST", logoutUrl)
            return SocialDialog(activity, logoutUrl, false, listener)
        }
    }

}
