/*
 * Runs key/value storage requests (read one key, read all of the caller's entries, read one key
 * across users, write entries) and reports each outcome through a listener callback. Each public
 * call logs, launches on a shared IO scope and first runs checkParams, which checks SDK setup, a
 * signed-in account, a metadata flag and a public key. Only if that succeeds does it call
 * DataStoreNetwork and turn the response into a ResultAPI. The result and any parsed data are then
 * delivered on the main thread. When a check fails, no request is made and the listener still
 * receives the failing result with empty data.
 */
package com.galvivo.datastore

import com.galvivo.Configuration
import com.galvivo.DataStore
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.standalone.HiveLifecycle
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

object DataStoreImpl {
    /**
     * With SupervisorJob, an exception in one launched call does not cancel the scope or other
     * calls still running in it.
     */
    private val ioDispatcher: CoroutineContext = Dispatchers.IO + SupervisorJob()
    private val scope: CoroutineScope = CoroutineScope(ioDispatcher)

    fun get(key: String?, listener: DataStore.DataStoreGetListener) {
        LoggerImpl.i("[DataStore] get")
        scope.launch {
            var result = checkParams("get")
            var value = ""

            // checkParams has already run, so a blank key replaces whatever it returned, even an
            // earlier failure, with the invalid-param error.
            if (key.isNullOrBlank()) {
                result = ResultAPI(ResultAPI.INVALID_PARAM,
                    ResultAPI.Code.DataStoreInvalidParam,
                    "key is empty.")
            }

            // Checking the key again lets the compiler smart-cast it to a non-null String inside
            // let.
            if (result.isSuccess && !key.isNullOrBlank()) {
                key.let {
                    val response = DataStoreNetwork.get(it)
                    result = with(DataStoreNetwork) { response.response.resultApi() }
                    if (result.isSuccess) {
                        val data = response.response.data
                        // The value is read from the response data under the requested key. Null
                        // data or an exception during the lookup gives an empty string.
                        value = data?.run { runCatching { optString(it) } }?.getOrDefault("") ?: ""
                    }
                }
            }

            // The listener is called on the main thread first, and only then is the result logged.
            withContext(Dispatchers.Main) {
                listener.onDataStoreGet(result, value)
                LoggerImpl.d(result.toString())
            }
        }
    }

    fun getMyData(listener: DataStore.DataStoreMyDataListener) {
        LoggerImpl.i("[DataStore] getMyData")
        scope.launch {
            var result = checkParams("getMyData")
            // The map stays empty unless both the checks and the request succeed.
            val data = mutableMapOf<String, String>()

            if (result.isSuccess) {
                val response = DataStoreNetwork.getUserKey()
                result = with(DataStoreNetwork) { response.response.resultApi() }
                if (result.isSuccess) {
                    response.response.data?.let {
                        // Each response key is copied as a string. If reading one entry throws,
                        // runCatching drops only that entry and the loop continues.
                        it.keys().forEach { key ->
                            runCatching {
                                data[key] = it.optString(key) ?: ""
                            }
                        }
                    }
                }
            }

            withContext(Dispatchers.Main) {
                listener.onDataStoreMyData(result, data)
                LoggerImpl.d(result.toString())
            }
        }
    }

    fun getUsersData(key: String?, listener: DataStore.DataStoreUsersDataListener) {
        LoggerImpl.i("[DataStore] getUsersData")
        scope.launch {
            var result = checkParams("getUsersData")
            val data = mutableMapOf<Long, String?>()

            if (key.isNullOrBlank()) {
                result = ResultAPI(ResultAPI.INVALID_PARAM,
                    ResultAPI.Code.DataStoreInvalidParam,
                    "key is empty.")
            }

            if (result.isSuccess && !key.isNullOrBlank()) {
                key.let {
                    val response = DataStoreNetwork.getDataKey(it)
                    result = with(DataStoreNetwork) { response.response.resultApi() }
                    if (result.isSuccess) {
                        response.response.data?.let {
                            it.keys().forEach { key ->
                                // Keys that are not numeric user ids are skipped
                                runCatching {
                                    // For example, "1024" becomes 1024L, while "abc" throws
                                    // NumberFormatException, which runCatching swallows. "07" and
                                    // "7" both become 7L, so the key read later overwrites the
                                    // earlier one.
                                    data[key.toLong()] = it.optString(key) ?: ""
                                }
                            }
                        }
                    }
                }
            }

            withContext(Dispatchers.Main) {
                // The listener gets back the caller's original, possibly null, key rather than a
                // cleaned-up value.
                listener.onDataStoreUsersData(result, key, data)
                LoggerImpl.d(result.toString())
            }
        }
    }

