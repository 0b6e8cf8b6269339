/*
 * Builds and sends the social hub calls, and turns their replies into the results that the
 * listeners in this package pass on. Each public call goes through the private protocol helper,
 * which sets the Cookie header from defaultData and the body from a parameter map, then hands a
 * callback (or handler) to request. addedData is the only state kept here: it is read under its
 * lock each time a request is built, so a value added with addDefaultData reaches only the
 * requests built after that. toResultAPI, toProfileHive and toProfileGetUserList convert replies,
 * and the friend-list calls use the nested FriendApiCall to point one request type at the address
 * they choose.
 */
package com.galvivo.social

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.Protocol
import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.ProtocolResponse
import com.prilerex.hiveprotocol.UrlManager
import com.prilerex.hiveprotocol.socialapi.AcaLoginPlayGamesService
import com.prilerex.hiveprotocol.socialapi.AcaLoginPlayGamesServiceSet
import com.prilerex.hiveprotocol.socialapi.DeviceRegistered
import com.prilerex.hiveprotocol.socialapi.GuestGenerate
import com.prilerex.hiveprotocol.socialapi.GuestKey
import com.prilerex.hiveprotocol.socialapi.GuestLogin
import com.prilerex.hiveprotocol.socialapi.GuestStatusSaveData
import com.prilerex.hiveprotocol.socialapi.ProfileGetUser
import com.prilerex.hiveprotocol.socialapi.SocialApi
import com.prilerex.hiveprotocol.socialapi.SocialConnect
import com.prilerex.hiveprotocol.socialapi.UndefinedRequest
import com.prilerex.hiveprotocol.socialapi.UserEx
import com.prilerex.hiveprotocol.socialapi.UserMe
import com.prilerex.hiveprotocol.socialapi.UserMeEx
import com.prilerex.hiveprotocol.socialapi.UserMeNotification
import com.prilerex.hiveprotocol.socialapi.UserModify
import com.prilerex.hiveprotocol.socialapi.Users
import com.prilerex.hiveprotocol.socialapi.UsersInfo
import com.prilerex.hiveprotocol.socialapi.WallWrite
import com.prilerex.hiveprotocol.socialfriendapi.FriendsFacebookRequest
import com.prilerex.hiveprotocol.socialfriendapi.FriendsReceiveList
import com.prilerex.hiveprotocol.socialfriendapi.FriendsRejectRequest
import com.prilerex.hiveprotocol.socialfriendapi.FriendsRequest
import com.prilerex.hiveprotocol.socialfriendapi.MessageNotiCount
import com.prilerex.hiveprotocol.socialfriendapi.MessageWrite
import com.prilerex.hiveprotocol.socialfriendapi.SocialFriendApi
import com.prilerex.hiveprotocol.socialotherapi.SaveDataDelete
import com.prilerex.hiveprotocol.socialotherapi.SaveDataDownload
import com.prilerex.hiveprotocol.socialotherapi.SaveDataUpload
import com.prilerex.hiveprotocol.socialotherapi.SocialOtherApi
import com.prilerex.hiveprotocol.socialotherapi.UploadImage
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.SocialHive.ProfileHive
import com.galvivo.auth.AuthKeys
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import org.json.JSONArray
import org.json.JSONObject

/**
 * Sends the calls of the Hive social (hub) servers. Every call carries defaultData as its Cookie
 * header; the call's own values go in the body. The callbacks run on the request's thread, except
 * profileGetUser and profileGetUserEx, which block the caller and call back before returning.
 */
internal object HiveGraph {

    /**
     * Guarded by its own monitor in both defaultData and addDefaultData. No shown code removes
     * entries, so a key stays in every later Cookie header once added.
     */
    private val addedData = HashMap<String, String>()

