/*
 * Keeps a per-zone key/value store backed by a hivecore Property from PropertyManager, and reloads
 * it whenever Configuration.zone differs from the zone it was loaded for. Every public accessor
 * locks on the instance, calls checkZoneAndLoad first, then works on the in-memory store, and only
 * writeProperties persists changes. Each load also migrates an older encrypted file for the zone:
 * its non-blank entries are copied in, and the old file is deleted after a successful write.
 * INSTANCE loads eagerly with the default file name, while the public constructor waits for the
 * first accessor call.
 */
package com.galvivo.base

import android.app.Activity
import android.content.Context
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveCoreInitProvider
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.PropertyManager
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.Resource
import java.io.File
import java.util.Properties

class Property {
    private constructor() {
        // Property initializers have already run here, so the default file name is set before this
        // load.
        properties = loadProperties()
    }

    /**
     * No load happens here; the first accessor call loads through checkZoneAndLoad.
     */
    constructor(propertiesFileName: String) {
        this.propertiesFileName = propertiesFileName
    }

    companion object {
        val INSTANCE: Property by lazy { Property() }
    }

    /**
     * Decides what setValue does with a null value: NotSave returns false and leaves the store
     * untouched, while SaveEmptyString stores an empty string.
     */
    enum class PropertySaveOption {
        NotSave,
        SaveEmptyString
    }

    /**
     * Null means nothing has been loaded or the file was deleted, and either case forces a reload
     * on the next access.
     */
    var lastZoneType: Configuration.ZoneType? = null
        private set
    private lateinit var properties: com.prilerex.hivecore.Property
    private var propertiesFileName: String = "hivesdkv4config.dat"
    private val sdkFileName: String = "hivesdkv4config.dat"

    /**
     * This is read only inside loadProperties, so a change takes effect at the next reload.
     */
    var isPrefixFileName: Boolean = true

    private fun checkZoneAndLoad() {
        if (!isPropertiesInitialized() || lastZoneType != Configuration.zone)
            properties = loadProperties()
    }

    private fun isPropertiesInitialized() = ::properties.isInitialized

    @Synchronized
    private fun loadProperties(context: Context? = null): com.prilerex.hivecore.Property {
        // The zone is recorded before loading, so a zone switch during use makes the next accessor
        // reload the store.
        lastZoneType = Configuration.zone

        // INFO: isPrefixFileName이 true이면 현재 zone 값을 파일명 앞에 붙임
        val filename = if(isPrefixFileName) {
            // For a zone value Z and the default name, this gives Z_hivesdkv4config.dat.
            Configuration.zone.value + "_" + propertiesFileName
        }else {
            propertiesFileName
        }

        // Every call in this class passes no context, so the PropertyManager.getInstance(filename)
        // branch is the one taken.
        val properties = context?.let { originContext: Context ->
            val contextWrapper = if (originContext is Activity) {
                originContext.applicationContext
            } else {
                originContext
            }
            // Activity가 전달되면 Application Context를 초기화 Context로 등록
            HiveCoreInitProvider.initContext = contextWrapper
            PropertyManager.getInstance(context, filename)
        } ?: PropertyManager.getInstance(filename)

        // Migration runs on every load, but it stops early once the old file no longer exists.
        migration(properties, filename)

        return properties
    }

