/*
 * Wraps AuthV4Impl in a helper layer that handles sign-in, linking a provider to the current
 * player, and player conflicts, and passes Google achievement and leaderboard calls through to
 * ProviderGoogle. The public entry points signIn and connect check state, park the caller's
 * listener in a single slot and hand off to AuthV4Impl. Their asynchronous answers come back
 * through signInResult or connectResult, which call the parked listener and then empty the slot.
 * When the account signed in on the device differs from the one linked to the player, the mismatch
 * is recorded in conflictProviderType and conflictPlayerInfo. showConflict, switchAccount and
 * resolveConflict read those fields, and cleanUpConflictInfo resets them. Every use...CustomUI
 * function returns true, so the shown callers hand conflicts back to their listener instead of
 * resolving them through handleHiveConflict.
 */
package com.galvivo.authv4.helper

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import com.galvivo.AuthV4
import com.galvivo.AuthV4.Helper
import com.galvivo.AuthV4.Helper.AuthV4HelperListener
import com.galvivo.AuthV4.Helper.ConflictSingleViewInfo
import com.galvivo.AuthV4.PlayerInfo
import com.galvivo.AuthV4.ProviderInfo
import com.galvivo.AuthV4.ProviderType
import com.galvivo.HiveActivity
import com.galvivo.ProviderGoogle
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.authv4.AuthV4Keys
import com.galvivo.authv4.AuthV4Network
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.base.Property
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import com.galvivo.ui.Util
import java.util.ArrayList
import java.util.HashMap

/**
 * A singleton, so the listener slots and conflict fields below are shared by every caller in the
 * process.
 */
object AuthV4HelperImpl {

    /**
     * The provider whose device account clashed with the current player. internalConnect and
     * checkProvider set it, the no-argument showConflict reads it to build the dialog, and
     * cleanUpConflictInfo clears it.
     */
    internal var conflictProviderType: ProviderType? = null
    /**
     * The player that the clashing provider account already belongs to. hasConflict tests only
     * whether this is non-null, and switchAccount uses its playerId as the player to change to.
     */
    internal var conflictPlayerInfo: PlayerInfo? = null
    /**
     * Blocks a second conflict dialog from opening. showConflict sets it just before launching,
     * and only the dialog's dismiss listener clears it.
     */
    internal var isInProgressConflict: Boolean = false

    /**
     * The caller of a pending signIn. While it is non-null, further signIn calls get an
     * in-progress result. signInResult invokes it and then clears it.
     */
    private var signInListener: AuthV4HelperListener? = null
    /**
     * The caller of a pending connect. While it is non-null, further connect calls get an
     * in-progress result. connectResult invokes it and then clears it.
     */
    private var connectListener: AuthV4HelperListener? = null

    /**
     * Fixed at true. So the auto sign-in path leaves any sync conflict to the caller, and
     * explicitLogin reports a failure instead of opening the built-in sign-in screen.
     */
    fun useSignInCustomUI(): Boolean = true


    /**
     * Chooses how handleHiveConflict treats a conflict when custom UI is off. value is the integer
     * code for each mode.
     */
    enum class AuthV4HelperResolveMode(val value: Int) {
        NONE(1),        // Callback only
        SELECT(2),      // Show player selection
        SWITCH(3);      // Switch to the conflict player

        /**
         * Returns the decimal text of value, for example "3" for SWITCH.
         */
        fun getStringValue() = value.toString()

        companion object {
            // Maps an integer back to a mode. For example, 2 gives SELECT, and any number outside
            // 1 to 3 gives null.
            fun findValue(value: Int) = when (value) {
                1 -> NONE
                2 -> SELECT
                3 -> SWITCH
                else -> null
            }
        }
    }

    /**
     * Fixed at true. checkGoogleAccount passes it along, so conflicts found while opening
     * achievements or leaderboards come back to the listener instead of going through
     * handleHiveConflict.
     */
    fun useAchievementCustomUI(): Boolean = true


    /**
     * Fixed at true, so connect reports a conflict to its caller together with the conflicting
     * player instead of opening the selection dialog.
     */
    fun useConnectCustomUI(): Boolean = true


    /**
     * Fixed at true, so the public syncAccount overload returns conflicts straight to its caller.
     */
    fun useSyncAccountCustomUI(): Boolean = true


    /**
     * Precondition check for signIn. A non-success result here stops sign-in before any listener
     * is stored.
     */
    private fun signInStatus(): ResultAPI {
        LoggerImpl.i(Helper.tAG, "[signInStatus]")

        if (!AuthV4Impl.isSetup) {
            val errMsg = "[SignIn] Need AuthV4 setup first"
            LoggerImpl.w(Helper.tAG, errMsg)
            return ResultAPI(
                ResultAPI.NEED_INITIALIZE,
                ResultAPI.Code.AuthV4NotInitialized,
                errMsg
            )
        }

        // Check already login
        val currentPlayerInfo: PlayerInfo? = currentPlayer()
        // AuthV4Impl already holds a player, so a second sign-in is refused with INVALID_PARAM
        // instead of replacing that session.
        if (currentPlayerInfo != null) {
            return ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4AlreadyAuthorized)
        }

