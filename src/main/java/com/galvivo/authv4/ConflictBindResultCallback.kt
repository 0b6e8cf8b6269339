/*
 * Completes a conflict-bind sign-in once the profile upload started by SelectConflictBindCallback
 * returns.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI

internal class ConflictBindResultCallback(
    private val resultApi: ResultAPI,
    private val playerInfo: AuthV4.PlayerInfo,
    private val fApiName: String,
    private val listener: AuthV4.AuthV4SignInListener
) : (ResultAPI) -> Unit {
    /**
     * The upload's own result is ignored; the earlier bind result is reported instead.
     */
    override fun invoke(result: ResultAPI) {
        AuthV4Impl.onSignInFinish(
            resultApi, playerInfo, fApiName, listener
        )
    }
}
