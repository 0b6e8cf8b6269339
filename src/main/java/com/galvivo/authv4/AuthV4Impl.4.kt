package com.galvivo.authv4

import android.os.Handler
import android.os.Looper
import com.prilerex.hiveprotocol.authv4.Idp
import com.prilerex.hiveprotocol.provision.AddDownload
import com.prilerex.hiveprotocol.provision.GetAgreement
import com.prilerex.hiveprotocol.provision.Integration
import com.prilerex.hiveprotocol.provision.MetadataInitInteraction
import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.base.Property
import com.galvivo.promotion.PromotionImpl
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.HiveUiActivity
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject
import kotlin.coroutines.resume

/**
 * This holds setup and sign-in state for the whole process: the IdP list, the Google provider flag
 * and the current player info.
 */
internal object AuthV4Impl {

    private var idpList: ArrayList<AuthV4.ProviderType> = ArrayList()
    private var hasGoogleProvider: Boolean = false
    private var playerInfo: AuthV4.PlayerInfo? = null
    /**
     * The maintenance runnables are posted here so that their UI starts on the main thread.
     */
    private val mainLooperHandler = Handler(Looper.getMainLooper())

    //
    // Setup
    //

    internal fun processAgreement(response: GetAgreement.GetAgreementResponse, cont: CancellableContinuation<Boolean>) {
        LoggerImpl.i(AuthV4.TAG, "[Setup. process Agreement]")

        // funnels
        AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.NOTICE_POPUP)

