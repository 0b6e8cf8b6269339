/*
 * Scores how likely the running device is an Android emulator, and builds a plain-text dump of
 * device details for diagnosis. Each check method creates an Emulator record with a fixed weight
 * and returns it. The record gets one increaseRate call per matching clue, such as Build fields,
 * input device and sensor names, marker files, and network or Wi-Fi state, and its rate is hits
 * times weight. checkEmulator runs all nine checks, sorts them into a normal-priority and a
 * low-priority group by rate, and returns the top record of the first group with a positive rate,
 * or null. getDeviceListing is independent of the scoring and only reads state through the wrapped
 * Activity and the system.
 */
package com.galvivo.base

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.opengl.GLES20
import android.os.Build
import android.os.Environment
import android.view.InputDevice
import java.io.File
import java.lang.reflect.InvocationTargetException
import java.net.NetworkInterface
import java.util.Arrays
import java.util.Collections
import java.util.logging.Logger

/**
 * Wraps an Activity that supplies system services, permission checks and app directories; the
 * suppressed deprecation warnings come from older platform calls used below, such as
 * allNetworkInfo, connectionInfo and getExternalStorageDirectory.
 */
@Suppress("deprecation")
class EmulatorDetector(private val _activity: Activity) {

    private var _logger: Logger? = null
        /*******************************************************************************
    * Constructions and Releases
    *******************************************************************************/
    init {
        // Tries a named logger first and falls back to an anonymous one; if both throw, the error
        // is swallowed and _logger stays null, so logging setup cannot make construction fail.
        try {
            _logger = Logger.getLogger(TAG, null)
        } catch (e: Exception) {
            try {
                _logger = Logger.getAnonymousLogger()
            } catch (e2: Exception) {
            }
        }
    }

    /**
     * Returns true only when the path exists; any Throwable, for example a SecurityException on a
     * restricted path, is logged as a warning and reported as false, so the detection checks get a
     * plain answer instead of an exception.
     */
    private fun FileExist(filepath: String): Boolean {
        try {
            val f = File(filepath)
            if (f.exists()) {
                return true
            }
        } catch (e: Throwable) {
            com.prilerex.hivecore.Logger.w("[EmulatorDetector] FileExist()\ne: " + e.message)
        }
        return false
    }

    @Throws(
        ClassNotFoundException::class,
        IllegalAccessException::class,
        NoSuchMethodException::class,
        InvocationTargetException::class
    )
    /**
     * Reads a system property by reflection on the hidden android.os.SystemProperties class; get
     * is static, so the receiver passed to invoke is ignored, and any reflection failure
     * propagates as one of the declared exceptions.
     */
    private fun getSystemProperty(name: String): String {
        val c = Class.forName("android.os.SystemProperties")
        val get = c.getMethod("get", String::class.java)
        return get.invoke(c, name) as String
    }

    /**
     * Score record for one candidate profile: iWeight is fixed at construction, iRate counts
     * matched clues, and cause keeps a readable trail of why it scored; being an inner class, it
     * can only be created through an EmulatorDetector instance.
     */
    inner class Emulator : Comparable<Any> {
        private val iWeight: Int
        private var iRate: Int = 0
        var emulatorName: String = ""
        var cause: String = ""

        internal constructor(weight: Int, name: String) {
            iWeight = weight
            emulatorName = name
            // The trail starts with the profile name, so cause reads as the name followed by one
            // line per matched clue.
            cause = "" + name
        }

        // Orders by rate, highest first
        override fun compareTo(arg0: Any): Int {
            // Returns 1 only when this rate is lower than the other's and -1 otherwise, which
            // makes Collections.sort place higher rates first; a non-Emulator argument yields 0.
            return if (arg0 is Emulator) {
                if (rate < arg0.rate) 1 else -1
            } else 0
        }

        /**
         * Derived on every read. For example, weight 5 with three hits gives 15, while weight 10
         * with two hits gives 20, so a heavier check can outrank one with more hits.
         */
        val rate: Int
            get() = iRate * iWeight

        /**
         * Each call adds exactly one hit whatever the clue text is, and appends the clue on its
         * own line to cause.
         */
        fun increaseRate(cause: String) {
            iRate++
            this.cause = this.cause + "\n" + cause
        }
    }

