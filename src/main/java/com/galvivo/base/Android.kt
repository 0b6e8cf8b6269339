/*
 * Gathers device, locale and app helpers into one singleton object. The helpers cover
 * reflection-based conversion between objects and JSON or maps, hex-encoded Java serialization, a
 * timed background executor, and mapping the device locale to a supported language code. They also
 * cover permission, root, emulator and Play services checks, plus display metrics. Identifier
 * getters that go through getAgeGateU13 return null (or false) whenever the gate applies. The
 * object keeps shared state: a fixed thread pool and main-thread Handler used by executeAsync,
 * advertising values written by updateAdvertisingId, and an emulator result cached on the first
 * isEmulator call.
 */
package com.galvivo.base

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.PermissionGroupInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Point
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.ClipboardManager
import android.text.TextUtils
import android.util.DisplayMetrics
import androidx.annotation.MainThread
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Platform
import com.prilerex.hivecore.Product
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.galvivo.HiveActivity
import com.galvivo.standalone.HiveLifecycle
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.math.BigInteger
import java.util.Arrays
import java.util.Locale
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import kotlin.reflect.KVisibility
import kotlin.reflect.full.memberProperties
import kotlin.system.exitProcess
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object Android {

    val TAG = Android::class.java.simpleName
    val hwIds = hashMapOf<String, Boolean>()   // HWIDS 목록

    /**
     * Returns true when the identifier named by hwIdsKey must be withheld. A key present in hwIds
     * overrides the global flag: mapped to true it is allowed (false is returned), mapped to false
     * it is withheld. A null, blank or absent key falls back to Configuration.ageGateU13. Example:
     * with hwIds = {"imei": true}, "imei" gives false and "mdn" gives Configuration.ageGateU13.
     */
    private fun getAgeGateU13(hwIdsKey: String?): Boolean {
        return if (hwIdsKey.isNullOrBlank() || hwIds.containsKey(hwIdsKey) == false) Configuration.ageGateU13 else hwIds[hwIdsKey] != true
    }

    @SuppressLint("NewApi")
    fun copyToClipboard(context: Context, label: String, text: String) {
        // Below API 11 only the text ClipboardManager exists, so the plain text is set directly
        // and the label is dropped. Newer releases get a labelled ClipData as the primary clip.
        // The NewApi suppression lets the newer branch compile under a lower minimum SDK.
        if (Build.VERSION.SDK_INT < 11) {
            (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).text = text
        } else {
            (context.getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager).setPrimaryClip(ClipData.newPlainText(label, text))
        }
    }

    /**
     * Reverses serialize: the hex string is parsed as a signed BigInteger, turned back into bytes
     * and read through ObjectInputStream. Any failure, such as a non-hex string or a class that
     * cannot be resolved, is logged and yields null.
     */
    fun deserialize(hexString: String): Any? {
        try {
            val bytes = BigInteger(hexString, 16).toByteArray()
            val i = ByteArrayInputStream(bytes)
            return ObjectInputStream(i).readObject()
        } catch (e: Exception) {
            Logger.w("[Android] deserialize()\ne: ${e.message}")
            return null
        }
    }

    /**
     * null means detection has not run yet. An empty string means it ran and found nothing or
     * threw. Any other value is the detected emulator name.
     */
    internal var cachedEmulatorResult: String? = null

    /**
     * Read once when the object is initialized, and mExecutorService is created from it right
     * away. Assigning this var later does not resize the pool.
     */
    var NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors()

    private var mExecutorService: ExecutorService = Executors.newFixedThreadPool(NUMBER_OF_CORES)
    /**
     * Bound to the main looper, so executeAsync's timeout checks, and therefore onTimeout, run on
     * the main thread.
     */
    private val mUiThreadHandler = Handler(Looper.getMainLooper())

    fun getExecutorService(): ExecutorService {
        return mExecutorService
    }

    /**
     * Using the executorService to run a blocking task in a background thread, where the timeout occurs at 95% of the max timeout.
     * @param callable Callable to execute
     * @param maxTimeout Max timeout
     * @param onTimeout if task is run more than maxTimeout time, onTimeout is executed.
     */
    fun <T> executeAsync(callable: Callable<T>, maxTimeout: Long, onTimeout: Runnable?): Future<T>? {
        // Example: maxTimeout 2000 ms gives 1900 ms, so the watchdog fires 100 ms before
        // maxTimeout. A maxTimeout of 0 posts the check with no delay.
        val timeOut = (maxTimeout * .95).toLong()
        val future: Future<T>
        future = try {
            // If the pool refuses the task, for example after shutdown, null is returned and no
            // timeout check is scheduled.
            getExecutorService().submit(callable)
        } catch (e: Exception) {
            return null
        }
        // Runs once after timeOut ms. A finished or already cancelled task is left alone;
        // otherwise it is interrupted through cancel(true) and onTimeout runs. The Future is
        // returned at once, and callers block on get() themselves.
        mUiThreadHandler.postDelayed({
            if (!future.isDone && !future.isCancelled) {
                future.cancel(true)
                onTimeout?.run()
            }
        }, timeOut)
        return future
    }

    /**
     * Builds a JSONObject from every public Kotlin property of obj, inherited ones included, via
     * reflection. Arrays, lists and other iterables become JSONArrays with null elements dropped
     * and DataModel items replaced by their toJSON(). Enums become their name, and other values
     * are put as they are. A property that cannot be read is logged and skipped.
     */
    fun fieldToJSON(obj: Any): JSONObject {
        val json = JSONObject()

        obj.javaClass.kotlin.memberProperties.filter { it.visibility == KVisibility.PUBLIC }.forEach {
            try {
                val varName = it.name
                var varValue = it.get(obj)

                if (varValue is Array<*>) {
                    val array = JSONArray()
                    for (item in varValue) {
                        if (item == null) continue
                        array.put((if (item is DataModel) item.toJSON() else item))
                    }
                    varValue = array;
                } else if (varValue is List<*>) {
                    val array = JSONArray()
                    for (item in varValue) {
                        if (item == null) continue
                        array.put((if (item is DataModel) item.toJSON() else item))
                    }
                    varValue = array
                } else if (varValue is Iterable<*>) {
                    val array = JSONArray()
                    for (item in varValue) {
                        if (item == null) continue
                        array.put((if (item is DataModel) item.toJSON() else item))
                    }
                    varValue = array;
                } else if (varValue is Enum<*>) {
                    // Stored by name so fromJSON and fromMap can match it back against the enum
                    // constants.
                    varValue = (varValue as Enum<*>).name
                }

                try {
                    // JSONObject.put with a null value removes the key, so null properties produce
                    // no entry. Values JSONObject rejects, such as a NaN double, are dropped
                    // silently.
                    json.put(varName, varValue)
                } catch (e: JSONException) {
                }
            } catch (e: IllegalAccessException) {
                Logger.e("[Android] fieldToJSON()\ne: ${e.message}")
            } catch (e: IllegalArgumentException) {
                Logger.e("[Android] fieldToJSON()\ne: ${e.message}")
            }
        }
        return json
    }

    /**
     * Same property walk as fieldToJSON, but into a HashMap. Enums become names and null
     * properties are skipped, while arrays and collections are stored unchanged rather than
     * converted.
     */
    fun fieldToMap(obj: Any): Map<String, Any?> {
        val map = hashMapOf<String, Any?>()

        obj.javaClass.kotlin.memberProperties.filter { it.visibility == KVisibility.PUBLIC }.forEach {
            try {
                val key = it.name
                var value = it.get(obj)

                if (value is Array<*> || value is List<*> || value is Iterable<*>) {
                    // Bypass
                } else if (value is Enum<*>) {
                    value = (value as Enum<*>).name
                } else if (value == null) {
                    // return@forEach leaves only this property's lambda call, so the remaining
                    // properties are still processed.
                    return@forEach
                }
                map[key] = value
            } catch (e: IllegalAccessException) {
                Logger.e("[Android] fieldToMap()\ne: ${e.message}")
            } catch (e: IllegalArgumentException) {
                Logger.e("[Android] fieldToMap()\ne: ${e.message}")
            }
        }
        return map
    }

    /**
     * Order matters: the lifecycle is reset first, then every activity in the recent activity's
     * task is finished, then the process exits with status 0. recentActivity must be set, or !!
     * throws before exitProcess is reached.
     */
    fun finish() {
        HiveLifecycle.onReset()
        ActivityCompat.finishAffinity(HiveActivity.recentActivity!!)
        exitProcess(0)
    }

    /**
     * Creates returnType through its no-arg constructor and fills each field declared directly on
     * that class (not inherited ones) whose name is a key in json. Arrays and list fields are
     * rebuilt element by element; enums accept an instance or an exact name; primitive booleans
     * use optBoolean. A per-field error is logged and the field keeps its constructed value. If
     * construction itself fails, null is returned.
     */
    fun <T> fromJSON(json: JSONObject, returnType: Class<T>): T? {
        var obj: T? = null
        try {
            obj = returnType.newInstance()
            for (field in returnType.declaredFields) {
                try {
                    field.isAccessible = true
                    val varName = field.name
                    var varValue = json.opt(varName)
                    val fieldType = field.type
                    if (!json.has(varName)) {
                        continue
                    }

                    if (fieldType!!.isArray) {
                        val _array = json.optJSONArray(varName)
                        if (_array == null || _array.length() <= 0) {
                            continue
                        }
                        // The array takes the field's component type and the JSON length. An
                        // element that Array.set rejects, such as a JSONObject bound for a
                        // String[] slot, stays at the array's default value.
                        varValue = java.lang.reflect.Array.newInstance(field.type.componentType, _array.length())
                        for (i in 0 until _array.length()) {
                            try {
                                java.lang.reflect.Array.set(varValue, i, _array[i] ?: continue)
                            } catch (e: Exception) {
                            }
                        }
                    } else if (fieldType.isAssignableFrom(MutableList::class.java) || fieldType.isAssignableFrom(ArrayList::class.java)) {
                        // Matches fields declared as List, ArrayList or any supertype of them.
                        // Elements are copied raw, so nested JSONObjects and JSONArrays are not
                        // converted.
                        val _array = json.optJSONArray(varName)
                        if (_array == null || _array.length() <= 0) {
                            continue
                        }
                        val list = mutableListOf<Any>() // 구현 타입이므로 .newInstance 호출하지 말 것
                        varValue = list
                        for (i in 0 until _array.length()) {
                            try {
                                list.add(_array[i] ?: continue)
                            } catch (e: JSONException) {
                            }
                        }
                    } else if (fieldType.isEnum) {
                        // The value must already be the enum type or a string. Strings are matched
                        // against constant names case-sensitively: "RED" matches a RED constant,
                        // "red" matches nothing, and that field is left unchanged.
                        if (!fieldType.isInstance(varValue) && varValue !is String) {
                            continue
                        }
                        if (varValue is String) {
                            varValue = fieldType.enumConstants.firstOrNull { (it as Enum<*>).name == varValue } ?: continue
                        }
                    } else if (fieldType == Boolean::class.javaPrimitiveType) {
                        // json.optBoolean(varName) 이 값이 있으나 false 케이스는 무조건 false
                        field.set(obj, json.optBoolean(varName))
                        // The field is already set from optBoolean, so the generic set below is
                        // skipped.
                        continue
                    }

                    // Field.set unboxes and widens, so an Integer JSON value fits a long field. It
                    // rejects narrowing, such as a Double into an int field, which is logged and
                    // leaves the default.
                    field.set(obj, varValue)
                } catch (e: IllegalAccessException) {
                    Logger.e("[Android] fromJSON()\ne: ${e.message}")
                } catch (e: IllegalArgumentException) {
                    Logger.e("[Android] fromJSON()\ne: ${e.message}")
                } catch (e: ClassCastException) {
                    Logger.e("[Android] fromJSON()\ne: ${e.message}")
                }
            }
        } catch (e: IllegalAccessException) {
            Logger.e("[Android] fromJSON()\ne: ${e.message}")
        } catch (e: InstantiationException) {
            Logger.e("[Android] fromJSON()\ne: ${e.message}")
        }
        return obj
    }

    /**
     * Map counterpart of fromJSON, with the same construction and declared-field loop. Only
     * String[] fields get array handling, enums are matched by name, and primitive booleans accept
     * a Boolean or a String. Every other value, lists included, is assigned as it is and must
     * already fit the field type.
     */
    fun <T> fromMap(mapData: Map<String, Any>, returnType: Class<T>): T? {
        var obj: T? = null
        try {
            obj = returnType.newInstance()
            for (field in returnType.declaredFields) {
                try {
                    field.isAccessible = true
                    val varName = field.name
                    if (mapData.containsKey(varName)) {
                        var varValue = mapData[varName]
                        val fieldType = field.type
                        // A comma-separated string is split for a String[] field: "a,b" becomes
                        // ["a","b"]. A value that is already an array falls through to field.set,
                        // and any other value leaves the field unchanged.
                        if (fieldType!!.isArray && fieldType == Array<String>::class.java) {
                            if (varValue !is Array<*>) {
                                if (varValue is String) {
                                    field.set(obj, TextUtils.split(varValue, ","))
                                }
                                continue
                            }
                        } else if (fieldType.isEnum) {
                            if (!fieldType.isInstance(varValue) && varValue !is String) {
                                continue
                            }
                            if (varValue is String) {
                                varValue = fieldType.enumConstants.firstOrNull { (it as Enum<*>).name == varValue } ?: continue
                            }
                        } else if (fieldType == Boolean::class.javaPrimitiveType && varValue !is Boolean) {
                            if (varValue is String) {
                                // String.toBoolean is true only for "true", ignoring case, so
                                // "yes" or "1" sets false. Values that are neither Boolean nor
                                // String are skipped.
                                varValue = (varValue as String).toBoolean()
                            } else {
                                continue
                            }
                        }
                        field.set(obj, varValue)
                    }
                } catch (e: IllegalAccessException) {
                    Logger.e("[Android] fromMap()\ne: ${e.message}")
                } catch (e: IllegalArgumentException) {
                    Logger.e("[Android] fromMap()\ne: ${e.message}")
                } catch (e: ClassCastException) {
                    Logger.e("[Android] fromMap()\ne: ${e.message}")
                }
            }
        } catch (e: IllegalAccessException) {
            Logger.e("[Android] fromMap()\ne: ${e.message}")
        } catch (e: InstantiationException) {
            Logger.e("[Android] fromMap()\ne: ${e.message}")
        }
        return obj
    }

    /**
     * Written only through updateAdvertisingId and read only through the gated getters below.
     */
    private var advertisingId: String? = null
    private var isLimitAdTracking: Boolean = false
    /**
     * These names are the hwIds keys that each gated getter passes to getAgeGateU13.
     */
    val HW_IDS_ANDROID_ID: String = "androidId"
    val HW_IDS_IMEI: String = "imei"
    val HW_IDS_ADVERTISING_ID: String = "advertisingId"
    val HW_IDS_IS_LIMIT_AD_TRACKING: String = "isLimitAdTracking"
    val HW_IDS_VENDOR_ID: String = "vendorId"
    val HW_IDS_DEVICE_TOKEN: String = "deviceToken"
    val HW_IDS_DEVICE_MODEL: String = "deviceModel"
    val HW_IDS_MDN: String = "mdn"
    val HW_IDS_MCC: String = "mcc"
    val HW_IDS_MNC: String = "mnc"

    fun getAdvertisingId(): String? {
        // Returns null while the gate applies, even when an id has been cached.
        return if (getAgeGateU13(HW_IDS_ADVERTISING_ID)) null else advertisingId
    }

    @Synchronized
    fun updateAdvertisingId(advertisingId: String?, isLimitAdTracking: Boolean?) {
        advertisingId?.let {
            this.advertisingId = it
        }
        isLimitAdTracking?.let {
            this.isLimitAdTracking = it
        }
    }

    fun getAndroidId(): String? {
        return if (getAgeGateU13(HW_IDS_ANDROID_ID)) null else internalGetAndroidId()
    }

    fun getAppVersion(): String? {
        return Product.getBuildVersion()
    }

    fun getAppVersionCode(): Int {
        return Product.getAppVersionCode()
    }

    fun getApplicationName(): String? {
        return Product.getApplicationName()
    }

    /**
     * vector drawable 을 intrinsic 크기의 Bitmap 으로 그려서 얻는다.
     * API 21 미만에서는 DrawableCompat 으로 감싸서 사용한다.
     * @param context
     * @param drawableId
     * @return
     */
    fun getBitmapFromVectorDrawable(context: Context, drawableId: Int): Bitmap? {
        var drawable = ContextCompat.getDrawable(context, drawableId)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && drawable != null) {
            drawable = DrawableCompat.wrap(drawable).mutate()
        }

        if (drawable == null) {
            return null
        }

        // The bitmap takes the drawable's intrinsic pixel size. Setting the bounds to the full
        // canvas makes the drawable fill it exactly.
        val bitmap = Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        return bitmap
    }

    fun getCPUType(): String {
        return Platform.cpuType
    }

    fun getCountry(): String {
        return Platform.country ?: ""
    }

    /**
     * Returns null unconditionally.
     */
    fun getDeviceID(): String? {
        return null
    }

    fun getDeviceModel(): String? {
        return if (getAgeGateU13(HW_IDS_DEVICE_MODEL)) null else Platform.deviceModel
    }

    fun getDeviceSerialNumber(): String? {
        var str: String? = null
        // Below API 9 Build.SERIAL is not available, so the ro.serialno system property is read
        // through reflection, and any failure leaves null. This value is not passed through
        // getAgeGateU13.
        if (Build.VERSION.SDK_INT < 9) {
            try {
                val c = Class.forName("android.os.SystemProperties")
                val get = c.getMethod("get", String::class.java)
                str = get.invoke(c, "ro.serialno") as String

            } catch (ignored: Exception) {
            }

        } else {
            str = Build.SERIAL
        }
        return str
    }

    @SuppressLint("NewApi")
    fun getDisplaySize(activity: Activity): Point {
        val result = Point()
        var width = 0
        var height: Int = 0

        val display = activity.windowManager.defaultDisplay
        // Display.getSize needs API 13. Earlier releases read DisplayMetrics instead. Both report
        // the area available to the app, which can be smaller than the full panel that
        // getRealDisplaySize returns.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            display.getSize(result)
            width = result.x
            height = result.y
        } else {
            val metrics = DisplayMetrics()
            display.getMetrics(metrics)
            width = metrics.widthPixels
            height = metrics.heightPixels
        }
        return Point(width, height)
    }

    fun getLanguage(): String {
        return Platform.language ?: ""
    }

    /**
     * 언어 코드에 현재 Locale 의 script 또는 국가 코드를 반영하여 지원 언어 코드로 변환한다.
     * 변환할 수 없으면 argLanguage 를 그대로 리턴한다.
     */
    fun getLanguageAddScriptCode(argLanguage: String?): String? {
        val languageTable: JSONObject
        try {
            // Keys are bare languages, "language-script" forms or "language_COUNTRY" forms. The
            // value "exception" marks a language that needs a second lookup in
            // exceptionLanguageTable, as bare "zh" does.
            languageTable = JSONObject("{\"ko\":\"ko\",\"en\":\"en\",\"ja\":\"ja\",\"zh-hans\":\"zh-hans\",\"zh-hant\":\"zh-hant\",\"ru\":\"ru\",\"de\":\"de\",\"fr\":\"fr\",\"es\":\"es\",\"id\":\"id\",\"th\":\"th\",\"tr\":\"tr\",\"vi\":\"vi\",\"it\":\"it\",\"pt\":\"pt\",\"zh\":\"exception\",\"zh_HK\":\"zh-hant\",\"zh_TW\":\"zh-hant\",\"zh_MO\":\"zh-hant\",\"zh_CN\":\"zh-hans\",\"zh_SG\":\"zh-hans\"}")
        } catch (e: JSONException) {
            Logger.w("[Android] getLanguageAddScriptCode() \ne: ${e.message}")
            return argLanguage
        }

        val exceptionLanguageTable: JSONObject? = try {
            JSONObject("{\"zh\":\"zh-hant\"}")
        } catch (e: JSONException) {
            Logger.w("[Android] getLanguageAddScriptCode() jsonDataExceptionLanguageTable\ne: ${e.message}")
            null
        }

        // Lowercasing with Locale.US keeps the key independent of the device's own case rules;
        // under a Turkish default, for example, "I" would otherwise become a dotless ı.
        val language = argLanguage?.toLowerCase(Locale.US)

        // Locale.getScript exists from API 21. Older releases start without a script and can only
        // get one from the country fallback below.
        var scriptCode: String? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                Locale.getDefault().script
            } catch (e: Exception) {
                e.stackTrace
                null
            }
        } else {
            null
        }

        // The country comes from the device's default locale, not from argLanguage.
        var countryCode: String? = Locale.getDefault().country.toUpperCase(Locale.US)
        // ISO 국가 코드가 아니면 script 로 취급한다
        if (!Arrays.asList(*Locale.getISOCountries()).contains(countryCode)) {
            // A non-ISO country value is used as the script only when the locale gave none. The
            // country is then cleared, so only the script lookup can match; an empty country lands
            // here as well.
            if (scriptCode == null) {
                scriptCode = countryCode?.toLowerCase(Locale.US)
            }
            countryCode = null
        }

        if (scriptCode != null) {
            // Example: argLanguage "zh" on a zh_Hant_TW device gives script "Hant" and key
            // "zh-hant", which maps to "zh-hant". For "en" with script "Latn", the key "en-latn"
            // is absent, so the next lookup runs.
            val key = String.format("%s-%s", language, scriptCode).toLowerCase(Locale.US)
            try {
                val result = languageTable.optString(key, null)
                if (result != null && result != "exception") {
                    return result
                }
            } catch (e: Exception) {
                Logger.w("[Android] getLanguageAddScriptCode() scriptCode\ne: ${e.message}")
            }
        }

        if (countryCode != null) {
            // The country keeps its upper case. Example: "ZH" on a zh_CN device with no script
            // builds "zh_CN", which maps to "zh-hans".
            val key = String.format("%s_%s", language, countryCode)
            try {
                val result = languageTable.optString(key, null)
                if (result != null && result != "exception") {
                    return result
                }
            } catch (e: Exception) {
                Logger.w("[Android] getLanguageAddScriptCode() countryCode\ne: ${e.message}")
            }
        }

        // Bare-language fallback. "ko" maps to "ko", and "zh" maps to "exception", which
        // exceptionLanguageTable resolves to "zh-hant". A language missing from the table, such as
        // "nl", is returned unchanged in its original casing.
        val currentLanguage = argLanguage?.toLowerCase(Locale.US)
        val currentResult: String? = try {
            languageTable.optString(currentLanguage, null)
        } catch (e: Exception) {
            Logger.w("[Android] getLanguageAddScriptCode() currentLanguage\ne: ${e.message}")
            null
        }

        if (currentResult == null) {
            return argLanguage
        }

        var result: String? = null
        if (currentResult == "exception") {
            if (exceptionLanguageTable != null) {
                try {
                    result = exceptionLanguageTable.optString(currentLanguage, null)
                } catch (e: Exception) {
                }
            }
        } else {
            result = currentResult
        }
        // result is null only when the exception table is missing or lacks the language, and then
        // argLanguage is returned.
        return result ?: argLanguage
    }

    fun getLanguageCode(): String? {
        // Feeds Platform's language through the table mapping above.
        return getLanguageAddScriptCode(getLanguage())
    }

    fun getMacAddress(): String? {
        return Platform.macAddress
    }

    fun getMobileDeviceNumber(): String? {
        return if (getAgeGateU13(HW_IDS_MDN)) null else internalGetMobileDeviceNumber()
    }

    /**
     * Returns null regardless of the context passed; the two getters below also return null
     * unconditionally.
     */
    fun getNetworkCountryIso(context: Context): String? {
        return null
    }

    fun getMobileCountryCode(): String? {
        return null
    }

    fun getMobileNetworkCode(): String? {
        return null
    }

    fun getOSVersion(): String {
        return Platform.osVersion
    }

    fun getOSVersionCode(): Int {
        return Platform.osAPILevel
    }

    fun getPackageName(): String {
        return Product.getAppIdentifier() ?: ""
    }

    /**
     * getRealSize needs API 17 and includes system bars. Earlier releases fall back to
     * getDisplaySize, which may report a smaller area.
     */
    fun getRealDisplaySize(activity: Activity): Point {
        var result = Point()
        var width = 0
        var height: Int = 0

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            val display = activity.windowManager.defaultDisplay
            display.getRealSize(result)
            width = result.x
            height = result.y
            result = Point(width, height)
        } else {
            result = getDisplaySize(activity)
        }
        return result
    }

    fun getStatusBarHeight(context: Context): Int {
        var result = 0
        // Extra-large screen layouts get 0. Otherwise the framework "status_bar_height" dimension
        // is read, and a resource id of 0 means it was not found, which also leaves 0.
        if ((context.resources.configuration.screenLayout and android.content.res.Configuration.SCREENLAYOUT_SIZE_MASK) != android.content.res.Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            val resourceId = context.resources.getIdentifier("status_bar_height", "dimen", "android")
            if (resourceId > 0) {
                result = context.resources.getDimensionPixelSize(resourceId)
            }
        }
        return result
    }

    /**
     * Reads the permissions this app requests in its manifest and returns true if any of them
     * belongs to one of the nine listed permission groups. A package lookup failure or a null
     * permission list (the !! throws) returns false. A permission whose info or group cannot be
     * resolved is logged and skipped. The loop does not stop at the first match.
     */
    fun hasDangerousPermissions(context: Context): Boolean {
        var result = false

        val permissionList: Array<String> = try {
            context.applicationContext.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!
        } catch (e: Exception) {
            Logger.w("[Android] hasDangerousPermissions()\ne: ${e.message}")
            return false
        }

        try {
            var groupInfo: PermissionGroupInfo?

            for (item in permissionList) {
                try {
                    val permissionInfo = context.packageManager.getPermissionInfo(item, 0)
                    permissionInfo ?: continue
                    val group = permissionInfo.group
                    group ?: continue
                    groupInfo = context.packageManager.getPermissionGroupInfo(group, 0)
                    groupInfo ?: continue

                    if ("android.permission-group.PHONE" == groupInfo.name
                            || "android.permission-group.STORAGE" == groupInfo.name
                            || "android.permission-group.CONTACTS" == groupInfo.name
                            || "android.permission-group.MICROPHONE" == groupInfo.name
                            || "android.permission-group.LOCATION" == groupInfo.name
                            || "android.permission-group.CAMERA" == groupInfo.name
                            || "android.permission-group.CALENDAR" == groupInfo.name
                            || "android.permission-group.SMS" == groupInfo.name
                            || "android.permission-group.SENSORS" == groupInfo.name) {
                        result = true
                    }
                } catch (e: Exception) {
                    Logger.w("[Android] hasDangerousPermissions()\ne: ${e.message}")
                }
            }
            return result
        } catch (e: Exception) {
            Logger.w("[Android] hasDangerousPermissions()\ne: ${e.message}")
            return result
        }
    }

    internal fun internalGetAndroidId(): String? {
        return Platform.androidId
    }

    fun internalGetMobileDeviceNumber(): String? {
        return Platform.mdn
    }

    /**
     * className 의 public method 중 이름이 methodName 인 첫 메서드를 static 으로 실행한다.
     * objList 는 하나의 인자로 전달된다.
     * void 메서드는 null 을, 찾지 못하거나 실패하면 "" 를 리턴한다.
     * @param className
     * @param methodName
     * @param objList
     */
    fun invokeStaticMethod(className: String, methodName: String, objList: Array<Any>?): Any? {
        try {
            val staticObject = Class.forName(className)
            val methos = staticObject.methods
            var i = 0
            val size = methos.size
            while (i < size) {
                // Class.getMethods includes inherited public methods and returns them in no
                // particular order. With several methods of the same name, whichever comes first
                // is invoked, whatever its parameter list.
                if (methos[i].name == methodName) {
                    // Comparing the return type's name with "void" separates void methods. Their
                    // result is discarded so the caller gets null, which differs from the ""
                    // returned on failure.
                    return if (methos?.get(i)?.returnType?.name == "void") {
                        methos?.get(i)?.invoke(null, objList)
                        null
                    } else {
                        methos?.get(i)?.invoke(null, objList)
                    }
                }
                i++
            }
        } catch (e: Exception) {
        }

        return ""
    }

    @MainThread
    fun isEmulator(): String? {

        // After the first call, the cached value is returned without running detection again,
        // including when that first run threw.
        val result: String? = cachedEmulatorResult
        if (result == null) {
            try {
                // The detector is built from the most recent activity. A null check result and an
                // exception both cache "", so only a non-empty return means an emulator was found.
                EmulatorDetector(HiveActivity.recentActivity).checkEmulator()?.let {
                    cachedEmulatorResult = it.emulatorName
                    return it.emulatorName
                } ?: run {
                    cachedEmulatorResult = ""
                    return ""
                }
            } catch (e: Exception) {
                cachedEmulatorResult = ""
                Logger.w("${e}")
                return ""
            }
        }
        return result
    }

    private var isUpdating = false

    /**
     * Returns true only for SUCCESS. When show is true and the code is one of the five listed, the
     * Play services error dialog is shown on the context if it is an Activity, or else on the
     * recent HiveActivity once initialized. The dialog carries REQUEST_CODE_GPS_ERROR_DIALOG,
     * which the activity receives back as the request code.
     */
    fun isGooglePlayServicesAvailable(context: Context, show: Boolean = false): Boolean {
        return try {
            val api = GoogleApiAvailability.getInstance()
            val resultCode = api.isGooglePlayServicesAvailable(context)
            val result = api.getErrorString(resultCode)
            Logger.d(TAG, "isGooglePlayServicesAvailable : $result")

            if (resultCode != ConnectionResult.SUCCESS) {
                if (resultCode == ConnectionResult.SERVICE_MISSING || resultCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED || resultCode == ConnectionResult.SERVICE_DISABLED || resultCode == ConnectionResult.SERVICE_INVALID || resultCode == ConnectionResult.SERVICE_UPDATING) {
                    if (show) {
                        val activity: Activity? = if (context is Activity) context else {
                            if (HiveActivity.isActivityInitialized()) {
                                HiveActivity.recentActivity
                            } else {
                                null
                            }
                        }
                        activity?.let {
                            // 업데이트 다이얼로그를 현재 Activity 에 보여준다.
                            api.getErrorDialog(it, resultCode, REQUEST_CODE_GPS_ERROR_DIALOG)?.show()
                        }

                    }
                }
                false
            } else {
                true
            }
        } catch (e: NoClassDefFoundError) {
            false
        } catch (e: Exception) {
            false
        }
    }

    fun isGrantedPermission(permission: String): Boolean {
        return Platform.isGrantedPermission(permission)
    }

    fun isLimitAdTracking(): Boolean {
        // Returns false while the gate applies, whatever value was cached.
        return if (getAgeGateU13(HW_IDS_IS_LIMIT_AD_TRACKING)) false else isLimitAdTracking
    }

    /**
     * Returns true if any listed su or Superuser path exists. Otherwise it tries to launch "su",
     * and a successful launch also counts; exec throws when no such binary can be started.
     */
    fun isRooting(): Boolean {
        val su = arrayOf("/system/bin/su", "/system/xbin/su", "/system/app/Superuser.apk", "/data/data/com.noshufou.android.su", "/sbin/su", "/system/bin/failsafe/su", "/system/sd/xbin/su", "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su")

        var result = false
        var i = 0
        val length = su.size
        while (i < length) {
            // Results are ORed, so every path is checked and none is skipped after a hit.
            result = result or File(su[i]).exists()
            i += 1
        }

        if (!result) {
            try {
                // The started process is destroyed at once; only whether it could be started
                // matters.
                Runtime.getRuntime().exec("su").destroy()
                result = true
            } catch (e: Exception) {
            }

        }
        return result
    }

    const val REQUEST_CODE_GPS_ERROR_DIALOG = 11442


    /**
     * A null object or a missing key gives defaultValue. optString turns a nested object into its
     * text, so {"k":{}} yields "{}", which is also replaced by defaultValue.
     */
    fun jsonOptString(jsonObject: JSONObject?, key: String, defaultValue: String): String {
        if (jsonObject == null) {
            return defaultValue
        }
        var inputstrValue = jsonObject.optString(key, defaultValue)
        if (inputstrValue == null) {
            inputstrValue = ""
        }
        if ("{}" == inputstrValue) {
            inputstrValue = defaultValue
        }

        return inputstrValue
    }

    /**
     * Recursively turns a JSONArray into a List: nested arrays become lists, and objects become
     * maps through jsonToMap. JSON null entries come back from opt as JSONObject.NULL, not null,
     * so they are kept as that sentinel.
     */
    fun jsonToList(array: JSONArray?): List<Any> {
        val tempArrayList = mutableListOf<Any>()

        var key: Any

        if (array != null) {
            var i = 0
            val length = array.length()

            if (length > 0) {
                while (i < length) {
                    // The index advances inside the opt call, so continue cannot repeat the same
                    // index.
                    key = array.opt(i++) ?: continue

                    // Map 인 경우 추출하여 변환 처리한다
                    if (key is JSONArray) {
                        tempArrayList.add(jsonToList(key))
                    } else if (key is JSONObject) {
                        tempArrayList.add(jsonToMap(key))
                    } else {
                        tempArrayList.add(key)
                    }
                }
            }
        }

        return tempArrayList
    }

    /**
     * Mirror of jsonToList for objects. mutableMapOf keeps insertion order, so keys appear in the
     * order the JSONObject iterator returns them. Nested values are converted recursively, and
     * JSON nulls stay JSONObject.NULL.
     */
    fun jsonToMap(inputObj: JSONObject?): Map<String, Any> {
        val tempHashMap = mutableMapOf<String, Any>()
        var key: String

        if (inputObj != null) {

            val iter = inputObj.keys()

            while (iter.hasNext()) {
                key = iter.next()

                val item: Any = inputObj.opt(key) ?: continue

                // Map 인 경우 추출하여 변환 처리한다
                if (item is JSONArray) {
                    tempHashMap[key] = jsonToList(item)
                } else if (item is JSONObject) {
                    tempHashMap[key] = jsonToMap(item)
                } else {
                    tempHashMap[key] = item
                }
            }
        }

        return tempHashMap
    }

    /**
     * Reverse of jsonToMap. Maps become JSONObjects with keys stringified (a null key becomes
     * "null"), and Iterables become JSONArrays. Anything else, including plain arrays, is returned
     * unchanged. Any exception, such as a NaN double rejected by JSONObject.put, is logged and
     * yields an empty JSONObject, even for Iterable input.
     */
    fun mapToJSON(mapObject: Any?): Any? {
        try {
            if (mapObject is Map<*, *>) {
                val jsonObject = JSONObject()
                for (key in mapObject.keys) {
                    jsonObject.put("$key", mapToJSON(mapObject[key]))
                }
                return jsonObject
            } else if (mapObject is Iterable<*>) {
                val jsonArray = JSONArray()
                for (value in mapObject) {
                    jsonArray.put(mapToJSON(value))
                }
                return jsonArray
            } else return mapObject
        } catch (e: Exception) {
            Logger.e("[Android] mapToJSON()\ne: ${e.message}")
        }
        return JSONObject()
    }

    fun runOnMainThread(r: Runnable) {
        // On the main thread the runnable runs synchronously before this returns. From any other
        // thread it is posted and runs later, and the caller does not wait.
        if (Looper.getMainLooper().thread === Thread.currentThread()) {
            r.run()
        } else {
            val mainHandler = Handler(Looper.getMainLooper())
            mainHandler.post(r)
        }
    }

    /**
     * obj and everything it references must be Serializable; otherwise writeObject throws, and the
     * error is logged and null returned. The bytes are rendered as a signed BigInteger in base 16,
     * the form deserialize parses back.
     */
    fun serialize(obj: Any): String? {
        try {
            val o = ByteArrayOutputStream()
            val s = ObjectOutputStream(o)
            s.writeObject(obj)
            return BigInteger(o.toByteArray()).toString(16)
        } catch (e: Exception) {
            Logger.w("[Android] serialize()\ne: ${e.message}")
            return null
        }
    }



}
