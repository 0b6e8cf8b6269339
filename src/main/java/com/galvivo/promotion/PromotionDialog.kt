/*
 * Shows a queue of promotion entries one at a time in a translucent dialog, each as a view inside
 * a single FrameLayout container. A Builder wires optional callbacks into the dialog, and show()
 * then takes the first usable entry off the queue. Closing a view calls showFirst, which takes the
 * next entry, and an empty queue ends in listener.needDialogClosed. A per-day "seen" mark is kept
 * in Property under keys made of offauto, the type and a pid; onForce writes it and
 * createPromotionView reads it to skip entries already seen today. The queue is consumed as it is
 * read, so a removed entry never returns.
 */
package com.galvivo.promotion

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.widget.FrameLayout
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Property
import com.galvivo.ui.Resource
import com.galvivo.ui.Scheme
import com.galvivo.ui.Util
import com.galvivo.ui.promotion.PromotionCustomViewBanner
import com.galvivo.ui.promotion.PromotionCustomViewFullscreen
import com.galvivo.ui.promotion.PromotionView
import com.galvivo.ui.promotion.PromotionViewBanner
import com.galvivo.ui.promotion.PromotionViewFrame
import com.galvivo.ui.promotion.PromotionViewFullscreen
import com.galvivo.ui.promotion.PromotionViewImageBanner
import java.util.ArrayList
import java.util.Calendar

/**
 * The constructor is private, so instances come only from Builder; the theme gives a translucent
 * window with no title bar.
 */
