/*
 * Wraps a caller's setup listener so that every result first clears AuthV4Impl's in-progress flag,
 * then is logged under apiName and forwarded on the main looper; a null listener still gets the
 * log.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

class SetupResultForwarder(
    private val apiName: String,
    private val setupListener: AuthV4.AuthV4SetupListener?,
) : AuthV4.AuthV4SetupListener {
    // Clears the in-progress flag and delivers the result on the main thread.
    override fun onAuthV4Setup(
        result: ResultAPI,
        isAutoSignIn: Boolean,
        did: String?,
        providerTypeList: ArrayList<AuthV4.ProviderType>?,
    ) {
        // The flag is reset on the calling thread straight away, so it is already false before the
        // posted log and callback run.
        AuthV4Impl.isInProgressSetup = false
        AuthV4Impl.mainLooperHandler.post {
            LoggerImpl.apiCallbackLog(AuthV4.TAG, apiName, result.toString())
            setupListener?.onAuthV4Setup(result, isAutoSignIn, did, providerTypeList)
        }
    }
}
