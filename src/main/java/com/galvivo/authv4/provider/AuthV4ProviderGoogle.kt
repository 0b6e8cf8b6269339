/*
 * Signs a player in to Google for the AuthV4 login system, and then drives Play Games achievements
 * and leaderboards through the clients that sign-in produces. Login and the onStart re-check go
 * through signInSilently. When that fails it falls back to signInInteractively, which starts an
 * activity whose result comes back through onResult. Both paths end in onConnected. There the game
 * clients are built, the player id and auth code are saved per account, isLogIn is set, and the
 * pending InternalConnectedListener is told the outcome. The object's fields hold the shared
 * state: pending listeners, request codes and clients. Nearly every operation first checks
 * isConnected or isInitialized.
 */
package com.galvivo.authv4.provider

import android.content.Intent
import android.view.View
import com.prilerex.hivecore.Configuration as GcpConfiguration
import com.prilerex.hivecore.startActivityForResultCatching
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.c
import com.google.android.gms.common.api.b
import com.google.android.gms.games.a
import com.google.android.gms.games.d
import com.google.android.gms.games.g
import com.google.android.gms.games.m
import com.galvivo.AuthV4
import com.galvivo.Configuration
import com.galvivo.HiveActivity.recentActivity
import com.galvivo.ProviderGoogle.GoogleAchievementsListener
import com.galvivo.ProviderGoogle.GoogleLeaderboardsListener
import com.galvivo.ProviderGoogle.GooglePlayerIdListener
import com.galvivo.ResultAPI
import com.galvivo.ResultAPI.Code
import com.galvivo.ResultAPI.Code.*
import com.galvivo.ResultAPI.Companion.CANCELED
import com.galvivo.ResultAPI.Companion.INVALID_PARAM
import com.galvivo.ResultAPI.Companion.NOT_SUPPORTED
import com.galvivo.ResultAPI.Companion.RESPONSE_FAIL
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.authv4.recaptcha.Recaptcha
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.ui.Resource
import r.d.a.d.j.i
import java.security.SecureRandom

/**
 * A singleton, so every listener, client and request code is shared by all callers. A second login
 * started before the first one finishes replaces mLoginListener and mInternalConnectedListener.
 */
internal object AuthV4ProviderGoogle : AuthV4ProviderAdapter(AuthV4.ProviderType.GOOGLE) {
	val TAG = this::class.java.simpleName

	//---------------------------------------------------------------------------------------------
	internal val GOOGLE_PLAY_APP_ID by lazy {
		providerJsonObject.optString("@playAppId", "").also { myProviderInfo.providerAppId = it }
	}

	private val GOOGLE_SERVER_CLIENT_ID: String by lazy {
		GcpConfiguration.googleServerClientId.takeIf { it.isNotBlank() }
			?: providerJsonObject.optString("@serverClientId", "").takeIf { it.isNotBlank() }
			?: Resource.getString("google_server_client_id")
			?: ""
	}

	//---------------------------------------------------------------------------------------------
	internal var mLoginListener: ProviderLoginListener? = null
	private var mLogoutListener: ProviderLogoutListener? = null
	/**
	 * Holds the callback for the sign-in in progress. onConnected and the failure branch of
	 * onResult set it to null after they notify it.
	 */
	private var mInternalConnectedListener: InternalConnectedListener? = null

	private var googleAchievementsListener: GoogleAchievementsListener? = null
	private var googleLeaderboardsListener: GoogleLeaderboardsListener? = null


	//---------------------------------------------------------------------------------------------
	private var mRequestCodeSignIn = -1
	private var mRequestCodeAchievement = -2
	private var mRequestCodeLeaderboards = -3

	//---------------------------------------------------------------------------------------------
	private var mGoogleSignInOptions: GoogleSignInOptions? = null

	private var mGoogleSignInClient: c? = null
	private var mGoogleSignInAccount: GoogleSignInAccount? = null

	private var mAchievementsClient: a? = null
	private var mLeaderboardsClient: g? = null
	private var mGamesClient: d? = null
	private var mPlayersClient: m? = null

