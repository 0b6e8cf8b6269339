/*
 * Handles the session response that comes before the user's own inquiry page opens. Both
 * hiveSession and memberSession must be non-blank on a successful result. In that case they are
 * stored in Property, persisted and passed on to AuthV4Impl.internalShowMyInquiry. Every other
 * case is delivered to the listener on the main looper.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.membership.GetSession
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Property

class ShowMyInquiryCallback(
    private val fApiName: String,
    private val listener: AuthV4.AuthV4ShowMyInquiryListener
) : ((ResultAPI, GetSession, String, String) -> Unit) {

    private fun notifyMyInquiryResult(fApiName: String, result: ResultAPI, listener: AuthV4.AuthV4ShowMyInquiryListener) {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
        listener.onAuthV4ShowMyInquiry(result)
    }

    override fun invoke(
        resultAPI: ResultAPI,
        getSession: GetSession,
        hiveSession: String,
        memberSession: String
    ) {
        // Unlike ShowInquiryCallback, a successful result with either session blank does not open
        // the page; that success result is reported to the listener as it is.
        if (resultAPI.isSuccess && hiveSession.isNotBlank() && memberSession.isNotBlank()) {
            Property.INSTANCE.setValue(AuthV4Keys.HIVE_SESSION, hiveSession)
            Property.INSTANCE.setValue(AuthV4Keys.HIVE_MEMBER_SESSION, memberSession)
            Property.INSTANCE.writeProperties()

            AuthV4Impl.internalShowMyInquiry(fApiName, listener)
        } else {
            AuthV4Impl.mainLooperHandler.post {
                notifyMyInquiryResult(fApiName, resultAPI, listener)
            }
        }
    }
}
