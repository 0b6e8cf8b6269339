/*
 * Implements the provider contract for GOOGLE as a single object that forwards every call to
 * AuthV4ProviderGoogle. Each overload that takes a listener wraps the caller's listener in an
 * anonymous ProviderGoogle listener, which relays the ResultAPI unchanged; for the player id it
 * also relays the id and the auth code. Each overload without a listener passes only its
 * arguments. No state is kept here, so the connection state and the timing of callbacks come
 * entirely from AuthV4ProviderGoogle. Because this object is a GameV4ProviderAdapter, it can be
 * registered for GOOGLE through setExtGameProvider.
 */
package com.galvivo.game.provider

import com.galvivo.GameV4
import com.galvivo.ProviderGoogle
import com.galvivo.ResultAPI
import com.galvivo.authv4.provider.AuthV4ProviderGoogle

/**
 * @hide
 * GameV4ProviderGoogle
 */
object GameV4ProviderGoogle : GameV4ProviderAdapter(GameV4.ProviderType.GOOGLE) {
    /**
     * @hide
     * getPlayerId
     */
    override fun getPlayerId(listener: PlayerIdListener) {
        // The Google-specific player id and auth code are passed to the caller's listener in the
        // same order they arrive, so the caller receives exactly what AuthV4ProviderGoogle
        // reports.
        AuthV4ProviderGoogle.getGooglePlayerId(object : ProviderGoogle.GooglePlayerIdListener {
            override fun onPlayerIdResult(resultAPI: ResultAPI, googlePlayerId: String, authCode: String) {
                listener.onPlayerIdResult(resultAPI, googlePlayerId, authCode)
            }
        })
    }

    /**
     * @hide
     * isConnected
     */
    override fun isConnected(): Boolean = AuthV4ProviderGoogle.isConnected()

    /**
     * @hide
     * showAchievements
     */
    override fun showAchievements(listener: AchievementsListener) {
        // Whether the achievements screen opens, and when the result arrives, is decided by
        // AuthV4ProviderGoogle.
        AuthV4ProviderGoogle.showAchievements(object : ProviderGoogle.GoogleAchievementsListener {
            override fun onAchievementsResult(resultAPI: ResultAPI) {
                listener.onAchievementsResult(resultAPI)
            }
        })
    }

    /**
     * @hide
     * achievementsUnlock
     */
    override fun achievementsUnlock(achievementId: String) {
        // No outcome is reported for this call. Use the listener overload when the result matters.
        AuthV4ProviderGoogle.achievementsUnlock(achievementId)
    }

    /**
     * @hide
     * achievementsUnlock
     */
    override fun achievementsUnlock(achievementId: String, listener: AchievementsListener) {
        // The adapter listener is converted to the GoogleAchievementsListener type that
        // AuthV4ProviderGoogle expects, and the result is relayed without change.
        AuthV4ProviderGoogle.achievementsUnlock(achievementId, object : ProviderGoogle.GoogleAchievementsListener {
            override fun onAchievementsResult(resultAPI: ResultAPI) {
                listener.onAchievementsResult(resultAPI)
            }
        })
    }

    /**
     * @hide
     * achievementsReveal
     */
    override fun achievementsReveal(achievementId: String) {
        // No result is reported back, just as with the plain unlock.
        AuthV4ProviderGoogle.achievementsReveal(achievementId)
    }

    /**
     * @hide
     * achievementsReveal
     */
    override fun achievementsReveal(achievementId: String, listener: AchievementsListener) {
        AuthV4ProviderGoogle.achievementsReveal(achievementId, object : ProviderGoogle.GoogleAchievementsListener {
            override fun onAchievementsResult(resultAPI: ResultAPI) {
                listener.onAchievementsResult(resultAPI)
            }
        })
    }

    /**
     * @hide
     * achievementsIncrement
     */
    override fun achievementsIncrement(incrementalAchievementId: String, value: Int) {
        // The value is forwarded unchecked, so any rules on its range are applied only by
        // AuthV4ProviderGoogle.
        AuthV4ProviderGoogle.achievementsIncrement(incrementalAchievementId, value)
    }

    /**
     * @hide
     * achievementsIncrement
     */
    override fun achievementsIncrement(incrementalAchievementId: String, value: Int, listener: AchievementsListener) {
        // Same relay as the listener overload of unlock, with the increment amount passed through
        // as well.
        AuthV4ProviderGoogle.achievementsIncrement(incrementalAchievementId, value, object : ProviderGoogle.GoogleAchievementsListener {
            override fun onAchievementsResult(resultAPI: ResultAPI) {
                listener.onAchievementsResult(resultAPI)
            }
        })
    }

    /**
     * @hide
     * showLeaderboards
     */
    override fun showLeaderboards(listener: LeaderboardsListener) {
        // Leaderboard results use their own listener type, separate from the one for achievements.
        AuthV4ProviderGoogle.showLeaderboards(object : ProviderGoogle.GoogleLeaderboardsListener {
            override fun onLeaderboardsResult(resultAPI: ResultAPI) {
                listener.onLeaderboardsResult(resultAPI)
            }
        })
    }

    /**
     * @hide
     * leaderboardsSubmitScore
     */
    override fun leaderboardsSubmitScore(leaderboardId: String, score: Long) {
        // The Long score is forwarded as it is, with no range check here.
        AuthV4ProviderGoogle.leaderboardsSubmitScore(leaderboardId, score)
    }

    /**
     * @hide
     * leaderboardsSubmitScore
     */
    override fun leaderboardsSubmitScore(leaderboardId: String, score: Long, listener: LeaderboardsListener) {
        // The caller's LeaderboardsListener receives the submit result through the Google listener
        // wrapper.
        AuthV4ProviderGoogle.leaderboardsSubmitScore(leaderboardId, score, object : ProviderGoogle.GoogleLeaderboardsListener {
            override fun onLeaderboardsResult(resultAPI: ResultAPI) {
                listener.onLeaderboardsResult(resultAPI)
            }
        })
    }
}
