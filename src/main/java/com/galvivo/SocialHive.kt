package com.galvivo

import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.DataModel
import com.galvivo.social.SocialHiveImpl
import com.galvivo.social.provider.SocialV4ProviderAdapter
import java.util.ArrayList
import org.json.JSONObject

object SocialHive {
    /**
     * The simple class name, "SocialHive", tags every log line in this object.
     */
    val TAG = SocialHive::class.java.simpleName

    /**
     * Every field is a nullable String, including adddate and moddate, and each starts as null.
     */
    class ProfileGetUser : DataModel() {
        var defaultImg: String? = null
        var profileImg: String? = null
        var profileName: String? = null
        var playerId: String? = null
        var userId: String? = null
        var idpId: String? = null
        var idpIndex: String? = null
        var publisherId: String? = null
        var adddate: String? = null
        var moddate: String? = null
        var status: String? = null
        var imageType: String? = null
    }

    /**
     * value is the lowercase string carried for each type, and getFriends logs it in place of the
     * enum name.
     */
    enum class FriendType(val value: String) {
        IN_GAME("ingame"),
        OUT_GAME("outgame"),
        INVITED("invited"),
        ALL_GAME("allgame");
    }

    /**
     * Builds parameters to manage the friends list.
     */
    class FriendsRequestParam : DataModel {
        var friendUid = ""
        var showStatus = true

        constructor()

        constructor(friendUid: String, showStatus: Boolean) {
            this.friendUid = friendUid
            this.showStatus = showStatus
        }

        fun toDataModel(jsonData: JSONObject) {
            friendUid = jsonData.optString("friend_uid")
            // optBoolean yields false for a missing "show_status", so parsing replaces the default
            // of true.
            showStatus = jsonData.optBoolean("show_status")
        }
    }

    class SocialBadge : DataModel() {
        /**
         * The count is 0 until it is filled.
         */
        var messageCount = 0
    }


    class MessageContent : DataModel {
        var vid = ""
        var uid = ""
        var message = ""
        var imageUrl = ""
        var thumbnailUrl = ""
        var usePush = false
        var invite = false

        constructor()

        @JvmOverloads
        constructor(
            vid: String,
            uid: String,
            message: String,
            imageUrl: String,
            thumbnailUrl: String,
            usePush: Boolean,
            invite: Boolean = false
        ) {
            this.vid = vid
            this.uid = uid
            this.message = message
            this.imageUrl = imageUrl
            this.thumbnailUrl = thumbnailUrl
            this.usePush = usePush
            this.invite = invite
        }

        /**
         * vid is not read from JSON and keeps its current value. Every other field is overwritten,
         * and a missing key becomes "" or false.
         */
        fun toDataModel(jsonData: JSONObject) {
            uid = jsonData.optString("uid")
            // The message text is read from the "text" key.
            message = jsonData.optString("text")
            imageUrl = if (jsonData.has("picture")) jsonData.optString("picture") else ""
            thumbnailUrl = if (jsonData.has("thumbnail")) jsonData.optString("thumbnail") else ""
            usePush = if (jsonData.has("push")) jsonData.optBoolean("push") else false
            invite = if (jsonData.has("invite")) jsonData.optBoolean("invite") else false
        }
    }

    class GetFriendsParam : DataModel {
        var limit = 0

        constructor()

        constructor(limit: Int) {
            this.limit = limit
        }

        fun toDataModel(jsonData: JSONObject) {
            // A missing "limit" becomes 0.
            limit = jsonData.optInt("limit")
        }
    }

    class FriendsFacebookRequestParam : DataModel {

        var token = ""
        var facebookAppId = ""
        var service = ""
        var type = ""

        constructor()

        constructor(token: String, facebookAppId: String, service: String, type: String) {
            this.token = token
            this.facebookAppId = facebookAppId
            this.service = service
            this.type = type
        }

        fun toDataModel(jsonData: JSONObject) {
            token = jsonData.optString("token")
            // The app id is read from the "appid" key.
            facebookAppId = jsonData.optString("appid")
            service = jsonData.optString("service")
            type = jsonData.optString("type")
        }

    }


    class FriendsReceiveListParam : DataModel {

        var count = 5

        constructor()

        constructor(count: Int) {
            this.count = count
        }


        fun toDataModel(jsonData: JSONObject) {
            // optInt yields 0 for a missing "count", so parsing replaces the default of 5.
            count = jsonData.optInt("count")
        }

    }

    class FriendsRejectRequestParam : DataModel {
        var uid = ""

        constructor()

        constructor(uid: String) {
            this.uid = uid
        }


        fun toDataModel(jsonData: JSONObject) {
            uid = jsonData.optString("uid")
        }

    }


    class GuestStatusSaveDataParam : DataModel {

        var uid = ""

        constructor()

        constructor(uid: String) {
            this.uid = uid
        }

        fun toDataModel(jsonData: JSONObject) {
            uid = jsonData.optString("uid")
        }

    }