    // INFO: 기존 암호화 설정 파일이 있으면 그 값을 Property로 옮기고 기존 파일을 삭제함.
    // 기존 파일이 존재하지 않으면 마이그레이션하지 않음.
    private fun migration(property: com.prilerex.hivecore.Property, propertiesFileName: String) {
        val context = HiveCoreInitProvider.initContext
        var fileName = propertiesFileName

        // INFO: SDK 설정 파일이면 zone별 Hivev2Prop.dat 파일을 마이그레이션 대상으로 사용
        if (fileName.contains(sdkFileName)) {
            // Any name containing the SDK file name, including the zone-prefixed one, maps to this
            // zone's Hivev2Prop.dat.
            fileName = "${Configuration.zone.value}_Hivev2Prop.dat"
        }

        if (!Resource.isExistFile(context, fileName)) {
            return
        }

        val props = Properties()

        try {
            val oldFile = File(context.filesDir, fileName)

            val fileEncryptData = Resource.readFile(oldFile)?.toString(Charsets.UTF_8)
            // A blank old file is left in place, so this check runs again on every load.
            if (fileEncryptData.isNullOrBlank()) {
                return
            }

            Logger.d("[Property Migration] : $fileName")

            // Android ID를 얻을 수 없으면 파일명을 key로 사용
            val fileKey = Android.internalGetAndroidId() ?: fileName
            val fileEncryptKey =
                Crypto.createHash(com.prilerex.hivecore.Crypto.HashType.MD5, fileKey.toByteArray(Charsets.UTF_8))
            val fileDecryptData = Crypto.decryptAES(
                com.prilerex.hivecore.Crypto.HashType.MD5,
                fileEncryptKey,
                fileEncryptData
            )
            props.load(fileDecryptData.byteInputStream())

            // Only non-blank values are copied, and they overwrite keys that already exist in the
            // new store.
            for (key in props.stringPropertyNames()) {
                val value = props.getProperty(key)
                if (value.isNullOrBlank()) {
                    continue
                }
                property.set(key, value)
                Logger.d("[Property Migration] [$fileName]: $key, $value")
            }

            // NOTE. 데이터 저장 후 기존 파일 삭제
            if (property.write()) {
                props.clear()
                oldFile.delete()
                Logger.d("[Property Migration] Complete.")
            } else {
                Logger.e("[Property Migration] Failed.")
            }
        } catch (e: Exception) {
            // Read, decrypt and parse failures are all logged and swallowed, so loadProperties
            // still returns the store.
            Logger.w("[Property] migration() \ne: ${e.message}")
        }
    }

    fun deletePropertyFile(): Boolean {
        return synchronized(this) {
            checkZoneAndLoad()
            val result = properties.delete()
            if(result) {
                // Clearing the zone forces the next accessor to load a fresh store instead of
                // reusing the deleted one.
                lastZoneType = null
            }
            return@synchronized result
        }
    }

    fun getValue(name: String): String? {
        return synchronized(this) {
            checkZoneAndLoad()
            // SDK 설정 파일의 auth.did는 authv4.did 값으로 대체
            return@synchronized if (HiveLifecycle.isSetup() && (propertiesFileName ==
                        sdkFileName) && ("auth.did" == name)) {
                properties.get("authv4.did");
            } else {
                properties.get(name)
            }
        }
    }

    fun getValue(name: String, defValue: String): String {
        return synchronized(this) {
            checkZoneAndLoad()
            return@synchronized if (HiveLifecycle.isSetup() && (propertiesFileName ==
                        sdkFileName) && ("auth.did" == name)
            ) {
                properties.get("authv4.did") ?: defValue
            } else {
                properties.get(name) ?: defValue
            }
        }
    }

    fun removeValue(name: String): Boolean {
        return synchronized(this) {
            checkZoneAndLoad()
            // This returns true whether or not the key existed, and the removal stays in memory
            // until writeProperties.
            properties.remove(name)
            return@synchronized true
        }
    }

    fun setValue(
        name: String,
        value: String?,
        saveOption: PropertySaveOption = PropertySaveOption.SaveEmptyString
    ): Boolean {
        return synchronized(this) {
            checkZoneAndLoad()
            if (value == null) {
                when (saveOption) {
                    PropertySaveOption.NotSave -> return@synchronized false
                    PropertySaveOption.SaveEmptyString -> properties.set(name, "")
                }
            } else {
                // This changes only the in-memory store; writeProperties is needed to persist it.
                properties.set(name, value)
            }
            return@synchronized true
        }
    }

    /**
     * Property를 파일로 저장
     */
    fun writeProperties(): Boolean {
        return synchronized(this) {
            checkZoneAndLoad()
            properties.write()
        }
    }
}
