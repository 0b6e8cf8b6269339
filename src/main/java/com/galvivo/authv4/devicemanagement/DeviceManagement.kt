/*
 * Checks whether the current device is registered for a signed-in account and sends the user
 * through guide screens when it is not. `checkDevice` starts `checkDeviceFlow` on an IO coroutine.
 * The flow reads a remote flag, checks the per-device key, and fetches this device's sequence and
 * the account's device list in parallel. It then branches on the server result code and the list
 * contents into the C0, A1, A6, B1 or B2 screens, or reports success. State shared across calls is
 * the lazy `key`, `mySeq` (rewritten by every flow) and persisted properties listing which vids
 * have seen the subscription guide.
 */
package com.galvivo.authv4.devicemanagement

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.Crypto
import com.prilerex.hivecore.PropertyManager
import com.prilerex.hivecore.StringUtil
import com.prilerex.hivecore.startActivityCatching
import com.prilerex.hiveprotocol.UrlManager
import com.prilerex.hiveprotocol.authv4.DeviceGet.DeviceGetResponse
import com.galvivo.Logger
import com.galvivo.ResultAPI
import com.galvivo.ResultAPI.Code.AuthV4NeedSignIn
import com.galvivo.ResultAPI.Code.AuthV4NotRegisteredDevice
import com.galvivo.ResultAPI.Code.AuthV4ServerResponseError
import com.galvivo.ResultAPI.Companion.RESPONSE_FAIL
import com.galvivo.authv4.AuthV4Keys
import com.galvivo.authv4.devicemanagement.serviceflow.A1_SubscriptionGuide
import com.galvivo.authv4.devicemanagement.serviceflow.B1_NotRegisteredDevice
import com.galvivo.authv4.devicemanagement.serviceflow.B2_DevicesExceeded
import com.galvivo.authv4.devicemanagement.serviceflow.C0_GuestErrorGuide
import com.galvivo.authv4.devicemanagement.serviceflow.C1_DeviceManagementInfo
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.standalone.HiveLifecycle.HiveAccount
import com.galvivo.ui.R
import com.galvivo.ui.devicemanagement.A6_ErrorGuideUi
import com.galvivo.ui.devicemanagement.model.DeviceInfo
import com.galvivo.ui.devicemanagement.model.OnErrorGuideListener
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.UUID
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

object DeviceManagement {
    /**
     * Computed once, on first access, by `getDeviceKey`. If `verifyKey` later fails, `removeKey`
     * deletes only the stored uuid, and this cached value is still what `checkDeviceFlow` sends to
     * `deviceGetSeq` for the rest of the object's life.
     */
    val key: String by lazy { getDeviceKey() }

    /**
     * Sequence the server returns for `key`, or null when that lookup fails. Each flow overwrites
     * it, and the device list is searched for an entry with this seq to decide whether the device
     * is registered.
     */
    internal var mySeq: String? = null

    /**
     * Calls the private check with `isShowApi` true. That makes 3102 show C0 for excluded users
     * and shows A1 even to users who already saw it. Only a successful result with a non-empty
     * list opens C1, and closing C1 reports plain success.
     */
    fun show(activity: Activity, account: HiveAccount, disableSubscriptionGuide: Boolean, listener: (ResultAPI) -> Unit) {
        Logger.i("[DeviceManagement] show " + account)
        checkDevice(activity, account, true, disableSubscriptionGuide) { resultAPI, deviceGetResponse, devices, mgtCount ->
            if (resultAPI.isSuccess && deviceGetResponse != null && !devices.isNullOrEmpty()) {
                Logger.d("[DeviceManagement] show c1 deviceManagementInfo flow")
                C1_DeviceManagementInfo(activity,
                    account,
                    deviceGetResponse.phoneCode,
                    deviceGetResponse.phoneNumber,
                    devices,
                    mgtCount
                ) {
                    listener(ResultAPI())
                }.start()
            } else {
                listener(resultAPI)
            }
        }
    }