    class GuestAuthParam : DataModel {
        var guestUid = ""

        constructor()

        constructor(guestUid: String) {
            this.guestUid = guestUid
        }

        fun toDataModel(jsonData: JSONObject) {
            guestUid = jsonData.optString("guest_uid")
        }
    }

    /**
     * There is no toDataModel here. Fields are set only through the constructor or directly.
     */
    class GuestGenerateParam : DataModel {
        var signature = ""
        var publicKey = ""

        constructor()

        constructor(signature: String, publicKey: String) {
            this.signature = signature
            this.publicKey = publicKey
        }
    }

    /**
     * There is no toDataModel here either. All three fields come from the constructor or direct
     * assignment.
     */
    class GuestLoginParam : DataModel {
        var guestUid = ""
        var signature = ""
        var publicKey = ""

        constructor()

        constructor(guestUid: String, signature: String, publicKey: String) {
            this.guestUid = guestUid
            this.signature = signature
            this.publicKey = publicKey
        }
    }

    class UploadImageParam : DataModel {
        var image = ""

        constructor()

        constructor(image: String) {
            this.image = image
        }

        fun toDataModel(jsonData: JSONObject) {
            image = jsonData.optString("image")
        }
    }

    class UploadSaveDataParam : DataModel {
        var data = ""
        var hash = ""

        constructor()

        constructor(data: String, hash: String) {
            this.data = data
            this.hash = hash
        }

        fun toDataModel(jsonData: JSONObject) {
            data = jsonData.optString("data")
            hash = jsonData.optString("hash")
        }
    }

    class WallWriteParam : DataModel {
        var text = ""
        var picture = ""
        var videoLink = ""

        constructor()

        constructor(text: String, picture: String, videoLink: String) {
            this.text = text
            this.picture = picture
            this.videoLink = videoLink
        }

        fun toDataModel(jsonData: JSONObject) {
            text = jsonData.optString("text")
            picture = jsonData.optString("picture")
            // videoLink is read from the "video_link" key.
            videoLink = jsonData.optString("video_link")
        }
    }

    class SocialConnectParam : DataModel {
        var uid = ""
        var email = ""
        var screenName = ""
        var picture = ""

        /**
         * This is the only constructor, so all four values must be supplied up front.
         */
        constructor(uid: String, email: String, screenName: String, picture: String) {
            this.uid = uid
            this.email = email
            this.screenName = screenName
            this.picture = picture
        }

