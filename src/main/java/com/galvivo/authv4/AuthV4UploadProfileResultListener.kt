/*
 * Ends the profile upload chain. It logs the network result tagged with the provider's IdP type
 * and hands only the ResultAPI to the caller's callback. The Upload payload is not read here.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.profileapi.Upload
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.authv4.provider.AuthV4ProviderAdapter

/**
 * プロフィールアップロードの結果
 */
class AuthV4UploadProfileResultListener(
    private val provider: AuthV4ProviderAdapter,
    private val callback: (ResultAPI) -> Unit
) : (ResultAPI, Upload) -> Unit {
    /**
     * Callback for [AuthV4Network.ProfileApi.upload]
     *
     * @param resultApi result
     * @param upload Upload data of result
     */
    override fun invoke(resultApi: ResultAPI, upload: Upload) {
        LoggerImpl.d("[${provider.idpType}] uploadProfile: $resultApi")
        // The callback runs whether or not the upload succeeded, so the caller must check the
        // result itself.
        callback(resultApi)
    }
}
