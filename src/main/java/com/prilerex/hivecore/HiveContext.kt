/*
 * Keeps the Context used for resources and derives new ones with a changed locale or orientation.
 * The current context lives in resourceContextField and falls back to
 * HiveCoreInitProvider.initContext. updateLocale and updateOrientation wrap that current context
 * and store the result, so changes stack: a locale set after an orientation keeps the orientation,
 * because each wrap copies the current configuration.
 */
package com.prilerex.hivecore

import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import android.os.Build
import java.util.Locale

object HiveContext {
    private var resourceContextField: Context? = null

    /**
     * From API 24 the first entry of the locale list is taken as the system locale.
     */
    private fun getSystemLocale(config: Configuration): Locale =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) config.locales[0] else config.locale

    private fun setSystemLocale(config: Configuration, target: Locale) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            config.setLocale(target)
        } else {
            config.locale = target
        }
    }

    /**
     * Throws if no context was set and the provider has not yet stored initContext, since
     * initContext is lateinit.
     */
    fun getResourceContext(): Context =
        resourceContextField ?: HiveCoreInitProvider.initContext

    fun getSystemLocale(): Locale =
        getSystemLocale(getResourceContext().resources.configuration)

    fun setResourceContext(value: Context) {
        resourceContextField = value
        //Hive Init Provider의 initContext가 아직 초기화되지 않았다면 전달된 Context의 applicationContext로 초기화
        if(!HiveCoreInitProvider.isInitContextInitialized)
            HiveCoreInitProvider.initContext = value.applicationContext
    }

    /*
    Context Wrap
    resourceContext를 파라미터 언어로 업데이트
     */
    fun updateLocale(language: String): Context {
        // An empty language leaves the stored context unchanged, and that context is returned as
        // it is.
        if (language.isEmpty()) {
            Logger.coreLog("language is empty")
        }
        else {
            setResourceContext(wrap(getResourceContext(), language))
        }
        return getResourceContext()
    }

    fun updateOrientation(orientation: Int): Context {
        setResourceContext(wrap(getResourceContext(), orientation))
        return getResourceContext()
    }

    /*
    Context Wrap
    orientation 업데이트
     */
    fun wrap(context: Context, orientation: Int): ContextWrapper {
        val config = Configuration(context.resources.configuration)
        config.orientation = orientation
        // Below API 17 the passed context's Resources are changed in place, which affects every
        // other user of those Resources.
        val temporaryContext = when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 -> { context.createConfigurationContext(config) }
            else -> {
                context.resources.updateConfiguration(config, context.resources.displayMetrics)
                context
            }
        }
        return ContextWrapper(temporaryContext)
    }

    /*
    Context Wrap
    zh-hans / zh-hant는 중국어 간체/번체 Locale로, 그 외에는 Locale(language)로 wrap 합니다.
    만약 *국가(지역)가 필요한 경우 wrap(context, Locale(ISO 언어코드, 국가코드 ex)zh, CN or Locale.CHINA))
     */
    fun wrap(context: Context, language: String): ContextWrapper = when(language) {
        "zh-hans" -> wrap(context, Locale.SIMPLIFIED_CHINESE)
        "zh-hant" -> wrap(context, Locale.TRADITIONAL_CHINESE)
        else -> wrap(context, Locale(language))
    }

    fun wrap(context: Context, locale: Locale) : ContextWrapper {
        val config = Configuration(context.resources.configuration)
        //locale
        if(getSystemLocale(config) != locale)
            setSystemLocale(config, locale)

        val temporaryContext = when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 -> { context.createConfigurationContext(config) }
            else -> {
                context.resources.updateConfiguration(config, context.resources.displayMetrics)
                context
            }
        }
        return ContextWrapper(temporaryContext)
    }


}