    /**
     * Runs the check without the show behaviour and hands the caller only the `ResultAPI`,
     * dropping the response, list and count.
     */
    fun checkDevice(activity: Activity, account: HiveAccount?, disableSubscriptionGuide: Boolean, listener: (ResultAPI) -> Unit) {
        checkDevice(activity, account, false, disableSubscriptionGuide) { resultAPI, _, _, _ ->
            listener(resultAPI)
        }
    }

    private fun checkDevice(
        activity: Activity,
        account: HiveAccount?,
        isShowApi: Boolean,
        disableSubscriptionGuide: Boolean,
        listener: (ResultAPI, DeviceGetResponse?, List<DeviceInfo>?, Int) -> Unit // result, deviceGetResponse, devices, mgtCount
    ) {
        Logger.i("[DeviceManagement] CheckDevice $account")

        // Needs both vid and access token. Otherwise the listener is called synchronously on the
        // caller's thread with `AuthV4NeedSignIn` and count 1.
        if (account?.vid != null && account.accessToken != null) {
            // Uses a fresh IO scope per call, so the work is not bound to the activity's
            // lifecycle.
            CoroutineScope(Dispatchers.IO).launch { checkDeviceFlow(account, activity, disableSubscriptionGuide, isShowApi, listener) }
        } else {
            listener(ResultAPI(ResultAPI.INVALID_PARAM, AuthV4NeedSignIn), null, null, 1)
        }
    }