	//---------------------------------------------------------------------------------------------
	private fun isInitialized(): Boolean {
		// Initializes lazily. A failed initialize leaves mGoogleSignInClient null, so the next
		// call tries again.
		return if (mGoogleSignInClient != null) true else initialize()
	}

	/**
	 * Returns false when Play Services is unavailable (checked with false, unlike login, which
	 * passes true). It also returns false when building the options or the client throws. On
	 * success mGoogleSignInOptions and mGoogleSignInClient are both set, and the !! uses elsewhere
	 * rely on that.
	 */
	fun initialize(): Boolean {
		LoggerImpl.i("GoogleSignIn : Create the Google Api Client with access to Games")

		if (!Android.isGooglePlayServicesAvailable(recentActivity, false)) {
			return false
		}

		return try {
			mGoogleSignInOptions = GoogleSignInOptions.a(GoogleSignInOptions.q)
				.c()    // request the sign-in account id
				.d()   // request the basic profile information
				.b()
				.a(GOOGLE_SERVER_CLIENT_ID)    // request an ID token for the server client id
				.b(GOOGLE_SERVER_CLIENT_ID) // request a server auth code for the server client id
				.a()

			// An exception thrown by the builder chain above or by this call lands in the catch,
			// leaving the client unset.
			mGoogleSignInClient = com.google.android.gms.auth.api.signin.a.a(recentActivity, mGoogleSignInOptions!!)
			true
		} catch (e: Exception) {
			LoggerImpl.e("GoogleSignIn : Create the Google Api Client failed. - $e")
			false
		}
	}

	/**
	 * True only when a.a(recentActivity) gives a non-null account, the client is or can be
	 * initialized, and the second a.a check over that account and the options' X() values passes.
	 */
	fun isConnected(): Boolean {
		val account = com.google.android.gms.auth.api.signin.a.a(recentActivity)
		return if (account != null && isInitialized()) com.google.android.gms.auth.api.signin.a.a(account, *mGoogleSignInOptions!!.X())
		else false
	}
	//---------------------------------------------------------------------------------------------

	override val isProvisionalKey: Boolean get() {
		// Reading this also triggers both lazy initializers, which includes writing providerAppId.
		return GOOGLE_PLAY_APP_ID.isNotBlank() && GOOGLE_SERVER_CLIENT_ID.isNotBlank()
	}

	/**
	 * The silent re-check runs only when a check listener is set, the provider is logged in,
	 * player info has a non-blank Google providerUserId, and the client is ready. For example,
	 * with a stored userId "A" and a returned account id "B", notifyChangedProviderInfo is sent
	 * with "B" and GOOGLE_PLAY_APP_ID. With a blank userId, nothing is sent.
	 */
	override fun onStart() {
		LoggerImpl.d(TAG, "GoogleSignIn: onStart()")
		super.onStart()

		// A missing player info, a missing Google entry or a blank id each give false.
		val hasProviderUserId = AuthV4Impl.playerInfo?.providerInfoData?.get(AuthV4.ProviderType.GOOGLE).let {
			it != null && !it.providerUserId.isBlank()
		}

		if (isSetCheckProviderListener && isLogIn && hasProviderUserId && isInitialized()) {
			signInSilently(object : InternalConnectedListener {
				override fun onSuccess(googleSignInAccount: GoogleSignInAccount) {
					val mGoogleAccountId = googleSignInAccount.Z()
					if (mGoogleAccountId != null) {
						if (!userId.isNullOrBlank() && userId != mGoogleAccountId) {
							LoggerImpl.d(TAG, "GoogleSignIn: notifyChangedProviderInfo()")
							notifyChangedProviderInfo(AuthV4.ProviderInfo(AuthV4.ProviderType.GOOGLE, mGoogleAccountId, GOOGLE_PLAY_APP_ID))
						}
					} else {
						LoggerImpl.d(TAG, "mGoogleSignInAccountId is null")
					}
				}

				override fun onFailure() {/* Nothing to do. */
				}
			})
		}
	}

