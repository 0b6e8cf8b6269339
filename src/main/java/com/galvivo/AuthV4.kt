package com.galvivo

import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.authv4.helper.AuthV4HelperImpl
import com.galvivo.base.Android
import com.galvivo.base.DataModel
import java.io.Serializable
import org.json.JSONObject

/**
 * Public AuthV4 API. Each call is logged and forwarded to [AuthV4Impl].
 */
object AuthV4 {
    /**
     * The simple class name, "AuthV4", is used as the tag for every log call in this object.
     */
    @JvmField
    val TAG = AuthV4::class.java.simpleName

    /**
     * This enum class defines the supported authentication form.
     */
    enum class ProviderType(private val value: String) : Serializable {
        GUEST("GUEST"),
        HIVE("HIVE"),
        FACEBOOK("FACEBOOK"),
        GOOGLE("GOOGLE"),
        QQ("QQ"),
        WEIBO("WEIBO"),
        VK("VK"),
        WECHAT("WECHAT"),
        APPLE("APPLE"),
        SIGNIN_APPLE("SIGNIN_APPLE"),
        LINE("LINE"),
        TWITTER("TWITTER"),
        WEVERSE("WEVERSE"),
        CUSTOM("CUSTOM"),
        AUTO("AUTO");

        fun getValue(): String {
            return value
        }

        companion object {
            /**
             * Keys are the exact value strings, which equal the constant names, so lookups are
             * case-sensitive.
             */
            private val map = HashMap<String, ProviderType>()

            init {
                // Filled once, when the companion is first used. values() lists each constant
                // once, so no key is overwritten.
                for (providerType: ProviderType in values()) {
                    map[providerType.value] = providerType
                }
            }

            /**
             * Returns null for any string that is not an exact constant value, for example
             * "Google" or "GOOGLE ".
             */
            fun getProviderType(key: String): ProviderType? {
                return map[key]
            }
        }
    }

    /**
     * This open class contains a detail information of the guest.
     * @property playerId [Long] the player id of the user.
     * @property playerName [String] the player name of the user.
     * @property playerImageUrl [String] the player image url of the user.
     * @constructor Create empty Profile info
     */
    open class ProfileInfo : DataModel, Serializable {
        companion object {
            /**
             * Changing this number makes Java serialization reject ProfileInfo data written with
             * the old value.
             */
            private const val serialVersionUID = 4839752348329L
        }

        /** Guest id */
        var playerId: Long = 0

        /** Nickname of the guest */
        var playerName: String = ""

        /** Guest profile image url */
        var playerImageUrl: String = ""

        /** Profile info constructor */
        constructor() : super()

        /**
         * Profile info constructor
         * @param playerId [Long] The id for guest
         * @param playerName [String] The nickname for guest
         * @param playerImageUrl [String] The profile image url for guest
         */
        constructor(playerId: Long, playerName: String, playerImageUrl: String) : super() {
            this.playerId = playerId
            this.playerName = playerName
            this.playerImageUrl = playerImageUrl
        }

        /**
         * [ProfileInfo] to string format
         * @return [String]
         */
        override fun toString(): String {
            val sb = StringBuilder()
            // The runtime class name is used, so a subclass that does not override this prints its
            // own name.
            sb.append(this::class.java.simpleName + " =").append("\n")
            sb.append("    playerId: ").append(playerId).append("\n")
            sb.append("    playerName: ").append(playerName).append("\n")
            sb.append("    playerImageUrl: ").append(playerImageUrl).append("\n\n")
            return sb.toString()
        }
    }

    /**
     * This class contains a detail information of the guest.
     * @property playerId [Long] the player id of the user.
     * @property playerName [String] the name of the player.
     * @property playerImageUrl [String] the player image url of the user.
     * @property playerToken [String] the player token of the user.
     * @property did [String] the did of the user.
     * @property providerInfoData [HashMap<ProviderType, ProviderInfo>] the Hive Authentication ID information(only Hive Authentication ID) of the user.
     * @property customProviderInfoData [HashMap<String, ProviderInfo>] the Custom Authentication ID information(only Custom Authentication ID) of the user.
     * @constructor Create empty Player info
     */
    class PlayerInfo : ProfileInfo, Serializable {
        companion object {
            /**
             * Java serialization compares this number when reading. Changing it makes data written
             * before the change fail to deserialize, which deserialize then turns into null.
             */
            private const val serialVersionUID = 3738492374234L

            /**
             * Returns null for null or blank input, for any exception while deserializing, and
             * when the result is some other type. Exceptions are swallowed rather than passed to
             * the caller.
             */
            fun deserialize(data: String?): PlayerInfo? {
                var obj: PlayerInfo? = null
                // isNullOrBlank treats whitespace-only text like null, so such input returns null
                // without an attempt to deserialize.
                if (data.isNullOrBlank() == false) {
                    try {
                        val temp = Android.deserialize(data)
                        // A decoded object of any other class, including a plain ProfileInfo, is
                        // dropped rather than cast.
                        if (temp is PlayerInfo) {
                            obj = temp
                        }
                    } catch (e: Exception) {
                    }
                }
                return obj
            }
        }

        /** Player token of the guest.*/
        var playerToken: String = ""

        /** did of the guest.*/
        var did: String = ""

        /** The hash-map which stores all types of provider information as a key-value.*/
        var providerInfoData: HashMap<ProviderType, ProviderInfo> = HashMap()

        /** The hash-map which stores all types of custom provider information as a key-value.*/
        var customProviderInfoData: HashMap<String, ProviderInfo> = HashMap()

        /**
         * Player info constructor
         *
         */
        constructor() : super()

        /**
         * Player info constructor
         * @param playerId [Long] The id for player
         * @param playerName [String] The name for player
         * @param playerImageUrl [String] The profile image url for player
         * @param playerToken [String] The token for player
         * @param did [String] The did for player
         * @param providerInfoData [HashMap]&lt;[AuthV4.ProviderType], [AuthV4.ProviderInfo]&gt; information of the player's Hive ID
         */
        constructor(playerId: Long, playerName: String, playerImageUrl: String, playerToken: String, did: String, providerInfoData: HashMap<ProviderType, ProviderInfo>) : super() {
            this.playerId = playerId
            this.playerName = playerName
            this.playerImageUrl = playerImageUrl
            this.playerToken = playerToken
            this.did = did
            // The map is stored as passed, not copied, so later changes by the caller show
            // through. This constructor leaves customProviderInfoData empty.
            this.providerInfoData = providerInfoData
        }

