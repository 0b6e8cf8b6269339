/*
 * Sends data-store requests for the current account and turns their responses into ResultAPI
 * values. Every request first goes through setBasePostBody, which attaches the public key plus
 * player, app, device and token parameters. Call-specific parameters are added after that, and
 * then request() is awaited. insert packs its whole map into one JSON data parameter, and
 * resultApi maps the response codes to result codes.
 */
package com.galvivo.datastore

import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.putCheck
import com.prilerex.hiveprotocol.Protocol
import com.prilerex.hiveprotocol.datastore.DataStore
import com.prilerex.hiveprotocol.datastore.Get
import com.prilerex.hiveprotocol.datastore.GetDataKey
import com.prilerex.hiveprotocol.datastore.GetUserKey
import com.prilerex.hiveprotocol.datastore.Insert
import com.galvivo.ResultAPI
import com.galvivo.standalone.HiveLifecycle

import org.json.JSONObject

internal object DataStoreNetwork {
    private suspend fun <T : DataStore> Protocol<T>.setBasePostBody(): Protocol<T> {
        protocol.publicKey = DataStoreImpl.getPublicKey()

        val account = HiveLifecycle.account
        // A null or empty vid falls back to uid.
        setParam(HiveKeys.KEY_player_id, account.vid?.takeIf { it.isNotEmpty() } ?: account.uid)
        setParam(HiveKeys.KEY_vid_type, account.vidType)
        setParam(HiveKeys.KEY_app_id, Configuration.appId)
        setParam(HiveKeys.KEY_did, account.did)
        // Likewise, a null or empty access token falls back to the uid session.
        setParam(HiveKeys.KEY_token, account.accessToken?.takeIf { it.isNotEmpty() } ?: account.uidSession)
        return this
    }

    suspend fun get(key: String) = Protocol<Get>().setBasePostBody().run {
        setParam(HiveKeys.KEY_data_key, key)
        request()
    }

    suspend fun getDataKey(name: String) = Protocol<GetDataKey>().setBasePostBody().run {
        setParam(HiveKeys.KEY_data_key, name)
        request()
    }

    suspend fun getUserKey() = Protocol<GetUserKey>().setBasePostBody().run {
        request()
    }

    suspend fun insert(keyAndValues: Map<String, String>): Insert {
        val data = JSONObject()

        keyAndValues.forEach { data.putCheck(it.key, it.value) }

        return Protocol<Insert>().setBasePostBody().run {
            setParam(HiveKeys.KEY_data, data)
            request()
        }
    }

    fun DataStore.DataStoreResponse.resultApi(): ResultAPI {
        // A failed response with HTTP 200 is sorted by msgCode: msgCode 0 still counts as success
        // and 11 gives DataStoreNotExistKey. Any other HTTP status prefixes the message, so 500
        // gives "(500) msg".
        return if (isSuccess()) ResultAPI()
        else if (httpStatusCode == 200) {
            when (msgCode) {
                0 -> ResultAPI()
                11 -> ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.DataStoreNotExistKey, msg)
                12 -> ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.DataStoreNotExistColumn, msg)
                else -> ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.DataStoreResponseError, msg)
            }
        } else ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.DataStoreResponseError, "($httpStatusCode) $msg")
    }
}
