/*
 * Handles the result of a session request made before showing the chatbot inquiry. A failure is
 * logged and handed to the listener on the main looper. Any other result goes on to
 * AuthV4Impl.internalShowChatbotInquiry with the same API name, extra info and listener.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.membership.GetSession
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Property

/**
 * Handler class for processing chatbot inquiry response
 */
internal class ChatbotInquiryHandler(
    private val fApiName: String,
    private val additionalInfo: String,
    private val listener: AuthV4.AuthV4ShowChatbotInquiryListener
) : (ResultAPI, GetSession, String, String) -> Unit {

    override fun invoke(
        resultApi: ResultAPI,
        getSession: GetSession,
        hiveSession: String,
        memberSession: String
    ) {
        if (resultApi.isFailure) {
            AuthV4Impl.mainLooperHandler.post {
                LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, resultApi.toString())
                listener.onAuthV4ShowChatbotInquiry(resultApi)
            }
        } else {
            // Sessions are saved and written out only for a success with a non-blank hive session;
            // other non-failure results still open the inquiry without saving anything.
            if (resultApi.isSuccess && hiveSession.isNotBlank()) {
                Property.INSTANCE.setValue(AuthV4Keys.HIVE_SESSION, hiveSession)
                Property.INSTANCE.setValue(AuthV4Keys.HIVE_MEMBER_SESSION, memberSession)
                Property.INSTANCE.writeProperties()
            }
            AuthV4Impl.internalShowChatbotInquiry(fApiName, additionalInfo, listener)
        }
    }
}
