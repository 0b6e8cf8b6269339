/*
 * Handles the session response that comes before the profile page for playerId opens. A failed
 * result is posted to the main looper and reported to the listener. Any other result opens the
 * profile through AuthV4Impl.internalShowProfile, using HiveActivity.recentActivity and the stored
 * localPlayerInfo. If the result succeeded with a non-blank hiveSession, both sessions are saved
 * to Property and persisted first. The GetSession argument is not read.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.membership.GetSession
import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Property

class ShowProfileCallback(
    private val fApiName: String,
    private val localPlayerInfo: AuthV4.PlayerInfo,
    private val playerId: Long,
    private val listener: AuthV4.AuthV4ShowProfileListener
) : ((ResultAPI, GetSession, String, String) -> Unit) {

    private fun notifyProfileResult(fApiName: String, result: ResultAPI, listener: AuthV4.AuthV4ShowProfileListener) {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
        listener.onAuthV4ShowProfile(result)
    }

    override fun invoke(
        resultAPI: ResultAPI,
        getSession: GetSession,
        hiveSession: String,
        memberSession: String
    ) {
        if (resultAPI.isFailure) {
            AuthV4Impl.mainLooperHandler.post({
                notifyProfileResult(fApiName, resultAPI, listener)
            })

        } else if (resultAPI.isSuccess && hiveSession.isNotBlank()) {
            // memberSession is stored even when blank, because only hiveSession is checked.
            Property.INSTANCE.setValue(AuthV4Keys.HIVE_SESSION, hiveSession)
            Property.INSTANCE.setValue(AuthV4Keys.HIVE_MEMBER_SESSION, memberSession)
            Property.INSTANCE.writeProperties()

            AuthV4Impl.internalShowProfile(
                fApiName, HiveActivity.recentActivity,
                localPlayerInfo, playerId, listener
            )

        } else {
            // A success with a blank hiveSession, or a result that is neither success nor failure,
            // still opens the profile, but nothing is saved to Property.
            AuthV4Impl.internalShowProfile(
                fApiName, HiveActivity.recentActivity,
                localPlayerInfo, playerId, listener
            )
        }
    }
}