        fun toDataModel(jsonData: JSONObject) {
            try {
                // Unlike the other parsers, only keys present in jsonData overwrite a field.
                // Absent keys keep the values given to the constructor.
                if (jsonData.has("uid")) {
                    uid = jsonData.optString("uid")
                }
                if (jsonData.has("email")) {
                    email = jsonData.optString("email")
                }
                if (jsonData.has("screen_name")) {
                    screenName = jsonData.optString("screen_name")
                }
                if (jsonData.has("picture")) {
                    picture = jsonData.optString("picture")
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Each value is the string carried for the dialog type. The EDIT_ entries contain slashes.
     */
    enum class HiveDialogType(val value: String) {
        HOME("home"),
        GAME("game"),
        USER("user"),
        INQUIRY("inquiry"),
        MESSAGE("message"),
        CHATBOT("chatbot"),
        EDIT_PROFILE_PICTURE("edit/profile/picture"),
        EDIT_FACEBOOK("edit/facebook"),
        MYINQUIRY("myinquiry")
    }

    /**
     * Each value is the lowercase string carried for the route.
     */
    enum class HiveRelationRoute(val value: String) {
        DEFAULT("default"),
        HIVE("hive"),
        FACEBOOK("facebook"),
        GAME("game"),
        CONTACT("contact")
    }

    /**
     * Receive Profile data
     */
    class ProfileHive : DataModel() {
        /**
         * Every field is nullable and starts as null, so a null field has never been set.
         */
        var vid: String? = null
        var identifier: String? = null
        var uid: String? = null
        var cached: Boolean? = null
        var testAccount: Boolean? = null
        var userName: String? = null
        var email: String? = null
        var gender: String? = null
        var birthday: String? = null
        var comment: String? = null
        var assnet: String? = null
        var country: String? = null
        var profileImageUrl: String? = null
        var facebookId: String? = null
        var googleplusId: String? = null
        var picture: String? = null
        var gameFriend: Boolean? = null
        var relationRoute: HiveRelationRoute? = null
    }

    /**
     * The interface listener response with badge.
     */
    interface SocialBadgeListener {
        /**
         *
         * @param result
         * Result of receiving badge info.
         * @param badge
         * SocialBadge data structure
         */
        fun onSocialBadge(result: ResultAPI, badge: SocialBadge?)

    }

    /**
     * The interface listener with response JSON data.
     */
    interface AsyncRequestListener {
        /**
         *
         * @param result
         * Result of request.
         * @param responseJsonData
         * Data of request response.
         */
        fun onComplete(result: ResultAPI, responseJsonData: JSONObject?)
    }

    /**
     * The interface listener after getting response from sending message.
     */
    interface SendMessageListener {
        /**
         *
         * @param result
         * Result of sending message.
         */
        fun onSendMessage(result: ResultAPI)
    }

    interface SendMessageListenerEx {
        /**
         *
         * @param result
         * Result of sending message.
         * @param responseJsonData
         * Data of request response.
         */
        fun onSendMessage(result: ResultAPI, responseJsonData: JSONObject?)
    }

    interface GetVidListener {

        /**
         * @param result
         * Result callback.
         * @param vidList
         * Indicates user vid list.
         */
        fun onComplete(result: ResultAPI, vidList: ArrayList<String>?)

    }

    /**
     * The interface listener after getting a response on the profile info of the friends list.
     */
    interface ProfileListener {
        /**
         * @param result
         * Result of getting profile.
         * @param profileList
         * A list of profiles.
         */
        fun onProfile(result: ResultAPI, profileList: ArrayList<ProfileHive>?)
    }

    interface ShowPeppermintDialogListener {

        fun onPeppermintDialog(result: ResultAPI, responseJsonData: JSONObject?)
    }

    /**
     * The response listener after getting a result from requesting social
     */
    interface SocialRequestListener {
        /**
         *
         * @param result
         * Result of social request.
         * @param responseJsonData
         * Data of the response.
         */
        fun onComplete(result: ResultAPI, responseJsonData: JSONObject?)
    }

    interface ShowHiveDialogListener {

        /**
         * showHiveDialog() can show Hive Dialog or not.
         *
         * @param result
         * Result of showing Hive Dialog.
         */
        fun onShowHiveDialog(result: ResultAPI)
    }

    interface ShowHiveDialogDataListener {
        /**
         * showHiveDialog() can show Hive Dialog or not.
         *
         * @param result
         * Result of showing Hive Dialog.
         * @param jsonData
         * JSONObject data
         */
        fun onShowHiveDialogWithData(result: ResultAPI, jsonData: JSONObject?)
    }

    /**
     * asyncRequest
     *
     * @param subPath
     * subPath
     * @param jsonData
     * jsonData
     * @param listener
     * listener
     * @return int
     */
    fun asyncRequest(
        subPath: String,
        jsonData: JSONObject?,
        listener: AsyncRequestListener
    ): Int {
        // This is the one wrapper that puts subPath and the whole request body in the call log. A
        // null body appears as "null". The others log only their listener.
        val log =
            "subPath: $subPath, jsonData: ${jsonData?.toString()}, listener: $listener"
        LoggerImpl.apiCalledLog(TAG, log)
        // Every wrapper below follows this pattern. The call is logged, the work is delegated to
        // SocialHiveImpl, and the return log is written inside also, so the delegate's value
        // passes back unchanged. The return log marks when the delegate returned, not when the
        // listener fires.
        return SocialHiveImpl.asyncRequest(subPath, jsonData, listener).also {
            LoggerImpl.apiReturnLog(TAG, "")
        }
    }

    /**
     * The method to delete Save data
     *
     * @param listener
     * listener
     * @return int
     */
    fun deleteSaveData(listener: AsyncRequestListener): Int {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        return SocialHiveImpl.requestDeleteSaveData(listener).also {
            LoggerImpl.apiReturnLog(TAG, "")
        }
    }

    /**
     * deviceRegistered
     *
     * @param listener
     * listener
     * @return int
     */
    fun deviceRegistered(listener: AsyncRequestListener): Int {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        return SocialHiveImpl.getDeviceRegistered(listener).also {
            LoggerImpl.apiReturnLog(TAG, "")
        }
    }

    /**
     * The method to request downloading Save data
     *
     * @param listener
     * listener
     * @return int
     */
    fun downloadSaveData(listener: AsyncRequestListener): Int {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        return SocialHiveImpl.requestDownloadSaveData(listener).also {
            LoggerImpl.apiReturnLog(TAG, "")
        }
    }

    /**
     * friendFacebookRequest
     *
     * @param friendsFacebookRequestParam
     * friendsFacebookRequestParam
     * @param listener
     * listener
     * @return int
     */
    fun friendFacebookRequest(
        friendsFacebookRequestParam: FriendsFacebookRequestParam,
        listener: AsyncRequestListener
    ): Int {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        return SocialHiveImpl.requestFriendsFacebook(
            friendsFacebookRequestParam,
            listener
        ).also {
            LoggerImpl.apiReturnLog(TAG, "")
        }
    }

    /**
     * friendsReceiveList
     *
     * @param friendsReceiveListParam
     * friendsReceiveListParam
     * @param listener
     * listener
     * @return int
     */
    fun friendsReceiveList(
        friendsReceiveListParam: FriendsReceiveListParam,
        listener: AsyncRequestListener
    ): Int {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        return SocialHiveImpl.requestFriendsReceiveList(
            friendsReceiveListParam,
            listener
        ).also {
            LoggerImpl.apiReturnLog(TAG, "")
        }
    }

    /**
     * friendsRejectRequest
     *
     * @param friendsRejectRequestParam
     * friendsRejectRequestParam
     * @param listener
     * listener
     * @return int
     */
    fun friendsRejectRequest(
        friendsRejectRequestParam: FriendsRejectRequestParam,
        listener: AsyncRequestListener
    ): Int {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        return SocialHiveImpl.requestFriendsReject(
            friendsRejectRequestParam,
            listener
        ).also {
            LoggerImpl.apiReturnLog(TAG, "")
        }
    }

    /**
     * friendsRequest
     *
     * @param friendsRequestParam
     * friendsRequestParam
     * @param listener
     * listener
     * @return int
     */
    fun friendsRequest(
        friendsRequestParam: FriendsRequestParam,
        listener: AsyncRequestListener
    ): Int {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        return SocialHiveImpl.requestFriends(friendsRequestParam, listener).also {
            LoggerImpl.apiReturnLog(TAG, "")
        }
    }

    /**
     * Requests the badge info.
     *
     * @param listener
     * The listener with badge info.
     */
    fun getBadgeInfo(listener: SocialBadgeListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        SocialHiveImpl.getBadgeInfo(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Gets Profile information of friends list.
     *
     * @param friendType
     * The type of friend.
     * @param listener
     * The listener for handling the data.
     */
    fun getFriends(
        friendType: FriendType,
        listener: ProfileListener
    ) {
        LoggerImpl.apiCalledLog(
            TAG,
            String.format("friendType = %s, listener = %s", friendType.value, listener)
        )
        // Unlike getFriendsEx, this returns nothing, so the listener is the only way to learn the
        // result.
        SocialHiveImpl.getFriends(friendType, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * getFriendsEx
     *
     * @param friendType
     * friendType
     * @param getFriendsParam
     * getFriendsParam
     * @param listener
     * listener
     * @return int
     */
    fun getFriendsEx(
        friendType: FriendType, getFriendsParam: GetFriendsParam?,
        listener: ProfileListener
    ): Int {
        LoggerImpl.apiCalledLog(
            TAG,
            String.format("friendType = %s, listener = %s", friendType.value, listener)
        )
        // getFriendsParam may be null. It is passed through unchanged and left out of the log.
        return SocialHiveImpl.getFriendsEx(friendType, getFriendsParam, listener).also {
            LoggerImpl.apiReturnLog(TAG, "")
        }
    }

    /**
     * The method to get the invitation list
     *
     * @param getFriendsParam
     * getFriendsParam
     * @param listener
     * listener
     * @return int
     */
    fun getInvitations(
        getFriendsParam: GetFriendsParam?,
        listener: AsyncRequestListener
    ): Int {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        return SocialHiveImpl.getInvitations(getFriendsParam, listener).also {
            LoggerImpl.apiReturnLog(TAG, "")
        }
    }

    /**
     * Obtains the Profile information of the current login account.
     *
     * @param listener
     * The listener after getting the information.
     */
    fun getMyProfile(listener: ProfileListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        SocialHiveImpl.getMyProfile(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Obtains extended Profile information of the current login account.
     *
     * @param listener
     * The listener after getting the information.
     */
    fun getMyProfileEx(listener: ProfileListener): Int {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        return SocialHiveImpl.getMyProfileEx(listener).also {
            LoggerImpl.apiReturnLog(TAG, "")
        }
    }

    /**
     * Gets the profile and Game status.
     *
     * @param vidList
     * The list of vid as an input parameter to obtain Profile information.
     * @param listener
     * The ProfileListener instance after getting the result.
     */
    fun getProfiles(vidList: Array<String>, listener: ProfileListener) {
        LoggerImpl.apiCalledLog(
            TAG,
            String.format("vidList = %s, listener = %s", vidList, listener)
        )
        // Unlike usersInfo, this returns nothing, so the result comes only through the listener.
        SocialHiveImpl.getProfiles(vidList, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Requests the Guest authorization.
     *
     * @param guestAuthParam
     * The guest parameter.
     * @param listener
     * listener
     * @return int
     */
    fun guestAuth(
        guestAuthParam: GuestAuthParam,
        listener: AsyncRequestListener
    ): Int {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        return SocialHiveImpl.requestGuestAuth(guestAuthParam, listener).also {
            LoggerImpl.apiReturnLog(TAG, "")
        }
    }

    /**
     * Creates Guest account.
     *
     * @param listener
     * listener
     * @return int
     */
    fun guestCreate(listener: AsyncRequestListener): Int {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        return SocialHiveImpl.requestGuestCreate(listener).also {
            LoggerImpl.apiReturnLog(TAG, "")
        }
    }

    /**
     * The method to generate Key for guest login.
     *
     * @param guestGenereateParam
     * The guest parameter.
     * @param listener
     * The listener after getting the result.
     */
    fun guestGenerate(
        guestGenereateParam: GuestGenerateParam,
        listener: AsyncRequestListener
    ) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        SocialHiveImpl.requestGuestGenerate(guestGenereateParam, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * The method to obtain a Guest Key.
     *
     * @param guestUid
     * guestUid
     * @param listener
     * listener
     * @return int
     */
    fun guestKey(guestUid: String, listener: AsyncRequestListener): Int {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        return SocialHiveImpl.requestGuestKey(guestUid, listener).also {
            LoggerImpl.apiReturnLog(TAG, "")
        }
    }

    /**
     * Guest login.
     *
     * @param guestLoginParam
     * The parameters for Guest login.
     * @param listener
     * The listener for the Guest login result.
     */
    fun guestLogin(
        guestLoginParam: GuestLoginParam,
        listener: AsyncRequestListener
    ) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        SocialHiveImpl.requestGuestLogin(guestLoginParam, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * guestStatusSaveData
     *
     * @param guestStatusSaveDataParam
     * guestStatusSaveDataParam
     * @param listener
     * listener
     * @return int
     */
    fun guestStatusSaveData(
        guestStatusSaveDataParam: GuestStatusSaveDataParam,
        listener: AsyncRequestListener
    ): Int {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        return SocialHiveImpl.requestGuestStatusSaveData(
            guestStatusSaveDataParam,
            listener
        ).also {
            LoggerImpl.apiReturnLog(TAG, "")
        }
    }

    /**
     * The method to get the notification message count.
     *
     * @param listener
     * listener
     * @return int
     */
    fun messageNotiCount(listener: AsyncRequestListener): Int {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        return SocialHiveImpl.requestMessageNotiCount(listener).also {
            LoggerImpl.apiReturnLog(TAG, "")
        }
    }

    /**
     * Sends an invitation to a friend in order to play the same game.
     *
     * @param messageContent
     * messageContent
     * @param listener
     * listener
     */
    fun sendInvitationMessage(
        messageContent: MessageContent,
        listener: SendMessageListener
    ) {
        LoggerImpl.apiCalledLog(
            TAG,
            String.format(
                "messageContent = %s, listener = %s",
                messageContent.toString(),
                listener
            )
        )
        SocialHiveImpl.sendInvitationMessage(messageContent, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Sends a message such as an image, text, and push to the target user (identified by the vid value).
     *
     * @param messageContent
     * MessageContent instance (message and image)
     * @param listener
     * The SendMessageListener instance for receiving the callback.
     */
    fun sendMessage(messageContent: MessageContent, listener: SendMessageListener) {
        LoggerImpl.apiCalledLog(
            TAG,
            String.format(
                "messageContent = %s, listener = %s",
                messageContent.toString(),
                listener
            )
        )
        SocialHiveImpl.sendMessage(messageContent, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Sends a message such as an image, text, and push to the target user (identified by the vid value).
     *
     * @param messageContent
     * MessageContent instance (message and image)
     * @param listener
     * SendMessageListenerEx
     * @return int
     */
    fun sendMessageEx(
        messageContent: MessageContent,
        listener: SendMessageListenerEx
    ): Int {
        LoggerImpl.apiCalledLog(
            TAG,
            String.format(
                "messageContent = %s, listener = %s",
                messageContent.toString(),
                listener
            )
        )
        return SocialHiveImpl.sendMessageEx(messageContent, listener).also {
            LoggerImpl.apiReturnLog(TAG, "")
        }
    }

    /**
     * Sends data to set the user nickname.
     *
     * @param displayName
     * The nickname to set.
     * @param listener
     * The result callback of setting user's nickname.
     */
    fun setMyProfile(displayName: String, listener: ProfileListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        SocialHiveImpl.setMyProfile(displayName, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Sends data to set the user nickname.
     *
     * @param displayName
     * Nickname.
     * @param listener
     * ProfileListener.
     * @return int
     */
    fun setMyProfileEx(displayName: String, listener: ProfileListener): Int {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        return SocialHiveImpl.setMyProfileEx(displayName, listener).also {
            LoggerImpl.apiReturnLog(TAG, "")
        }
    }

    fun showHiveDialog(
        hiveDialogType: HiveDialogType,
        vid: String,
        listener: ShowHiveDialogListener
    ) {
        // Only vid and the listener are logged. hiveDialogType is not.
        LoggerImpl.apiCalledLog(
            TAG,
            String.format("vid = %s, listener = %s", vid, listener)
        )
        // Same as the four-argument overload with additionalInfo set to null.
        SocialHiveImpl.showHiveDialog(hiveDialogType, vid, null, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun showHiveDialog(
        hiveDialogType: HiveDialogType,
        vid: String,
        additionalInfo: String?,
        listener: ShowHiveDialogListener
    ) {
        // additionalInfo and hiveDialogType are not logged.
        LoggerImpl.apiCalledLog(
            TAG,
            String.format("vid = %s, listener = %s", vid, listener)
        )
        SocialHiveImpl.showHiveDialog(
            hiveDialogType,
            vid,
            additionalInfo,
            listener
        )
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun showHiveDialog(
        subPath: String,
        listener: ShowHiveDialogDataListener
    ) {
        LoggerImpl.apiCalledLog(
            TAG,
            String.format("listener = %s", listener)
        )
        // This overload takes a raw subPath instead of a HiveDialogType. It reports through
        // ShowHiveDialogDataListener, which also carries JSON data.
        SocialHiveImpl.showHiveDialog(subPath, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }


    /**
     * socialConnect
     *
     * @param jsonData
     * jsonData
     * @param listener
     * listener
     * @return int
     */
    fun socialConnect(
        jsonData: JSONObject?,
        listener: AsyncRequestListener
    ): Int {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        return SocialHiveImpl.requestSocialConnect(jsonData, listener).also {
            LoggerImpl.apiReturnLog(TAG, "")
        }
    }


    /**
     * Requests social service features.
     *
     * @param service
     * Social provider name.
     * @param apiName
     * API Name
     * @param jsonData
     * The data for social service.
     * @param listener
     * The response callback.
     */
    fun socialRequest(
        service: String,
        apiName: String,
        jsonData: JSONObject?,
        listener: SocialRequestListener
    ): Int {
        // Service names are matched exactly and case-sensitively. Any service other than facebook,
        // googleplus and the four names below gets -16 back and the listener is never called, so
        // the return value is then the only result.
        if (service == "facebook")
            return socialRequestFacebook(service, apiName, jsonData, listener)
        if (service == "googleplus")
            return socialRequestGoogle(service, apiName, jsonData, listener)
        // huawei, oppo, vivo and xiaomi all go to the same handler.
        return if (service == "huawei" ||
            service == "oppo" ||
            service == "vivo" ||
            service == "xiaomi"
        )
            socialRequestChina(service, apiName, jsonData, listener)
        else -16

    }

    /**
     * Neither service nor jsonData is read in this method. The annotation silences the warning for
     * them.
     */
    @Suppress("UNUSED_PARAMETER")
    fun socialRequestChina(
        service: String,
        apiName: String,
        jsonData: JSONObject?,
        listener: SocialRequestListener
    ): Int {
        // Whichever China provider was added is used, whatever service name was passed. With none
        // added, the listener gets INVALID_PARAM with SocialInvalidParam and -9 is returned.
        val provider = SocialV4ProviderAdapter.addedChinaProvider
        if (provider == null) {
            LoggerImpl.d(TAG, "Provider is null")
            listener.onComplete(
                ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.SocialInvalidParam),
                null
            )
            return -9
        }

        // Only "social/appexit" is routed. Every other apiName returns -16 without calling the
        // listener.
        when (apiName) {
            "social/appexit" -> {
                LoggerImpl.i(TAG, "social/appexit handleSocialRequestAppExitScheme")
                provider.handleSocialRequestAppExitScheme(ChinaAppExitListener(listener))
            }
            else -> return -16
        }

        // 0 only means the request was handed to the provider. The outcome arrives through the
        // listener.
        return 0
    }

    @Suppress("UNUSED_PARAMETER")
    fun socialRequestFacebook(
        service: String,
        apiName: String,
        jsonData: JSONObject?,
        listener: SocialRequestListener
    ): Int {
        // With no Facebook provider, the listener is called once with INVALID_PARAM and
        // AuthV4FacebookResponseError and -9 is returned. No branch below runs.
        val socialProvider =
            SocialV4ProviderAdapter.getInstance(SocialV4.ProviderType.FACEBOOK)
        if (socialProvider == null) {
            listener.onComplete(
                ResultAPI(
                    ResultAPI.INVALID_PARAM,
                    ResultAPI.Code.AuthV4FacebookResponseError,
                    ""
                ), null
            )
            return -9
        }

        // Return values differ by branch. Some return the provider's own int. Some fall through to
        // 0 at the end. Argument checks return -9 or 0 without calling the listener. A callback
        // can only be expected once a provider method has been reached.
        when (apiName) {
            // SDK Provided social features
            "social/connect" -> {
                // The !! relies on getInstance still returning the provider that was checked at
                // the top of the method. Each branch fetches the instance again.
                val api = SocialV4ProviderAdapter.getInstance(SocialV4.ProviderType.FACEBOOK)
                return api!!.requestConnect(FacebookConnectListener(apiName, listener))
            }

            "social/request_friends" -> {
                val api = SocialV4ProviderAdapter.getInstance(SocialV4.ProviderType.FACEBOOK)
                // There is no return here, so the method returns 0 whatever the provider does. The
                // friends list arrives only through the listener.
                api?.getFacebookFriends(FacebookFriendsListener(apiName, listener))

            }
            "social/request_user_profile" -> {
                val api = SocialV4ProviderAdapter.getInstance(SocialV4.ProviderType.FACEBOOK)
                // This also falls through to 0, and the profile arrives only through the listener.
                api?.getMyFacebookProfile(FacebookUserProfileListener(apiName, listener))

            }
            "social/received_invite" -> {
                val api = SocialV4ProviderAdapter.getInstance(SocialV4.ProviderType.FACEBOOK)
                return api!!.requestReceivedInvite(jsonData, FacebookReceivedInviteListener(listener))
            }
            "social/request_user_token" -> {
                val api = SocialV4ProviderAdapter.getInstance(SocialV4.ProviderType.FACEBOOK)
                return api!!.requestUserTokenWithResponseCallback(FacebookUserTokenListener(listener))
            }
            "social/invite_dialog" -> {
                // A null jsonData returns 0 with no dialog and no callback. That is the same code
                // a started dialog returns.
                if (jsonData == null) {
                    return 0
                }
                val facebookMessage = SocialV4ProviderAdapter.SocialV4FacebookMessage()

                try {
                    val responseJSON = JSONObject()
                    // "message" is the only required key. Without it, -9 is returned and the
                    // listener is not called.
                    if (jsonData.has("message")) {
                        facebookMessage.message = jsonData.optString("message")
                    } else {
                        return -9
                    }
                    val provider = SocialV4ProviderAdapter.getInstance(SocialV4.ProviderType.FACEBOOK)
                                ?: return 0

                    // The listener receives responseJSON filled with service, type, error_code and
                    // error_msg, plus the chosen receivers on success.
                    provider.showInvitationDialog(facebookMessage, FacebookInviteDialogListener(responseJSON, apiName, listener))
                } catch (e: Exception) {
                    // Any exception while preparing or launching the dialog is printed and turned
                    // into -9, with no callback.
                    e.printStackTrace()
                    return -9
                }
            }
            "social/set_permission" -> {
                val api = SocialV4ProviderAdapter.getInstance(SocialV4.ProviderType.FACEBOOK)
                return api!!.setFacebookPermissions(jsonData, FacebookSetPermissionListener(listener))
            }
            "social/share_app_activity" -> {
                // Without a "link" key this returns -9 and no callback. With it, the method falls
                // through to 0 once the post has been started, and the result arrives only through
                // the listener.
                if (jsonData == null || !jsonData.has("link")) {
                    return -9
                } else {
                    val api = SocialV4ProviderAdapter.getInstance(SocialV4.ProviderType.FACEBOOK)
                    api!!.postFacebookWithContentURL(
                        jsonData.optString("link"),
                        FacebookShareAppActivityListener(apiName, listener)
                    )
                }
            }
            "social/user_profile_image" -> {
                // A null jsonData returns 0 with no callback. A jsonData without "user_id" returns
                // -9. The provider's own return value comes back only when user_id is present.
                if (jsonData != null) {
                    return if (jsonData.has("user_id")) {
                        val provider =
                            SocialV4ProviderAdapter.getInstance(SocialV4.ProviderType.FACEBOOK)
                        provider!!.requestUserProfileImage(jsonData, FacebookUserProfileImageListener(listener))
                    } else {
                        -9
                    }
                } else {
                    return 0
                }
            }
            "social/is_authorized" -> {
                val api = SocialV4ProviderAdapter.getInstance(SocialV4.ProviderType.FACEBOOK)
                return api!!.isAuthorized(FacebookIsAuthorizedListener(listener))
            }
            "social/logout" -> {
                // Logout is rejected explicitly with -16, the same value as an unknown apiName.
                return -16
            }
            else -> return -16
        }

        // Reached by the branches that do not return a provider value: request_friends,
        // request_user_profile, a started invite_dialog and a started share_app_activity.
        return 0
    }

    @Suppress("UNUSED_PARAMETER")
    fun socialRequestGoogle(
        service: String,
        apiName: String,
        jsonData: JSONObject?,
        listener: SocialRequestListener
    ): Int {

        // With no Google provider, the listener gets INVALID_PARAM with AuthV4GoogleNotSupported
        // and -9 is returned.
        if (SocialV4ProviderAdapter.getInstance(SocialV4.ProviderType.GOOGLE) == null) {
            listener.onComplete(
                ResultAPI(
                    ResultAPI.INVALID_PARAM,
                    ResultAPI.Code.AuthV4GoogleNotSupported,
                    ""
                ), null
            )
            return -9
        }

        when (apiName) {
            "social/request_user_profile" -> {
                val api = SocialV4ProviderAdapter.getInstance(SocialV4.ProviderType.GOOGLE)

                // This falls through to return 0. The profile arrives only via the listener.
                api!!.getMyGoogleProfile(GoogleUserProfileListener(apiName, listener))
            }
            "social/is_authorized" -> {
                val provider = SocialV4ProviderAdapter.getInstance(SocialV4.ProviderType.GOOGLE)
                return provider!!.isAuthorized(GoogleIsAuthorizedListener(listener))
            }
            "social/user_profile_image",
            "social/received_invite",
            "social/request_friends",
            "social/invite_dialog",
            "social/logout" -> {
                // These apiNames return -16 without a callback, unlike share_app_activity below.
                return -16
            }

            "social/share_app_activity" -> {
                // share_app_activity is the only unsupported Google call that still calls the
                // listener. It sends NOT_SUPPORTED with SocialGoogleCancelConnect and a body such
                // as
                // {"service":"googleplus","type":"social/share_app_activity","error_code":-101,"error_msg":"not
                // supported"}. It then returns -16 as well.
                val responseJSON = JSONObject()
                try {
                    responseJSON.put("service", "googleplus")
                    responseJSON.put("type", apiName)
                    responseJSON.put("error_code", -101)
                    responseJSON.put("error_msg", "not supported")
                } catch (e: Exception) {
                    // If a put fails, the trace is printed and the listener still receives the
                    // partly filled object.
                    e.printStackTrace()
                }

                listener.onComplete(
                    ResultAPI(
                        ResultAPI.NOT_SUPPORTED,
                        ResultAPI.Code.SocialGoogleCancelConnect
                    ), responseJSON
                )
                return -16
            }

            "social/connect" -> {
                val api = SocialV4ProviderAdapter.getInstance(SocialV4.ProviderType.GOOGLE)
                return api!!.requestSocialConnect(GoogleConnectListener(apiName, listener))
            }
            else -> return -16
        }

        // Reached only from the request_user_profile branch.
        return 0
    }

    /**
     * undefinedRequest
     *
     * @param subPath
     * subPath
     * @param listener
     * listener
     * @return int
     */
    fun undefinedRequest(subPath: String, listener: AsyncRequestListener): Int {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        return SocialHiveImpl.requestUndefinedRequest(subPath, listener).also {
            LoggerImpl.apiReturnLog(TAG, "")
        }
    }


    /**
     * uploadImage
     *
     * @param uploadImageParam
     * uploadImageParam
     * @param listener
     * listener
     * @return int
     */
    fun uploadImage(
        uploadImageParam: UploadImageParam,
        listener: AsyncRequestListener
    ): Int {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        return SocialHiveImpl.requestUploadImage(uploadImageParam, listener).also {
            LoggerImpl.apiReturnLog(TAG, "")
        }
    }


    /**
     * The method to upload save data
     *
     * @param uploadSaveDataParam
     * uploadSaveDataParam
     * @param listener
     * listener
     * @return int
     */
    fun uploadSaveData(
        uploadSaveDataParam: UploadSaveDataParam,
        listener: AsyncRequestListener
    ): Int {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        return SocialHiveImpl.requestUploadSaveData(uploadSaveDataParam, listener).also {
            LoggerImpl.apiReturnLog(TAG, "")
        }
    }

    /**
     * userMeNotification
     *
     * @param listener
     * listener
     * @return int
     */
    fun userMeNotification(listener: AsyncRequestListener): Int {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        return SocialHiveImpl.requestUserMeNotification(listener).also {
            LoggerImpl.apiReturnLog(TAG, "")
        }
    }

    /**
     * Gets the profile and Game status.
     *
     * @param vidList
     * The list of vid as an input parameter to obtain Profile information.
     * @param listener
     * The ProfileListener instance after getting the result.
     * @return int
     */
    fun usersInfo(vidList: Array<String>, listener: ProfileListener): Int {
        LoggerImpl.apiCalledLog(
            SocialHive.TAG,
            String.format("vidList = %s, listener = %s", vidList, listener)
        )
        // Returns the delegate's int, where getProfiles returns nothing.
        return SocialHiveImpl.requestUsersInfo(vidList, listener).also {
            LoggerImpl.apiReturnLog(TAG, "")
        }
    }

    /**
     * getUsersInfo (uid version)
     *
     * @param uidList
     * uidList
     * @param listener
     * listener
     * @return int
     */
    fun usersInfoWithUidList(uidList: Array<String>, listener: ProfileListener): Int {
        LoggerImpl.apiCalledLog(
            SocialHive.TAG,
            String.format("vidList = %s, listener = %s", uidList, listener)
        )
        return SocialHiveImpl.requestUsersInfoWithUidList(uidList, listener).also {
            LoggerImpl.apiReturnLog(TAG, "")
        }
    }

    /**
     * wallWrite
     *
     * @param wallWriteParam
     * wallWriteParam
     * @param listener
     * listener
     * @return int
     */
    fun wallWrite(
        wallWriteParam: WallWriteParam,
        listener: AsyncRequestListener
    ): Int {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        return SocialHiveImpl.requestWallWrite(wallWriteParam, listener).also {
            LoggerImpl.apiReturnLog(TAG, "")
        }
    }

}