    /**
     * Weight 5 with seven independent clues, so the rate ranges from 0 to 35; PRODUCT,
     * MANUFACTURER, BRAND and FINGERPRINT match by substring, while DEVICE and MODEL must be
     * exactly equal.
     */
    protected fun checkAndyEmulator(): Emulator {
        val emulator = Emulator(5, Andy)
        if (Build.PRODUCT.contains("Andy")) {
            emulator.increaseRate("Build.PRODUCT = " + Build.PRODUCT)
        }
        if (Build.MANUFACTURER.contains("Andy")) {
            emulator.increaseRate("Build.MANUFACTURER = " + Build.MANUFACTURER)
        }
        if (Build.BRAND.contains("Andy")) {
            emulator.increaseRate("Build.BRAND = " + Build.BRAND)
        }
        if (Build.DEVICE == "Andy") {
            emulator.increaseRate("Build.DEVICE = " + Build.DEVICE)
        }
        if (Build.MODEL == "Andy") {
            emulator.increaseRate("Build.MODEL = " + Build.MODEL)
        }
        if (Build.FINGERPRINT.contains("Andy")) {
            emulator.increaseRate("Build.FINGERPRINT = " + Build.FINGERPRINT)
        }
        if (FileExist("/init.andy.rc")) {
            emulator.increaseRate("/init.andy.rc is Exist")
        }
        return emulator
    }

    protected fun checkBlueStacks(): Emulator {
        // Weight 10, the heaviest, so a single hit here (rate 10) already beats two hits from a
        // weight-5 check only on ties or better.
        val emulator = Emulator(10, BlueStacks)
        try {
            // glGetString returns null when no GL context is current on the calling thread, which
            // the null check treats as no clue.
            val hwRenderer = GLES20.glGetString(GLES20.GL_RENDERER)
            if (hwRenderer != null && hwRenderer.contains("Bluestacks")) {
                emulator.increaseRate("GLES20.GL_RENDERER = $hwRenderer")
            }
        } catch (e: Throwable) {
            com.prilerex.hivecore.Logger.w("[EmulatorDetector] checkBlueStacks()\ne: " + e.message)
        }
        try {
            // Looks for a windows/BstSharedFolder directory under the external storage root; a
            // failure while resolving it is logged and simply adds no hit.
            val folder = File(
                Environment.getExternalStorageDirectory().toString() + File.separatorChar
                        + "windows" + File.separatorChar + "BstSharedFolder"
            )
            if (folder.exists()) {
                emulator.increaseRate("Environment.getExternalStorageDirectory() has \"windows/BstShredFolder\"")
            }
        } catch (e: Exception) {
            com.prilerex.hivecore.Logger.w("[EmulatorDetector] checkBlueStacks()\ne: " + e.message)
        }
        // Each matching input device adds its own hit, so the rate grows with the number of such
        // devices; IDs whose device is gone by the time of lookup return null and are skipped.
        val deviceIds = InputDevice.getDeviceIds()
        for (deviceId in deviceIds) {
            val device = InputDevice.getDevice(deviceId) ?: continue
            if (device.name.contains("BlueStacks"))
            {
                emulator.increaseRate("InputDevice contain " + device.name)
            }
        }
        return emulator
    }

    /**
     * Weight 5. The generic BRAND and DEVICE test records two hits from one condition, so that
     * case alone yields rate 10.
     */
    protected fun checkDefaultAndroidEmulator(): Emulator {
        val emulator = Emulator(5, Default)
        if (Build.PRODUCT.contains("sdk")) {
            emulator.increaseRate("Build.PRODUCT = " + Build.PRODUCT)
        }
        if (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")) {
            emulator.increaseRate("Build.BRAND = " + Build.BRAND)
            emulator.increaseRate("Build.DEVICE = " + Build.DEVICE)
        }
        // MODEL must equal one of the fixed SDK model names, or contain the word Emulator
        // anywhere.
        if (Build.MODEL == "sdk" || Build.MODEL == "google_sdk" || Build.MODEL == "Android SDK built for x86_64" || Build.MODEL == "Android SDK built for x86" || Build.MODEL.contains(
                "Emulator"
            )
        ) {
            emulator.increaseRate("Build.MODEL = " + Build.MODEL)
        }
        return emulator
    }

