/*
 * Singleton facade over the Google game-services provider adapter, covering achievements,
 * leaderboards, player id lookup and connection state. The init block fetches the adapter once,
 * and every method then forwards to it with a safe call, so a null adapter turns each call into a
 * no-op. Most operations come in pairs: a fire-and-forget form, and a form whose listener is
 * wrapped in the adapter's own listener type and forwarded unchanged. Each method writes a call
 * log entry first and a return log entry when the forwarding call returns, not when a listener
 * fires.
 */
package com.galvivo

import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.game.provider.GameV4ProviderAdapter

object ProviderGoogle {
    val TAG = ProviderGoogle::class.java.simpleName

    /**
     * Nullable because the adapter lookup may yield null. It is also a var, so reassigning it
     * redirects every later call.
     */
    var provider: GameV4ProviderAdapter?
    interface GoogleAchievementsListener {
        fun onAchievementsResult(resultAPI: ResultAPI)
    }
    interface GoogleLeaderboardsListener {
        fun onLeaderboardsResult(resultAPI: ResultAPI)
    }
    interface GooglePlayerIdListener {
        fun onPlayerIdResult(resultAPI: ResultAPI, googlePlayerId: String, authCode: String)
    }

    /**
     * Runs on first access to ProviderGoogle, so the adapter is resolved once, for the GOOGLE
     * provider type.
     */
    init {
        provider = GameV4ProviderAdapter.getInstance(GameV4.ProviderType.GOOGLE)
    }

    fun achievementsIncrement(incrementalAchievementId: String, value: Int) {
        LoggerImpl.apiCalledLog(TAG, "incrementalAchievementId = $incrementalAchievementId, value = $value")
        provider?.achievementsIncrement(
            incrementalAchievementId,
            value
        )
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Wraps the listener so the caller's GoogleAchievementsListener type stays separate from the
     * adapter's AchievementsListener. If provider is null, the listener is never invoked.
     */
    fun achievementsIncrement(
        incrementalAchievementId: String,
        value: Int,
        listener: GoogleAchievementsListener
    ) {
        LoggerImpl.apiCalledLog(TAG, "incrementalAchievementId = $incrementalAchievementId, value = $value")
        provider?.achievementsIncrement(
            incrementalAchievementId,
            value,
            object : GameV4ProviderAdapter.AchievementsListener {
                override fun onAchievementsResult(resultAPI: ResultAPI) {
                    listener.onAchievementsResult(resultAPI)
                }
            }
        )
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Reveal and unlock below follow the same pair pattern as increment, and the one-argument
     * forms give the caller no result.
     */
    fun achievementsReveal(achievementId: String) {
        LoggerImpl.apiCalledLog(TAG, "achievementId = $achievementId")
        provider?.achievementsReveal(
            achievementId
        )
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun achievementsReveal(achievementId: String, listener: GoogleAchievementsListener) {
        LoggerImpl.apiCalledLog(TAG, "achievementId = $achievementId")
        provider?.achievementsReveal(
            achievementId,
            object : GameV4ProviderAdapter.AchievementsListener {
                override fun onAchievementsResult(resultAPI: ResultAPI) {
                    listener.onAchievementsResult(resultAPI)
                }
            }
        )
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun achievementsUnlock(achievementId: String) {
        LoggerImpl.apiCalledLog(TAG, "achievementId = $achievementId")
        provider?.achievementsUnlock(
            achievementId
        )
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun achievementsUnlock(achievementId: String, listener: GoogleAchievementsListener) {
        LoggerImpl.apiCalledLog(TAG, "achievementId = $achievementId")
        provider?.achievementsUnlock(
            achievementId,
            object : GameV4ProviderAdapter.AchievementsListener {
                override fun onAchievementsResult(resultAPI: ResultAPI) {
                    listener.onAchievementsResult(resultAPI)
                }
            }
        )
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Passes the adapter's player id and auth code to the caller as they are. With a null provider
     * no callback arrives.
     */
    fun getGooglePlayerId(listener: GooglePlayerIdListener) {
        LoggerImpl.apiCalledLog(TAG, "listener = $listener")
        provider?.getPlayerId(
            object : GameV4ProviderAdapter.PlayerIdListener{
                override fun onPlayerIdResult(
                    resultAPI: ResultAPI,
                    playerId: String,
                    authCode: String
                ) {
                    listener.onPlayerIdResult(
                        resultAPI,
                        playerId,
                        authCode
                    )
                }
            }
        )
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Defaults to false when the provider is null, so a missing adapter reads as disconnected. The
     * result is logged before it is returned.
     */
    fun isConnected() : Boolean {
        LoggerImpl.apiCalledLog(TAG, "")
        val r = provider?.isConnected() ?: false
        LoggerImpl.apiReturnLog(TAG, "isConnected : $r")
        return r
    }

    /**
     * The score is a Long and is passed through untouched, with no range check here.
     */
    fun leaderboardsSubmitScore(leaderboardId: String, score: Long) {
        LoggerImpl.apiCalledLog(TAG, "leaderboardId = $leaderboardId, score = $score")
        provider?.leaderboardsSubmitScore(
            leaderboardId,
            score
        )
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun leaderboardsSubmitScore(
        leaderboardId: String,
        score: Long,
        listener: GoogleLeaderboardsListener
    ) {
        LoggerImpl.apiCalledLog(TAG, "leaderboardId = $leaderboardId, score = $score")
        provider?.leaderboardsSubmitScore(
            leaderboardId,
            score,
            object : GameV4ProviderAdapter.LeaderboardsListener {
                override fun onLeaderboardsResult(resultAPI: ResultAPI) {
                    listener.onLeaderboardsResult(resultAPI)
                }
            }
        )
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * The show methods exist only in a listener form, and they report back through the same
     * wrapper pattern as the other calls.
     */
    fun showAchievements(listener: GoogleAchievementsListener) {
        LoggerImpl.apiCalledLog(TAG, "listener = $listener")
        provider?.showAchievements(
            object : GameV4ProviderAdapter.AchievementsListener {
                override fun onAchievementsResult(resultAPI: ResultAPI) {
                    listener.onAchievementsResult(resultAPI)
                }
            }
        )
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun showLeaderboards(listener: GoogleLeaderboardsListener) {
        LoggerImpl.apiCalledLog(TAG, "listener = $listener")
        provider?.showLeaderboards(
            object : GameV4ProviderAdapter.LeaderboardsListener {
                override fun onLeaderboardsResult(resultAPI: ResultAPI) {
                    listener.onLeaderboardsResult(resultAPI)
                }
            }
        )
        LoggerImpl.apiReturnLog(TAG, "")
    }
}