        /**
         * Player info constructor
         * @param playerId [Long] The id for player
         * @param playerName [String] The name for player
         * @param playerImageUrl [String] The profile image url for player
         * @param playerToken [String] The token for player
         * @param did [String] The did for player
         * @param providerInfoData [HashMap]&lt;[AuthV4.ProviderType], [AuthV4.ProviderInfo]&gt; information of the player's Hive ID
         * @param customProviderInfoData [HashMap]&lt;[String], [AuthV4.ProviderInfo]&gt; information of the player's Custom ID
         */
        constructor(playerId: Long, playerName: String, playerImageUrl: String, playerToken: String, did: String, providerInfoData: HashMap<ProviderType, ProviderInfo>, customProviderInfoData: HashMap<String, ProviderInfo>) : super() {
            this.playerId = playerId
            this.playerName = playerName
            this.playerImageUrl = playerImageUrl
            this.playerToken = playerToken
            this.did = did
            this.providerInfoData = providerInfoData
            // Both maps are kept by reference, as passed in, so isGuest reflects any later changes
            // the caller makes to them.
            this.customProviderInfoData = customProviderInfoData
        }

        /**
         * Get the boolean of guest.
         * @return [Boolean] Returns 'true' if it is Guest; otherwise, returns 'false'.
         */
        fun isGuest(): Boolean {
            // A player counts as a guest only when both provider maps are empty. A single custom
            // provider entry is enough to make this false.
            if (providerInfoData.isNotEmpty() || customProviderInfoData.isNotEmpty()) {
                return false
            }
            return true
        }

        /**
         * [AuthV4.PlayerInfo] to serialize format
         * @return [String] PlayerInfo serialized data
         */
        fun serialize(): String? {
            // deserialize accepts the string this returns. Both go through Android, so a change to
            // one side must be matched on the other.
            return Android.serialize(this)
        }

        /**
         * [AuthV4.PlayerInfo] to string format
         * @return [String] PlayerInfo to string data
         */
        override fun toString(): String {
            val sb = StringBuilder()
            sb.append(PlayerInfo::class.java.simpleName).append(" =\n")
            sb.append("    playerId : ").append(playerId).append("\n")
            sb.append("    playerName : ").append(playerName).append("\n")
            sb.append("    playerImageUrl : ").append(playerImageUrl).append("\n")
            sb.append("    playerToken : ").append(playerToken).append("\n")
            sb.append("    did : ").append(did).append("\n")
            sb.append("    providerInfoData : ").append("\n\n")
            // HashMap has no defined iteration order, so the order of entries in this text can
            // differ between runs.
            for (e in providerInfoData.keys) {
                sb.append("    " + e + " : ").append(providerInfoData.get(e)).append("\n")
            }
            sb.append("    customProviderInfoData : ").append("\n\n")
            for (e in customProviderInfoData.keys) {
                sb.append("    " + e + " : ").append(customProviderInfoData.get(e)).append("\n")
            }
            return sb.toString()
        }
    }

    /**
     * This enum class is Action types of Maintenance.
     */
    enum class AuthV4MaintenanceActionType(val value: Int) {
        UNDEFINED(-1),
        TIMEOVER(0),
        OPEN_URL(1),
        EXIT(2),
        DONE(3);

        val stringValue: String
            get() {
                // The numeric code as text: for example, EXIT gives "2" and UNDEFINED gives "-1".
                return value.toString()
            }

        companion object {
            fun findValue(value: Int): AuthV4MaintenanceActionType? {
                // The TIMEOVER start value is always replaced by one of the when branches below.
                var r: AuthV4MaintenanceActionType? = TIMEOVER
                when (value) {
                    0 -> {
                        r = TIMEOVER
                    }
                    1 -> {
                        r = OPEN_URL
                    }
                    2 -> {
                        r = EXIT
                    }
                    3 -> {
                        r = DONE
                    }
                    else -> {
                        // Any code other than 0 to 3, including -1, yields null here. UNDEFINED is
                        // never returned by this lookup.
                        r = null
                    }
                }
                return r
            }
        }
    }

    /**
     * This class contains the provider information of a player.
     * @property providerName [String] the name of the provider.
     * @property providerType [AuthV4.ProviderType] the Hive Authentication ID information of the user.
     * @property providerUserId [String] the id of the user for the provider information.
     * @property providerAppId [String] the app id of the user for the provider information.
     */
    class ProviderInfo : DataModel, Serializable {
        companion object {
            private const val serialVersionUID = 9834592837492L
        }

        var providerName: String = ""

        /**
         * Every constructor assigns this, so any instance built through them has it set before
         * use.
         */
        lateinit var providerType: ProviderType

        var providerUserId: String = ""

        var providerAppId: String? = null

        /**
         * Provider info constructor
         * @param providerType [ProviderType] The type for provider
         */
        constructor(providerType: ProviderType) : this(providerType, "")

        /**
         * Provider info constructor
         * @param providerType [ProviderType] The type for provider
         * @param providerUserId [String] The user id for provider
         */
        constructor(providerType: ProviderType, providerUserId: String) : this(providerType, providerUserId, null)

        /**
         * Provider info constructor
         * @param providerType [ProviderType] The type for provider
         * @param providerUserId [String] The user id for provider
         * @param providerAppId [String] The app id for provider
         */
        constructor(providerType: ProviderType, providerUserId: String, providerAppId: String?) : super() {
            // providerName mirrors the type's value here, so ProviderType.LINE gives "LINE". Only
            // the String constructors can make the two differ.
            this.providerName = providerType.getValue()
            this.providerType = providerType
            this.providerUserId = providerUserId
            this.providerAppId = providerAppId
        }

        /**
         * Provider info constructor
         * @param providerName [String] Name of Custom provider
         * @param providerUserId [String] The user id for provider
         */
        constructor(providerName: String, providerUserId: String) : this(providerName, providerUserId, null)

