/*
 * Handles the session response that comes before the inquiry page opens. A failed result is posted
 * to the main looper and delivered to the listener through notifyInquiryResult. Otherwise a
 * non-blank hiveSession is stored in Property together with memberSession, even a blank
 * memberSession, and persisted. AuthV4Impl.internalShowInquiry then continues for any non-failure
 * result, whether or not anything was stored. The GetSession argument is not read.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.membership.GetSession
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Property

class ShowInquiryCallback(
    private val fApiName: String,
    private val listener: AuthV4.AuthV4ShowInquiryListener
) : ((ResultAPI, GetSession, String, String) -> Unit) {

    private fun notifyInquiryResult(fApiName: String, result: ResultAPI, listener: AuthV4.AuthV4ShowInquiryListener) {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
        listener.onAuthV4ShowInquiry(result)
    }

    override fun invoke(
        resultAPI: ResultAPI,
        getSession: GetSession,
        hiveSession: String,
        memberSession: String
    ) {
        if (resultAPI.isFailure) {
            AuthV4Impl.mainLooperHandler.post({
                notifyInquiryResult(fApiName, resultAPI, listener)
            })
            return
        }

        if (resultAPI.isSuccess && hiveSession.isNotBlank()) {
            Property.INSTANCE.setValue(AuthV4Keys.HIVE_SESSION, hiveSession)
            Property.INSTANCE.setValue(AuthV4Keys.HIVE_MEMBER_SESSION, memberSession)
            Property.INSTANCE.writeProperties()
        }

        AuthV4Impl.internalShowInquiry(fApiName, listener)
    }
}