        // Callers treat this no-argument ResultAPI as the passing case.
        return ResultAPI()
    }

    /**
     * Reads the player that AuthV4Impl currently holds. A null result means no one is signed in,
     * and signInStatus and syncAccount both depend on that.
     */
    internal fun currentPlayer(): PlayerInfo? {
        LoggerImpl.i(Helper.tAG, "[currentPlayer]")

        return AuthV4Impl.playerInfo
    }

    /**
     * Scans the player's provider map and returns the entry whose key equals providerType. It
     * returns null when the player is null, the map is empty or no key matches.
     */
    private fun getProviderInfo(playerInfo: PlayerInfo?, providerType: ProviderType?): ProviderInfo? {
        // The two log calls differ only in detail: one writes the whole PlayerInfo, the other
        // writes only its playerId.
        LoggerImpl.iL(Helper.tAG, "[getProviderInfo] PlayerInfo : $playerInfo\n" +
                "ProviderType : $providerType")
        LoggerImpl.iR(Helper.tAG, "[getProviderInfo] PlayerInfo : ${playerInfo?.playerId}\n" +
                "ProviderType : $providerType")

        if (playerInfo != null) {
            for (type in playerInfo.providerInfoData.keys) {
                if (providerType == type) {
                    return playerInfo.providerInfoData[type]
                }
            }
        }

        return null
    }

    /**
     * Returns the player's Google entry, or null when the player has no Google link.
     * checkGoogleAccount and signIn use that null to choose between syncing and connecting.
     */
    internal fun getGoogleProviderInfo(playerInfo: PlayerInfo?): ProviderInfo? {
        LoggerImpl.iL(Helper.tAG, "[getGoogleProviderInfo] PlayerInfo : ${playerInfo ?: "playerInfo is null"}")
        LoggerImpl.iR(Helper.tAG, "[getGoogleProviderInfo] PlayerInfo : ${playerInfo?.playerId ?: "playerInfo is null"}")

        return getProviderInfo(playerInfo, ProviderType.GOOGLE)
    }

    /**
     * Maps a provider type to its own cancel code, with a generic code for every other type. For
     * example, VK gives AuthV4VKCancelLogin and an unlisted type gives AuthV4ProviderLoginCancel.
     */
    private fun cancelResultCodeBy(providerType: ProviderType) = when (providerType) {
        ProviderType.QQ -> ResultAPI.Code.AuthV4QQCancelLogin
        ProviderType.VK -> ResultAPI.Code.AuthV4VKCancelLogin
        ProviderType.HIVE -> ResultAPI.Code.AuthV4HIVEDialogCancel
        ProviderType.GOOGLE -> ResultAPI.Code.AuthV4GoogleLoginCancel
        ProviderType.WECHAT -> ResultAPI.Code.AuthV4WechatLoginCancel
        ProviderType.FACEBOOK -> ResultAPI.Code.AuthV4FacebookUserCanceled
        else -> ResultAPI.Code.AuthV4ProviderLoginCancel
    }

    /**
     * Precondition for syncing: AuthV4 must be set up and a saved player must exist. providerType
     * is only written to the log.
     */
    private fun syncAccountStatus(providerType: ProviderType): ResultAPI {
        LoggerImpl.i(Helper.tAG, "[syncAccountStatus] ProviderType : $providerType")

        if (!AuthV4Impl.isSetup) {
            LoggerImpl.w(Helper.tAG, "Need AuthV4 setup first")
            return ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.AuthV4NotInitialized)
        }

        // Check already sign in
        val deserializedPlayerInfo: PlayerInfo? = PlayerInfo.deserialize(Property.INSTANCE.getValue(
            AuthV4Keys.PLAYER_INFO_SERIALIZE
        ))
        // The check reads the serialized player stored in Property, not AuthV4Impl.playerInfo.
        // Whenever deserialization yields null, the caller is told to sign in first with
        // INVALID_SESSION.
        if (deserializedPlayerInfo == null) {
            LoggerImpl.w(Helper.tAG, "User not authorized.")
            return ResultAPI(ResultAPI.INVALID_SESSION, ResultAPI.Code.AuthV4SigninFirst)
        }

        return ResultAPI()
    }

    /**
     * Builds a minimal PlayerInfo with only an id and at most one provider entry, keyed by that
     * provider's own type. For example, createPlayer(42, googleInfo) gives player 42 whose map
     * holds only GOOGLE. checkProvider uses this to describe the conflicting player.
     */
    internal fun createPlayer(playerId: Long, providerInfo: ProviderInfo?): PlayerInfo {
        LoggerImpl.i(Helper.tAG, "[createPlayer] PlayerId : $playerId\nProviderInfo : ${providerInfo ?: "providerInfo is null"}")

        val playerInfo = PlayerInfo()
        playerInfo.playerId = playerId
        if (providerInfo != null) {
            playerInfo.providerInfoData[providerInfo.providerType] = providerInfo
        }

        return playerInfo
    }

    /**
     * Makes sure the signed-in player is tied to the device's Google account before achievements
     * or leaderboards open. A player with a Google link is synced in SELECT mode to catch a
     * different device account. A player without one gets Google connected. If ProviderGoogle is
     * not connected yet, a provider login runs first, and any failure reaches the listener with a
     * null player.
     */
    private fun checkGoogleAccount(listener: AuthV4HelperListener) {
        LoggerImpl.i(Helper.tAG, "[checkGoogleAccount]")

        // 먼저 Helper SignIn Sequence Check.
        val resultApi = syncAccountStatus(ProviderType.GOOGLE)
        if (!resultApi.isSuccess) {
            listener.onAuthV4Helper(resultApi, null)
            return
        }

        // When no Google provider is configured, the caller gets AuthV4GoogleNotSupported.
        if (AuthV4Impl.hasGoogleProvider) {
            // This wrapper forwards the inner result and player to listener unchanged.
            val internalAuthV4HelperListener = object : AuthV4HelperListener { // callback lambda 사용 불가.
                override fun onAuthV4Helper(result: ResultAPI, playerInfo: PlayerInfo?) {
                    listener.onAuthV4Helper(result, playerInfo)
                }
            }
            val currentPlayerInfo: PlayerInfo? = currentPlayer()
            val providerInfo: ProviderInfo? = getGoogleProviderInfo(currentPlayerInfo)

            // The player already has a Google link, so syncAccount compares the linked account
            // with the device account.
            if (providerInfo != null) {
                if (ProviderGoogle.isConnected()) {
                    syncAccount(
                        ProviderType.GOOGLE,
                        useAchievementCustomUI(),
                        AuthV4HelperResolveMode.SELECT,
                        internalAuthV4HelperListener
                    )
                } else {
                    // The provider login must succeed before syncing. A failed login result goes
                    // to listener as it is.
                    AuthV4ProviderAdapter.login(ProviderType.GOOGLE, object : AuthV4ProviderAdapter.ProviderLoginListener {
                        override fun onProviderLoginListener(result: ResultAPI) {
                            if (result.isSuccess) {
                                syncAccount(ProviderType.GOOGLE, useAchievementCustomUI(),
                                    AuthV4HelperResolveMode.SELECT, internalAuthV4HelperListener)
                            } else {
                                listener.onAuthV4Helper(result, null)
                            }
                        }
                    })
                }
            } else if (ProviderGoogle.isConnected()) {
                // The player has no Google link yet, so the already connected device account is
                // linked to the current player.
                internalConnect(
                    ProviderType.GOOGLE,
                    useAchievementCustomUI(), internalAuthV4HelperListener
                )
            } else {
                // Logs in first and connects only on success. A failed login result is returned
                // unchanged.
                AuthV4ProviderAdapter.login(ProviderType.GOOGLE, object : AuthV4ProviderAdapter.ProviderLoginListener {
                    override fun onProviderLoginListener(result: ResultAPI) {
                        if (result.isSuccess) {
                            internalConnect(
                                ProviderType.GOOGLE, useAchievementCustomUI(), internalAuthV4HelperListener
                            )
                        } else {
                            listener.onAuthV4Helper(result, null)
                        }
                    }
                })
            }
        } else {
            listener.onAuthV4Helper(
                ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4GoogleNotSupported),
                null
            )
        }
    }

    /**
     * Only conflictPlayerInfo counts here. conflictProviderType can be set on its own, for example
     * when checkProvider's lookup finds no player for the device account.
     */
    private fun hasConflict(): Boolean {
        LoggerImpl.i(Helper.tAG, "[hasConflict]")

        return conflictPlayerInfo != null
    }

    /**
     * Clears both conflict fields together. isInProgressConflict and
     * AuthV4Impl.recentConflictPlayerInfo are left as they are.
     */
    internal fun cleanUpConflictInfo() {
        LoggerImpl.i(Helper.tAG, "[cleanUpConflictInfo]")

        conflictPlayerInfo = null
        conflictProviderType = null
    }

    /**
     * Delivers the final signIn outcome. The stored listener is called first and cleared
     * afterwards. So a signIn started from inside that callback still sees the slot taken and gets
     * an in-progress result. With no pending signIn, this only logs.
     */
    internal fun signInResult(result: ResultAPI, currentPlayerInfo: PlayerInfo?) {
        LoggerImpl.iL(
            Helper.tAG, "[signInResult] ResultAPI : $result\n" +
                "PlayerInfo : $currentPlayerInfo"
        )
        LoggerImpl.iR(
            Helper.tAG, "[signInResult] ResultAPI : $result\n" +
                "PlayerInfo : ${currentPlayerInfo?.playerId}"
        )

        signInListener?.onAuthV4Helper(result, currentPlayerInfo)

        this.signInListener = null
    }

    /**
     * Delivers the final connect outcome in the same order as signInResult: the stored listener is
     * called, then the slot is released for the next connect.
     */
    internal fun connectResult(result: ResultAPI, playerInfo: PlayerInfo?) {
        LoggerImpl.iL(
            Helper.tAG,
            "[connectResult] ResultAPI : $result\nPlayerInfo : $playerInfo"
        )
        LoggerImpl.iR(
            Helper.tAG,
            "[connectResult] ResultAPI : $result\nPlayerInfo : ${playerInfo?.playerId}"
        )

        connectListener?.onAuthV4Helper(result, playerInfo)
        this.connectListener = null
    }

    /**
     * Passes AuthV4Impl.idpList straight through.
     */
    fun getIdpList(): ArrayList<ProviderType> {
        LoggerImpl.i(Helper.tAG, "[getIDPList]")

        return AuthV4Impl.idpList
    }

    /**
     * The sequence is: precondition check, null-listener check, the single-pending guard, then
     * either auto sign-in when AuthV4Impl.isAutoSignIn is set or the implifiedLogin path. Every
     * branch after the listener is stored ends in signInResult, which releases it.
     */
    fun signIn(listener: AuthV4HelperListener?) {
        LoggerImpl.i(Helper.tAG, "[signIn]")

        val resultApi = signInStatus()
        // Precondition failures go to the given listener directly, because nothing is stored yet.
        // With a null listener, the failure is only logged.
        if (!resultApi.isSuccess) {
            LoggerImpl.w(Helper.tAG, "$resultApi")
            listener?.onAuthV4Helper(resultApi, null)
            return
        }

        if (listener == null) {
            LoggerImpl.e(Helper.tAG, "[SignIn] AuthV4HelperInListener is null")
            return
        }

        // Only one sign-in may be pending. The listener is stored before any asynchronous call, so
        // results that arrive later can find it.
        if (signInListener == null) {
            this.signInListener = listener

            // Auto sign-in tries to restore the earlier session. If that fails, the flow falls
            // back to implifiedLogin.
            if (AuthV4Impl.isAutoSignIn) {
                AuthV4Impl.signIn(ProviderType.AUTO, object : AuthV4.AuthV4SignInListener {
                    override fun onAuthV4SignIn(result: ResultAPI, playerInfo: PlayerInfo?) {
                        if (result.isSuccess) {
                            // A restored player with a Google link is synced against the device's
                            // Google account. syncAccount treats AUTO as GOOGLE.
                            val providerInfo = getGoogleProviderInfo(playerInfo)

                            if (providerInfo != null) {
                                syncAccount(
                                    ProviderType.AUTO, useSignInCustomUI(),
                                    AuthV4HelperResolveMode.SELECT,
                                    object : AuthV4HelperListener {
                                        override fun onAuthV4Helper(syncAccountResult: ResultAPI, syncAccountPlayerInfo: PlayerInfo?) {
                                            // Success and a conflict are both passed on as they
                                            // are. Any other sync failure still ends sign-in as a
                                            // success with the current player, because the restore
                                            // itself worked.
                                            if (syncAccountResult.isSuccess ||
                                                syncAccountResult.code == ResultAPI.Code.AuthV4ConflictPlayer) {
                                                // Conflict case, and sync account case.
                                                signInResult(syncAccountResult, syncAccountPlayerInfo)
                                            } else {
                                                // Not support provider type to sync account.
                                                // Save signed in data.
                                                signInResult(ResultAPI(), currentPlayer())
                                            }
                                        }
                                    }
                                )
                            } else {
                                // The restored player has no Google link, so the restore result is
                                // final.
                                signInResult(result, playerInfo)
                            }
                        } else {
                            implifiedLogin()
                        }
                    }
                })
            } else {
                // First execute.
                implifiedLogin()
            }
        } else {
            // A second signIn while one is pending is rejected, and the stored listener is left
            // untouched.
            listener.onAuthV4Helper(ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.AuthV4InProgressSignIn), null)
        }
    }

    /**
     * Guards against parallel connects the same way signIn does: the listener waits in
     * connectResult's slot until the result arrives. Because custom UI is on, a conflict arrives
     * as AuthV4ConflictPlayer together with the conflicting player.
     */
    fun connect(providerType: ProviderType, listener: AuthV4HelperListener) {
        LoggerImpl.i(Helper.tAG, "[connect] ProvideType : $providerType")
        if (connectListener == null) {
            this.connectListener = listener

            internalConnect(providerType, useConnectCustomUI(), object : AuthV4HelperListener {
                override fun onAuthV4Helper(result: ResultAPI, playerInfo: PlayerInfo?) {
                    connectResult(result, playerInfo)
                }
            })
        } else {
            listener.onAuthV4Helper(ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.AuthV4InProgressSignIn), null)
        }
    }

    /**
     * Links providerType to the current player through AuthV4Impl.connect. The player is read
     * before the call, so Success and a Google cancel both report that earlier snapshot. A
     * conflict is recorded in the shared fields before listener runs, so showConflict,
     * switchAccount and resolveConflict can act on it afterwards.
     */
    internal fun internalConnect(providerType: ProviderType, useCustomUI: Boolean, listener: AuthV4HelperListener) {
        LoggerImpl.i(Helper.tAG, "[internalConnect] ProviderType : $providerType\n" +
                "useCustomUI : $useCustomUI")

        val playerInfo = AuthV4Impl.playerInfo
        AuthV4Impl.connect(providerType, object : AuthV4.AuthV4ConnectListener {
            override fun onAuthV4Connect(result: ResultAPI, conflictPlayer: PlayerInfo?) {
                LoggerImpl.i(Helper.tAG, "internalConnect result: $result")
                LoggerImpl.iL(Helper.tAG, "internalConnect playerInfo: $conflictPlayer")
                LoggerImpl.iR(Helper.tAG, "internalConnect playerInfo: ${conflictPlayer?.playerId}")

                // A Google cancel is handled like success and returns the player. Any other
                // non-conflict code returns null.
                when (result.code) {
                    ResultAPI.Code.Success,
                    ResultAPI.Code.AuthV4GoogleLoginCancel -> listener.onAuthV4Helper(result, playerInfo)
                    ResultAPI.Code.AuthV4ConflictPlayer -> {
                        conflictProviderType = providerType
                        conflictPlayerInfo = conflictPlayer

                        // With custom UI the caller receives the conflict and decides what to do.
                        // Without it, the selection dialog opens through SELECT mode.
                        if (useCustomUI) {
                            listener.onAuthV4Helper(result, conflictPlayerInfo)
                        } else {
                            handleHiveConflict(
                                conflictPlayer,
                                AuthV4HelperResolveMode.SELECT,
                                result,
                                listener
                            )
                        }
                    }
                    else -> listener.onAuthV4Helper(result, null)
                }
            }
        })
    }

    /**
     * Shows the built-in conflict dialog for the recorded conflict inside a separately launched
     * activity. The outcome goes to listener, and the hosting activity finishes. If a dialog is
     * already up, this returns without ever calling listener.
     */
    fun showConflict(listener: AuthV4HelperListener) {
        LoggerImpl.i(Helper.tAG, "[showConflict]")

        val providerType = this.conflictProviderType
        // Both the conflict player and its provider type are required. Without them, the caller
        // gets AuthV4InvalidConflictInfo.
        if (hasConflict() && providerType != null) {
            if (isInProgressConflict) {
                LoggerImpl.w(Helper.tAG, "[showConflict] is in progress.")
                return
            }

            // Set before launching, so a quick repeat call is ignored. It stays set until the
            // dialog is dismissed.
            isInProgressConflict = true
            // The orientation extra keeps the new activity portrait or landscape to match the most
            // recent activity, while still following the sensor within that choice.
            val intent = Intent().apply {
                putExtra("hive_ui_activity_orientation",
                    if (Util.isPortrait(HiveActivity.recentActivity)) {
                        ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                    } else {
                        ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                    }
                )
            }
            HiveUiActivity.launch(
                HiveActivity.recentActivity,
                intent,
                object : OnActivityLifecycle() {
                    // Assigned in onCreate and read in onDestroy, so onCreate must run first.
                    lateinit var conflictDialog: AuthV4HelperConflictDialog

                    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                        super.onCreate(activity, savedInstanceState)
                        conflictDialog =
                            AuthV4HelperConflictDialog(
                                activity,
                                providerType,
                                object : AuthV4HelperListener {
                                    override fun onAuthV4Helper(result: ResultAPI, playerInfo: PlayerInfo?) {
                                        // A success from the dialog calls resolveConflict, which
                                        // keeps the current player. Any other result calls
                                        // switchAccount, which selects the conflicting player's
                                        // id. Both forward their outcome to listener.
                                        if (result.isSuccess) {
                                            resolveConflict(object : AuthV4HelperListener {
                                                override fun onAuthV4Helper(resolveResult: ResultAPI, resolvePlayerInfo: PlayerInfo?) {
                                                    listener.onAuthV4Helper(resolveResult, resolvePlayerInfo)
                                                }
                                            })
                                        } else {
                                            switchAccount(object : AuthV4HelperListener {
                                                override fun onAuthV4Helper(switchResult: ResultAPI, switchPlayerInfo: PlayerInfo?) {
                                                    listener.onAuthV4Helper(switchResult, switchPlayerInfo)
                                                }
                                            })
                                        }

                                        // Finishes the host right after starting the asynchronous
                                        // resolution. The results still reach listener through the
                                        // callbacks above.
                                        activity.finish()
                                    }
                                }
                            )
                        // Dismissing the dialog for any reason allows showConflict to run again.
                        conflictDialog.setOnDismissListener {
                            isInProgressConflict = false
                        }

                        conflictDialog.show()
                    }

                    override fun onDestroy(activity: Activity) {
                        // When isCalledFinish is false, the dialog is closed before the base class
                        // handles destruction.
                        if (!isCalledFinish) {
                            conflictDialog.dismiss(false)
                        }

                        super.onDestroy(activity)
                    }
                })
        } else {
            listener.onAuthV4Helper(
                ResultAPI(
                    ResultAPI.INVALID_PARAM,
                    ResultAPI.Code.AuthV4InvalidConflictInfo,
                    "Not conflicted."
                ), null
            )
        }
    }


    /*
     * showConflict 해당 함수에서는 기본적으로 provider type 은 full view 를 AuthV4HelperConflictDialog() 에서 처리하지만 conflictProviderType에 가지고 있는 정보를 사용하지 않는다. 대부분에 처리를 conflictSingleViewInfo 를 사용함.
     */
    fun showConflict(conflictData: ConflictSingleViewInfo, listener: AuthV4HelperListener) {
        // Passes caller-supplied display data to AuthV4Impl.showConflictSelection instead of
        // opening the dialog. A success is reported as PLAYER_CHANGE with the chosen player.
        LoggerImpl.i(Helper.tAG, "[showConflict] ConflictSingleViewInfo : $conflictData")

        val conflictInfo = this.conflictPlayerInfo
        if (hasConflict() && conflictInfo != null) {
            // Both null and an empty string count as missing, and are replaced with the recorded
            // conflict player's id. Any other value the caller supplied is kept.
            if (conflictData.playerData["player_id"] == null || conflictData.playerData["player_id"] == "") {
                conflictData.playerData["player_id"] = conflictInfo.playerId
            }

            // todo. providerType 이 있어야 하고 해당 타입에 관한 conflictData 가 들어와야 한다.
            AuthV4Impl.showConflictSelection(null, conflictData.playerData, object : AuthV4.AuthV4SignInListener {
                override fun onAuthV4SignIn(result: ResultAPI, playerInfo: PlayerInfo?) {
                    // Cleared before notifying and on failure too. After this callback,
                    // hasConflict is false, and switchAccount or resolveConflict answer
                    // AuthV4InvalidConflictInfo.
                    cleanUpConflictInfo()

                    listener.onAuthV4Helper(
                        if (result.isSuccess) {
                            ResultAPI(ResultAPI.PLAYER_CHANGE, ResultAPI.Code.AuthV4PlayerChange)
                        } else {
                            result
                        }, playerInfo
                    )
                }
            })
        } else {
            listener.onAuthV4Helper(
                ResultAPI(
                    ResultAPI.INVALID_PARAM,
                    ResultAPI.Code.AuthV4InvalidConflictInfo,
                    "Not conflicted."
                ), null
            )
        }
    }

    /**
     * Reached when the Google route is unavailable, has been tried before, or has just failed. The
     * flag is saved first, so later implifiedLogin calls come straight here.
     */
    internal fun explicitLogin() {
        LoggerImpl.i(Helper.tAG, "[explicitLogin]")

        Property.INSTANCE.setValue(AuthV4Keys.IMPLIFIED_SIGNED_IN_EVER, "true")
        Property.INSTANCE.writeProperties()

        // useSignInCustomUI is true, so the shown flow ends sign-in with
        // AuthV4HelperImplifiedLoginFail and a null player, and leaves any sign-in screen to the
        // caller.
        if (useSignInCustomUI()) {
            signInResult(
                ResultAPI(ResultAPI.INVALID_SESSION, ResultAPI.Code.AuthV4HelperImplifiedLoginFail, "Need explicit login."), null)
        } else {
            AuthV4Impl.showSignIn(object : AuthV4.AuthV4SignInListener {
                override fun onAuthV4SignIn(result: ResultAPI, playerInfo: PlayerInfo?) {
                    signInResult(result, playerInfo)
                }
            })
        }
    }

    /**
     * Tries signing in with the Google provider. A failure falls back to explicitLogin. A success
     * saves the flag and ends sign-in with the result.
     */
    private fun internalImplifiedLogin() {
        LoggerImpl.i(Helper.tAG, "[internalImplifiedLogin]")

        AuthV4Impl.signIn(ProviderType.GOOGLE, object : AuthV4.AuthV4SignInListener {
            override fun onAuthV4SignIn(result: ResultAPI, playerInfo: PlayerInfo?) {
                if (result.isFailure) {
                    explicitLogin()
                } else {
                    Property.INSTANCE.setValue(AuthV4Keys.IMPLIFIED_SIGNED_IN_EVER, "true")
                    Property.INSTANCE.writeProperties()
                    signInResult(result, playerInfo)
                }
            }
        })
    }

    /**
     * Chooses between the Google attempt and explicitLogin. The Google attempt runs only once per
     * stored flag.
     */
    internal fun implifiedLogin() {
        LoggerImpl.i(Helper.tAG, "[implifiedLogin]")

        // The stored value defaults to "false". parseBoolean returns true only for "true",
        // ignoring case, so any other stored text counts as not yet signed in.
        val implifiedSignedInEver: Boolean = java.lang.Boolean.parseBoolean(
            Property.INSTANCE.getValue(
                AuthV4Keys.IMPLIFIED_SIGNED_IN_EVER,
                "false"
            )
        )
        // Example: with a Google provider and no flag stored, internalImplifiedLogin runs. Once
        // the flag is "true", or when there is no Google provider, explicitLogin runs.
        if (!AuthV4Impl.hasGoogleProvider || implifiedSignedInEver) {
            explicitLogin()
        } else {
            internalImplifiedLogin()
        }
    }

    fun syncAccount(providerType: ProviderType, listener: AuthV4HelperListener) {
        LoggerImpl.i(Helper.tAG, "[syncAccount] ProvideType : $providerType")
        // Uses custom UI and NONE mode, so any conflict goes straight back to the caller.
        syncAccount(providerType, useSyncAccountCustomUI(), AuthV4HelperResolveMode.NONE, listener)
    }

    /**
     * Checks whether the provider linked to the current player matches the account on the device.
     * AUTO is looked up and checked as GOOGLE. Non-conflict results pass through unchanged. A
     * conflict goes to handleHiveConflict only when useCustomUI is false.
     */
    internal fun syncAccount(providerType: ProviderType, useCustomUI: Boolean, resolveMode: AuthV4HelperResolveMode, listener: AuthV4HelperListener) {
        LoggerImpl.i(Helper.tAG, "[syncAccount] ProviderType : $providerType\n" +
                "useCustomUI : $useCustomUI\n" +
                "ResolveMode : $resolveMode")

        val resultApi = syncAccountStatus(providerType)
        if (resultApi.isFailure) {
            listener.onAuthV4Helper(resultApi, null)
            return
        }

        val currentPlayerInfo: PlayerInfo? = currentPlayer()
        val providerInfo: ProviderInfo? = getProviderInfo(
            currentPlayerInfo, when (providerType) {
                ProviderType.AUTO -> ProviderType.GOOGLE
                else -> providerType
            }
        )

        // Needs both a current player and a link for the provider. Otherwise the caller gets
        // NOT_SUPPORTED together with the current player, which may be null.
        if (providerInfo != null && currentPlayerInfo != null) {
            checkProvider(
                when (providerType) {
                    ProviderType.AUTO -> ProviderType.GOOGLE
                    else -> providerType
                },
                providerInfo,
                currentPlayerInfo,
                object : AuthV4HelperListener {
                    override fun onAuthV4Helper(result: ResultAPI, playerInfo: PlayerInfo?) {
                        when (result.code) {
                            ResultAPI.Code.AuthV4ConflictPlayer -> {
                                if (!useCustomUI) {
                                    handleHiveConflict(playerInfo, resolveMode, result, listener)
                                } else {
                                    listener.onAuthV4Helper(result, playerInfo)
                                }
                            }
                            else -> {
                                listener.onAuthV4Helper(result, playerInfo)
                            }
                        }
                    }
                }
            )
        } else {
            listener.onAuthV4Helper(ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4NotSupportedProviderType,
                "Connected provider not found"), currentPlayerInfo)
        }
    }

    /**
     * Gets the device's account for providerType from AuthV4Impl and compares its providerUserId
     * with the one linked to playerInfo. Equal ids pass the check result and player through.
     * Different ids trigger a server lookup of the device id, record the conflict and report
     * AuthV4ConflictPlayer. A failed check or missing device info is returned with a null player.
     */
    private fun checkProvider(providerType: ProviderType, currentProviderInfo: ProviderInfo, playerInfo: PlayerInfo, listener: AuthV4HelperListener) {
        LoggerImpl.dL(Helper.tAG, "[checkProvider] ProviderType : $providerType\n" +
                "ProviderInfo : $currentProviderInfo\n" +
                "PlayerInfo : $playerInfo")
        LoggerImpl.dR(Helper.tAG, "[checkProvider] ProviderType : $providerType\n" +
                "ProviderInfo : $currentProviderInfo\n" +
                "PlayerInfo : ${playerInfo.playerId}")

        AuthV4Impl.checkProvider(providerType, object : AuthV4.AuthV4CheckProviderListener {
            override fun onDeviceProviderInfo(result: ResultAPI, providerInfo: ProviderInfo?) {
                // Success is judged by errorCode equal to SUCCESS together with non-null device
                // info.
                if (result.errorCode == ResultAPI.SUCCESS && providerInfo != null) {
                    if (currentProviderInfo.providerUserId != providerInfo.providerUserId) {
                        // Conflict case. Look up the player of the device account.

                        val conflictResultCode = ResultAPI(ResultAPI.CONFLICT_PLAYER, ResultAPI.Code.AuthV4ConflictPlayer)
                        // Asks the server which player the device account's providerUserId belongs
                        // to. The reply map goes from provider user id to player id.
                        AuthV4Network.getIdpUid(playerInfo, providerType, providerInfo.providerUserId) { getIdpApiResult: ResultAPI, getIdpUid, mapIdpFromProviderUid: HashMap<String, Long> ->
                            if (getIdpApiResult.isSuccess) {
                                // The provider type is recorded even when the map has no entry for
                                // the device id.
                                AuthV4HelperImpl.conflictProviderType = providerType
                                val conflictPlayerMetaId = mapIdpFromProviderUid[providerInfo.providerUserId]
                                // Only when the device id maps to a player is a conflict player
                                // built and stored in both AuthV4Impl and this object.
                                if (conflictPlayerMetaId != null) {
                                    val conflictPlayerInfo = createPlayer(conflictPlayerMetaId, providerInfo)
                                    AuthV4Impl.recentConflictPlayerInfo = conflictPlayerInfo
                                    AuthV4HelperImpl.conflictPlayerInfo = conflictPlayerInfo
                                }
                                // Reports the shared field rather than the value built above. If
                                // the device id had no entry, this is whatever conflict player was
                                // stored earlier, possibly null, while the code is still
                                // AuthV4ConflictPlayer.
                                listener.onAuthV4Helper(conflictResultCode, AuthV4HelperImpl.conflictPlayerInfo)
                            } else {
                                // A failed lookup is returned as it is, and the conflict fields
                                // are left unchanged.
                                listener.onAuthV4Helper(getIdpApiResult, null)
                            }
                        }
                    } else {
                        // Sync Success
                        listener.onAuthV4Helper(result, playerInfo)
                    }
                } else {
                    listener.onAuthV4Helper(result, null)
                }
            }
        })
    }

    /**
     * Applies the resolve mode. NONE passes the result and conflictPlayer through. SELECT opens
     * showConflict, and SWITCH calls switchAccount. Both of those read the shared conflict fields
     * rather than the conflictPlayer argument, so those fields must be set before this runs.
     */
    internal fun handleHiveConflict(conflictPlayer: PlayerInfo?, resolveMode: AuthV4HelperResolveMode, result: ResultAPI, listener: AuthV4HelperListener) {
        LoggerImpl.iL(Helper.tAG, "[handleHiveConflict] PlayerInfo : ${conflictPlayer ?: "conflictPlayer is null"}\n" +
                "ResolveMode : $resolveMode\n" +
                "ResultAPI : $result")
        LoggerImpl.iR(Helper.tAG, "[handleHiveConflict] PlayerInfo : ${conflictPlayer?.playerId ?: "conflictPlayer is null"}\n" +
                "ResolveMode : $resolveMode\n" +
                "ResultAPI : $result")

        when (resolveMode) {
            AuthV4HelperResolveMode.NONE -> { listener.onAuthV4Helper(result, conflictPlayer) }
            AuthV4HelperResolveMode.SELECT -> {
                showConflict(object : AuthV4HelperListener {
                    override fun onAuthV4Helper(selectResult: ResultAPI, showConflictPlayerInfo: PlayerInfo?) {
                        listener.onAuthV4Helper(selectResult, showConflictPlayerInfo)
                    }
                })
            }
            AuthV4HelperResolveMode.SWITCH -> {
                switchAccount(object : AuthV4HelperListener {
                    override fun onAuthV4Helper(switchResult: ResultAPI, switchPlayerInfo: PlayerInfo?) {
                        listener.onAuthV4Helper(switchResult, switchPlayerInfo)
                    }
                })
            }
        }
    }

    /**
     * Changes to the recorded conflict player by its playerId. Without a recorded player, the
     * caller gets AuthV4InvalidConflictInfo.
     */
    fun switchAccount(listener: AuthV4HelperListener) {
        LoggerImpl.i(Helper.tAG, "[switchAccount]")

        val conflictPlayerId = conflictPlayerInfo?.playerId
        if (hasConflict() && conflictPlayerId != null) {
            internalSwitchAccount(conflictPlayerId, listener)
        } else {
            listener.onAuthV4Helper(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4InvalidConflictInfo,
                "Not conflicted."), null)
        }
    }

    private fun internalSwitchAccount(conflictPlayerId: Long, listener: AuthV4HelperListener) {
        LoggerImpl.i(Helper.tAG, "[internalSwitchAccount]")

        AuthV4Impl.selectConflict(conflictPlayerId, object : AuthV4.AuthV4SignInListener {
            override fun onAuthV4SignIn(result: ResultAPI, playerInfo: PlayerInfo?) {
                // Conflict info is cleared only on success, so after a failure the same conflict
                // can still be retried or resolved.
                if (result.isSuccess) {
                    // after clearing conflict data, do sign in callback.
                    cleanUpConflictInfo()
                    // A successful switch is reported as PLAYER_CHANGE together with the player
                    // AuthV4Impl selected.
                    listener.onAuthV4Helper(ResultAPI(ResultAPI.PLAYER_CHANGE, ResultAPI.Code.AuthV4PlayerChange), playerInfo)
                } else {
                    listener.onAuthV4Helper(result, null)
                }
            }
        })
    }

    /**
     * Keeps the current player and drops the recorded conflict. It needs conflictPlayerInfo to be
     * set.
     */
    fun resolveConflict(listener: AuthV4HelperListener) {
        LoggerImpl.i(Helper.tAG, "[resolveConflict]")

        if (hasConflict()) {
            internalResolveConflict(listener)
        } else {
            listener.onAuthV4Helper(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4InvalidConflictInfo,
                "Not conflicted."), null)
        }
    }

    private fun internalResolveConflict(listener: AuthV4HelperListener) {
        LoggerImpl.i(Helper.tAG, "[internalResolveConflict]")

        AuthV4Impl.resolveConflict(object : AuthV4.AuthV4ResolveConflictListener {
            override fun onAuthV4ResolveConflict(result: ResultAPI) {
                if (result.isSuccess) {
                    // A successful resolve is reported as CANCELED with AuthV4PlayerResolved. The
                    // conflict fields are cleared before listener runs, and listener receives the
                    // current player.
                    val apiResult = ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthV4PlayerResolved)
                    cleanUpConflictInfo()
                    listener.onAuthV4Helper(apiResult, currentPlayer())
                } else {
                    listener.onAuthV4Helper(result, null)
                }
            }
        })
    }

    /**
     * Forwards only the sign-out result; the player argument is always null.
     */
    internal fun internalSignOut(listener: AuthV4HelperListener) {
        LoggerImpl.i(Helper.tAG, "[internalSignOut]")

        AuthV4Impl.signOut(object : AuthV4.AuthV4SignOutListener {
            override fun onAuthV4SignOut(result: ResultAPI) {
                listener.onAuthV4Helper(result, null)
            }
        })
    }

    /**
     * Unlinks providerType through AuthV4Impl and forwards only its result, with a null player.
     */
    fun disconnect(providerType: ProviderType, listener: AuthV4HelperListener) {
        LoggerImpl.i(Helper.tAG, "[disconnect] ProvideType : $providerType")

        AuthV4Impl.disconnect(providerType, object : AuthV4.AuthV4DisconnectListener {
            override fun onAuthV4Disconnect(result: ResultAPI) {
                listener.onAuthV4Helper(result, null)
            }
        })
    }

    fun signOut(listener: AuthV4HelperListener) {
        LoggerImpl.i(Helper.tAG, "[signOut]")

        // Wraps internalSignOut and again forwards the result with a null player.
        internalSignOut(object : AuthV4HelperListener {
            override fun onAuthV4Helper(result: ResultAPI, playerInfo: PlayerInfo?) {
                listener.onAuthV4Helper(result, null)
            }
        })
    }

    /**
     * Runs checkGoogleAccount first, so the player is linked or synced with Google, then opens
     * achievements. If that check fails, its result and player go to listener and no screen opens.
     */
    fun showAchievements(listener: AuthV4HelperListener) {
        LoggerImpl.i(Helper.tAG, "[showAchievements]")

        checkGoogleAccount(object : AuthV4HelperListener {
            override fun onAuthV4Helper(result: ResultAPI, playerInfo: PlayerInfo?) {
                if (result.isSuccess) {
                    ProviderGoogle.showAchievements(object : ProviderGoogle.GoogleAchievementsListener {
                        override fun onAchievementsResult(resultAPI: ResultAPI) {
                            when (resultAPI.code) {
                                // When the screen reports a Google logout, the player is also
                                // signed out of AuthV4. The caller then gets the original logout
                                // result, not the sign-out result.
                                ResultAPI.Code.AuthV4GoogleLogout -> {
                                    internalSignOut(object : AuthV4HelperListener {
                                        override fun onAuthV4Helper(result: ResultAPI, playerInfo: PlayerInfo?) {
                                            listener.onAuthV4Helper(resultAPI, null)
                                        }
                                    })
                                }
                                else -> {
                                    listener.onAuthV4Helper(resultAPI, null)
                                }
                            }
                        }
                    })
                } else {
                    listener.onAuthV4Helper(result, playerInfo)
                }
            }
        })
    }

    /**
     * Skips the Google account check that showAchievements makes. With a null listener, the
     * overload without a callback is used and no result comes back.
     */
    fun achievementsReveal(achievementId: String, listener: AuthV4HelperListener?) {
        LoggerImpl.i(Helper.tAG, "[achievementsReveal] achievementId : $achievementId")

        if (listener == null) {
            ProviderGoogle.achievementsReveal(achievementId)
        } else {
            ProviderGoogle.achievementsReveal(achievementId, object : ProviderGoogle.GoogleAchievementsListener {
                override fun onAchievementsResult(resultAPI: ResultAPI) {
                    listener.onAuthV4Helper(resultAPI, null)
                }
            })
        }
    }

    /**
     * Same pattern as achievementsReveal: no account check, and no result comes back when listener
     * is null.
     */
    fun achievementsUnlock(achievementId: String, listener: AuthV4HelperListener?) {
        LoggerImpl.i(Helper.tAG, "[achievementsUnlock] achievementId : $achievementId")

        if (listener == null) {
            ProviderGoogle.achievementsUnlock(achievementId)
        } else {
            ProviderGoogle.achievementsUnlock(achievementId, object : ProviderGoogle.GoogleAchievementsListener {
                override fun onAchievementsResult(resultAPI: ResultAPI) {
                    listener.onAuthV4Helper(resultAPI, null)
                }
            })
        }
    }

    /**
     * value is passed to ProviderGoogle unchanged. As with the other achievement calls, a null
     * listener means no result comes back.
     */
    fun achievementsIncrement(achievementId: String, value: Int, listener: AuthV4HelperListener?) {
        LoggerImpl.i(Helper.tAG, "[achievementsIncrement] achievementId : $achievementId, value : $value")

        if (listener == null) {
            ProviderGoogle.achievementsIncrement(achievementId, value)
        } else {
            ProviderGoogle.achievementsIncrement(achievementId, value, object : ProviderGoogle.GoogleAchievementsListener {
                override fun onAchievementsResult(resultAPI: ResultAPI) {
                    listener.onAuthV4Helper(resultAPI, null)
                }
            })
        }
    }

    /**
     * Same sequence as showAchievements: the Google account check, then the leaderboard screen. A
     * Google logout result triggers an AuthV4 sign-out before the caller gets the original result.
     */
    fun showLeaderboard(listener: AuthV4HelperListener) {
        LoggerImpl.i(Helper.tAG, "[showLeaderboard]")

        checkGoogleAccount(object : AuthV4HelperListener {
            override fun onAuthV4Helper(result: ResultAPI, playerInfo: PlayerInfo?) {
                if (result.isSuccess) {
                    ProviderGoogle.showLeaderboards(object : ProviderGoogle.GoogleLeaderboardsListener {
                        override fun onLeaderboardsResult(resultAPI: ResultAPI) {
                            when (resultAPI.code) {
                                ResultAPI.Code.AuthV4GoogleLogout -> {
                                    internalSignOut(object : AuthV4HelperListener {
                                        override fun onAuthV4Helper(result: ResultAPI, playerInfo: PlayerInfo?) {
                                            listener.onAuthV4Helper(resultAPI, null)
                                        }
                                    })
                                }
                                else -> {
                                    listener.onAuthV4Helper(resultAPI, null)
                                }
                            }
                        }
                    })
                } else {
                    listener.onAuthV4Helper(result, playerInfo)
                }
            }
        })
    }

    /**
     * Only the leaderboard id is logged, not the score. With a null listener, the overload without
     * a callback is used and no result comes back.
     */
    fun leaderboardsSubmitScore(leaderboardId: String, score: Long, listener: AuthV4HelperListener?) {
        LoggerImpl.i(Helper.tAG, "[leaderboardsSubmitScore] leaderboardId : $leaderboardId")

        if (listener == null) {
            ProviderGoogle.leaderboardsSubmitScore(leaderboardId, score)
        } else {
            ProviderGoogle.leaderboardsSubmitScore(leaderboardId, score, object : ProviderGoogle.GoogleLeaderboardsListener {
                override fun onLeaderboardsResult(resultAPI: ResultAPI) {
                    listener.onAuthV4Helper(resultAPI, null)
                }
            })
        }
    }
}