    /**
     * Runs all nine checks on every call, touching Build, input devices, sensors, files, GL and
     * network state each time. For example, if only the default check finds two hits (rate 10) and
     * the network check scores 3, the default record is returned. The low-priority pair is
     * consulted only when every normal-priority rate is 0, and null means nothing scored.
     */
    fun checkEmulator(): Emulator? {
        val genymotion = checkGenymotion()
        val blueStacks = checkBlueStacks()
        val andy = checkAndyEmulator()
        val nox = checkNoxEmulator()
        val memu = checkMemuEmulator()
        val koPlayer = checkKoPlayerEmulator()
        val sdk = checkDefaultAndroidEmulator()
        val network = checkIrreguarNetwork()
        val unknown = checkUnknownEmulator()
        // Arrays.asList gives a fixed-size list backed by an array, which Collections.sort
        // reorders in place; after sorting, index 0 holds the highest rate of the group.
        var emulatorListNormalPriority = Arrays.asList(
            genymotion,
            blueStacks,
            andy,
            nox,
            memu,
            koPlayer,
            sdk
        )
        Collections.sort(emulatorListNormalPriority)
        val emulatorListLowPriority = Arrays.asList(
            unknown,
            network
        )
        Collections.sort(emulatorListLowPriority)
        var emulator: Emulator? = null
        // A head with rate 0 means no check in that group matched anything, because the list is
        // sorted by rate.
        if (emulatorListNormalPriority[0].rate > 0) {
            emulator = emulatorListNormalPriority[0]
        } else if (emulatorListLowPriority[0].rate > 0) {
            emulator = emulatorListLowPriority[0]
        }
        return emulator
    }

    /**
     * Weight 5. Exact matches on PRODUCT, DEVICE and HARDWARE and substring matches on
     * MANUFACTURER and FINGERPRINT each add one hit, plus one per matching input device, sensor
     * and marker init file.
     */
    protected fun checkGenymotion(): Emulator {
        val emulator = Emulator(5, Genymotion)
        if (Build.PRODUCT == "vbox86p") {
            emulator.increaseRate("Build.PRODUCT = " + Build.PRODUCT)
        }
        if (Build.MANUFACTURER.contains("Genymotion")) {
            emulator.increaseRate("Build.MANUFACTURER = " + Build.MANUFACTURER)
        }
        if (Build.DEVICE == "vbox86p") {
            emulator.increaseRate("Build.DEVICE = " + Build.DEVICE)
        }
        if (Build.HARDWARE == "vbox86") {
            emulator.increaseRate("Build.HARDWARE = " + Build.HARDWARE)
        }
        if (Build.FINGERPRINT.contains("vbox86p")) {
            emulator.increaseRate("Build.FINGERPRINT = " + Build.FINGERPRINT)
        }
        var deviceIds = InputDevice.getDeviceIds()
        for (deviceId in deviceIds) {
            val device = InputDevice.getDevice(deviceId) ?: continue
            if (device.name.contains("Genymotion")) {
                emulator.increaseRate("InputDevice contain " + device.name)
            }
        }
        val sensorManager =
            _activity.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // Sensors come from the Activity's SensorManager; null entries are skipped before their
        // names are read.
        val sensodList = sensorManager.getSensorList(Sensor.TYPE_ALL)
        for (sensor in sensodList) {
            if (sensor == null) {
                continue
            }
            if (sensor.name.contains("Genymotion")) {
                emulator.increaseRate("Sensor contain " + sensor.name)
            }
        }
        if (FileExist("/init.vbox86.rc")) {
            emulator.increaseRate("/init.vbox86.rc is Exist")
        }
        if (FileExist("/init.vbox86p.rc")) {
            emulator.increaseRate("/init.vbox86p.rc is Exist")
        }
        return emulator
    }