    /**
     * The values the hub identifies the game, device and session by: app id, device id and the
     * stored hub sessions, overridden by what addDefaultData put in. The social web pages get
     * them as "cookies".
     */
    val defaultData: Map<String, String>
        get() {
            // A new map is built on each read, so a caller holds a snapshot that later
            // addDefaultData calls do not change.
            val data = HashMap<String, String>()
            data["appid"] = ConfigurationImpl.getAppId()
            // A missing or blank stored value leaves its key out entirely, so the header never
            // carries an empty "did=" pair.
            Property.INSTANCE.getValue(AuthKeys.DID)?.takeIf { it.isNotBlank() }?.let { data["did"] = it }
            Property.INSTANCE.getValue(SocialKeys.PEPPERMINT)?.takeIf { it.isNotBlank() }?.let { data["peppermint"] = it }
            Property.INSTANCE.getValue(SocialKeys.PEPPERMINT_GUEST)?.takeIf { it.isNotBlank() }?.let { data["peppermint_guest"] = it }
            // Added last so an added key replaces a stored one. For example, addDefaultData("did",
            // "x") makes the header send did=x whatever the stored device id is.
            synchronized(addedData) { data.putAll(addedData) }
            return data
        }

    /**
     * Adding the same key again replaces the earlier value.
     */
    fun addDefaultData(key: String, value: String) {
        synchronized(addedData) { addedData[key] = value }
    }