        /**
         * Provider info constructor
         * @param providerName [String] Name of Custom provider
         * @param providerUserId [String] The user id for provider
         * @param providerAppId [String] The app id for provider
         */
        constructor(providerName: String, providerUserId: String, providerAppId: String?) : super() {
            this.providerName = providerName
            // A name that exactly matches a ProviderType value, such as "GOOGLE", yields that
            // built-in type even when it is passed as a custom provider name. Any other name,
            // including "Google", falls back to CUSTOM, and providerName keeps the name as given.
            this.providerType = ProviderType.getProviderType(providerName) ?: ProviderType.CUSTOM
            this.providerUserId = providerUserId
            this.providerAppId = providerAppId
        }

        /**
         * [AuthV4.ProviderInfo] to string format
         * @return [String]
         */
        override fun toString(): String {
            val sb = StringBuilder()
            // The output starts with a line break, so each field lands on its own indented line
            // after the "key : " prefix that PlayerInfo.toString writes.
            sb.append("").append("\n")
            sb.append("      ").append("providerName").append(": ").append(providerName).append("\n")
            sb.append("      ").append("providerType").append(": ").append(providerType).append("\n")
            sb.append("      ").append("providerUserId").append(": ").append(providerUserId).append("\n")
            sb.append("      ").append("providerAppId").append(": ").append(providerAppId).append("\n")
            return sb.toString()
        }
    }

    /**
     * This open class is a class of information needed for maintenance.
     * @property title [String] Title of maintenance.
     * @property message [String] Content of maintenance.
     * @property button [String] Button label for maintenance.
     * @property action [AuthV4MaintenanceActionType] Maintenance ended action type.
     * @property url [String] URL of maintenance information page.
     * @property remainingTime [Int] Maintenance remaining time.
     * @property startDate [String] Start date and time of maintenance.
     * @property endDate [String] End date time of maintenance.
     */
    open class AuthV4MaintenanceInfo : DataModel {
        /** Title of maintenance.*/
        lateinit var title: String

        /** Content of maintenance.*/
        lateinit var message: String

        /** Button label for maintenance.*/
        lateinit var button: String

        /** Maintenance ended action type.*/
        lateinit var action: AuthV4MaintenanceActionType

        /** URL of maintenance information page.*/
        lateinit var url: String

        /** Maintenance remaining time.*/
        var remainingTime: Int = 0

        /** Start date and time of maintenance.*/
        lateinit var startDate: String

        /** End date time of maintenance.*/
        lateinit var endDate: String

        /**
         * Stays empty unless the ten-argument constructor is used.
         */
        var customerButton: String = ""

        var customerLink: String = ""

        /**
         * Stays null unless the constructor taking a button list is used. toString does not print
         * it.
         */
        var exButtons: List<AuthV4MaintenanceExtraButton>? = null

        /**
         * Maintenance info constructor
         * @param title [String] The title for maintenance.
         * @param message [String] The contents for maintenance.
         * @param button [String] The button label for maintenance.
         * @param action [AuthV4MaintenanceActionType] The post-maintenance action for maintenance.
         * @param url [String] The url for maintenance.
         * @param remainingTime [Int] The remaining time for maintenance.
         * @param startDate [String] The maintenance start time
         * @param endDate [String] The maintenance end time
         */
        constructor(title: String, message: String, button: String, action: AuthV4MaintenanceActionType, url: String, remainingTime: Int, startDate: String, endDate: String) : super() {
            // Each constructor assigns every lateinit property, so toString can read them all
            // without an uninitialized-property error.
            this.title = title
            this.message = message
            this.button = button
            this.action = action
            this.url = url
            this.remainingTime = remainingTime
            this.startDate = startDate
            this.endDate = endDate
        }

        /**
         * Maintenance info constructor
         * @param title [String] The title for maintenance.
         * @param message [String] The contents for maintenance.
         * @param button [String] The button label for maintenance.
         * @param action [AuthV4.AuthV4MaintenanceActionType] The post-maintenance action for maintenance.
         * @param url [String] The url for maintenance.
         * @param remainingTime [Int] The remaining time for maintenance.
         * @param startDate [String] The maintenance start time
         * @param endDate [String] The maintenance end time
         * @param customerButton [String] The customer button label for maintenance.
         * @param customerLink [String] The customer link for maintenance.
         */
        constructor(title: String, message: String, button: String, action: AuthV4MaintenanceActionType, url: String, remainingTime: Int, startDate: String, endDate: String, customerButton: String, customerLink: String) : super() {
            this.title = title
            this.message = message
            this.button = button
            this.action = action
            this.url = url
            this.remainingTime = remainingTime
            this.startDate = startDate
            this.endDate = endDate
            this.customerButton = customerButton
            this.customerLink = customerLink
        }

        /**
         * Maintenance info constructor
         * @param title [String] The title for maintenance.
         * @param message [String] The contents for maintenance.
         * @param button [String] The button label for maintenance.
         * @param action [AuthV4.AuthV4MaintenanceActionType] The post-maintenance action for maintenance.
         * @param url [String] The url for maintenance.
         * @param remainingTime [Int] The remaining time for maintenance.
         * @param startDate [String] The maintenance start time
         * @param endDate [String] The maintenance end time
         * @param exButtons [List]&lt;[AuthV4.AuthV4MaintenanceExtraButton]&gt; List of buttons information.
         */
        constructor(title: String, message: String, button: String, action: AuthV4MaintenanceActionType, url: String, remainingTime: Int, startDate: String, endDate: String, exButtons: List<AuthV4MaintenanceExtraButton>) : super() {
            // This form leaves customerButton and customerLink empty, and the ten-argument form
            // leaves exButtons null. No single constructor sets all three.
            this.title = title
            this.message = message
            this.button = button
            this.action = action
            this.url = url
            this.remainingTime = remainingTime
            this.startDate = startDate
            this.endDate = endDate
            this.exButtons = exButtons
        }