    /**
     * Weight 3 with at most one hit, so the rate is either 0 or 3; the clue is an interface named
     * eth-something coexisting with a connected or connecting Wi-Fi network.
     */
    protected fun checkIrreguarNetwork(): Emulator {
        var hasWIFI = false
        var hasEthernet = false
        val emulator = Emulator(3, Network)
        try {
            val interfaces =
                NetworkInterface.getNetworkInterfaces()
            // Only interface names are inspected here; an exception while enumerating them is
            // logged and leaves hasEthernet false.
            while (interfaces.hasMoreElements()) {
                val ni = interfaces.nextElement()
                if (ni.name.startsWith("eth")) {
                    hasEthernet = true
                } else if (ni.name.startsWith("wlan")) {
                }
            }
        } catch (e: Exception) {
            com.prilerex.hivecore.Logger.w("[EmulatorDetector] checkIrreguarNetwork()\ne: " + e.message)
        }

        // check Connect WIFI on Ethernet Adapter except already connected
        // WIFI
        if (_activity.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_NETWORK_STATE)
            == PackageManager.PERMISSION_GRANTED
        ) {
            // Without ACCESS_NETWORK_STATE this block is skipped, hasWIFI stays false, and the
            // check cannot score at all.
            val connectivity =
                _activity.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val connectivityInfos = connectivity.allNetworkInfo
            for (connectivityInfo in connectivityInfos) {
                // Only TYPE_WIFI entries change state; mobile and ethernet entries leave both
                // flags as they are.
                when (connectivityInfo.type) {
                    ConnectivityManager.TYPE_MOBILE -> {}
                    ConnectivityManager.TYPE_WIFI -> {
                        // isConnectedOrConnecting also counts a Wi-Fi link that is still being set
                        // up.
                        if (connectivityInfo.isConnectedOrConnecting) {
                            hasWIFI = true
                        }
                    }

                    ConnectivityManager.TYPE_ETHERNET -> if (connectivityInfo.isConnectedOrConnecting) {
                    }
                }
            }
        }
        if (hasEthernet && hasWIFI) {
            emulator.increaseRate("Connect WIFI on Ethernet Adapter")
        }
        return emulator
    }

    /**
     * Weight 5. Input device names are upper-cased before matching, so that match ignores case,
     * while sensor names are matched case-sensitively.
     */
    protected fun checkKoPlayerEmulator(): Emulator {
        val emulator = Emulator(5, KoPlayer)
        var deviceIds = InputDevice.getDeviceIds()
        for (deviceId in deviceIds) {
            val device = InputDevice.getDevice(deviceId) ?: continue
            if (device.name.uppercase().contains("TTVM")) {
                emulator.increaseRate("InputDevice contain " + device.name)
            }
        }
        val sensorManager =
            _activity.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val sensodList = sensorManager.getSensorList(Sensor.TYPE_ALL)
        for (sensor in sensodList) {
            if (sensor == null) {
                continue
            }
            if (sensor.name.contains("TiantianVM")) {
                emulator.increaseRate("Sensor contain " + sensor.name)
            }
        }
        val paths = arrayOf(
            "/ueventd.ttVM_x86.rc",
            "/init.ttVM_x86.rc",
            "fstab.ttVM_x86"
        )
        // Each listed path that exists adds its own hit, so up to three hits come from files
        // alone.
        for (path in paths) {
            if (FileExist(path)) {
                emulator.increaseRate("$path is Exist")
            }
        }
        return emulator
    }

    /**
     * Weight 5 with a single source. Every input device whose upper-cased name contains MEMU adds
     * one hit, so two such devices give rate 10.
     */
    protected fun checkMemuEmulator(): Emulator {
        val emulator = Emulator(5, MEmu)
        val deviceIds = InputDevice.getDeviceIds()
        for (deviceId in deviceIds) {
            val device = InputDevice.getDevice(deviceId) ?: continue
            if (device.name.uppercase().contains("MEMU")) {
                emulator.increaseRate("InputDevice contain " + device.name)
            }
        }
        return emulator
    }

    /**
     * Weight 5, with hits from upper-cased input device names, the init file, and a Wi-Fi SSID
     * containing the id returned by Android.internalGetAndroidId().
     */
    protected fun checkNoxEmulator(): Emulator {
        val emulator = Emulator(5, Nox)
        val deviceIds = InputDevice.getDeviceIds()
        for (deviceId in deviceIds) {
            val device = InputDevice.getDevice(deviceId) ?: continue
            if (device.name.uppercase().contains("NOX")) {
                emulator.increaseRate("InputDevice contain " + device.name)
            }
        }
        if (FileExist("/init.nox.rc")) {
            emulator.increaseRate("/init.nox.rc is Exist")
        }

        // check ANDROID_ID contain in WIFI SSID
        val id: String? = Android.internalGetAndroidId()
        // The SSID clue needs a non-null id, the ACCESS_WIFI_STATE permission and Wi-Fi enabled;
        // if any is missing, that clue is skipped without affecting the others.
        if (id != null) {
            // require checkCallingOrSelfPermission
            // ACCESS_WIFI_STATE
            // Result is PERMISSION_GRANTED
            if (_activity.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_WIFI_STATE)
                == PackageManager.PERMISSION_GRANTED
            ) {
                val wifi =
                    _activity.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                if (wifi.isWifiEnabled) {
                    // SSID text is matched as a substring, so the quotes WifiManager puts around
                    // an SSID do not prevent a match.
                    if (wifi.connectionInfo.ssid.contains(id)) {
                        // founded ANDROID_ID contains WIFI SSID
                        emulator.increaseRate("wifi SSID contain ANDROID_ID")
                    }
                }
            }
        }
        return emulator
    }

    /**
     * Weight 1, the lowest, and reached through checkEmulator only when no normal-priority check
     * scores. Each Build field adds at most one hit through its else-if chain, so the seven fields
     * cap the rate at 7.
     */
    protected fun checkUnknownEmulator(): Emulator {
        val emulator = Emulator(1, Unknown)
        if (Build.PRODUCT.contains("ttVM_Hdragon")) {
            emulator.increaseRate("Build.PRODUCT = " + Build.PRODUCT)
        } else if (Build.PRODUCT.contains("Droid4X")) {
            emulator.increaseRate("Build.PRODUCT = " + Build.PRODUCT)
        }
        if (Build.MANUFACTURER.contains("unknown")) {
            emulator.increaseRate("Build.MANUFACTURER = " + Build.MANUFACTURER)
        } else if (Build.MANUFACTURER.contains("TiantianVM")) {
            emulator.increaseRate("Build.MANUFACTURER = " + Build.MANUFACTURER)
        }
        if (Build.BRAND == "generic" || Build.BRAND == "generic_x86") {
            emulator.increaseRate("Build.BRAND = " + Build.BRAND)
        }
        if (Build.DEVICE == "Droid4X" || Build.DEVICE == "ttVM_Hdragon") {
            emulator.increaseRate("Build.DEVICE = " + Build.DEVICE)
        }
        if (Build.MODEL == "Droid4X" || Build.MODEL == "TiantianVM") {
            emulator.increaseRate("Build.MODEL = " + Build.MODEL)
        }
        if (Build.HARDWARE == "goldfish") {
            emulator.increaseRate("Build.HARDWARE = " + Build.HARDWARE)
        } else if (Build.HARDWARE.contains("ttVM_x86")) {
            emulator.increaseRate("Build.HARDWARE = " + Build.HARDWARE)
        }
        if (Build.FINGERPRINT.contains("ttVM_Hdragon")) {
            emulator.increaseRate("Build.FINGERPRINT = " + Build.FINGERPRINT)
        } else if (Build.FINGERPRINT.contains("generic")) {
            emulator.increaseRate("Build.FINGERPRINT = " + Build.FINGERPRINT)
        } else if (Build.FINGERPRINT.contains("test-keys")) {
            emulator.increaseRate("Build.FINGERPRINT = " + Build.FINGERPRINT)
        }
        try {
            val kernelVersion = System.getProperty("os.version")
            if (kernelVersion?.contains("") == true) {
            }
        } catch (e: Exception) {
            com.prilerex.hivecore.Logger.w("[EmulatorDetector] checkUnknownEmulator()\ne: " + e.message)
        }
        return emulator
    }

    /**
     * Builds a diagnostic report by string concatenation, section by section. The sections cover
     * Build fields, input devices, sensors, Wi-Fi, root directory entries and app directories,
     * then public media folders, system features, the GL ES version, environment variables and JVM
     * system properties. listing starts as an empty string and is only appended to, so the result
     * is not null; it can be long, since the last two sections print every entry.
     */
    fun getDeviceListing(): String? {
        var listing: String? = ""

        listing += "\n BuildInfo\n"
        listing += "\n  Build.PRODUCT: " + Build.PRODUCT
        listing += "\n  Build.MANUFACTURER: " + Build.MANUFACTURER
        listing += "\n  Build.BRAND: " + Build.BRAND
        listing += "\n  Build.DEVICE: " + Build.DEVICE
        listing += "\n  Build.MODEL: " + Build.MODEL
        listing += "\n  Build.HARDWARE: " + Build.HARDWARE
        listing += "\n  Build.FINGERPRINT: " + Build.FINGERPRINT
        listing += "\n InputDevice Lists\n"
        val deviceIds = InputDevice.getDeviceIds()
        for (deviceId in deviceIds) {
            val device = InputDevice.getDevice(deviceId) ?: continue
            listing += "\n  InputDevice name [" + device.name + "]\n"
        }
        listing += "\n SensorDevice Lists\n"
        val sensorManager =
            _activity.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val sensodList = sensorManager.getSensorList(Sensor.TYPE_ALL)
        for (sensor in sensodList) {
            listing += "\n  SensorDevice name [" + sensor.name + "]"
        }
        listing += "\n Network WIFI Info\n"
        // SSID and BSSID are added only when ACCESS_WIFI_STATE is granted and the Wi-Fi state is
        // exactly WIFI_STATE_ENABLED.
        if (_activity.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_WIFI_STATE)
            == PackageManager.PERMISSION_GRANTED
        ) {
            listing += "\n  ACCESS_WIFI_STATE : PERMISSION_GRANTED"
            val wifi =
                _activity.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            if (wifi.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
                val info = wifi.connectionInfo
                listing += "\n  SSID : " + info.ssid
                listing += "\n  BSSID : " + info.bssid
            }
        } else {
            listing += "\n  ACCESS_WIFI_STATE : PERMISSION_DENIED"
        }
        listing += "\n RootFile Lists\n"
        // Lists the system root directory reported by Environment, then also the real filesystem
        // root if that path is not /. Since file2's path is /, those entries print as /name with
        // no extra slash. Any Throwable here is logged, and the later sections still run.
        try {
            val file = Environment.getRootDirectory()
            val root = file.list()
            for (fileName in root) {
                listing += "  " + file.getPath() + "/" + fileName + "\n"
            }
            if (file.getPath() != "/") {
                val file2 = File("/")
                val realRoot = file2.list()
                for (fileName in realRoot) {
                    listing += "  " + file2.getPath() + fileName + "\n"
                }
            }
        } catch (e: Throwable) {
            com.prilerex.hivecore.Logger.w("[EmulatorDetector] FileExist()\ne: " + e.message)
        }
        listing += "\n Context Path Lists\n"
        listing += "\n  Context.getFilesDir() : " + _activity.filesDir
        // getDataDir is read only on releases newer than N.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
            listing += "\n  Context.getDataDir() : " + _activity.dataDir
        }
        listing += "\n  Context.getCacheDir() : " + _activity.cacheDir
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val dirs =
                _activity.externalMediaDirs
            for (dir in dirs) {
                listing += "\n  Context.getExternalMediaDirs() : $dir"
            }
        }
        listing += "\n  Context.getExternalCacheDir()  : " + _activity.externalCacheDir
        listing += "\n  Context.getExternalFilesDir(null) : " + _activity.getExternalFilesDir(null)
        listing += "\n  Context.getExternalFilesDir(DIRECTORY_PICTURES) : " + _activity.getExternalFilesDir(
            Environment.DIRECTORY_PICTURES
        )
        listing += "\n  Context.getExternalFilesDir(DIRECTORY_DCIM) : " + _activity.getExternalFilesDir(
            Environment.DIRECTORY_DCIM
        )
        listing += "\n Environment Path Lists\n"
        // This flag gates the whole public media section below, not just the label.
        var gotPermission = false
        if (_activity.checkCallingOrSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE)
            == PackageManager.PERMISSION_GRANTED
        ) {
            gotPermission = true
        }
        listing += if (gotPermission) {
            "\n  READ_EXTERNAL_STORAGE : PERMISSION_GRANTED"
        } else {
            "\n  READ_EXTERNAL_STORAGE : PERMISSION_DEINED"
        }

        // Emulator need permission..
        if (gotPermission) {
            listing += "\n Environment.getDownloadCacheDirectory() : " + Environment.getDownloadCacheDirectory()
            listing += "\n Environment.getExternalStorageState() : " + Environment.getExternalStorageState()
            var picFolder =
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
            listing += "\n Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) : $picFolder"
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                listing += "\n Environment.getExternalStorageState(DIRECTORY_PICTURES) : " + Environment.getExternalStorageState(
                    picFolder
                )
            }
            if (picFolder.exists()) {
                // listFiles returns null when the folder cannot be read, which is skipped instead
                // of iterated.
                val pic = picFolder.listFiles()
                if (pic != null) {
                    for (file in pic) {
                        listing += "\n  " + file.name
                    }
                }
            }
            picFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
            listing += "\n Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) : $picFolder"
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                listing += "\n Environment.getExternalStorageState(DIRECTORY_DCIM) : " + Environment.getExternalStorageState(
                    picFolder
                )
            }
            // DCIM is listed one level deeper than Pictures: each subdirectory's entries follow
            // its own name.
            if (picFolder.exists()) {
                val pic = picFolder.listFiles()
                if (pic != null) {
                    for (file in pic) {
                        listing += "\n  " + file.name
                        if (file.isDirectory) {
                            val files = file.listFiles()
                            if (files != null) {
                                for (fileName in files) {
                                    listing += "\n  " + fileName.name
                                }
                            }
                        }
                    }
                }
            }
        }
        listing += "\n PackageManager.getSystemAvailableFeatures()"
        val pm = _activity.packageManager
        val fs = pm.systemAvailableFeatures
        // An entry with a null name describes the OpenGL ES requirement rather than a named
        // feature, so the else branch prints its version fields; a named feature that
        // hasSystemFeature rejects also falls into that branch.
        for (f in fs) {
            if (f.name != null && pm.hasSystemFeature(f.name))
            {
                listing += if ((f.flags and android.content.pm.FeatureInfo.FLAG_REQUIRED) != 0) {
                    "\n  Requested " + f.name
                } else {
                    "\n  Not Requested " + f.name
                }
            } else {
                // 안드로이드 context 에서 openGL ES version 을 확인하는 법
                listing += "\n  OpenGL ES : " + f.reqGlEsVersion + '/' + f.glEsVersion
            }
        }
        val acm: ActivityManager
        acm = _activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val reqGlEsVersion = acm.deviceConfigurationInfo.reqGlEsVersion
        // reqGlEsVersion packs the major version in the high 16 bits and the minor in the low 16.
        // For example, 0x00030002 masked with 0xFFFF0000 and shifted right by 16 gives 3, the low
        // half gives 2, and the text is 3.2.
        val glVersion = ((reqGlEsVersion and -0x10000) shr 0x10).toString() + "." + Integer.valueOf(
            reqGlEsVersion and 65535
        )
        listing += "\n  OpenGL ES Version: $glVersion"
        listing += "\n System.getenv()"
        // Every environment variable is appended as key = value, in the map's iteration order.
        val envMap = System.getenv()
        val iterator: MutableIterator<Map.Entry<String, String>> =
            envMap.iterator()
        while (iterator.hasNext()) {
            val en = iterator.next()
            listing += "\n  " + en.key + " = " + en.value
        }
        listing += "\n System.getProperties()"
        val sysProperty = System.getProperties()
        // Only properties with string keys and values are listed, because stringPropertyNames
        // skips the rest.
        for (propertyName in sysProperty.stringPropertyNames()) {
            listing += "\n  " + propertyName + " = " + sysProperty.getProperty(propertyName)
        }
        return listing
    }

    /**
     * These names become each Emulator's emulatorName, and the public getters let callers compare
     * checkEmulator's result against a specific profile without reaching the private fields.
     */
    companion object {
        private val TAG = "EmulatorDetector"
        private val Genymotion = "Genymotion"
        private val BlueStacks = "BlueStacks"
        private val Andy = "Andy"
        private val Nox = "Nox"
        private val MEmu = "MEmu"
        private val KoPlayer = "KoPlayer"
        private val Default = "DefaultAndroid"
        private val Unknown = "Unknown"
        private val Network = "IrregularNetwork"
        val genymotion: String
            get() = Genymotion
        val blueStacks: String
            get() = BlueStacks
        val andy: String
            get() = Andy
        val nox: String
            get() = Nox
        val mEmu: String
            get() = MEmu
        val koPlayer: String
            get() = KoPlayer
        val default: String
            get() = Default
        val unknown: String
            get() = Unknown
        val network: String
            get() = Network
    }
}