    /**
     * A transport failure is NETWORK. Otherwise the server code decides: 0 is success, 2300 is a
     * success that flags a user due a repayment (RefundUser), anything else is RESPONSE_FAIL with
     * the server's message.
     */
    fun toResultAPI(response: ProtocolResponse): ResultAPI {
        // Checked before the server code, so a transport failure is reported as NETWORK even when
        // a body was parsed.
        if (response.result.isFailure) {
            return ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.SocialHIVEResponseFail, response.result.message)
        }
        // Each response family names its code fields differently. Any other type falls back to
        // isSuccess, giving 0 or -1 with an empty message, so -1 ends as RESPONSE_FAIL.
        val (code, message) = when (response) {
            is SocialApi.SocialApiResponse -> response.errorCode to response.errorMsg
            is SocialFriendApi.SocialFriendApiResponse -> response.errorCode to response.errorMsg
            is SocialOtherApi.SocialOtherApiResponse -> response.errorCode to response.errorMsg
            is ProfileGetUser.ProfileGetUserResponse -> response.resultCode to response.resultMessage
            else -> (if (response.isSuccess()) 0 else -1) to ""
        }
        // For example, errorCode 2300 with message "m" gives SUCCESS with Code.RefundUser, so
        // callers that only check isSuccess treat it as success. GuestLoginResultListener then
        // looks for RefundUser to show the repayment dialog.
        return when (code) {
            0 -> ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, message)
            2300 -> ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.RefundUser, message)
            else -> ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.SocialHIVEResponseFail, message)
        }
    }

    /**
     * Reads a hub user object; keys that are absent leave their field null.
     */
    fun toProfileHive(json: JSONObject): ProfileHive = ProfileHive().apply {
        // str yields null both for an absent key and for an explicit JSON null, so a null in the
        // reply never turns into text.
        vid = json.str("vid")
        uid = json.str("uid")
        identifier = json.str("id")
        userName = json.str("name")
        email = json.str("email")
        gender = json.str("gender")
        birthday = json.str("birthday")
        comment = json.str("comment")
        assnet = json.str("assnet")
        country = json.str("country")
        picture = json.str("picture")
        // Both fields hold the same value, read once from "picture".
        profileImageUrl = picture
        facebookId = json.str("fbid")
        googleplusId = json.str("googleplus_id")
        // An absent or null key gives null; a present value that is not a boolean gives
        // optBoolean's result, usually false.
        cached = json.bool("cached")
        testAccount = json.bool("is_test_account")
        gameFriend = json.bool("game_friend")
        // An unknown route string gives null instead of throwing, as a valueOf lookup would.
        relationRoute = json.str("relation_route")?.let { route ->
            SocialHive.HiveRelationRoute.values().firstOrNull { it.value == route }
        }
    }

    fun messageNotiCount(callback: (ResultAPI, MessageNotiCount, SocialHive.SocialBadge) -> Unit) {
        protocol<MessageNotiCount>(MessageNotiCountRequestFactory()).request(MessageNotiCountHandler(callback))
    }

    fun requestDeviceRegistered(callback: (ResultAPI, DeviceRegistered) -> Unit) {
        protocol<DeviceRegistered>(DeviceRegisteredFactory()).request(DeviceRegisteredCallback(callback))
    }

    /**
     * The Ex form asks the v2 lists. INVITED lists the users this player sent a friend request to.
     * The reply's "friend_list" holds one user object per friend.
     */
    fun getFriends(isEx: Boolean, friendType: SocialHive.FriendType, getFriendsParam: SocialHive.GetFriendsParam?,
                   callback: (ResultAPI, ArrayList<ProfileHive>) -> Unit) {
        // The when covers every FriendType, so adding a type fails to compile until it gets a URL
        // here. INVITED ignores isEx and uses the same list in both forms.
        val url = with(UrlManager.SocialFriendApi) {
            when (friendType) {
                SocialHive.FriendType.IN_GAME -> if (isEx) friendsInGameV2 else friendsInGame
                SocialHive.FriendType.OUT_GAME -> if (isEx) friendsOutGameV2 else friendsOutGame
                SocialHive.FriendType.ALL_GAME -> if (isEx) friendsAllV2 else friendsAll
                SocialHive.FriendType.INVITED -> friendsRequestList
            }
        }
        // Only limit is sent; with a null param the body carries no limit at all.
        val params = getFriendsParam?.let { mapOf("limit" to it.limit) } ?: emptyMap()
        // The reply is read through FriendApiCall.response, which toResponse fills once the reply
        // arrives.
        protocol<FriendApiCall>({ FriendApiCall(url) }, params).request {
            val profiles = ArrayList<ProfileHive>()
            // A missing or non-array "friend_list" leaves the list empty, and items that are not
            // objects are skipped. For example, [{"uid":"1"}, 5] yields one profile.
            response.contentJSONObject.optJSONArray("friend_list")?.let { list ->
                for (i in 0 until list.length()) {
                    list.optJSONObject(i)?.let { profiles.add(toProfileHive(it)) }
                }
            }
            // Called whatever the outcome, so on failure the callback still gets a list, usually
            // empty.
            callback(toResultAPI(response), profiles)
        }
    }

    /**
     * The reply (its "messages" list) is passed on whole.
     */
    fun getInvitations(getFriendsParam: SocialHive.GetFriendsParam?, callback: (ResultAPI, JSONObject) -> Unit) {
        // Same limit handling as getFriends; only the URL differs.
        val params = getFriendsParam?.let { mapOf("limit" to it.limit) } ?: emptyMap()
        protocol<FriendApiCall>({ FriendApiCall(UrlManager.SocialFriendApi.friendsInvite) }, params).request {
            callback(toResultAPI(response), response.contentJSONObject)
        }
    }

    fun userMe(callback: (ResultAPI, UserMe, ProfileHive?) -> Unit) {
        protocol<UserMe>(UserMeFactory()).request(UserMeCallback(callback))
    }

    fun userMeEx(callback: (ResultAPI, UserMeEx, ProfileHive?) -> Unit) {
        protocol<UserMeEx>(UserMeExRequestFactory()).request(UserMeExHandler(callback))
    }

    /**
     * subPath is the hub path "user/<uid>[/...]"; jsonData's keys go in the body.
     */
    fun userEx(subPath: String, jsonData: JSONObject?, callback: (ResultAPI, UserEx, ProfileHive?) -> Unit) {
        // A null jsonData sends no body params.
        val protocol = protocol<UserEx>(UserExFactory(), jsonData.toParams())
        // Only a leading "user" is removed: "user/123/friends" becomes "/123/friends". A path that
        // does not start with "user" is passed unchanged.
        protocol.protocol.subPath = subPath.removePrefix("user")
        protocol.request(UserExCallback(callback))
    }

    fun users(uids: Collection<String>, callback: (ResultAPI, Users, ArrayList<ProfileHive>) -> Unit) {
        // The uids go as one JSON array; an empty collection sends [].
        protocol<Users>(UsersRequestFactory(), mapOf("uid_list" to JSONArray(uids))).request(UsersHandler(callback))
    }

    fun usersInfo(uids: Collection<String>, callback: (ResultAPI, UsersInfo, ArrayList<ProfileHive>) -> Unit) {
        protocol<UsersInfo>(UsersInfoRequestFactory(), mapOf("uid_list" to JSONArray(uids))).request(UsersInfoHandler(callback))
    }

    /**
     * Blocks until the profile server answers.
     */
    fun profileGetUser(uidList: List<String?>,
                       callback: (ResultAPI, ProfileGetUser, ArrayList<SocialHive.ProfileGetUser>) -> Unit) {
        // request() is called without a callback, so this line returns only once the reply is in.
        val request = protocol<ProfileGetUser>(ProfileGetUserRequestFactory(), mapOf("user_id_list" to JSONArray(uidList))).request()
        // The result and list both come from the same reply; the list is empty when the reply is
        // not a success.
        callback(toResultAPI(request.response), request, toProfileGetUserList(request.response))
    }

    /**
     * Like profileGetUser, but passes the server's result_code instead of a ResultAPI.
     */
    fun profileGetUserEx(uidList: List<String?>,
                         callback: (Int, ProfileGetUser, ArrayList<SocialHive.ProfileGetUser>) -> Unit) {
        val request = protocol<ProfileGetUser>(ProfileGetUserExRequestFactory(), mapOf("user_id_list" to JSONArray(uidList))).request()
        // The raw result_code goes to the caller, which must compare the server's numbers itself.
        callback(request.response.resultCode, request, toProfileGetUserList(request.response))
    }

    /**
     * The new text goes in the body as "comment", the field the hub's modify_info changes.
     */
    fun userModify(displayName: String, callback: (ResultAPI, UserModify) -> Unit) {
        protocol<UserModify>(UserModifyRequestFactory(), mapOf("comment" to displayName)).request(UserModifyHandler(callback))
    }

    /**
     * uid is the comma-separated list of receivers; isInvite marks the message as an invitation.
     */
    fun messageWrite(messageContent: SocialHive.MessageContent, isInvite: Boolean, callback: (ResultAPI, MessageWrite) -> Unit) {
        // Values are passed as they are, nulls included, to setParam.
        val params = mapOf(
            "uid" to messageContent.uid,
            "text" to messageContent.message,
            "picture" to messageContent.imageUrl,
            "thumbnail" to messageContent.thumbnailUrl,
            "push" to messageContent.usePush,
            "invite" to (isInvite || messageContent.invite)
        )
        protocol<MessageWrite>(MessageWriteRequestFactory(), params).request(MessageWriteHandler(callback))
    }

    fun friendsRequest(param: SocialHive.FriendsRequestParam, callback: (ResultAPI, FriendsRequest) -> Unit) {
        val params = mapOf("friend_uid" to param.friendUid, "show_status" to param.showStatus)
        protocol<FriendsRequest>(FriendsRequestRequestFactory(), params).request(FriendsRequestHandler(callback))
    }

    /**
     * The Facebook app id goes as "facebook_appid", since "appid" is the game's own.
     */
    fun friendsFacebookRequest(param: SocialHive.FriendsFacebookRequestParam, callback: (ResultAPI, FriendsFacebookRequest) -> Unit) {
        val params = mapOf("token" to param.token, "facebook_appid" to param.facebookAppId, "service" to param.service, "type" to param.type)
        protocol<FriendsFacebookRequest>(FriendsFacebookRequestRequestFactory(), params).request(FriendsFacebookRequestHandler(callback))
    }

    fun friendsReceiveList(param: SocialHive.FriendsReceiveListParam, callback: (ResultAPI, FriendsReceiveList) -> Unit) {
        protocol<FriendsReceiveList>(FriendsReceiveListRequestFactory(), mapOf("count" to param.count)).request(FriendsReceiveListHandler(callback))
    }

    fun rejectRequest(param: SocialHive.FriendsRejectRequestParam, callback: (ResultAPI, FriendsRejectRequest) -> Unit) {
        protocol<FriendsRejectRequest>(RejectRequestRequestFactory(), mapOf("uid" to param.uid)).request(RejectRequestHandler(callback))
    }

    fun guestStatusSaveData(param: SocialHive.GuestStatusSaveDataParam, callback: (ResultAPI, GuestStatusSaveData) -> Unit) {
        protocol<GuestStatusSaveData>(GuestStatusSaveDataRequestFactory(), mapOf("uid" to param.uid)).request(GuestStatusSaveDataHandler(callback))
    }

    /**
     * An empty guestUid asks a key for a new guest account.
     */
    fun requestGuestKey(guestUid: String, callback: (ResultAPI, GuestKey) -> Unit) {
        // An empty guestUid sends no guest_uid param at all rather than an empty one.
        val params = if (guestUid.isEmpty()) emptyMap() else mapOf("guest_uid" to guestUid)
        protocol<GuestKey>(GuestKeyFactory(), params).request(GuestKeyCallback(callback))
    }

    /**
     * Sent encrypted with the public key that the guest key call returned.
     */
    fun requestGuestGenerate(param: SocialHive.GuestGenerateParam, callback: (ResultAPI, GuestGenerate) -> Unit) {
        val protocol = protocol<GuestGenerate>(GuestGenerateFactory(), mapOf("signature" to param.signature))
        // Both settings are made on the protocol before request is called; the non-guest calls
        // here set neither.
        protocol.protocol.requestType = 1
        protocol.protocol.publicKey = param.publicKey
        protocol.request(GuestGenerateCallback(callback))
    }

    /**
     * Sent encrypted with the public key that the guest key call returned.
     */
    fun requestGuestLogin(param: SocialHive.GuestLoginParam, callback: (ResultAPI, GuestLogin) -> Unit) {
        // The body carries the guest uid and signature; the public key is set on the protocol, not
        // sent as a param.
        val protocol = protocol<GuestLogin>(GuestLoginFactory(), mapOf("guest_uid" to param.guestUid, "signature" to param.signature))
        protocol.protocol.requestType = 1
        protocol.protocol.publicKey = param.publicKey
        protocol.request(GuestLoginCallback(callback))
    }

    fun requestSocialConnect(jsonData: JSONObject?, callback: (ResultAPI, SocialConnect) -> Unit) {
        // Every top-level key of jsonData becomes a body param with its raw value, nested objects
        // included.
        protocol<SocialConnect>(SocialConnectFactory(), jsonData.toParams()).request(SocialConnectCallback(callback))
    }

    fun requestAcaLoginPlayGamesService(jsonData: JSONObject?, callback: (ResultAPI, AcaLoginPlayGamesService) -> Unit) {
        protocol<AcaLoginPlayGamesService>(AcaLoginPlayGamesServiceRequestFactory(), jsonData.toParams())
            .request(AcaLoginPlayGamesServiceCallback(callback))
    }

    fun requestAcaLoginPlayGamesServiceSet(jsonData: JSONObject?, callback: (ResultAPI, AcaLoginPlayGamesServiceSet) -> Unit) {
        protocol<AcaLoginPlayGamesServiceSet>(AcaLoginPlayGamesServiceSetFactory(), jsonData.toParams())
            .request(AcaLoginPlayGamesServiceSetCallback(callback))
    }

    fun requestUndefinedRequest(subPath: String, callback: (ResultAPI, UndefinedRequest) -> Unit) {
        // No body params. Unlike userEx, subPath is used exactly as given.
        val protocol = protocol<UndefinedRequest>(UndefinedRequestFactory())
        protocol.protocol.subPath = subPath
        protocol.request(UndefinedRequestCallback(callback))
    }

    fun uploadImage(param: SocialHive.UploadImageParam, callback: (ResultAPI, UploadImage) -> Unit) {
        // The image value goes into the body under "image" as it is.
        protocol<UploadImage>(UploadImageFactory(), mapOf("image" to param.image)).request(UploadImageCallback(callback))
    }

    fun uploadSaveData(param: SocialHive.UploadSaveDataParam, callback: (ResultAPI, SaveDataUpload) -> Unit) {
        // data and hash are sent together in one body.
        protocol<SaveDataUpload>(SaveDataUploadFactory(), mapOf("data" to param.data, "hash" to param.hash))
            .request(SaveDataUploadCallback(callback))
    }

    fun downloadSaveData(callback: (ResultAPI, SaveDataDownload) -> Unit) {
        protocol<SaveDataDownload>(DownloadSaveDataRequestFactory()).request(DownloadSaveDataHandler(callback))
    }

    fun deleteSaveData(callback: (ResultAPI, SaveDataDelete) -> Unit) {
        protocol<SaveDataDelete>(DeleteSaveDataRequestFactory()).request(DeleteSaveDataHandler(callback))
    }

    fun userMeNotification(callback: (ResultAPI, UserMeNotification) -> Unit) {
        protocol<UserMeNotification>(UserMeNotificationRequestFactory()).request(UserMeNotificationHandler(callback))
    }

    fun wallWrite(param: SocialHive.WallWriteParam, callback: (ResultAPI, WallWrite) -> Unit) {
        // videoLink is renamed to the hub's "video_link" key.
        val params = mapOf("text" to param.text, "picture" to param.picture, "video_link" to param.videoLink)
        protocol<WallWrite>(WallWriteRequestFactory(), params).request(WallWriteHandler(callback))
    }

    /**
     * Builds the request with the given factory, puts defaultData in its Cookie header and params
     * in its body.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T : ProtocolRequest> protocol(factory: () -> ProtocolRequest, params: Map<String, Any?> = emptyMap()): Protocol<T> {
        // The cast is unchecked: the factory must build the type that T names, since nothing
        // checks it here.
        val protocol = Protocol { factory() as T }
        // Pairs are joined in HashMap order. For example, appid "a" and did "d" give "appid=a;
        // did=d" or "did=d; appid=a".
        protocol.setHeader("Cookie", defaultData.entries.joinToString("; ") { "${it.key}=${it.value}" })
        // Each entry is set in order; a null value is passed on to setParam.
        params.forEach { (name, value) -> protocol.setParam(name, value) }
        return protocol
    }

    private fun JSONObject?.toParams(): Map<String, Any?> {
        // A null object yields no params.
        val json = this ?: return emptyMap()
        // Values come from opt, so a JSON null stays JSONObject.NULL rather than being dropped.
        return json.keys().asSequence().associateWith { json.opt(it) }
    }

    /**
     * The isNull check keeps a JSON null from being returned as text.
     */
    private fun JSONObject.str(name: String): String? = if (has(name) && !isNull(name)) optString(name) else null

    /**
     * Same rule as str: absent or null keys give null, not false.
     */
    private fun JSONObject.bool(name: String): Boolean? = if (has(name) && !isNull(name)) optBoolean(name) else null

    private fun toProfileGetUserList(response: ProfileGetUser.ProfileGetUserResponse): ArrayList<SocialHive.ProfileGetUser> {
        val list = ArrayList<SocialHive.ProfileGetUser>()
        // A failed reply or a missing "data" array gives an empty list, never null.
        if (!response.isSuccess()) return list
        val data = response.contentJSONObject.optJSONArray("data") ?: return list
        for (i in 0 until data.length()) {
            // Entries that are not objects are skipped, so the list can be shorter than the array.
            val item = data.optJSONObject(i) ?: continue
            list.add(SocialHive.ProfileGetUser().apply {
                // Each field stays null when its key is absent or null in that entry.
                defaultImg = item.str("default_img")
                profileImg = item.str("profile_img")
                profileName = item.str("profile_name")
                playerId = item.str("player_id")
                userId = item.str("user_id")
                idpId = item.str("idp_id")
                idpIndex = item.str("idp_index")
                publisherId = item.str("publisher_id")
                adddate = item.str("adddate")
                moddate = item.str("moddate")
                status = item.str("status")
                imageType = item.str("image_type")
            })
        }
        return list
    }

    /**
     * A call to one of the friend lists, whose address depends on the list asked for.
     */
    private class FriendApiCall(private val url: String) : SocialFriendApi() {
        /**
         * Set only in toResponse; reading it before the reply has been parsed throws.
         */
        lateinit var response: SocialFriendApiResponse
            private set

        /**
         * The URL is set before super builds the core request, so the request goes to the address
         * getFriends or getInvitations chose.
         */
        override fun toCoreRequest(): Request {
            coreRequest.url = url
            return super.toCoreRequest()
        }

        override fun toResponse(coreResponse: Response) {
            super.toResponse(coreResponse)
            // super runs first, then the same core response is wrapped for the callbacks to read.
            response = SocialFriendApiResponse(coreResponse)
        }
    }
}
