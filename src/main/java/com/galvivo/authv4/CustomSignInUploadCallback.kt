/*
 * Runs after the profile upload in custom sign-in: it logs the upload result under the provider id
 * and finishes sign-in with the earlier sign-in result, so the upload outcome does not change what
 * the listener receives.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.profileapi.Upload
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

internal class CustomSignInUploadCallback(
    private val idpId: String,
    private val resultApi: ResultAPI,
    private val playerInfo: AuthV4.PlayerInfo,
    private val fApiName: String,
    private val listener: AuthV4.AuthV4SignInListener
) : (ResultAPI, Upload) -> Unit {
    override fun invoke(uploadResultApi: ResultAPI, upload: Upload) {
        LoggerImpl.d("[$idpId] uploadProfile: $uploadResultApi")
        AuthV4Impl.onSignInFinish(resultApi, playerInfo, fApiName, listener)
    }
}