	override fun onStop() {
		LoggerImpl.d(TAG, "GoogleSignIn: onStop()")
		// Clearing the cached account makes the already-signed-in shortcut in signInSilently fail,
		// so the next sign-in takes the task path. getProfile and userToken see null until a
		// reconnect.
		mGoogleSignInAccount = null
		super.onStop()
	}

	/**
	 * The listener is answered exactly once. It is answered synchronously when Play Services is
	 * missing, the keys are blank, or initialization fails. Otherwise it is answered later through
	 * mLoginListener, from the silent or interactive sign-in.
	 */
	override fun login(listener: ProviderLoginListener) {
		LoggerImpl.d(TAG, "GoogleSignIn: Login()")
		val result = when {
			!Android.isGooglePlayServicesAvailable(recentActivity, true) -> {
				ResultAPI(RESPONSE_FAIL, AuthV4GoogleNotSupported)
			}
			isProvisionalKey -> {
				if (isInitialized()) {
					mLoginListener = listener
					signInSilently(object : InternalConnectedListener {
						override fun onSuccess(googleSignInAccount: GoogleSignInAccount) {
							// A null account id leaves providerUserId unchanged, but success is
							// still reported.
							googleSignInAccount.Z()?.let { myProviderInfo.providerUserId = it }
							mLoginListener?.onProviderLoginListener(ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success))
							mLoginListener = null
						}

						override fun onFailure() {
							mLoginListener?.onProviderLoginListener(ResultAPI(RESPONSE_FAIL, AuthV4GoogleResponseFailLogin))
							mLoginListener = null
						}
					})
					// The return skips the synchronous answer at the end, because the anonymous
					// listener reports the result later.
					return
				} else ResultAPI(INVALID_PARAM, AuthV4GoogleNotSupported, "Create the Google Api Client failed.")
			}
			else -> ResultAPI(INVALID_PARAM, AuthV4ProviderMissingKey, "Provisional key does not exist")
		}
		listener.onProviderLoginListener(result)
	}

	/**
	 * The listener is kept so that signOut or onDisconnected can answer it, and each of them sets
	 * it back to null.
	 */
	override fun logout(listener: ProviderLogoutListener) {
		LoggerImpl.d(TAG, "GoogleSignIn: Logout()")
		mLogoutListener = listener
		signOut()
	}

	override fun logout(listener: ProviderLogoutListener, bRemoveProviderAlso: Boolean) {
		// Delegates without using bRemoveProviderAlso.
		logout(listener)
	}

	override fun onResult(requestCode: Int, responseCode: Int, intent: Intent?) {
		super.onResult(requestCode, responseCode, intent)
		LoggerImpl.d(TAG, "GoogleSignIn : onResult responseCode= $responseCode, intent=$intent")

		// Requests are told apart only by comparing with the code generated most recently for each
		// kind. A result for an older code is ignored.
		if (requestCode == mRequestCodeSignIn) {
			com.google.android.gms.auth.api.signin.a.a(intent).a {
				if (it.e()) {
					// An account goes on to onConnected, which notifies the pending listener. A
					// null account only disconnects, and mInternalConnectedListener stays set.
					it.b()?.let { account -> onConnected(account) } ?: onDisconnected()
				} else {
					logTaskError(it)
					onDisconnected()
					mInternalConnectedListener?.onFailure()
					mInternalConnectedListener = null
				}
			}
		} else if (requestCode == mRequestCodeAchievement) {
			// The listener registered by showAchievements stays stored after this callback.
			// Response code 10001 becomes AuthV4GoogleLogout, and any other code becomes a default
			// ResultAPI.
			if (googleAchievementsListener != null) {
				val result = when (responseCode) {
					10001 -> ResultAPI(Code.AuthV4GoogleLogout, "")    // Log out of Google players
					else -> ResultAPI()
				}
				googleAchievementsListener?.onAchievementsResult(result)
			}
		} else if (requestCode == mRequestCodeLeaderboards) {
			if (googleLeaderboardsListener != null) {
				val result = when (responseCode) {
					10001 -> ResultAPI(Code.AuthV4GoogleLogout, "")    // Log out of Google players
					else -> ResultAPI()
				}
				googleLeaderboardsListener?.onLeaderboardsResult(result)
			}
		}
	}

	/**
	 * Stores the account and builds four game clients from Configuration.context. The games client
	 * is attached to recentActivity's content view. The player lookup then finishes the sign-in
	 * asynchronously.
	 */
	private fun onConnected(googleSignInAccount: GoogleSignInAccount) {
		LoggerImpl.i(TAG, "GoogleSignIn : call onConnected()")
		mGoogleSignInAccount = googleSignInAccount
		mAchievementsClient = com.google.android.gms.games.c.a(Configuration.context, googleSignInAccount)
		mLeaderboardsClient = com.google.android.gms.games.c.c(Configuration.context, googleSignInAccount)
		mGamesClient = com.google.android.gms.games.c.b(Configuration.context, googleSignInAccount)
		mGamesClient?.a(recentActivity.findViewById<View>(android.R.id.content))
		mPlayersClient = com.google.android.gms.games.c.d(Configuration.context, googleSignInAccount)

		// If mPlayersClient or its i() task is null, this callback never runs and the pending
		// listener is not notified.
		mPlayersClient?.i()?.a {
			var bSucceeded = false
			if (it.e()) {
				val mGoogleAccountId = googleSignInAccount.Z()
				val mGooglePlayerId = it.b() as String?
				val mAuthCode = googleSignInAccount.d0()
				// Success needs all three values to be non-blank. If any one is missing, the flow
				// falls through to the failure branch, even when the task itself succeeded.
				if (mGoogleAccountId != null && mGoogleAccountId.isNotBlank() && mGooglePlayerId != null && mGooglePlayerId.isNotBlank() && mAuthCode != null && mAuthCode.isNotBlank()) {
					// Values are stored per account, e.g. "playerId@" + accountId and "authCode@"
					// + accountId. They are written to disk before isLogIn = true, so
					// getGooglePlayerId can read them later.
					Property.INSTANCE.setValue(PLAYER_ID_PREFIX_KEY + mGoogleAccountId, mGooglePlayerId)
					Property.INSTANCE.setValue(AUTH_CODE_PREFIX_KEY + mGoogleAccountId, mAuthCode)
					Property.INSTANCE.writeProperties()
					isLogIn = true
					bSucceeded = true
					LoggerImpl.iL(TAG, "GoogleSignIn : call onConnected() - \nGoogleSignInAccountId (Provider UserId) : $mGoogleAccountId\nGoogleGamesPlayerId : $mGooglePlayerId")
					mInternalConnectedListener?.onSuccess(googleSignInAccount)
				}
			}

			// The task error is logged only when it.e() is false, since a missing value is not a
			// task error.
			if (!bSucceeded) {
				if (!it.e()) logTaskError(it)
				onDisconnected()
				mInternalConnectedListener?.onFailure()
			}
			// Cleared after both outcomes, so a later sign-in starts with no stale callback.
			mInternalConnectedListener = null
		}
	}

	/**
	 * Resets the login state and answers any pending logout with success. A failed sign-in
	 * therefore also completes a logout that is waiting at that moment.
	 */
	private fun onDisconnected() {
		LoggerImpl.i(TAG, "GoogleSignIn : Call onDisconnected()")
		mAchievementsClient = null
		mLeaderboardsClient = null

		myProviderInfo.providerUserId = ""
		isLogIn = false
		mLogoutListener?.onProviderLogoutListener(ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success))
		mLogoutListener = null
	}

	//---------------------------------------------------------------------------------------------
	override fun getProfile() {
		getProfile(null)
	}

	/**
	 * Reads the photo URL and display name from the cached account. When nothing is cached, the
	 * photo is null, the name is "", and the result is RESPONSE_FAIL.
	 */
	override fun getProfile(listener: ProviderGetProfileListener?) {
		LoggerImpl.i(AuthV4.TAG, "[Provider $idpType] getProfile.")
		userProfileImage = mGoogleSignInAccount?.b0()?.toString()
		userName = mGoogleSignInAccount?.displayName ?: ""

		val result = if (userProfileImage.isNullOrBlank()) {
			val errorStr = "[Provider $idpType] - getProfile : userProfileImage is null or blank."
			LoggerImpl.w(errorStr)
			ResultAPI(RESPONSE_FAIL, AuthV4GoogleResponseFailUploadProfile, errorStr)
		} else ResultAPI()

		// Posted to the main thread, and a null listener is allowed.
		getMainThreadHandler().post { listener?.onProviderGetProfileListener(result) }
	}

	/**
	 * Always answers NOT_SUPPORTED with a null friend list, posted to the main thread.
	 */
	override fun getFriends(listener: ProviderFriendsListener) {
		val ERROR_STRING = "[getFriends] Google is not supported provider."
		LoggerImpl.w(AuthV4.TAG, ERROR_STRING)
		getMainThreadHandler().post {
			listener.onProviderFriendsListener(ResultAPI(NOT_SUPPORTED, AuthV4ProviderNotSupportGetFriends, ERROR_STRING), null)
		}
	}

	/**
	 * A throwable raised while starting Recaptcha is reported as result -4 with a null token.
	 * Results from Recaptcha itself are passed through unchanged.
	 */
	override fun executeRecaptcha(listener: (result: Int, token: String?) -> Unit) {
		try {
			Recaptcha.execute { result, token -> listener.invoke(result, token) }
		} catch (t: Throwable) {
			LoggerImpl.w("Execute Recaptcha failed: $t")
			listener.invoke(-4, null)
		}
	}

	//---------------------------------------------------------------------------------------------
	private fun signInInteractively() {
		LoggerImpl.i(TAG, "GoogleSignIn : call signInInteractively()")
		mRequestCodeSignIn = generatorRequestCode()
		recentActivity.startActivityForResultCatching(mGoogleSignInClient!!.i(), mRequestCodeSignIn)
	}

	/**
	 * The listener is stored first so that onConnected or onResult can reach it on any path. The
	 * shortcut needs both isConnected and a cached account, and then reruns onConnected with a
	 * fresh a.a(recentActivity) account.
	 */
	private fun signInSilently(listener: InternalConnectedListener) {
		LoggerImpl.i(TAG, "GoogleSignIn : call signInSilently()")
		mInternalConnectedListener = listener
		if (isConnected() && mGoogleSignInAccount != null) {
			LoggerImpl.i(TAG, "GoogleSignIn : signInSilently() - Already signed in")
			com.google.android.gms.auth.api.signin.a.a(recentActivity)?.let { onConnected(it) }
		} else {
			mGoogleSignInClient!!.k().a {
				if (it.e()) {
					LoggerImpl.i(TAG, "GoogleSignIn : success signInSilently()")
					// A null account, like a failed task, falls back to the interactive flow.
					it.b()?.let { account -> onConnected(account) } ?: signInInteractively()
				} else {
					LoggerImpl.i(null, "GoogleSignIn : failure signInSilently()")
					signInInteractively()
				}
			}
		}
	}

	/**
	 * With no connection, the pending logout is answered at once with a default ResultAPI.
	 * Otherwise it is answered when the j() task completes: success goes through onDisconnected,
	 * and failure sends AuthV4GoogleResponseFailLogout.
	 */
	private fun signOut() {
		LoggerImpl.i(TAG, "GoogleSignIn : Call signOut()")
		if (isConnected() && isInitialized()) {
			mGoogleSignInClient!!.j().a {
				if (it.e()) onDisconnected()
				else {
					logTaskError(it)
					mLogoutListener?.onProviderLogoutListener(ResultAPI(ResultAPI.RESPONSE_FAIL, AuthV4GoogleResponseFailLogout))
					mLogoutListener = null
				}
			}
		} else {
			LoggerImpl.i(TAG, "GoogleSignIn : Nothing to signOut()")
			mLogoutListener?.onProviderLogoutListener(ResultAPI())
			mLogoutListener = null
		}
	}

	//---------------------------------------------------------------------------------------------
	fun getGooglePlayerId(listener: GooglePlayerIdListener) {
		var result = ResultAPI()
		var mGooglePlayerId = ""
		var mAuthCode = ""

		AuthV4.getPlayerInfo()?.providerInfoData?.let { providerInfoData ->
			val providerUserId = providerInfoData[AuthV4.ProviderType.GOOGLE]?.providerUserId
			mGooglePlayerId = Property.INSTANCE.getValue(PLAYER_ID_PREFIX_KEY + providerUserId, "")
			mAuthCode = Property.INSTANCE.getValue(AUTH_CODE_PREFIX_KEY + providerUserId, "")
		}
		// NOT_SUPPORTED is returned only when the id is blank and there is no Google provider. A
		// blank id with the provider present still returns a default ResultAPI.
		if (mGooglePlayerId.isBlank() && !AuthV4Impl.hasGoogleProvider) {
			result = ResultAPI(NOT_SUPPORTED, AuthV4GoogleNotSupported)
		}

		LoggerImpl.iL(TAG, "GoogleSignIn : getGooglePlayerId - \nGoogleGamesPlayerId : $mGooglePlayerId")
		listener.onPlayerIdResult(result, mGooglePlayerId, mAuthCode)
	}

	//---------------------------------------------------------------------------------------------
	/**
	 * This reads null whenever the provider is not logged in; a stored value is never read back.
	 */
	override var userToken: String? = null
		get() = if (isLogIn) mGoogleSignInAccount?.a0() else null

	//---------------------------------------------------------------------------------------------
	fun showAchievements(listener: GoogleAchievementsListener) {
		LoggerImpl.i(TAG, "GoogleSignIn : Call showAchievements()")
		googleAchievementsListener = listener

		if (isConnected()) {
			try {
				mRequestCodeAchievement = generatorRequestCode()
				mAchievementsClient?.i()?.a {
					// The code stored just before this is what onResult will compare against.
					if (it.e()) recentActivity.startActivityForResult(it.b() as Intent?, mRequestCodeAchievement)
					else {
						logTaskError(it)
						listener.onAchievementsResult(ResultAPI(RESPONSE_FAIL, AuthV4GoogleResponseFailShowAchievements))
					}
				}
			} catch (e: Exception) {
				e.printStackTrace()
				toMainThread(ResultAPI(RESPONSE_FAIL, AuthV4GoogleResponseFailShowAchievements, e.toString()), listener)
			}
		} else toMainThread(ResultAPI(CANCELED, AuthV4GoogleNeedSignIn), listener)
	}

	/**
	 * Works like showAchievements, with the leaderboards client and mRequestCodeLeaderboards.
	 */
	fun showLeaderboards(listener: GoogleLeaderboardsListener) {
		LoggerImpl.i(TAG, "GoogleSignIn : Call showLeaderboards()")
		googleLeaderboardsListener = listener

		if (isConnected()) {
			try {
				mRequestCodeLeaderboards = generatorRequestCode()
				mLeaderboardsClient?.i()?.a {
					if (it.e()) recentActivity.startActivityForResult(it.b() as Intent?, mRequestCodeLeaderboards)
					else {
						logTaskError(it)
						listener.onLeaderboardsResult(ResultAPI(RESPONSE_FAIL, AuthV4GoogleResponseFailShowLeaderboards))
					}
				}
			} catch (e: Exception) {
				e.printStackTrace()
				toMainThread(ResultAPI(RESPONSE_FAIL, AuthV4GoogleResponseFailShowLeaderboards, e.toString()), listener)
			}
		} else toMainThread(ResultAPI(CANCELED, AuthV4GoogleNeedSignIn), listener)
	}

	//---------------------------------------------------------------------------------------------
	fun achievementsIncrement(incrementalAchievementId: String, value: Int) {
		achievementsIncrement(incrementalAchievementId, value, null)
	}

	/**
	 * A blank id returns with no callback. Without a listener, the a() call is fire-and-forget.
	 * With a listener, the b() task's outcome is reported. A thrown exception is only printed, and
	 * the listener is not called.
	 */
	fun achievementsIncrement(incrementalAchievementId: String, value: Int, listener: GoogleAchievementsListener?) {
		if (incrementalAchievementId.isBlank()) {
			LoggerImpl.e("[ProviderGoogle] achievementsIncrement - incrementalAchievementId is empty")
			return
		}

		if (isConnected()) {
			try {
				if (listener == null) {
					LoggerImpl.i(TAG, "GoogleSignIn : Call increment()")
					mAchievementsClient?.a(incrementalAchievementId, value)
				} else {
					LoggerImpl.i(TAG, "GoogleSignIn : Call incrementImmediate()")
					mAchievementsClient?.b(incrementalAchievementId, value)?.a {
						val result = when {
							it.e() -> ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success)
							else -> {
								logTaskError(it)
								ResultAPI(ResultAPI.RESPONSE_FAIL, AuthV4GoogleResponseFailAchievementsIncrement)
							}
						}
						listener.onAchievementsResult(result)
					}
				}
			} catch (e: Exception) {
				e.printStackTrace()
			}
		} else {
			if (listener == null) LoggerImpl.i("AuthV4GoogleNeedSignIn")
			else toMainThread(ResultAPI(ResultAPI.CANCELED, AuthV4GoogleNeedSignIn), listener)
		}
	}

	fun achievementsReveal(achievementId: String) {
		achievementsReveal(achievementId, null)
	}

	/**
	 * Same pattern as achievementsIncrement: b() is fire-and-forget, and c() is used when a result
	 * is wanted.
	 */
	fun achievementsReveal(achievementId: String, listener: GoogleAchievementsListener?) {
		if (achievementId.isBlank()) {
			LoggerImpl.e("[ProviderGoogle] achievementsReveal - achievementId is empty")
			return
		}

		if (isConnected()) {
			try {
				if (listener == null) {
					LoggerImpl.i(TAG, "GoogleSignIn : Call reveal()")
					mAchievementsClient?.b(achievementId)
				} else {
					LoggerImpl.i(TAG, "GoogleSignIn : Call revealImmediate()")
					mAchievementsClient?.c(achievementId)?.a {
						val result = when {
							it.e() -> ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success)
							else -> {
								logTaskError(it)
								ResultAPI(ResultAPI.RESPONSE_FAIL, AuthV4GoogleResponseFailAchievementsReveal)
							}
						}
						listener.onAchievementsResult(result)
					}
				}
			} catch (e: Exception) {
				e.printStackTrace()
			}
		} else {
			if (listener == null) LoggerImpl.i("AuthV4GoogleNeedSignIn")
			else toMainThread(ResultAPI(ResultAPI.CANCELED, AuthV4GoogleNeedSignIn), listener)
		}
	}

	fun achievementsUnlock(achievementId: String) {
		achievementsUnlock(achievementId, null)
	}

	/**
	 * Same pattern: d() is fire-and-forget, and e() is used when a result is wanted.
	 */
	fun achievementsUnlock(achievementId: String, listener: GoogleAchievementsListener?) {
		if (achievementId.isBlank()) {
			LoggerImpl.e("[ProviderGoogle] achievementsUnlock - achievementId is empty")
			return
		}

		if (isConnected()) {
			try {
				if (listener == null) {
					LoggerImpl.i(TAG, "GoogleSignIn : Call unlock()")
					mAchievementsClient?.d(achievementId)
				} else {
					LoggerImpl.i(TAG, "GoogleSignIn : Call unlockImmediate()")
					mAchievementsClient?.e(achievementId)?.a {
						val result = when {
							it.e() -> ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success)
							else -> {
								logTaskError(it)
								ResultAPI(ResultAPI.RESPONSE_FAIL, AuthV4GoogleResponseFailAchievementsUnlock)
							}
						}
						listener.onAchievementsResult(result)
					}
				}
			} catch (e: Exception) {
				e.printStackTrace()
			}
		} else {
			if (listener == null) LoggerImpl.i("AuthV4GoogleNeedSignIn")
			else toMainThread(ResultAPI(ResultAPI.CANCELED, AuthV4GoogleNeedSignIn), listener)
		}
	}

	//---------------------------------------------------------------------------------------------
	fun leaderboardsSubmitScore(leaderboardId: String, score: Long) {
		leaderboardsSubmitScore(leaderboardId, score, null)
	}

	/**
	 * Same pattern for scores: a() is fire-and-forget, and b() is used when a result is wanted.
	 */
	fun leaderboardsSubmitScore(leaderboardId: String, score: Long, listener: GoogleLeaderboardsListener?) {
		if (leaderboardId.isBlank()) {
			LoggerImpl.e("[ProviderGoogle] leaderboardsSubmitScore - leaderboardId is empty")
			return
		}

		if (isConnected()) {
			try {
				if (listener == null) {
					LoggerImpl.i(TAG, "GoogleSignIn : Call submitScore()")
					mLeaderboardsClient?.a(leaderboardId, score)
				} else {
					LoggerImpl.i(TAG, "GoogleSignIn : Call submitScoreImmediate()")
					mLeaderboardsClient?.b(leaderboardId, score)?.a {
						val result = when {
							it.e() -> ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success)
							else -> {
								logTaskError(it)
								ResultAPI(ResultAPI.RESPONSE_FAIL, AuthV4GoogleResponseFailLeaderboardsSubmitScore)
							}
						}
						listener.onLeaderboardsResult(result)
					}
				}
			} catch (e: Exception) {
				e.printStackTrace()
			}
		} else {
			if (listener == null) LoggerImpl.i("AuthV4GoogleNeedSignIn")
			else toMainThread(ResultAPI(ResultAPI.CANCELED, AuthV4GoogleNeedSignIn), listener)
		}
	}

	//---------------------------------------------------------------------------------------------
	private fun generatorRequestCode(): Int {
		// nextInt(65500) gives a value from 0 to 65499, which stays apart from the negative
		// initial codes.
		var requestCode = SecureRandom().nextInt(65500)
		if (requestCode < 0) requestCode = -requestCode
		return requestCode
	}

	private fun toMainThread(result: ResultAPI, listener: GoogleAchievementsListener) {
		toMainThread(result, listener, null)
	}

	private fun toMainThread(result: ResultAPI, listener: GoogleLeaderboardsListener) {
		toMainThread(result, null, listener)
	}

	/**
	 * At most one listener is non-null through the two overloads. If both were given, only the
	 * achievements listener would be called.
	 */
	private fun toMainThread(result: ResultAPI, achievementsListener: GoogleAchievementsListener?, leaderboardsListener: GoogleLeaderboardsListener?) {
		getMainThreadHandler().post {
			if (achievementsListener == null) leaderboardsListener?.onLeaderboardsResult(result)
			else achievementsListener.onAchievementsResult(result)
		}
	}

	/**
	 * Returns the b() code of the task's a() exception, or -99 when there is none.
	 */
	private fun getTaskErrorCode(task: i<*>): Int {
		val exception = task.a() as b?
		return exception?.b() ?: -99
	}

	private fun logTaskError(task: i<*>) {
		LoggerImpl.d(TAG, "TaskError: " + com.google.android.gms.common.api.d.a(getTaskErrorCode(task)))
	}

	//---------------------------------------------------------------------------------------------
	interface InternalConnectedListener {
		fun onSuccess(googleSignInAccount: GoogleSignInAccount)
		fun onFailure()
	}

	//---------------------------------------------------------------------------------------------
	private const val AUTH_CODE_PREFIX_KEY = "authCode@"
	private const val PLAYER_ID_PREFIX_KEY = "playerId@"

	private const val KEY_googlePlayAppId = "@playAppId"
	private const val KEY_googleServerClientId = "@serverClientId"
}