        /**
         * [AuthV4.AuthV4MaintenanceInfo] to string format
         * @return [String]
         */
        override fun toString(): String {
            val sb = StringBuilder()
            sb.append("AuthV4MaintenanceInfo: ").append("\n")
            sb.append("    title: ").append(title).append("\n")
            sb.append("    message: ").append(message).append("\n")
            sb.append("    button: ").append(button).append("\n")
            sb.append("    action: ").append(action).append("\n")
            sb.append("    url: ").append(url).append("\n")
            sb.append("    remainingTime: ").append(remainingTime).append("\n")
            sb.append("    startDate: ").append(startDate).append("\n")
            sb.append("    endDate: ").append(endDate).append("\n")
            sb.append("    customerButton: ").append(customerButton).append("\n")
            sb.append("    customerLink: ").append(customerLink).append("\n\n")
            return sb.toString()
        }
    }

    /**
     * This class is a class for Hive maintenance extra button information
     * @property action [AuthV4MaintenanceActionType] Maintenance ended action type.
     * @property url [String] URL of maintenance information page.
     * @property button [String] Button label for maintenance.
     * @constructor Create a maintenance extra button
     */
    class AuthV4MaintenanceExtraButton constructor(var action: AuthV4MaintenanceActionType, var url: String, var button: String)

    // Auth V4 Listener

    /**
     * This interface is an setup event listener.
     * @see AuthV4.setup
     */
    interface AuthV4SetupListener {
        /**
         * On setup completed.
         * @param result [ResultAPI] The result of the API call.
         * @param isAutoSignIn [Boolean] Whether to allow auto sign.
         * @param did [String] The did of a device.
         * @param providerTypeList [ArrayList]&lt;[AuthV4.ProviderType]&gt; If auth v4 is successfully initialized, return the saved providerType list.
         */
        fun onAuthV4Setup(result: ResultAPI, isAutoSignIn: Boolean, did: String?, providerTypeList: ArrayList<ProviderType>?)
    }

    /**
     * This interface is an Sign-In event listener.
     * @see AuthV4.signIn
     * @see AuthV4.signInWithAuthKey
     * @see AuthV4.selectConflict
     */
    interface AuthV4SignInListener {
        /**
         * Sign-In completed.
         * @param result [ResultAPI] The result of the API call.
         * @param player [AuthV4.PlayerInfo] Player's information.
         */
        fun onAuthV4SignIn(result: ResultAPI, player: PlayerInfo?)
    }

    /**
     * This interface is an Sign-Out event listener.
     * @see AuthV4.signOut
     */
    interface AuthV4SignOutListener {
        /**
         * Sign-Out completed
         * @param result [ResultAPI] The result of the API call.
         */
        fun onAuthV4SignOut(result: ResultAPI)
    }

    /**
     * This interface is a connect event listener.
     * @see AuthV4.connect
     */
    interface AuthV4ConnectListener {
        /**
         * Connect completed.
         * @param result [ResultAPI] The result of the API call.
         * @param conflictPlayer [AuthV4.PlayerInfo] Player's information.
         */
        fun onAuthV4Connect(result: ResultAPI, conflictPlayer: PlayerInfo?)
    }

    /**
     * This interface is a disconnect event listener.
     * @see AuthV4.disconnect
     */
    interface AuthV4DisconnectListener {
        /**
         * Disconnect completed.
         * @param result [ResultAPI] The result of the API call.
         */
        fun onAuthV4Disconnect(result: ResultAPI)
    }

    /**
     * This interface is a get profile listener.
     * @see AuthV4.getProfile
     */
    interface AuthV4GetProfileListener {
        /**
         * Profile information acquisition complete
         * @param result [ResultAPI] The result of the API call.
         * @param profileInfoList [ArrayList]&lt;[AuthV4.ProfileInfo]&gt; Player's information.
         */
        fun onAuthV4GetProfile(result: ResultAPI, profileInfoList: ArrayList<ProfileInfo>?)
    }

    /**
     * This interface is a show profile listener.
     * @see AuthV4.showProfile
     */
    interface AuthV4ShowProfileListener {
        /**
         * Show Profile
         * @param result [ResultAPI] The result of the API call.
         */
        fun onAuthV4ShowProfile(result: ResultAPI)
    }

    interface AuthV4ShowInquiryListener {
        fun onAuthV4ShowInquiry(result: ResultAPI)
    }

    interface AuthV4ShowMyInquiryListener {
        fun onAuthV4ShowMyInquiry(result: ResultAPI)
    }

    interface AuthV4ShowChatbotInquiryListener {
        fun onAuthV4ShowChatbotInquiry(result: ResultAPI)
    }

    interface AuthV4ShowTermsListener {
        fun onAuthV4ShowTerms(result: ResultAPI)
    }

    interface AuthV4AdultConfirmListener {
        fun onAuthV4AdultConfirm(result: ResultAPI)
    }

    interface AuthV4CheckProviderListener {
        fun onDeviceProviderInfo(result: ResultAPI, providerInfo: ProviderInfo?)
    }

    interface AuthV4MaintenanceListener {
        fun onAuthV4Maintenance(result: ResultAPI, acquiredMaintenance: ArrayList<AuthV4MaintenanceInfo>?)
    }

    /**
     * This interface is an event listener.
     * @see AuthV4.getProviderFriendsList
     */
    interface AuthV4ProviderFriendsListener {
        /**
         * Get Provider Friend List
         * @param result [ResultAPI] The result of the API call.
         * @param providerType [AuthV4.ProviderType] Provider type.
         * @param providerFriendList [Map]&lt;[String], [Long]&gt; List of friend information from Provider.
         */
        fun onGetProviderFriendsList(result: ResultAPI, providerType: ProviderType, providerFriendList: Map<String, Long>?)
    }

    interface AuthV4ResolveConflictListener {
        fun onAuthV4ResolveConflict(result: ResultAPI)
    }

    interface AuthV4ShowDeviceManagementListener {
        fun onAuthV4ShowDeviceManagement(result: ResultAPI)
    }

    /**
     * This interface is a [getHiveTalkPlusLoginToken] event listener.
     * @see getHiveTalkPlusLoginToken
     */
    interface AuthV4GetHiveTalkPlusLoginTokenListener {
        /**
         * Login token creation completed.
         * @param result [ResultAPI] The result of the API call.
         * @param token Token for login to HiveTalk Plus SDK
         */
        fun onAuthV4GetHiveTalkPlusLoginToken(result: ResultAPI, token: String)
    }