    fun set(data: Map<String, String>, listener: DataStore.DataStoreSetListener) {
        LoggerImpl.i("[DataStore] set(data)")
        scope.launch {
            var result = checkParams("set(data)")

            if (result.isSuccess) {
                // The whole map goes out in one insert request, and the listener receives only the
                // converted result.
                result = DataStoreNetwork.insert(data).response.let { with(DataStoreNetwork) { it.resultApi() } }
            }

            withContext(Dispatchers.Main) {
                listener.onDataStoreSet(result)
                LoggerImpl.d(result.toString())
            }
        }
    }

    /**
     * Unlike the other calls, a blank key is rejected straight away on the calling thread, without
     * checkParams, the IO scope or a switch to the main thread. A null value is stored as an empty
     * string through the map overload.
     */
    fun set(key: String?, value: String?, listener: DataStore.DataStoreSetListener) {
        LoggerImpl.i("[DataStore] set(key)")
        if (key.isNullOrBlank()) {
            val result = ResultAPI(ResultAPI.INVALID_PARAM,
                ResultAPI.Code.DataStoreInvalidParam,
                "key is empty.")
            listener.onDataStoreSet(result)
            LoggerImpl.d(result.toString())
            return
        }
        set(mapOf(key to (value ?: "")), listener)
    }

    /**
     * The checks run in a fixed order and the first failure is returned. An account counts as
     * signed in if either vid or uid is non-blank. Because the feature flag is checked before the
     * key, a disabled store reports DataStoreDisabled even when no key is configured.
     */
    suspend fun checkParams(tag: String): ResultAPI {
        LoggerImpl.i("[DataStore] checkParams: $tag")
        if (!HiveLifecycle.isSdkSetup()) {
            return ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.DataStoreNotInitialized)
        }
        val account = HiveLifecycle.account
        if (account.vid.isNullOrBlank() && account.uid.isNullOrBlank()) {
            return ResultAPI(ResultAPI.INVALID_SESSION, ResultAPI.Code.DataStoreNeedSignIn)
        }
        if (!isDataStoreEnable()) {
            return ResultAPI(ResultAPI.DEVELOPER_ERROR, ResultAPI.Code.DataStoreDisabled)
        }
        if (getPublicKey().isBlank()) {
            return ResultAPI(ResultAPI.DEVELOPER_ERROR, ResultAPI.Code.DataStoreNotExistPublicKey)
        }
        return ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success)
    }

    // The "data_store" metadata flag enables the feature when it is "TRUE", "true" or "1"
    private suspend fun isDataStoreEnable(): Boolean {
        // Turns the metadata callback into a suspending call. It resumes only while the coroutine
        // is still active, so a callback that arrives after cancellation is ignored. Only the data
        // string is examined, not the callback's result.
        return suspendCancellableCoroutine { cont ->
            ConfigurationImpl.getMetaData(
                "data_store",
                false,
                object : Configuration.GetMetaDataListener {
                    override fun onGetMetaData(result: ResultAPI, data: String) {
                        if (cont.isActive) {
                            cont.resume(data.let { it == "TRUE" || it == "true" || it == "1" }) { }
                        }
                    }
                }
            )
        }
    }

    internal suspend fun getPublicKey(): String {
        // Returns the raw metadata string unchanged. checkParams treats a blank value as a missing
        // public key.
        return suspendCancellableCoroutine { cont ->
            ConfigurationImpl.getMetaData(
                "data_store_key",
                false,
                object : Configuration.GetMetaDataListener {
                    override fun onGetMetaData(result: ResultAPI, data: String) {
                        if (cont.isActive) {
                            cont.resume(data) { }
                        }
                    }
                }
            )
        }
    }
}
