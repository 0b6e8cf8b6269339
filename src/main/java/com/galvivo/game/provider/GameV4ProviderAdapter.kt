/*
 * Defines the contract for a game-services provider (player id, connection check, achievements and
 * leaderboards) and a small registry for providers held in the companion. Only the GOOGLE provider
 * type is handled. setExtGameProvider stores a provider in a private companion field, getInstance
 * reads that same field back, and getServiceName maps the type to "google". getInstance returns
 * null until setExtGameProvider has stored a provider for GOOGLE, so registration has to happen
 * before lookup. Results reach the caller through the three single-method listener interfaces, and
 * the overloads without a listener report nothing back.
 */
package com.galvivo.game.provider

import com.galvivo.GameV4
import com.galvivo.ResultAPI

/**
 * @hide
 * Game Provider Interface
 */
abstract class GameV4ProviderAdapter(providerType: GameV4.ProviderType) {
    /**
     * The companion field is shared by every caller in the process, so whatever is registered last
     * is the provider that every later lookup sees.
     */
    companion object {
        /**
         * @hide
         * getInstance
         */
        fun getInstance(providerType: GameV4.ProviderType): GameV4ProviderAdapter? {
            // The when is used as a statement, so any type other than GOOGLE skips it and falls
            // through to the final null.
            when (providerType) {
                // A GOOGLE lookup with nothing registered also falls through to null, so the
                // caller cannot tell an unregistered provider from an unsupported type.
                GameV4.ProviderType.GOOGLE -> if (externalGameGoogleProvider != null) {
                    return externalGameGoogleProvider
                }
                else -> {}
            }
            // Reached both for types other than GOOGLE and for GOOGLE when nothing has been
            // registered.
            return null
        }

        /**
         * @hide
         * getServiceName
         */
        fun getServiceName(providerType: GameV4.ProviderType): String {
            // For example, GOOGLE gives "google", and every other type gives an empty string.
            return when (providerType) {
                GameV4.ProviderType.GOOGLE -> "google"
                else -> ""
            }
        }

        /**
         * @hide
         * setExtGameProvider
         */
        fun setExtGameProvider(providerType: GameV4.ProviderType, provider: GameV4ProviderAdapter?) {
            // Passing null for GOOGLE clears the registration, so getInstance returns null again.
            // Other types are ignored without any error.
            when (providerType) {
                GameV4.ProviderType.GOOGLE -> externalGameGoogleProvider = provider
                else -> {}
            }
        }

        /*
         * External Game Provider
         */
        private var externalGameGoogleProvider: GameV4ProviderAdapter? = null
    }

    /**
     * @hide
     * getPlayerId
     */
    abstract fun getPlayerId(listener: PlayerIdListener)

    /**
     * @hide
     * isConnected
     */
    abstract fun isConnected(): Boolean

    /**
     * @hide
     * showAchievements
     */
    abstract fun showAchievements(listener: AchievementsListener)

    /**
     * @hide
     * achievementsUnlock
     */
    abstract fun achievementsUnlock(achievementId: String)

    /**
     * @hide
     * achievementsUnlock
     */
    abstract fun achievementsUnlock(achievementId: String, listener: AchievementsListener)

    /**
     * @hide
     * achievementsReveal
     */
    abstract fun achievementsReveal(achievementId: String)

    /**
     * @hide
     * achievementsReveal
     */
    abstract fun achievementsReveal(achievementId: String, listener: AchievementsListener)

    /**
     * @hide
     * achievementsIncrement
     */
    abstract fun achievementsIncrement(incrementalAchievementId: String, value: Int)

    /**
     * @hide
     * achievementsIncrement
     */
    abstract fun achievementsIncrement(incrementalAchievementId: String, value: Int, listener: AchievementsListener)

    /**
     * @hide
     * showLeaderboards
     */
    abstract fun showLeaderboards(listener: LeaderboardsListener)

    /**
     * @hide
     * leaderboardsSubmitScore
     */
    abstract fun leaderboardsSubmitScore(leaderboardId: String, score: Long)

    /**
     * @hide
     * leaderboardsSubmitScore
     */
    abstract fun leaderboardsSubmitScore(leaderboardId: String, score: Long, listener: LeaderboardsListener)

    /**
     * @hide
     * PlayerIdListener Interface Definition
     */
    fun interface PlayerIdListener {
        /**
         * @hide
         * onPlayerIdResult
         */
        fun onPlayerIdResult(resultAPI: ResultAPI, playerId: String, authCode: String)
    }

    /**
     * @hide
     * AchievementsListener Interface Definition
     */
    fun interface AchievementsListener {
        /**
         * @hide
         * onAchievementsResult
         */
        fun onAchievementsResult(resultAPI: ResultAPI)
    }

    /**
     * @hide
     * LeaderboardsListener Interface Definition
     */
    fun interface LeaderboardsListener {
        /**
         * @hide
         * onLeaderboardsResult
         */
        fun onLeaderboardsResult(resultAPI: ResultAPI)
    }
}