        val metaCheck = Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_AGREED_DATA)
        val alert = Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_AGREED_EVER) ?: "false"
        val visited = metaCheck?.isNotBlank() == true
        alert.toBoolean()

        if (response.isSuccess) {
            val responseAgreementList = mutableListOf<Agreement>()
            response.agreementJSONArray?.let {
                if (it.length() > 0) {
                    for (i in 0 until it.length()) {
                        var item: JSONObject? = null
                        item = it.optJSONObject(i)

                        if (item != null) {
                            try {
                                val show = item.optBoolean("show")
                                // An unrecognised or missing view_mode falls back to OPTION
                                // instead of dropping the item.
                                val viewMode: Agreement.ViewMode = Agreement.ViewMode.getViewMode(item.optString("view_mode")) ?: Agreement.ViewMode.OPTION
                                var type: String? = null
                                //  - type - required
                                type = item.optString("type")
                                // optString yields "" for a missing key, so a missing type ends up
                                // here. The exception is caught below, which skips only this item
                                // and keeps the rest of the list.
                                if (type.isNullOrBlank()) {
                                    throw Exception("invalid agreement type: $type")
                                }

                                var url = item.optString("url")
                                var group_code = item.optString("group_code")
                                // The version is -1 when the key is absent or not numeric.
                                var version = item.optInt("version", -1)
                                var reviewUrl: String? = null
                                reviewUrl = item.optString("review_url")

                                var scheme: String? = null
                                scheme = item.optString("scheme")

                                responseAgreementList.add(
                                    Agreement(
                                        userNo = "",
                                        country = response.hiveCountry,
                                        show = show,
                                        viewMode = viewMode,
                                        type = type,
                                        url = url,
                                        groupCode = group_code,
                                        version = version,
                                        reviewUrl = reviewUrl,
                                        scheme = scheme
                                    )
                                )

                            } catch (e: Exception) {
                                LoggerImpl.w("ResponseProvisionGetAgreement agreement data exception: $e")
                            }
                        }
                    }
                }
            }

            var agreementListForShow = mutableListOf<Agreement>()
            if (responseAgreementList.isNotEmpty()) {
                responseAgreementList.forEach {
                    // An item is shown when its show flag is set and it has a non-blank url, or
                    // when it has any non-blank scheme, whatever its flag says. For example,
                    // show=false with scheme "x" is kept, but show=true with a blank url and a
                    // blank scheme is dropped.
                    if ((it.show && !it.url.isNullOrBlank()) || !it.scheme.isNullOrBlank()) {
                        agreementListForShow.add(it)
                    }
                }
            }

            if (responseAgreementList.isNotEmpty() && agreementListForShow.isNotEmpty()) {
                HiveUiActivity.launch(HiveActivity.getRecentActivity(), object : HiveUiActivity.Entry {
                    override fun onResume(activity: HiveActivity) {
                        AgreementActivity.launch(
                            activity,
                            AgreementActivity.CpiLaunchParams(agreementListForShow),
                            object : AgreementActivity.Callback {
                                override fun onFinish(result: ResultAPI) {
                                    LoggerImpl.i(AuthV4.TAG, "[agreement] result : ${result}")
                                    // The success flag of the agreement screen's result becomes
                                    // the value of the suspended setup step.
                                    cont.resume(result.isSuccess)
                                }
                            })
                    }

                    override fun onPause(activity: HiveActivity) {

                    }
                })
                // Return here so onAgreementNotShowFinish does not resume the same continuation a
                // second time.
                return
            }
        }

        // Reached when the response failed, no item parsed, or no item passed the show filter.
        onAgreementNotShowFinish(cont)
    }

    internal suspend fun processAgreementWithMaintenance(responseTriple : Triple<ResultAPI, GetAgreement, ArrayList<AuthV4.AuthV4MaintenanceInfo>>) = suspendCancellableCoroutine<Boolean> { cont ->
        LoggerImpl.i(AuthV4.TAG, "[Setup. process agreement maintenance]")

        val resultAPI = responseTriple.first
        val q = responseTriple.second
        val response = q.response
        val maintenanceList = responseTriple.third

        // The review url is persisted before the success check, so it is kept even when the
        // agreement request failed.
        if (response.reviewUrl.isNotBlank()) {
            Property.INSTANCE.setValue(AuthV4Keys.AGREEMENT_REVIEW_URL, response.reviewUrl)
            Property.INSTANCE.writeProperties()
        }

        // Maintenance notices come first. The agreement flow then runs from the final runnable of
        // the maintenance chain, on the main looper.
        if (response.isSuccess && maintenanceList.isNotEmpty()) {

            val runnable = ProcessAgreementWithMaintenanceCallback(response = response, cont = cont)

            val r = createMaintenanceRunnable(
                    depthLevel = 0,
                    allMaintenanceList = maintenanceList,
                    runnable = runnable
            )

            mainLooperHandler.post(r)
        } else {
            processAgreement(response, cont)
        }
    }

    /**
     * This variant asks the server through the provider adapter. The authKey overload below does
     * the same check keyed by an auth key.
     */
    private fun processGamerId(provider: AuthV4ProviderAdapter, fApiName: String, listener: AuthV4.AuthV4SignInListener) {
        LoggerImpl.i(AuthV4.TAG, "processGamerId()")

        AuthV4Network.isGamerId(provider,
                ProcessGamerIdCallback(
                        provider = provider,
                        fApiName = fApiName,
                        listener = listener
                )
        )
    }

    private fun processGamerId(authKey: String, fApiName: String, listener: AuthV4.AuthV4SignInListener) {
        LoggerImpl.i(AuthV4.TAG, "processGamerId()")

        AuthV4Network.isGamerId(authKey,
                ProcessGamerIdAuthKeyCallback(
                        authKey = authKey,
                        fApiName = fApiName,
                        listener = listener
                )
        )
    }

    /**
     * idpList is replaced only on success, so a failed request keeps the previous list.
     * hasGoogleProvider is cleared here and set again in processSignInType.
     */
    internal fun processGetIDPList(responseTriple: Triple<ResultAPI, Idp, ArrayList<AuthV4.ProviderType>>) {
        LoggerImpl.i(AuthV4.TAG, "[Setup. request Get IDP List]")
        val resultAPI = responseTriple.first
        var q = responseTriple.second
        val pidList: ArrayList<AuthV4.ProviderType> = responseTriple.third

        hasGoogleProvider = false
        if (resultAPI.isSuccess) {
            idpList = pidList
        }
    }

    internal suspend fun processProvisionBlockedCountry(
        responseTriple : Triple<ResultAPI, MetadataInitInteraction, ArrayList<AuthV4.AuthV4MaintenanceInfo>>)
            = suspendCancellableCoroutine<Boolean> { cont ->
        val resultAPI = responseTriple.first
        val q = responseTriple.second
        val response = q.response
        val maintenanceList = responseTriple.third

        if (resultAPI.isSuccess) {
            LoggerImpl.i(AuthV4.TAG, "[Setup. ProvisionBlockedCountry] success")
            // maintenance

            if (maintenanceList.isNotEmpty()) {
                val r = createMaintenanceRunnable(
                        depthLevel = 0,
                        allMaintenanceList = maintenanceList,
                        runnable = ProcessProvisionBlockedCountryCallback(cont)
                )

                mainLooperHandler.post(r)
            } else {
                // The isActive guards keep a cancelled coroutine from being resumed; resuming a
                // continuation twice throws.
                if (cont.isActive) cont.resume(true)
            }

        } else {
            LoggerImpl.wL(AuthV4.TAG, "[Setup. ProvisionBlockedCountry] request failed : $response")
            LoggerImpl.wR(AuthV4.TAG, "[Setup. ProvisionBlockedCountry] request failed")

            // The failure is reported through onSetupFail before the step resolves to false.
            onSetupFail(resultAPI)

            if (cont.isActive) cont.resume(false)
        }
    }

    internal fun processProvisionIntegration(responseTriple: Triple<ResultAPI, Integration, ArrayList<AuthV4.AuthV4MaintenanceInfo>>) {
        LoggerImpl.i(AuthV4.TAG, "[Setup. request Provision Integration]")
        val resultAPI = responseTriple.first
        val q = responseTriple.second
        val response = q.response

        if (resultAPI.isSuccess) {
            // The DID is stored only when non-blank, so an empty value never overwrites a stored
            // one.
            if (!response.did.isNullOrBlank()) {
                Property.INSTANCE.setValue(AuthV4Keys.DID, response.did)
            }

            // This resets the saved download check to false, which lets requestProvisionDownload
            // send the download report again.
            AuthV4Verifier.saveCheckDownloadResult(false)
            Property.INSTANCE.setValue(AuthV4Keys.AGREEMENT_IS_SENT_BEFORE_LOGIN, "true")
            Property.INSTANCE.writeProperties()
        }
    }

    internal suspend fun processProvisionIntegrationMaintenance(
        responseTriple: Triple<ResultAPI, Integration, ArrayList<AuthV4.AuthV4MaintenanceInfo>>)
            = suspendCancellableCoroutine<Boolean> { cont ->
        LoggerImpl.i(AuthV4.TAG, "[Setup. Provision Integration Maintenance]")

        val resultAPI = responseTriple.first
        val maintenanceList = responseTriple.third

        if (resultAPI.isFailure) {
            onSetupFail(resultAPI)

            if (cont.isActive) cont.resume(false)
        } else {
            // maintenance

            if (maintenanceList.isNotEmpty()) {
                val r = createMaintenanceRunnable(
                        depthLevel = 0,
                        allMaintenanceList = maintenanceList,
                        runnable = ProcessProvisionIntegrationMaintenanceCallback(cont)
                )

                mainLooperHandler.post(r)
            } else {
                if (cont.isActive) cont.resume(true)
            }
        }
    }

    /**
     * The later checks overwrite resultAPI. If the DID is blank and no IdP is available either,
     * the IdP error is the one reported.
     */
    internal fun processSignInType() {
        LoggerImpl.i(AuthV4.TAG, "[Setup. processSignInType]")

        var resultAPI = ResultAPI()

        val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
        if (did.isNullOrBlank()) {
            resultAPI = ResultAPI(
                module = ResultAPI.NETWORK,
                resultCode = ResultAPI.Code.AuthV4InvalidParamDid,
                message = "did is null"
            )
        }

        val serializedPlayerInfo = Property.INSTANCE.getValue(AuthV4Keys.PLAYER_INFO_SERIALIZE)
        val cachedPlayerInfo = AuthV4.PlayerInfo.deserialize(serializedPlayerInfo)
        // Auto sign-in depends only on whether the cached player info deserializes. An unreadable
        // cache is cleared so it is not tried again.
        val isAutoSignIn = cachedPlayerInfo != null
        if (!isAutoSignIn) {
            Property.INSTANCE.setValue(AuthV4Keys.PLAYER_INFO_SERIALIZE, "")
            Property.INSTANCE.writeProperties()
        }

        // An empty IdP list is an error only when there is no cached player to sign in
        // automatically.
        if (!isAutoSignIn && idpList.isEmpty()) {
            resultAPI = ResultAPI(
                module = ResultAPI.RESPONSE_FAIL,
                resultCode = ResultAPI.Code.AuthV4InvalidResponseData
            )
        }

        // This is computed from whatever idpList holds, including a list kept from an earlier
        // successful request.
        hasGoogleProvider = idpList.contains(AuthV4.ProviderType.GOOGLE)

        onSetupFinish(resultAPI, isAutoSignIn, did, idpList, cachedPlayerInfo)
    }

    internal fun requestPromotionDownloadInfo() {
        LoggerImpl.i(AuthV4.TAG, "[Setup. request promotion download info, for CPI")
        PromotionImpl.requestDownloadInfo("v4")
    }

    /**
     * The request is sent only when checkDownload(true) allows it. Only a successful response
     * saves true, so a failed report is tried again on a later setup.
     */
    internal suspend fun requestProvisionDownload() {
        LoggerImpl.i(AuthV4.TAG, "[Setup. requestProvisionDownload]")
        if (AuthV4Verifier.checkDownload(true)) {
            val requestCreator = AuthV4Network.Provision.addDownload()
            val q = requestCreator.request() as AddDownload
            val response = q.response

            if (response.isSuccess) {
                AuthV4Verifier.saveCheckDownloadResult(true)
            }
        }
    }

    //
    // Callback
    //

    private class ProcessAgreementWithMaintenanceCallback(private val response: GetAgreement.GetAgreementResponse, private val cont: CancellableContinuation<Boolean>) : Runnable {
        override fun run() {
            AuthV4Impl.processAgreement(response, cont)
        }
    }

    /**
     * For a new gamer id the profile is created first. The listener gets the result of that
     * creation call, while signInOnAuthEntry is given a success result.
     */
    private class ProcessGamerIdCallback(private val provider: AuthV4ProviderAdapter, private val fApiName: String, private val listener: AuthV4.AuthV4SignInListener) : AuthV4Runnable {

        override fun run(resultAPI: ResultAPI, s: AuthV4.GamerId) {
            if (resultAPI.isSuccess) {
                if (s.isNew) {
                    provider.createUserProfile(s.providerInfo, object : AuthV4.AuthV4SignInListener {
                        override fun onAuthV4SignIn(result: ResultAPI?, providerInfo: AuthV4.ProviderInfo?) {
                            AuthV4Impl.signInOnAuthEntry(ResultAPI(module = ResultAPI.SUCCESS), providerInfo)
                            AuthV4Impl.signInCallback0(fApiName, listener, result, providerInfo)
                        }
                    })
                } else {
                    AuthV4Impl.signInOnAuthEntry(ResultAPI(module = ResultAPI.SUCCESS), s.providerInfo)
                    AuthV4Impl.signInCallback0(fApiName, listener, resultAPI, s.providerInfo)
                }

            } else {
                // On failure both the entry hook and the listener receive the same failed result
                // with no provider info.
                AuthV4Impl.signInOnAuthEntry(resultAPI, null)
                AuthV4Impl.signInCallback0(fApiName, listener, resultAPI, null)
            }
        }
    }

    /**
     * This mirrors ProcessGamerIdCallback, but creates the profile from the auth key instead of
     * through a provider adapter.
     */
    private class ProcessGamerIdAuthKeyCallback(private val authKey: String, private val fApiName: String, private val listener: AuthV4.AuthV4SignInListener) : AuthV4Runnable {

        override fun run(resultAPI: ResultAPI, s: AuthV4.GamerId) {
            if (resultAPI.isSuccess) {
                if (s.isNew) {
                    AuthV4Network.createUserProfileFromAuthKey(authKey) { result, providerInfo ->
                        AuthV4Impl.signInOnAuthEntry(ResultAPI(module = ResultAPI.SUCCESS), providerInfo)
                        AuthV4Impl.signInCallback0(fApiName, listener, result, providerInfo)
                    }
                } else {
                    AuthV4Impl.signInOnAuthEntry(ResultAPI(module = ResultAPI.SUCCESS), s.providerInfo)
                    AuthV4Impl.signInCallback0(fApiName, listener, resultAPI, s.providerInfo)
                }

            } else {
                AuthV4Impl.signInOnAuthEntry(resultAPI, null)
                AuthV4Impl.signInCallback0(fApiName, listener, resultAPI, null)
            }
        }
    }

    /**
     * This runs as the last step of the maintenance chain, so setup continues with true only after
     * the notices are done.
     */
    private class ProcessProvisionBlockedCountryCallback(private val cont: CancellableContinuation<Boolean>) : Runnable {
        override fun run() {
            if (cont.isActive) cont.resume(true)
        }
    }

    /**
     * This runs as the last step of the maintenance chain for the integration step.
     */
    private class ProcessProvisionIntegrationMaintenanceCallback(private val cont: CancellableContinuation<Boolean>) : Runnable {
        override fun run() {
            if (cont.isActive) cont.resume(true)
        }
    }

    /**
     * Each resolveConflictCallback variant logs the API callback and then forwards the result
     * unchanged to the listener.
     */
    private fun resolveConflictCallback16(fApiName: String, result: ResultAPI, listener: AuthV4.AuthV4ResolveConflictListener) {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
        listener.onAuthV4ResolveConflict(result)
    }

    private fun resolveConflictCallback17(fApiName: String, result: ResultAPI, listener: AuthV4.AuthV4ResolveConflictListener) {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
        listener.onAuthV4ResolveConflict(result)
    }

    private fun resolveConflictCallback18(fApiName: String, result: ResultAPI, listener: AuthV4.AuthV4ResolveConflictListener) {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
        listener.onAuthV4ResolveConflict(result)
    }

    private fun resolveConflictCallback19(fApiName: String, result: ResultAPI, listener: AuthV4.AuthV4ResolveConflictListener) {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
        listener.onAuthV4ResolveConflict(result)
    }

    private fun resolveConflictCallback20(fApiName: String, result: ResultAPI, listener: AuthV4.AuthV4ResolveConflictListener) {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
        listener.onAuthV4ResolveConflict(result)
    }

    private fun resolveConflictCallback21(fApiName: String, result: ResultAPI, listener: AuthV4.AuthV4ResolveConflictListener) {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
        listener.onAuthV4ResolveConflict(result)
    }

    /**
     * Every change of playerInfo is pushed to HiveLifecycle at once, so the lifecycle account
     * follows the current sign-in state.
     */
    internal fun setPlayerInfo(value: AuthV4.PlayerInfo?) {
        playerInfo = value
        HiveLifecycle.setAccount(getAccountV4())
    }

    /**
     * Each showAdultConfirmCallback variant logs the result and then forwards it unchanged.
     */
    private fun showAdultConfirmCallback39(fApiName: String, result: ResultAPI, listener: AuthV4.AuthV4AdultConfirmListener) {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
        listener.onAuthV4AdultConfirm(result)
    }

    private fun showAdultConfirmCallback40(fApiName: String, result: ResultAPI, listener: AuthV4.AuthV4AdultConfirmListener) {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
        listener.onAuthV4AdultConfirm(result)
    }

    private fun showAdultConfirmCallback41(fApiName: String, result: ResultAPI, listener: AuthV4.AuthV4AdultConfirmListener) {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
        listener.onAuthV4AdultConfirm(result)
    }

    private fun showChatbotInquiryCallback36(fApiName: String, result: ResultAPI, listener: AuthV4.AuthV4ShowChatbotInquiryListener) {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
        listener.onAuthV4ShowChatbotInquiry(result)
    }

    private fun showInquiryCallback29(fApiName: String, result: ResultAPI, listener: AuthV4.AuthV4ShowInquiryListener) {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
        listener.onAuthV4ShowInquiry(result)
    }

    private fun showMyInquiryCallback31(fApiName: String, result: ResultAPI, listener: AuthV4.AuthV4ShowMyInquiryListener) {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
        listener.onAuthV4ShowMyInquiry(result)
    }

    /**
     * This always answers with a fixed INVALID_SESSION result for a provider that does not support
     * my-inquiry, without calling any provider.
     */
    private fun showMyInquiryNestedCallback33(fApiName: String, listener: AuthV4.AuthV4ShowMyInquiryListener) {
        val resultAPI = ResultAPI(module = ResultAPI.INVALID_SESSION, resultCode = ResultAPI.Code.AuthV4ProviderNotSupportedMyInquiry)
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, resultAPI.toString())
        listener.onAuthV4ShowMyInquiry(resultAPI)
    }

    private fun showProfileCallback25(fApiName: String, result: ResultAPI, listener: AuthV4.AuthV4ShowProfileListener) {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
        listener.onAuthV4ShowProfile(result)
    }

    private fun showProfileCallback26(fApiName: String, result: ResultAPI, listener: AuthV4.AuthV4ShowProfileListener) {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
        listener.onAuthV4ShowProfile(result)
    }

    /**
     * This reports that sign-in is needed, without opening any profile UI.
     */
    private fun showProfileCallback27(fApiName: String, listener: AuthV4.AuthV4ShowProfileListener) {
        LoggerImpl.w(AuthV4.TAG, "[showConflictSelection] Need sign in first.")
        val resultAPI = ResultAPI(
            module = ResultAPI.INVALID_SESSION,
            resultCode = ResultAPI.Code.AuthV4NeedSignIn,
            message = "[showConflictSelection] Need sign in first."
        )
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, resultAPI.toString())
        listener.onAuthV4ShowProfile(resultAPI)
    }

}
