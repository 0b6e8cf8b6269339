package com.galvivo.iapv4.lebi

import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.Network
import com.prilerex.hivecore.Request
import com.prilerex.hiveprotocol.UrlManager
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.standalone.HiveLifecycle
import org.json.JSONArray
import org.json.JSONObject

/**
 * Client of the Lebi server. Every call posts a JSON body naming its "api" together with the app
 * and the signed-in account, on a background thread, and reads an answer of the form
 * {"result": 0, "message": "...", "data": ...}, where result 0 is success. Callbacks run on that
 * background thread.
 */
class LebiStoreHelper {

    /**
     * The Lebi charge page, opened with the account's session in the web view.
     */
    val chargeUrl: String
        get() = UrlManager.LebiWeb.charge

    /**
     * Lists the Lebi store items; data is an array of items.
     */
    fun initialize(callback: (ResultAPI, LebiStoreItemList?) -> Unit) {
        request("initialize", UrlManager.LebiApiV2.initialize, JSONObject(),
            ResultAPI.Code.IAPLebiInitializeNetworkError) { result, data ->
            if (result.isFailure) {
                callback(result, null)
                return@request
            }
            val itemList = runCatching { LebiStoreItemList((data as JSONArray).toString()) }.getOrElse {
                callback(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPLebiInitializeJsonException,
                    "[HiveIAP] LebiStore initialize invalid item list: $it"), null)
                return@request
            }
            callback(result, itemList)
        }
    }

    /**
     * Fetches the URL parts the Lebi web pages must not open; data is an array of strings. A failed
     * request gives an empty list.
     */
    fun requestBlackListScheme(callback: (ArrayList<String>) -> Unit) {
        request("blacklist", UrlManager.LebiApiV2.initialize, JSONObject(),
            ResultAPI.Code.IAPLebiInternalRequestException) { result, data ->
            val list = ArrayList<String>()
            if (result.isSuccess && data is JSONArray) {
                for (i in 0 until data.length()) {
                    list.add(data.optString(i))
                }
            }
            callback(list)
        }
    }

    /**
     * Buys one item with the account's Lebi; data is the purchase (uid, vid, tradeno, billitemid).
     * The callback gets back pid, marketPid and additionalInfo as given.
     */
    fun purchase(
        pid: String,
        marketPid: String,
        additionalInfo: String?,
        callback: (ResultAPI, String, String, String?, LebiStorePurchaseInfo?) -> Unit
    ) {
        val params = JSONObject().apply {
            put("pid", pid)
            put("billitemid", marketPid)
            put("additionalinfo", additionalInfo ?: "")
        }
        request("purchase", UrlManager.LebiApiV2.purchase, params,
            ResultAPI.Code.IAPLebiPurchaseNetworkError) { result, data ->
            if (result.isFailure) {
                callback(result, pid, marketPid, additionalInfo, null)
                return@request
            }
            val purchaseInfo = runCatching { LebiStorePurchaseInfo((data as JSONObject).toString()) }.getOrElse {
                callback(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPLebiPurchaseJsonException,
                    "[HiveIAP] LebiStore purchase invalid purchase data: $it"), pid, marketPid, additionalInfo, null)
                return@request
            }
            callback(result, pid, marketPid, additionalInfo, purchaseInfo)
        }
    }

    /**
     * Reads the account's Lebi balance; data is {"total", "real", "bonus"}.
     */
    fun balance(callback: (ResultAPI, LebiStoreBalance?) -> Unit) {
        request("balance", UrlManager.LebiApiV2.balance, JSONObject(),
            ResultAPI.Code.IAPLebiBalanceNetworkError) { result, data ->
            if (result.isFailure) {
                callback(result, null)
                return@request
            }
            val balance = runCatching { LebiStoreBalance((data as JSONObject).toString()) }.getOrElse {
                callback(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPLebiBalanceParamJsonException,
                    "[HiveIAP] LebiStore balance invalid data: $it"), null)
                return@request
            }
            callback(result, balance)
        }
    }

    /**
     * A failed transport gives NETWORK with networkErrorCode, an unreadable answer or a nonzero
     * result gives RESPONSE_FAIL with networkErrorCode; data is the answer's "data" value.
     */
    private fun request(
        api: String,
        url: String,
        params: JSONObject,
        networkErrorCode: ResultAPI.Code,
        callback: (ResultAPI, Any?) -> Unit
    ) {
        Thread {
            val account = HiveLifecycle.account
            val body = params.apply {
                put("api", api)
                put("appid", Configuration.appId)
                put("did", account.did ?: "")
                put("uid", account.uid ?: "")
                put("vid", account.vid ?: "")
                put("vid_type", account.vidType ?: "")
                put("sessionkey", account.uidSession ?: "")
            }
            val response = try {
                Network.sync(Request(url = url, contentType = Request.ContentType.JSON, body = body.toString().toByteArray()))
            } catch (e: Exception) {
                LoggerImpl.w("[HiveIAP] LebiStore $api request exception: $e")
                callback(ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPLebiPostException, "[HiveIAP] LebiStore $api: $e"), null)
                return@Thread
            }
            if (response.isFailure()) {
                callback(ResultAPI(ResultAPI.NETWORK, networkErrorCode, "[HiveIAP] LebiStore $api network error: ${response.result}"), null)
                return@Thread
            }
            val answer = runCatching { JSONObject(String(response.content ?: ByteArray(0), Charsets.UTF_8)) }.getOrNull()
            val resultCode = answer?.optInt("result", -1) ?: -1
            if (answer == null || resultCode != 0) {
                callback(ResultAPI(ResultAPI.RESPONSE_FAIL, networkErrorCode,
                    "[HiveIAP] LebiStore $api failed: $resultCode ${answer?.optString("message") ?: ""}"), null)
                return@Thread
            }
            callback(ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, answer.optString("message")), answer.opt("data"))
        }.start()
    }
}