    // Auth V4 API

    /**
     * Requests maintenance information.
     * @see AuthV4MaintenanceActionType
     * @param isShow [Boolean] If true, check maintenance every time.
     * @param authV4MaintenanceListener [AuthV4MaintenanceListener] The listener to receive the result of maintenance.
     */
    fun checkMaintenance(isShow: Boolean, authV4MaintenanceListener: AuthV4MaintenanceListener?) {
        // The return log is written when AuthV4Impl returns. The listener's result may arrive
        // later, so this log does not mark completion. The same holds for every forwarding call in
        // this object.
        LoggerImpl.apiCalledLog(TAG, java.lang.String.format("isShow = %b, listener = %s", isShow, authV4MaintenanceListener))
        AuthV4Impl.checkMaintenance(isShow, authV4MaintenanceListener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Checks whether an account is blacklisted.
     * @see AuthV4MaintenanceActionType
     * @param isShow [Boolean] If true, check every time.
     * @param authV4MaintenanceListener [AuthV4MaintenanceListener] The listener to receive the result.
     */
    fun checkBlacklist(isShow: Boolean, authV4MaintenanceListener: AuthV4MaintenanceListener?) {
        LoggerImpl.apiCalledLog(TAG, java.lang.String.format("isShow = %b, listener = %s", isShow, authV4MaintenanceListener))
        AuthV4Impl.checkBlacklist(isShow, authV4MaintenanceListener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Initializes AuthV4; the result is delivered to the listener.
     */
    fun setup(authV4SetupListener: AuthV4SetupListener?) {
        // Unlike the other calls, only the return is logged here.
        AuthV4Impl.setup(authV4SetupListener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Resets AuthV4.
     */
    fun reset() {
        LoggerImpl.apiCalledLog(TAG, "")
        AuthV4Impl.reset()
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * set facebook permission
     * @param permission [List]&lt;[String]&gt; Facebook permission
     */
    fun setFacebookPermission(permission: List<String>) {
        LoggerImpl.apiCalledLog(TAG, "")
        AuthV4Impl.setFacebookPermission(permission)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * sign in with hive auth key
     * @param hiveAuthKey [String] HiveAuthKey
     * @param authV4SignInListener [AuthV4SignInListener] The listener to receive the result of sign-in.
     */
    fun signInWithAuthKey(hiveAuthKey: String?, authV4SignInListener: AuthV4SignInListener?) {
        // Only the listener is written to the log. The auth key is passed on but never logged.
        LoggerImpl.apiCalledLog(TAG, java.lang.String.format("listener = %s", authV4SignInListener))
        AuthV4Impl.signInWithAuthKey(hiveAuthKey, authV4SignInListener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * sign in with auth provider type
     * @param providerType [AuthV4.ProviderType] The ProviderType for sign-in.
     * @param authV4SignInListener [AuthV4SignInListener] The listener to receive the result of sign-in.
     */
    fun signIn(providerType: ProviderType, authV4SignInListener: AuthV4SignInListener?) {
        LoggerImpl.apiCalledLog(TAG, java.lang.String.format("ProviderType = %s, listener = %s", providerType.getValue(), authV4SignInListener))
        AuthV4Impl.signIn(providerType, authV4SignInListener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * sign out
     * @param authV4SignOutListener [AuthV4SignOutListener] The listener to receive the result of check to sign-out.
     */
    fun signOut(authV4SignOutListener: AuthV4SignOutListener?) {
        LoggerImpl.apiCalledLog(TAG, java.lang.String.format("listener = %s", authV4SignOutListener))
        AuthV4Impl.signOut(authV4SignOutListener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Check whether the AutoSignIn is available or not.
     * @return Returns 'true' if AutoSignIn is available; otherwise, returns 'false'.
     */
    fun isAutoSignIn(): Boolean {
        LoggerImpl.apiCalledLog(TAG, "")
        val result: Boolean = AuthV4Impl.isAutoSignIn
        LoggerImpl.apiReturnLog(TAG, "isAutoSignIn : " + result)
        return result
    }

    /**
     * Returns the age gate U13 setting of [Configuration].
     */
    fun getAgeGateU13(): Boolean {
        LoggerImpl.apiCalledLog(TAG, "")
        // This value comes from Configuration, not from AuthV4Impl.
        val ret = Configuration.ageGateU13
        LoggerImpl.apiReturnLog(TAG, "getAgeGateU13 : " + ret)
        return ret
    }

    /**
     * Check if the current device is set as recognized data / device on the AuthCenter server
     * @param authV4CheckProviderListener [AuthV4CheckProviderListener] Check callback interface
     */
    fun checkProvider(providerType: ProviderType?, authV4CheckProviderListener: AuthV4CheckProviderListener?) {
        LoggerImpl.apiCalledLog(TAG, java.lang.String.format("ProviderType = " + providerType + ", listener = " + authV4CheckProviderListener))
        AuthV4Impl.checkProvider(providerType, authV4CheckProviderListener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Set the listener to monitor the AuthV4 provider changes
     * @param authV4CheckProviderListener [AuthV4CheckProviderListener] Listener interface to get provider information
     */
    fun setProviderChangedListener(authV4CheckProviderListener: AuthV4CheckProviderListener?) {
        LoggerImpl.apiCalledLog(TAG, java.lang.String.format("listener = %s", authV4CheckProviderListener))
        AuthV4Impl.setProviderChangedListener(authV4CheckProviderListener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * The AuthV4 connection response result information according to providerType
     * @param authV4ConnectListener [AuthV4ConnectListener] Listener interface to get result and information from connection steps
     */
    fun connect(providerType: ProviderType?, authV4ConnectListener: AuthV4ConnectListener?) {
        LoggerImpl.apiCalledLog(TAG, java.lang.String.format("ProviderType = " + providerType + ", listener = " + authV4ConnectListener))
        AuthV4Impl.connect(providerType, authV4ConnectListener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * AuthV4 disconnection request to AuthCenter server according to type
     * @param authV4DisconnectListener [AuthV4DisconnectListener] Listener interface to get result from disconnection steps
     */
    fun disconnect(providerType: ProviderType?, authV4DisconnectListener: AuthV4DisconnectListener?) {
        LoggerImpl.apiCalledLog(TAG, java.lang.String.format("ProviderType = " + providerType + ", listener = " + authV4DisconnectListener))
        AuthV4Impl.disconnect(providerType, authV4DisconnectListener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Profile lookup of a player list
     * @param playerIdList [ArrayList]&lt;[Long]&gt; Player IDs to search for
     * @param authV4GetProfileListener [AuthV4GetProfileListener] Listener interface to get result and information from connection steps
     */
    fun getProfile(playerIdList: ArrayList<Long>?, authV4GetProfileListener: AuthV4GetProfileListener?) {
        LoggerImpl.apiCalledLog(TAG, java.lang.String.format("listener = %s", authV4GetProfileListener))
        AuthV4Impl.getProfile(playerIdList, authV4GetProfileListener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Returns user profile information
     * @return Returns [AuthV4.PlayerInfo], or null
     */
    fun getPlayerInfo(): PlayerInfo? {
        LoggerImpl.apiCalledLog(TAG, "")
        val playerInfo = AuthV4Impl.playerInfo
        // Only playerId is logged, and the safe call writes "null" when there is no player info
        // instead of failing.
        LoggerImpl.iL(TAG, "PlayerInfo : " + playerInfo?.playerId)
        LoggerImpl.apiReturnLog(TAG, "getPlayerInfo : " + playerInfo?.playerId)
        return playerInfo
    }

    /**
     * Get user for authentication provider ID information
     */
    fun getIdpList(): List<ProviderType> {
        LoggerImpl.apiCalledLog(TAG, "")
        // The list is returned as received from AuthV4Impl, with no copy made here.
        val idpList: List<ProviderType> = AuthV4Impl.idpList
        LoggerImpl.apiReturnLog(TAG, "getIDPList")
        return idpList
    }

    fun getProviderFriendsList(providerType: ProviderType, authV4ProviderFriendsListener: AuthV4ProviderFriendsListener?) {
        LoggerImpl.apiCalledLog(TAG, java.lang.String.format("listener = %s", authV4ProviderFriendsListener))
        AuthV4Impl.getProviderFriendsList(providerType, authV4ProviderFriendsListener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun requestPermissionViewData(listener: Permission.PermissionViewDataListener) {
        LoggerImpl.apiCalledLog(TAG, java.lang.String.format("listener = %s", listener))
        AuthV4Impl.requestPermissionViewData(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun showAdultConfirm(authV4AdultConfirmListener: AuthV4AdultConfirmListener?) {
        LoggerImpl.apiCalledLog(TAG, java.lang.String.format("listener = %s", authV4AdultConfirmListener))
        AuthV4Impl.showAdultConfirm(authV4AdultConfirmListener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun showSignIn(authV4SignInListener: AuthV4SignInListener?) {
        LoggerImpl.apiCalledLog(TAG, java.lang.String.format("listener = %s", authV4SignInListener))
        AuthV4Impl.showSignIn(authV4SignInListener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun showInquiry(authV4ShowInquiryListener: AuthV4ShowInquiryListener?) {
        LoggerImpl.apiCalledLog(TAG, java.lang.String.format("listener = %s", authV4ShowInquiryListener))
        AuthV4Impl.showInquiry(authV4ShowInquiryListener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun showChatbotInquiry(additionalInfo: String, authV4ShowChatbotInquiryListener: AuthV4ShowChatbotInquiryListener?) {
        LoggerImpl.apiCalledLog(TAG, java.lang.String.format("listener = %s", authV4ShowChatbotInquiryListener))
        AuthV4Impl.showChatbotInquiry(additionalInfo, authV4ShowChatbotInquiryListener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun showProfile(playerId: Long, authV4ShowProfileListener: AuthV4ShowProfileListener?) {
        LoggerImpl.apiCalledLog(TAG, java.lang.String.format("playerId = %s, listener = %s", playerId, authV4ShowProfileListener))
        AuthV4Impl.showProfile(playerId, authV4ShowProfileListener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun showMyInquiry(authV4ShowMyInquiryListener: AuthV4ShowMyInquiryListener?) {
        LoggerImpl.apiCalledLog(TAG, java.lang.String.format("listener = %s", authV4ShowMyInquiryListener))
        AuthV4Impl.showMyInquiry(authV4ShowMyInquiryListener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun showTerms(authV4ShowTermsListener: AuthV4ShowTermsListener?) {
        LoggerImpl.apiCalledLog(TAG, java.lang.String.format("listener = %s", authV4ShowTermsListener))
        AuthV4Impl.showTerms(authV4ShowTermsListener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun showDeviceManagement(listener: AuthV4ShowDeviceManagementListener) {
        LoggerImpl.apiCalledLog(TAG, java.lang.String.format("listener = %s", listener))
        AuthV4Impl.showDeviceManagement(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun showConflictSelection(currentPlayerData: Map<String, Any>?, conflictPlayerData: Map<String, Any>?, authV4SignInListener: AuthV4SignInListener?) {
        LoggerImpl.apiCalledLog(TAG, java.lang.String.format("listener = %s", authV4SignInListener))
        AuthV4Impl.showConflictSelection(currentPlayerData, conflictPlayerData, authV4SignInListener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun resolveConflict(authV4ResolveConflictListener: AuthV4ResolveConflictListener?) {
        LoggerImpl.apiCalledLog(TAG, java.lang.String.format("listener = %s", authV4ResolveConflictListener))
        AuthV4Impl.resolveConflict(authV4ResolveConflictListener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun selectConflict(playerId: Long, authV4SignInListener: AuthV4SignInListener?) {
        LoggerImpl.apiCalledLog(TAG, java.lang.String.format("PlayerInfo = %s, listener = %s", playerId, authV4SignInListener))
        AuthV4Impl.selectConflict(playerId, authV4SignInListener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * AuthV4 getHiveTalkPlusLoginToken, Get a JWT token for login to HiveTalk Plus SDK
     * @see signIn()
     * @param listener [AuthV4GetHiveTalkPlusLoginTokenListener] The listener to receive the token.
     */
    fun getHiveTalkPlusLoginToken(listener: AuthV4GetHiveTalkPlusLoginTokenListener) {
        LoggerImpl.apiCalledLog(TAG, java.lang.String.format("listener = %s", listener))
        AuthV4Impl.getHiveTalkPlusLoginToken(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Exposes the private TAG to callers outside this object.
     */
    val tAG: String
        get() {
            return TAG
        }

    /**
     * This object is AuthV4 Helper.
     */
    object Helper {
        /**
         * Helper logs under its own tag, "Helper", separate from the outer AuthV4 tag.
         */
        private val TAG = Helper::class.java.simpleName

        // Auth V4 Helper Listener

        /**
         * This interface is an Helpers event listener.
         * @see signIn
         * @see signOut
         * @see switchAccount
         * @see syncAccount
         * @see resolveConflict
         * @see showConflict
         */
        interface AuthV4HelperListener {
            /**
             * Return result
             * @param resultAPI [ResultAPI] The resultAPI for call.
             * @param playerInfo [PlayerInfo] The player information.
             */
            fun onAuthV4Helper(resultAPI: ResultAPI, playerInfo: PlayerInfo?)
        }

        // Conflict Single View Info

        /**
         * This class is an Conflict information for user.
         * @constructor Create conflict information for the given player id
         */
        class ConflictSingleViewInfo constructor(playerId: Long) {
            /**
             * Nothing in this class adds keys here except getPlayerData, which adds "game_data".
             */
            internal var playerData: MutableMap<String, Any> = mutableMapOf()
            private var gameData: MutableMap<String, Any> = mutableMapOf()
            val playerId: Long

            /**
             * Conflict single view info to JsonObject
             */
            fun ToJSONObject(): JSONObject {
                val jsonObj = JSONObject()
                // An exception from any put is caught and dropped. A failure partway returns an
                // object holding only what was added before it, possibly just playerId.
                try {
                    jsonObj.put("playerId", playerId)

                    val conflictSingleViewObject = JSONObject()

                    // Only playerData keys are copied, so gameData reaches the JSON only through
                    // the "game_data" entry. That entry exists only after getPlayerData has run at
                    // least once. After setGameData, the entry still holds the previous map until
                    // getPlayerData is called again.
                    val it: MutableIterator<String> = playerData.keys.iterator()
                    if (it != null) {
                        while (it.hasNext()) {
                            val key: String = it.next()
                            val value: Any? = playerData.get(key)
                            conflictSingleViewObject.put(key, value)
                        }
                    }

                    jsonObj.put("conflictSingleViewInfo", conflictSingleViewObject)
                } catch (e: Exception) {
                }

                return jsonObj
            }

            /**
             * Get player data
             */
            fun getPlayerData(): Map<String, Any> {
                // This writes the current gameData into playerData under "game_data". The returned
                // map is the live playerData, not a copy, and each call replaces the earlier entry
                // with the map gameData refers to now.
                playerData.put("game_data", gameData)
                return playerData
            }

            /**
             * Set game data
             * @param gameData [Map] The value of game
             */
            fun setGameData(gameData: MutableMap<String, Any>) {
                // The map is kept by reference, not copied. Later setValue calls write into the
                // caller's map, and edits the caller makes stay visible here.
                this.gameData = gameData
            }

            /**
             * Set value
             * @param key String
             * @param value double
             */
            fun setValue(key: String, value: Double) {
                // Numbers are stored as their string form. For example, setValue("level", 3)
                // stores "3" and setValue("rate", 2.5) stores "2.5", so these setters only ever
                // put strings into gameData.
                setValue(key, value.toString())
            }

            /**
             * Set value
             * @param key String
             * @param value integer
             */
            fun setValue(key: String, value: Int) {
                setValue(key, value.toString())
            }

            /**
             * Set value
             * @param key String
             * @param value string
             */
            fun setValue(key: String, value: String) {
                // An existing key is overwritten, so the last value set for a key wins.
                gameData[key] = value
            }

            /**
             * The constructor parameter is not a property, so this block copies it into the
             * read-only playerId. The property initializers above run first, in declaration order.
             */
            init {
                this.playerId = playerId
            }
        }

        // Auth V4 Helper API

        /**
         * Sign in
         * @param listener [AuthV4HelperListener] The listener to receive the result of login.
         */
        fun signIn(listener: AuthV4HelperListener?) {
            LoggerImpl.apiCalledLog(TAG, java.lang.String.format("listener = %s", listener))
            AuthV4HelperImpl.signIn(listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        /**
         * Sign out
         * @param listener [AuthV4HelperListener] The listener to receive the result of logout.
         */
        fun signOut(listener: AuthV4HelperListener) {
            LoggerImpl.apiCalledLog(TAG, java.lang.String.format("listener = %s", listener))
            AuthV4HelperImpl.signOut(listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        /**
         * To eliminate data conflicts of games, allows immediate confirmation of data conflict results and changes to the desired view.
         * Refer to the 'showConflict' manual for setting conditions for using Single View.
         * @see showConflict
         */
        fun resolveConflict(listener: AuthV4HelperListener) {
            LoggerImpl.apiCalledLog(TAG, java.lang.String.format("listener = %s", listener))
            AuthV4HelperImpl.resolveConflict(listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        /**
         * To eliminate data conflicts generated in the game, this feature implements the function of confirming data conflict details and changing to the target view.
         * The Single View differs depending on the game that uses it
         * @see resolveConflict
         */
        fun showConflict(listener: AuthV4HelperListener) {
            LoggerImpl.apiCalledLog(TAG, java.lang.String.format("listener = %s", listener))
            AuthV4HelperImpl.showConflict(listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        /**
         * To eliminate data conflicts generated in the game, this feature implements the function of confirming data conflict details and changing to the target view.
         * The Single View differs depending on the game that uses it
         * @see ConflictSingleViewInfo
         * @param conflictInfo [ConflictSingleViewInfo] The conflictInfo for show data conflicts.
         * @param listener [AuthV4HelperListener] The listener to receive the result of data conflict result.
         */
        fun showConflict(conflictInfo: ConflictSingleViewInfo, listener: AuthV4HelperListener) {
            LoggerImpl.apiCalledLog(TAG, java.lang.String.format("listener = %s", listener))
            AuthV4HelperImpl.showConflict(conflictInfo, listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        /**
         * Switch game player accounts and then return to use only when you have a problem logging in to the Hive game server
         * @param listener [AuthV4HelperListener] The listener to receive the result of data conflict result.
         */
        fun switchAccount(listener: AuthV4HelperListener) {
            LoggerImpl.apiCalledLog(TAG, java.lang.String.format("listener = %s", listener))
            AuthV4HelperImpl.switchAccount(listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        /**
         * Connect provider account. It is a function used only when there is a problem such as auth center connection error or game server logout
         * @param providerName [ProviderType] The Provider type for syncAccount.
         * @param listener [AuthV4HelperListener] The listener to receive the result of data conflict result.
         */
        fun syncAccount(providerName: ProviderType, listener: AuthV4HelperListener) {
            LoggerImpl.apiCalledLog(TAG, java.lang.String.format("listener = %s", listener))
            AuthV4HelperImpl.syncAccount(providerName, listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        /**
         * Game Achievement 달성 혹은 완료
         * @param achievementId [String] The achievementId for achievement.
         * @param listener [AuthV4HelperListener] The listener to receive the result.
         * @see [AuthV4HelperImpl.achievementsReveal]
         */
        @JvmOverloads
        fun achievementsReveal(achievementId: String, listener: AuthV4HelperListener? = null) {
            // @JvmOverloads gives Java callers an extra form without the listener, which passes
            // null. The same applies to achievementsUnlock and achievementsIncrement.
            LoggerImpl.apiCalledLog(TAG, achievementId)
            AuthV4HelperImpl.achievementsReveal(achievementId, listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        /**
         * Game Achievement 달성
         * @param achievementId [String] The achievementId for achievement.
         * @param listener [AuthV4HelperListener] The listener to receive the result.
         * @see [AuthV4HelperImpl.achievementsUnlock]
         */
        @JvmOverloads
        fun achievementsUnlock(achievementId: String, listener: AuthV4HelperListener? = null) {
            LoggerImpl.apiCalledLog(TAG, achievementId)
            AuthV4HelperImpl.achievementsUnlock(achievementId, listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        /**
         * Game Achievement 누적 달성
         * @param achievementId [String] The achievementId for achievement.
         * @param value [Int] A value to increase the achievement.
         * @param listener [AuthV4HelperListener] The listener to receive the result.
         * @see [AuthV4HelperImpl.achievementsIncrement]
         */
        @JvmOverloads
        fun achievementsIncrement(achievementId: String, value: Int, listener: AuthV4HelperListener? = null) {
            // The value is logged together with the id and passed on unchecked, so zero or
            // negative values go through as given.
            LoggerImpl.apiCalledLog(TAG, achievementId + ", " + value)
            AuthV4HelperImpl.achievementsIncrement(achievementId, value, listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        /**
         * Game Leaderboard 업데이트, without a result listener
         * @param leaderboardId [String] The leaderboardId for Leaderboard.
         * @param score [Long] A score to report to the Leaderboard.
         */
        fun leaderboardsSubmitScore(leaderboardId: String, score: Long) {
            LoggerImpl.apiCalledLog(TAG, leaderboardId)
            // This overload passes a null listener, so no result is delivered for it.
            AuthV4HelperImpl.leaderboardsSubmitScore(leaderboardId, score, null)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        /**
         * Game Leaderboard 업데이트
         * @param leaderboardId [String] The leaderboardId for Leaderboard.
         * @param score [Long] A score to report to the Leaderboard.
         * @param listener [AuthV4HelperListener] The listener to receive the result.
         * @see [AuthV4HelperImpl.leaderboardsSubmitScore]
         */
        fun leaderboardsSubmitScore(leaderboardId: String, score: Long, listener: AuthV4HelperListener) {
            LoggerImpl.apiCalledLog(TAG, leaderboardId)
            AuthV4HelperImpl.leaderboardsSubmitScore(leaderboardId, score, listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        /**
         * Leaderboard 창을 실행
         * @param listener [AuthV4HelperListener] The listener to receive the result.
         */
        fun showLeaderboard(listener: AuthV4HelperListener) {
            LoggerImpl.apiCalledLog(TAG, java.lang.String.format("listener = %s", listener))
            AuthV4HelperImpl.showLeaderboard(listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        /**
         * Achievement 창을 실행
         * @param listener [AuthV4HelperListener] The listener to receive the result.
         */
        fun showAchievements(listener: AuthV4HelperListener) {
            LoggerImpl.apiCalledLog(TAG, java.lang.String.format("listener = %s", listener))
            AuthV4HelperImpl.showAchievements(listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        /**
         * connect provider
         * @param providerName [ProviderType] Provider type which is to be linked
         * @param listener [AuthV4HelperListener] The listener to receive the result.
         */
        fun connect(providerName: ProviderType, listener: AuthV4HelperListener) {
            LoggerImpl.apiCalledLog(TAG, java.lang.String.format("listener = %s", listener))
            AuthV4HelperImpl.connect(providerName, listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        /**
         * disconnect provider
         * @param providerName [ProviderType] Provider type which is to be unlinked
         * @param listener [AuthV4HelperListener] The listener to receive the result.
         */
        fun disconnect(providerName: ProviderType, listener: AuthV4HelperListener) {
            LoggerImpl.apiCalledLog(TAG, java.lang.String.format("listener = %s", listener))
            AuthV4HelperImpl.disconnect(providerName, listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        /**
         * 로그인 되어 있는 사용자가 연결된 identity provider 타입 정보를 반환
         * @return [ArrayList]&lt;[ProviderType]&gt; 연결된 identity provider 타입 정보
         */
        val idpList: ArrayList<ProviderType>
            get() {
                LoggerImpl.apiCalledLog(TAG, "")
                // Each read of idpList calls through to AuthV4HelperImpl and writes two log lines;
                // nothing is cached here.
                val ret: ArrayList<ProviderType> = AuthV4HelperImpl.getIdpList()
                LoggerImpl.apiReturnLog(TAG, "getIDPList")
                return ret
            }

        val tAG: String
            get() {
                return TAG
            }
    }

}
