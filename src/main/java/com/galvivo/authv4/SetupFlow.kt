/*
 * Runs SDK setup as a suspending sequence, refusing to start when already initialized or when
 * another setup holds AuthV4Impl.isInProgressSetup. It parses the configuration XML, then starts
 * the permission, metadata and agreement steps concurrently but processes their results in that
 * fixed order. Each process call that returns false ends the flow early; after that, integration
 * and IdP list results are handled. Jobs that are never awaited cover version and advertising-id
 * logging, promotion info and provision download, and timings are logged with provision UI
 * handling split out.
 */
package com.galvivo.authv4

import android.util.Log
import com.prilerex.hivecore.Configuration
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.auth.AuthImpl
import com.galvivo.base.Android
import com.galvivo.configuration.ConfigurationImpl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Setup flow implementation
 *
 * @param listener the callback function to receive the result for Setup()
 */
internal suspend fun CoroutineScope.setupFlow(listener: AuthV4.AuthV4SetupListener?) {
    // Sums the time spent in the two provision-processing windows below, so it can be subtracted
    // from the total setup time.
    var getProvisionUIDiffTime = 0L
    val startTime = System.currentTimeMillis()
    if (AuthImpl.isInitialize()) {
        withContext(Dispatchers.Main) { setupAlreadyInitialized(listener) }
        return
    }
    if (AuthV4Impl.isInProgressSetup) {
        withContext(Dispatchers.Main) { reportSetupInProgress(listener) }
        return
    }
    // Set before any work starts so that a second call reaching the check above reports
    // in-progress instead of starting setup again.
    AuthV4Impl.isInProgressSetup = true
    val callerClassName = LoggerImpl.getCallMethodName(2)
    AuthV4Impl.internalAuthV4SetupListener = SetupResultForwarder(callerClassName, listener)
    launch(AuthV4Impl.defaultDispatcher) { logVersionInfo() }
    val availConfig = async(AuthV4Impl.defaultDispatcher) {
        val isOk = ConfigurationImpl.parseXmlConfigurationFile()
        if (isOk) {
            val ageGateU13 = Configuration.ageGateU13
            if (ageGateU13) {
                try {
                    LoggerImpl.i(AuthV4.TAG, "Saved AgeGateU13 : $ageGateU13")
                    ConfigurationImpl.setAgeGateU13(ageGateU13)
                } catch (ignored: Exception) {
                }
            }
        } else {
            // On a parse failure the flag is cleared so setup can be retried, and the listener
            // gets AuthV4InvalidConfigurationXml with false and null extras.
            withContext(Dispatchers.Main) {
                Log.e("Hive", "parse error - check configuration xml file")
                AuthV4Impl.isInProgressSetup = false
                listener?.onAuthV4Setup(
                    ResultAPI(
                        ResultAPI.INVALID_PARAM,
                        ResultAPI.Code.AuthV4InvalidConfigurationXml,
                        "parse error - check configuration xml file"
                    ),
                    false,
                    null,
                    null
                )
            }
        }
        isOk
    }

    val isOk = availConfig.await()
    if (!isOk) return

    launch(AuthV4Impl.defaultDispatcher) { logAdvertisingId(listener) }
    AuthV4Impl.mainLooperHandler.post {
        Android.isEmulator()
        AuthV4Impl.checkEmulator()
    }

    launch(AuthV4Impl.ioDispatcher) { runPromotionDownloadInfoRequest() }

    // These three start together but are awaited in this order, so permission checking finishes
    // before metadata is processed.
    val initPermissionDeferred = async(Dispatchers.Main) { checkPermissionFlow() }
    val requestMetaData = async(AuthV4Impl.ioDispatcher) { getMetaDataFlow() }
    val authAgreementDeferred = async(AuthV4Impl.ioDispatcher) { getAgreementFlow() }
    val getProvisionUIStartTime = System.currentTimeMillis()
    val getProvisionUiEndTime: Long

    initPermissionDeferred.await()

    val metaDataResponse = requestMetaData.await()
    if (!AuthV4Impl.processProvisionBlockedCountry(metaDataResponse)) return

    val authAgreementResponse = authAgreementDeferred.await()
    if (!AuthV4Impl.processAgreementWithMaintenance(authAgreementResponse)) return

    // For example, a start of 1000 and an end of 1400 give 400 ms of provision UI time.
    getProvisionUiEndTime = System.currentTimeMillis()
    getProvisionUIStartTime.let {
        getProvisionUiEndTime.let {
            getProvisionUIDiffTime = getProvisionUiEndTime - getProvisionUIStartTime
        }
    }

    val integrationDeferred = async(AuthV4Impl.ioDispatcher) { integrationFlow() }
    val idpDeferred = async(AuthV4Impl.ioDispatcher) { idpFlow() }

    val integration = integrationDeferred.await()
    AuthV4Impl.processProvisionIntegration(integration)

    // Not awaited: the download runs alongside the maintenance check and IdP processing.
    launch(AuthV4Impl.defaultDispatcher) { requestProvisionDownload() }

    val getProvisionUIStartTime2 = System.currentTimeMillis()
    if (!AuthV4Impl.processProvisionIntegrationMaintenance(integration)) return
    val getProvisionUiEndTime2 = System.currentTimeMillis()
    getProvisionUIStartTime2.let {
        getProvisionUiEndTime2.let {
            getProvisionUIDiffTime += getProvisionUiEndTime2 - getProvisionUIStartTime2
        }
    }
    val idp = idpDeferred.await()
    AuthV4Impl.processGetIDPList(idp)
    AuthV4Impl.processSignInType()

    val endTime = System.currentTimeMillis()
    val timeSpent = endTime - startTime
    LoggerImpl.i("Setup flow ui delayed $getProvisionUIDiffTime ms")
    // Subtracts the UI time, so a 3000 ms run with a 400 ms UI delay logs 2600 ms.
    LoggerImpl.i("Setup flow time is ${timeSpent - getProvisionUIDiffTime} ms")
    LoggerImpl.i("Setup flow full completed in $timeSpent ms")
}