    private suspend fun checkDeviceFlow(
        account: HiveAccount,
        activity: Activity,
        disableSubscriptionGuide: Boolean,
        isShowApi: Boolean,
        listener: (ResultAPI, DeviceGetResponse?, List<DeviceInfo>?, Int) -> Unit // result, deviceGetResponse, devices, mgtCount
    ) {
        val mgtFlag = getMgtFlag()

        // `getMgtFlag` returns three states. False means the feature does not apply and is
        // reported as success. Null means the flag could not be determined and is reported as a
        // server response error.
        if (mgtFlag != true) {
            withContext(Dispatchers.Main) {
                if (mgtFlag == false) {
                    listener(ResultAPI(), null, null, 1) // call successful but not the target of the feature
                } else {
                    listener(ResultAPI(RESPONSE_FAIL, AuthV4ServerResponseError), null, null, 1)
                }
            }
            return
        }

        // A key that no longer matches this device's fingerprint hash causes the stored uuid to be
        // discarded.
        if (!verifyKey(key)) {
            removeKey()
        }

        // Both requests run concurrently inside `coroutineScope`. The seq request is awaited first
        // so `mySeq` is set before the list is examined. If either request throws, the scope
        // cancels the other and the exception leaves the launched coroutine.
        val response: DeviceGetResponse = coroutineScope {
            val getSeqAsync = async { DeviceManagementNetwork.deviceGetSeq(account, key) }
            val getAsync = async { DeviceManagementNetwork.deviceGet(account) }
            val deviceSeqResponse = getSeqAsync.await()
            // Clears any seq left from an earlier call when this lookup does not succeed.
            mySeq = if (deviceSeqResponse.resultCode == 0) deviceSeqResponse.seq else null
            getAsync.await()
        }

        when (response.resultCode) {
            0 -> {} // success
            // On 3102, every branch reports success with no response or list. A1 is shown when the
            // user has not seen it yet or the show API asked for it.
            3102 -> {
                if (disableSubscriptionGuide) {
                    Logger.d("[DeviceManagement] CheckDevice under 13 age or guest user. skip subscription guide.")

                    if (isShowApi) {
                        C0_GuestErrorGuide(activity) {
                            Handler(Looper.getMainLooper()).post {
                                listener(ResultAPI(), null, null, 1)
                            }
                        }.start()
                    } else {
                        Handler(Looper.getMainLooper()).post {
                            listener(ResultAPI(), null, null, 1)
                        }
                    }
                } else if (!isSubscriptionGuideDoneUser(account.vid) || isShowApi) {
                    Logger.d("[DeviceManagement] CheckDevice a1 subscription guide flow")
                    // Marks the vid before the guide opens, so later non-show checks for this user
                    // go to the skip branch.
                    joinSubscriptionGuideDoneUser(account.vid)
                    A1_SubscriptionGuide(activity, account) {
                        // When the guide succeeds under the show API, the list and count are
                        // fetched again so `show` can open C1 with fresh data.
                        if (it && isShowApi) {
                            // reload the device list to show it after the guide
                            CoroutineScope(Dispatchers.IO).launch {
                                val getResponse = DeviceManagementNetwork.deviceGet(account)
                                val deviceInfoList = arrayListOf<DeviceInfo>()
                                // Entries that are not JSON objects, or whose `DeviceInfo`
                                // constructor throws, are skipped silently.
                                getResponse.device?.apply {
                                    for (i in 0 until length()) {
                                        optJSONObject(i)?.let {
                                            runCatching {
                                                deviceInfoList.add(DeviceInfo(it))
                                            }
                                        }
                                    }
                                }
                                withContext(Dispatchers.Main) {
                                    listener(ResultAPI(), getResponse, deviceInfoList, getMgtCount())
                                }
                            }
                        } else {
                            Handler(Looper.getMainLooper()).post {
                                listener(ResultAPI(), null, null, 1)
                            }
                        }
                    }.start()
                } else {
                    Logger.d("[DeviceManagement] CheckDevice first subscription guide done user")
                    Handler(Looper.getMainLooper()).post {
                        listener(ResultAPI(), null, null, 1) // call successful but need to skip
                    }
                }
                return
            }
            else -> {
                // Any other result code opens A6 with the code as text. Contacting support opens
                // the customer URL without closing A6 or calling the listener; the other three
                // actions close A6 and report a server error.
                Logger.d("[DeviceManagement] CheckDevice a6 error flow, login failed")
                val a6 = A6_ErrorGuideUi(activity, response.resultCode.toString())
                a6.show(object : OnErrorGuideListener {
                    override fun onContactCustomerSupport() {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(UrlManager.WithHive.customerAsk))
                        // NEW_TASK lets the browser intent start independently of the current
                        // task.
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        activity.startActivityCatching(intent)
                    }

                    override fun onActive(summit: Bundle?) {
                        a6.finish()
                        listener(ResultAPI(RESPONSE_FAIL, AuthV4ServerResponseError), null, null, 1)
                    }

                    override fun onClose() {
                        a6.finish()
                        listener(ResultAPI(RESPONSE_FAIL, AuthV4ServerResponseError), null, null, 1)
                    }

                    override fun onCancel() {
                        a6.finish()
                        listener(ResultAPI(RESPONSE_FAIL, AuthV4ServerResponseError), null, null, 1)
                    }
                })
                return
            }
        }
        // Reached only on result code 0, so even users who never saw the guide are recorded here.
        joinSubscriptionGuideDoneUser(account.vid) // join if you are not registered in user account
        

        val devices = arrayListOf<DeviceInfo>()
        response.device?.apply {
            for (i in 0 until length()) {
                optJSONObject(i)?.let {
                    runCatching {
                        devices.add(DeviceInfo(it))
                    }
                }
            }
        }

        // The device counts as registered when any listed device carries the seq fetched for
        // `key`.
        if (devices.find { it.seq == mySeq } != null) {
            Logger.d("[DeviceManagement] CheckDevice existDeviceKey")
            withContext(Dispatchers.Main) {
                listener(ResultAPI(), response, devices, getMgtCount())
            }
            return
        }

        // With a remote count of 3, two listed devices lead to B1 (register here), while three
        // lead to B2 (too many devices). B1 reports success when the user confirms and
        // `AuthV4NotRegisteredDevice` otherwise.
        if (devices.size < getMgtCount()) {
            Logger.d("[DeviceManagement] CheckDevice b1 not registered device flow")
            B1_NotRegisteredDevice(activity, account, response.phoneCode, response.phoneNumber) {
                Handler(Looper.getMainLooper()).post {
                    listener(
                        if (it) {
                            ResultAPI()
                        } else {
                            ResultAPI(RESPONSE_FAIL, AuthV4NotRegisteredDevice)
                        }, null, null, 1
                    )
                }
            }.start()
            return
        }