class PromotionDialog private constructor(
        val activity: Activity,
        private val webViewInfoList: ArrayList<PromotionView.WebViewInfo>,
        val listener: DialogListener) : Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar) {
    companion object {
        val TAG = PromotionDialog::class.java.simpleName

        // News always uses key 0; spot and banner are stored per pid
        fun getOffAutoParams(typeWebView: String, pid: Int): String {
            // Returns the stored day string, or empty when nothing is stored or the type is not
            // news, spot or banner, so an unknown type never matches today.
            when(typeWebView){
                "news" -> return Property.INSTANCE.getValue("offauto" + typeWebView + 0) ?: ""
                "spot", "banner" -> return Property.INSTANCE.getValue("offauto" + typeWebView + pid) ?: ""
                else -> return ""
            }
        }

        /**
         * Stores today as the seen day for the entry and writes all properties at once. The value
         * is year, month and day joined without separators, in the same form createPromotionView
         * builds, so the two compare as plain strings.
         */
        fun memorizeOffAutoParams(typeWebView: String, pid: Int) {
            val today = "" + Calendar.getInstance().get(Calendar.YEAR) + Calendar.getInstance().get(Calendar.MONTH) + Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
            // Starts as pid so spot and banner keep it; the when below changes it only for news.
            var key = pid

            when(typeWebView) {
                "spot", "banner" -> key = pid
                "news" -> key = 0
            }

            // Unknown types store nothing, yet the log line and writeProperties below still run.
            if (typeWebView in listOf("news", "spot", "banner")) {
                Property.INSTANCE.setValue("offauto" + typeWebView + key, today)
            }
            LoggerImpl.i(TAG, "memorizeOffAutoParams. typeWebView : " + typeWebView + ", pid : " + key + ", today : " + today)
            Property.INSTANCE.writeProperties()

        }
    }

    class Builder (activity: Activity,
                   webViewInfoList: ArrayList<PromotionView.WebViewInfo>,
                   listener: DialogListener) {

        /**
         * The dialog is created here, so its init (layout and container lookup) runs when the
         * Builder is made; each setter changes this one instance and build returns it.
         */
        private val dialog = PromotionDialog(activity, webViewInfoList, listener)

        fun setImageBannerListener(listener: PromotionViewImageBanner.PromotionViewImageBannerListener): Builder {
            dialog.imageBannerListener = listener
            return this
        }

        fun setSchemeEventFunc(f: (Scheme) -> Boolean): Builder {
            dialog.schemeEventFunc = f
            return this
        }

        fun setGeneratePostDataFunc(f: (data: PromotionView.WebViewInfo, type: String) -> String): Builder {
            dialog.generatePostDataFunc = f
            return this
        }

        fun setOffAuto(value: Boolean) : Builder {
            dialog.offAuto = value
            return this
        }

        fun build(): PromotionDialog {
            return dialog
        }
    }

    /**
     * Holds the views on screen; onBackPressed treats the last child as the top one.
     */
    val container: FrameLayout

    /**
     * Checked with isInitialized before every use, so leaving it unset on the Builder just skips
     * scheme handling.
     */
    lateinit var schemeEventFunc: (scheme: Scheme) -> Boolean

    lateinit var generatePostDataFunc: (data: PromotionView.WebViewInfo, type: String)-> String

    /**
     * Passed to each view as "on" or "off", and lets news and banner entries already seen today be
     * shown again; spot entries seen today are skipped either way.
     */
    var offAuto = false

    var imageBannerListener: PromotionViewImageBanner.PromotionViewImageBannerListener? = null

    init {
        // Not cancelable, so Dialog's own back handling does not cancel it; onBackPressed below
        // pops views instead.
        setCancelable(false)

        setContentView(Resource.getLayoutId(context, "promotion_dialog"))

        container = findViewById<View>(Resource.getViewId(activity, "promotion_dialog")) as FrameLayout

        window?.decorView?.let {
            Util.setOnSystemUiVisibilityChangeListener(it)
        }
    }

    /**
     * Pops entries until one yields a view, returning null when the queue runs out. An entry with
     * no URL, or with neither a style nor an appearance type, reports PromotionInvalidResponseData
     * to the listener and stops the search, leaving the rest of the queue for later calls.
     */
    private fun createPromotionView(): PromotionView? {
        LoggerImpl.i(TAG, "Call createPromotionView()")

        val callMethodName: String = LoggerImpl.getCallMethodName(2)

        var result: PromotionView? = null

        val today = "" + Calendar.getInstance().get(Calendar.YEAR) + Calendar.getInstance().get(Calendar.MONTH) + Calendar.getInstance().get(Calendar.DAY_OF_MONTH)

        while(webViewInfoList.isNotEmpty()) {
            // A view was built on the previous pass; stop before taking another entry.
            if (result != null) break

            val info = webViewInfoList[0]
            // Removed before any check, so skipped and rejected entries are gone for good.
            webViewInfoList.removeAt(0)

            val appearanceType = info.appearance?.type

            // An entry needs a URL and either a style or an appearance type
            if (info.url.isBlank() || (info.style.isBlank() && appearanceType.isNullOrBlank())) {
                LoggerImpl.w(TAG, "[Mercury::show] responseInit error : " + info)
                val resultAPI = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.PromotionInvalidResponseData, info.toString())
                LoggerImpl.apiCallbackLog(TAG, callMethodName, resultAPI.toString())
                listener.needDialogClosed(resultAPI)
                break
            }

            // Example: a news entry marked today is skipped when offAuto is false and shown when
            // it is true; a spot entry marked today is skipped in both cases.
            if(today == getOffAutoParams(info.typeWebView, info.pid)) {
                LoggerImpl.i(TAG, "getOffAutoParams says you have already seen this webview.")
                if(!offAuto || info.typeWebView == "spot") {
                    continue
                }
            }

            // Entries of an unknown type are skipped
            result = if (info.appearance != null) {
                // An appearance, when present, wins over style: an unlisted appearance type skips
                // the entry even if its style would match. Its frame type gives a custom banner,
                // and classic gives the plain fullscreen view.
                when (appearanceType) {
                    "fullscreen" -> {
                        PromotionCustomViewFullscreen(activity, info, if(offAuto) "on" else "off")
                    }
                    "frame" -> {
                        PromotionCustomViewBanner(activity, info, if(offAuto) "on" else "off")
                    }
                    "classic" -> {
                        PromotionViewFullscreen(activity, info, if(offAuto) "on" else "off")
                    }
                    else -> {
                        continue
                    }
                }
            } else {
                when (info.style) {
                    "fullscreen" -> {
                        PromotionViewFullscreen(activity, info, if(offAuto) "on" else "off")
                    }
                    "banner" -> {

                        val webBannerUse = info.webBanner?.use
                        // Only a use value of 1 turns the web banner on; null or any other value
                        // counts as off.
                        val webBannerUseFlag = if(webBannerUse != null && webBannerUse == 1) { true } else { false }

                        // The image banner is chosen only when the web banner is off and
                        // bannerDetail exists; its listener is the one from the Builder, or null.
                        if(!webBannerUseFlag && info.bannerDetail != null) {
                            PromotionViewImageBanner(activity, info, if(offAuto) "on" else "off").apply {
                                this.setOnPromotionViewImageBannerListener(imageBannerListener)
                            }
                        }else {
                            PromotionViewBanner(activity, info, if(offAuto) "on" else "off")
                        }
                    }
                    "frame" -> {
                        // The frame view gets only the URL, with no on/off value.
                        PromotionViewFrame(activity, info.url)
                    }
                    else -> {
                        continue
                    }
                }
            }

            // result is non-null here, since every branch above either builds a view or continues.
            if (::schemeEventFunc.isInitialized) {
                result.schemeEventFunc = schemeEventFunc
            }

            if (::generatePostDataFunc.isInitialized) {
                result.mPostdata = generatePostDataFunc.invoke(info, if(offAuto) "on" else "off")
            }

            // Closing moves on to the next queued entry; onForce marks the given type and pid as
            // seen today.
            result.setOnButtonClickedListener(object : PromotionView.ButtonClickedListener {
                override fun onClose() {
                    showFirst()
                }

                override fun onForce(type: String, pid: Int) {
                    memorizeOffAutoParams(type, pid)
                }

            })
        }
        return result
    }

    fun showFirst() {
        // An empty string makes showPromotions take its no-error path.
        showPromotions("")
    }

    fun notifyPlaybackFinish(resultAPI: ResultAPI) {
        listener.onPlaybackFinish(resultAPI)
    }

    /**
     * Replaces the container's content with the next queued view. When none is left it closes
     * through the listener, passing errorMessage only when it is non-empty; null and empty both
     * give the one-argument call.
     */
    fun showPromotions(errorMessage: String? = null) {
        container.removeAllViews()

        createPromotionView()?.let {
            it.show()
            container.addView(it)
        } ?: run {
            if(errorMessage.isNullOrEmpty()) {
                listener.needDialogClosed(ResultAPI())
            }else {
                listener.needDialogClosed(ResultAPI(), errorMessage!!)
            }
        }
    }

    /**
     * Nothing here calls dismiss; the listener is only told the dialog should close.
     */
    fun clearAndClose() {
        container.removeAllViews()
        listener.needDialogClosed(ResultAPI())
    }

    fun notifyPlaybackStart(resultAPI: ResultAPI) {
        listener.onPlaybackStart(resultAPI)
    }

    /**
     * Shows a single URL outside the queue and replaces whatever is on screen; onForce is empty,
     * so nothing is marked seen, and closing resumes the queue.
     */
    fun showUrl(url: String) {
        container.removeAllViews()
        PromotionViewFullscreen(activity, url, false).apply {
            setOnButtonClickedListener(object : PromotionView.ButtonClickedListener {
                override fun onClose() {
                    showFirst()
                }

                override fun onForce(type: String, pid: Int) {}
            })

            // The qualified reference is needed because inside apply a bare schemeEventFunc names
            // the view's own property.
            if(this@PromotionDialog::schemeEventFunc.isInitialized) {
                schemeEventFunc = this@PromotionDialog.schemeEventFunc
            }

            this.show()
            container.addView(this)
        }
    }

    fun dismissSelf() {
        super.dismiss()
    }

    fun dismissQuietly() {
        super.dismiss()
    }

    /**
     * Calls reCreate on every child; the cast assumes every child is a PromotionView, and the cnt
     * check keeps an empty container from reaching getChildAt.
     */
    fun reCreatePromotionViews() {
        LoggerImpl.i(TAG, "Call onConfigurationChanged()")

        val cnt = container.childCount

        if(cnt > 0) {
            var index = 0
            do {
                (container.getChildAt(index) as PromotionView).reCreate()
                index++
            } while (index < cnt)
        }
    }

    /**
     * The top view's WebView goes back through its history when it can; otherwise, or when the
     * view has no WebView, the top view is removed. An emptied container shows the next queued
     * entry, and super runs last but does not cancel, as the dialog is not cancelable.
     */
    override fun onBackPressed() {
        if (container.childCount > 0) {
            container.getChildAt(container.childCount - 1)?.let {
                (it as PromotionView).webView?.let {
                    if (it.canGoBack()) {
                        LoggerImpl.d(TAG, "webview can go back")
                        it.goBack()
                    } else {
                        LoggerImpl.d(TAG, "webview can not go back")
                        container.removeViewAt(container.childCount - 1)
                    }
                } ?: container.removeViewAt(container.childCount - 1)
            }

            if (container.childCount == 0) {
                showFirst()
            }
        }
        super.onBackPressed()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)

        if (hasFocus) {
            // The system UI listener is set again each time the window regains focus.
            Util.setOnSystemUiVisibilityChangeListener(window?.decorView)
        }
    }

    /**
     * When no entry yields a view, the listener is told to close and super.show never runs, so the
     * window does not appear. An image banner also adds itself to the container, which is then
     * left invisible.
     */
    override fun show() {
        LoggerImpl.i(TAG, "Call show()")

        createPromotionView()?.let {
            if(it is PromotionViewImageBanner) {
                it.addViewSelf(container)
                container.visibility = View.INVISIBLE
            }
            it.show()
            container.addView(it)
        } ?: run {
            listener.needDialogClosed(ResultAPI())
            return
        }

        if (container.childCount == 0) {
            listener.needDialogClosed(ResultAPI())
            return
        }

        super.show()
        // Called only after the window has been shown.
        listener.onDialogShow()
    }

    /**
     * The dialog asks to be closed through needDialogClosed on invalid data, an empty queue or
     * clearAndClose; the second overload also carries an error message.
     */
    interface DialogListener {
        fun onDialogShow()

        fun needDialogClosed(resultAPI: ResultAPI)

        fun needDialogClosed(resultAPI: ResultAPI, errorMessage: String)

        fun onPlaybackStart(resultAPI: ResultAPI)

        fun onPlaybackFinish(resultAPI: ResultAPI)
    }
}