        Logger.d("[DeviceManagement] CheckDevice b2 devices exceed guide flow")
        // A true result from B2 reruns the whole check recursively, including the flag fetch and
        // both requests, so the new device list decides the outcome.
        B2_DevicesExceeded(activity, account, response.phoneCode, response.phoneNumber, devices, getMgtCount()) {
            if (it) {
                checkDevice(activity, account, isShowApi, disableSubscriptionGuide, listener)
            } else {
                Handler(Looper.getMainLooper()).post {
                    listener(ResultAPI(RESPONSE_FAIL, AuthV4NotRegisteredDevice), null, null, 1)
                }
            }
        }.start()
    }

    /**
     * The pattern comes from a localized string resource. An invalid pattern makes
     * `SimpleDateFormat` throw, and the `runCatching` then falls back to `MM-dd-yyyy`. Both
     * formats use `Locale.US`.
     */
    internal fun getHiveLocaleDateFormat(context: Context): DateFormat {
        val pattern = context.getString(R.string.hive_device_management_153_2)
        return runCatching {
            SimpleDateFormat(pattern, Locale.US)
        }.getOrNull() ?: SimpleDateFormat("MM-dd-yyyy", Locale.US)
    }

    /**
     * Turns the metadata callback into a suspend call. The callback's `ResultAPI` is ignored: "3"
     * yields 3, while empty or non-numeric data yields 1. The `isActive` check keeps a cancelled
     * continuation from being resumed.
     */
    private suspend fun getMgtCount(): Int {
        return suspendCancellableCoroutine { continuation ->
            com.galvivo.Configuration.getMetaData("device_mgt_count", false, object : com.galvivo.Configuration.GetMetaDataListener {
                override fun onGetMetaData(result: ResultAPI, data: String) {
                    Logger.d("[DeviceManagement] getMgtCount: $data")
                    if (continuation.isActive) {
                        continuation.resume(data.toIntOrNull() ?: 1)
                    }
                }
            })
        }
    }

    /**
     * Accepted true values are persisted as "1", but false values do not clear what was stored.
     * Any other data falls back to the stored value. For example, a stored "1" and empty data give
     * true, while nothing stored gives null.
     */
    private suspend fun getMgtFlag(): Boolean? {
        return suspendCancellableCoroutine { continuation ->
            com.galvivo.Configuration.getMetaData("device_mgt_flag", false, object : com.galvivo.Configuration.GetMetaDataListener {
                override fun onGetMetaData(result: ResultAPI, data: String) {
                    val property = Property.INSTANCE
                    val recent = property.getValue(AuthV4Keys.DEVICE_MGT_FLAG)
                    Logger.d("[DeviceManagement] getMgtFlag: $data, recent: $recent")
                    val flag = when (data) {
                        "1", "TRUE", "true" -> {
                            property.setValue(AuthV4Keys.DEVICE_MGT_FLAG, "1")
                            property.writeProperties()
                            true
                        }
                        "0", "FALSE", "false" -> false
                        else -> if (recent == "1") true else null
                    }

                    if (continuation.isActive) {
                        continuation.resume(flag)
                    }
                }
            })
        }
    }

    /**
     * Builds the key from a uuid kept in `hivedevicemgt.dat`, creating and writing one when it is
     * blank. The 32-byte buffer takes bytes 0 to 15 of the fingerprint hash and bytes 16 to 31 of
     * the uuid hash, then becomes a hex string.
     */
    private fun getDeviceKey(): String {
        Logger.i("[DeviceManagement] getDeviceKey")

        val result = runCatching {
            val pm = PropertyManager.getInstance("hivedevicemgt.dat")
            var uuid = pm.get("key") ?: ""
            if (uuid.isBlank()) {
                uuid = UUID.randomUUID().toString().apply {
                    pm.set("key", this)
                    pm.write()
                }
            }

            val bytes = ByteArray(32)
            Crypto.sha256(Build.FINGERPRINT.toByteArray())?.copyInto(bytes, 0, 0, 16) // first half of the fingerprint hash
            Crypto.sha256(uuid.toByteArray())?.copyInto(bytes, 16, 16, 32) // second half of the key hash
            with(StringUtil) { bytes.toHexString() }
        }

        result.exceptionOrNull()?.let { e ->
            Logger.e("[DeviceManagement] getDeviceKey exception: $e")
        }

        // When building fails, the hex SHA-256 of the analytics id is used instead, and an empty
        // string if hashing returns null.
        return result.getOrNull().let {
            Logger.d("[DeviceManagement] getDeviceKey: $it")
            if (it == null) {
                Crypto.sha256(Configuration.analyticsId!!.toByteArray())?.let { hash -> with(StringUtil) { hash.toHexString() } }.let { hex ->
                    Logger.d("[DeviceManagement] getDeviceKey 2nd: $hex")
                    if (hex == null) {
                        Logger.w("[DeviceManagement] getDeviceKey 3rd: " + "")
                        ""
                    } else {
                        hex
                    }
                }
            } else {
                it
            }
        }
    }

    /**
     * The stored list is comma-joined with a trailing comma, for example "a,b,". Splitting gives
     * `["a","b",""]`, and only an exact vid matches.
     */
    private fun isSubscriptionGuideDoneUser(id: String?): Boolean {
        if (id.isNullOrBlank()) return false
        return Property.INSTANCE.getValue(AuthV4Keys.DEVICE_MGT_SUBSCRIPTION_GUIDE_DONE)?.takeIf { it.isNotBlank() }?.split(",")?.contains(id) == true
    }

    /**
     * Appends "id," only for new, non-blank ids and records the current app version alongside the
     * list.
     */
    private fun joinSubscriptionGuideDoneUser(id: String?) {
        if (id.isNullOrBlank() || isSubscriptionGuideDoneUser(id)) return

        val property = Property.INSTANCE
        var userVids = property.getValue(AuthV4Keys.DEVICE_MGT_SUBSCRIPTION_GUIDE_DONE) ?: ""
        userVids += "$id,"
        property.setValue(AuthV4Keys.DEVICE_MGT_SUBSCRIPTION_GUIDE_DONE, userVids)
        property.setValue(AuthV4Keys.DEVICE_MGT_APP_VERSION, Android.getAppVersion())
        property.writeProperties()
    }

    /**
     * Deleting the uuid makes the next `getDeviceKey` run generate and store a new one.
     */
    private fun removeKey() {
        Logger.e("[DeviceManagement] removeKey")
        val pm = PropertyManager.getInstance("hivedevicemgt.dat")
        pm.remove("key")
        pm.write()
    }

    /**
     * Rebuilds the hex of the first 16 fingerprint-hash bytes and accepts any key containing it,
     * so a key stays valid while `Build.FINGERPRINT` is unchanged. Otherwise the key is valid only
     * if it equals the analytics-id fallback hash, and any exception yields false.
     */
    private fun verifyKey(oldKey: String): Boolean {
        return runCatching {
            val bytes = ByteArray(16) // first half of the fingerprint hash
            Crypto.sha256(Build.FINGERPRINT.toByteArray())?.copyInto(bytes, 0, 0, 16)
            val srcStr = with(StringUtil) { bytes.toHexString() } ?: " "

            Logger.d("[DeviceManagement] verifyKey srcStr: $srcStr")
            Logger.d("[DeviceManagement] verifyKey oldKey: $oldKey")

            when {
                oldKey.contains(srcStr) -> {
                    Logger.d("[DeviceManagement] verifyKey true")
                    true
                }
                else -> {
                    (oldKey == Crypto.sha256(Configuration.analyticsId!!.toByteArray())?.let { with(StringUtil) { it.toHexString() } }).apply {
                        Logger.d("[DeviceManagement] verifyKey $this")
                    }
                }
            }
        }.getOrElse { e ->
            Logger.e("[DeviceManagement] verifyKey exception: $e")
            false
        }
    }
}
