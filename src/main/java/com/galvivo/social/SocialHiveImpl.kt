/*
 * Fronts the social features. Most entry points first check that AuthImpl is initialized and, if
 * not, report a NEED_INITIALIZE result straight to the caller's listener; otherwise they pass the
 * request to HiveGraph with a wrapper listener that converts the reply. Requests keyed by vid are
 * turned into uids through HiveUserCache and then blocking LoginCenter calls, so those paths run
 * on new threads. Dialog entry points launch HiveUiActivity with a lifecycle object that builds
 * the dialog once the activity exists. Shared state is the hub-in-progress flag, the
 * clear-background flag and a uid-to-vid map filled while sending messages.
 */
package com.galvivo.social

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import androidx.collection.ArrayMap
import com.prilerex.hiveprotocol.UrlManager
import com.prilerex.hiveprotocol.logincenter.GetUid
import com.prilerex.hiveprotocol.logincenter.GetVid
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.SocialHive.AsyncRequestListener
import com.galvivo.SocialHive.FriendType
import com.galvivo.SocialHive.FriendsFacebookRequestParam
import com.galvivo.SocialHive.FriendsReceiveListParam
import com.galvivo.SocialHive.FriendsRejectRequestParam
import com.galvivo.SocialHive.FriendsRequestParam
import com.galvivo.SocialHive.GetFriendsParam
import com.galvivo.SocialHive.GetVidListener
import com.galvivo.SocialHive.GuestAuthParam
import com.galvivo.SocialHive.GuestGenerateParam
import com.galvivo.SocialHive.GuestLoginParam
import com.galvivo.SocialHive.GuestStatusSaveDataParam
import com.galvivo.SocialHive.HiveDialogType
import com.galvivo.SocialHive.MessageContent
import com.galvivo.SocialHive.ProfileHive
import com.galvivo.SocialHive.ProfileListener
import com.galvivo.SocialHive.SendMessageListener
import com.galvivo.SocialHive.SendMessageListenerEx
import com.galvivo.SocialHive.ShowHiveDialogDataListener
import com.galvivo.SocialHive.ShowHiveDialogListener
import com.galvivo.SocialHive.ShowPeppermintDialogListener
import com.galvivo.SocialHive.SocialBadgeListener
import com.galvivo.SocialHive.UploadImageParam
import com.galvivo.SocialHive.UploadSaveDataParam
import com.galvivo.SocialHive.WallWriteParam
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.auth.AuthImpl
import com.galvivo.auth.AuthNetwork.LoginCenter
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

/**
 * Integer results follow one pattern: 0 once a request has been handed off, -9 after a rejection
 * has already been reported to the listener, and -8 from the hub entry points while a hub flow is
 * marked running.
 */
internal object SocialHiveImpl {
    /**
     * Set by setAuthDialogClear. Once true, authHub stops putting the hive_ui_clear_background
     * extra on its intent; nothing in this object sets it back to false.
     */
    internal var isClear = false
    /**
     * Guard read by guestAcquireUid, guestBind, authHub and logoutHub. The first caller to find it
     * false sets it before launching, and while it stays true each of those four returns -8
     * without opening a dialog.
     */
    internal var isAuthHubInProgress = false
    /**
     * Maximum number of uids sent in one profile lookup page by requestUsersInfo and
     * requestUsersInfoWithUidList, through getPagedUidList.
     */
    internal val profileListPageSize = 300
    /**
     * Written on sendMessageWithParam's worker threads from LoginCenter replies and read by
     * getVidFromUidWithMap, hence a concurrent map. Pairs whose looked-up id is empty or "0" are
     * not stored.
     */
    private val uidToVid = ConcurrentHashMap<String, String>()

    /**
     * Passed unchanged into AuthHubLifecycle by authHub to select which login web view the hub
     * shows.
     */
    enum class AuthLoginWebviewType{
        HIVE,
        PGS
    }

    /**
     * Maps a dialog type to a page URL. For USER and MESSAGE it may make a blocking
     * LoginCenter.getUid request when the vid is not in HiveUserCache, which is why showHiveDialog
     * calls it from a worker thread. INQUIRY and CHATBOT share the inquiry page, and types without
     * a branch fall through with an empty URL.
     */
    private fun findShowHiveDialogUrl(hiveDialogType: HiveDialogType, vid: String): String {
        var url = ""
        when (hiveDialogType) {
            HiveDialogType.HOME -> url = UrlManager.SocialWeb.home
            HiveDialogType.INQUIRY, HiveDialogType.CHATBOT -> url = UrlManager.CustomerCenter.inquiry
            HiveDialogType.GAME -> url = UrlManager.SocialWeb.game
            HiveDialogType.USER -> {
                val profileUrl = UrlManager.SocialWeb.profile
                var uid = ""
                // A blank vid, a failed lookup or a reply with anything other than exactly one uid
                // leaves uid empty, and the bare profile URL is used. For example, vid "v1"
                // resolving to uid "42" gives profileUrl + "/42".
                if (vid.isNotBlank()) {
                    val profileHive = HiveUserCache.getProfileByVID(vid)
                    if (profileHive == null) {
                        val response = (LoginCenter.getUid(arrayListOf(vid)).request() as GetUid).response
                        if (response.isSuccess() && response.uidList.size == 1) {
                            uid = response.uidList[0]
                        }
                    } else {
                        // A cached profile whose uid is null keeps the empty uid, so the bare
                        // profile URL results.
                        uid = profileHive.uid ?: uid
                    }
                }
                url = if (uid.isNotBlank()) "$profileUrl/$uid" else profileUrl
            }
            // Uses the same vid resolution as USER, but a resolved uid "42" yields messageUrl +
            // "/view/42". An unresolved or blank vid opens the message page itself.
            HiveDialogType.MESSAGE -> {
                val messageUrl = UrlManager.SocialFriendWeb.message
                if (vid.isNotBlank()) {
                    var uid = ""
                    val profileHive = HiveUserCache.getProfileByVID(vid)
                    if (profileHive == null) {
                        val response = (LoginCenter.getUid(arrayListOf(vid)).request() as GetUid).response
                        if (response.isSuccess() && response.uidList.size == 1) {
                            uid = response.uidList[0]
                        }
                    } else {
                        uid = profileHive.uid ?: uid
                    }
                    url = if (uid.isNotBlank()) "$messageUrl/view/$uid" else messageUrl
                    LoggerImpl.i("SOCIAL_URL_TEST", url)
                } else {
                    url = messageUrl
                }
            }
            else -> {
            }
        }
        LoggerImpl.i("SOCIAL_URL_TEST", url)
        return url
    }

    /**
     * Returns the slice from pageNum*pageSize up to, but excluding, min((pageNum+1)*pageSize,
     * size). With 650 uids and pageSize 300, page 0 covers indexes 0 to 299, page 1 covers 300 to
     * 599, and page 2 covers 600 to 649, which is 50 entries. A page whose start is at or past the
     * end gives an empty list, because until yields no values when start is not below end.
     */
    internal fun getPagedUidList(fullUidList: Array<String>, pageNum: Int, pageSize: Int): ArrayList<String> {
        LoggerImpl.i("[SocialHiveImpl] getPageUidList, fullUidList.size : ${fullUidList.size}")
        val startIndex = pageNum * pageSize
        // exclusive end index of the page
        var endIndex = (pageNum + 1) * pageSize
        if (endIndex > fullUidList.size) {
            endIndex = fullUidList.size
        }
        val pagedUidList = ArrayList<String>()
        for (cnt in startIndex until endIndex) {
            pagedUidList.add(fullUidList[cnt])
            LoggerImpl.i("[SocialHiveImpl] getPageUidList, cnt : $cnt")
        }
        LoggerImpl.i("[SocialHiveImpl] getPageUidList, pagedUidList.size : ${pagedUidList.size}")
        return pagedUidList
    }

    /**
     * Writes error_code and error_msg into the given object, or into a new one when it is null,
     * and returns that same object, so the caller's JSON is changed in place. Only SUCCESS,
     * UNKNOWN and CANCELED are mapped, to 0, 1100 and 2001. Any other code leaves error_code as it
     * was while error_msg is still written. JSON errors are printed, and the partly filled object
     * is returned.
     */
    internal fun getSocialDialogResultJson(result: ResultAPI, jsonData: JSONObject?): JSONObject {
        val resultJson = jsonData ?: JSONObject()
        try {
            when (result.errorCode) {
                ResultAPI.SUCCESS -> resultJson.put("error_code", 0)
                ResultAPI.UNKNOWN -> resultJson.put("error_code", 1100)
                ResultAPI.CANCELED -> resultJson.put("error_code", 2001)
            }
            resultJson.put("error_msg", result.errorMessage)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return resultJson
    }

    /**
     * Opens the guest acquire page in a dialog, with GuestAcquireUidListener wrapping the caller's
     * listener for the dialog result. Returns -8 without opening anything when a hub flow is
     * marked running. Otherwise it marks one and returns 0 before the dialog has produced any
     * result.
     */
    fun guestAcquireUid(listener: ShowPeppermintDialogListener): Int {
        if (isAuthHubInProgress) {
            LoggerImpl.i("guestAcquireUid is already process")
            return -8
        } else {
            isAuthHubInProgress = true
        }
        val url = UrlManager.SocialWeb.guestAcquire
        showGuestApiDialog(url, GuestAcquireUidListener(listener))
        LoggerImpl.i("logoutHub return HUB_E_SUCCESS")
        return 0
    }

    /**
     * Builds the URL as guestBind/guestUid/candidateUid, so ids "g1" and "c2" give guestBind +
     * "/g1/c2"; both ids are appended as given. Uses the same in-progress guard and return values
     * as guestAcquireUid.
     */
    fun guestBind(guestUid: String, candidateUid: String, listener: ShowPeppermintDialogListener): Int {
        if (isAuthHubInProgress) {
            LoggerImpl.i("guestBind is already process")
            return -8
        } else {
            isAuthHubInProgress = true
        }
        val url = UrlManager.SocialWeb.guestBind + "/" + guestUid + "/" + candidateUid
        showGuestApiDialog(url, GuestBindListener(listener))
        LoggerImpl.i("guestBind return HUB_E_SUCCESS")
        return 0
    }

    /**
     * Affects only authHub; logoutHub sets the clear-background extra regardless of this flag.
     */
    fun setAuthDialogClear() {
        isClear = true
    }

    /**
     * Launches HiveUiActivity over HiveActivity.recentActivity with an AuthHubLifecycle carrying
     * the login type, JSON data and listener. The clear-background extra is true when the
     * PEPPERMINT property is empty, and it is left off once setAuthDialogClear has been called.
     * Returns 0 as soon as the launch is requested; the outcome arrives through the listener.
     */
    fun authHub(loginType: AuthLoginWebviewType, jsonData: JSONObject?, listener: ShowPeppermintDialogListener ) : Int {
        if (isAuthHubInProgress) {
            LoggerImpl.i("authHub is already process")
            return -8
        } else {
            isAuthHubInProgress = true
        }

        val isPeppermintEmpty = TextUtils.isEmpty(Property.INSTANCE.getValue(SocialKeys.PEPPERMINT))

        val intent = Intent()
        if (!isClear) {
            intent.putExtra("hive_ui_clear_background", isPeppermintEmpty)
        }
        HiveUiActivity.launch(HiveActivity.recentActivity, intent, AuthHubLifecycle(loginType, jsonData, listener))

        LoggerImpl.i("authHub return HUB_E_SUCCESS")
        return 0
    }

    /**
     * Uses the same guard and launch sequence as authHub but with LogoutHubLifecycle, and it puts
     * the clear-background extra on the intent whatever isClear holds.
     */
    fun logoutHub(listener: ShowPeppermintDialogListener): Int {

        if (isAuthHubInProgress) {
            LoggerImpl.i("logoutHub is already process")
            return -8
        } else {
            isAuthHubInProgress = true
        }

        val isPeppermintEmpty = TextUtils.isEmpty(Property.INSTANCE.getValue(SocialKeys.PEPPERMINT))

        val intent = Intent()
        intent.putExtra("hive_ui_clear_background", isPeppermintEmpty)
        HiveUiActivity.launch(HiveActivity.recentActivity, intent, LogoutHubLifecycle(listener))

        LoggerImpl.i("logoutHub return HUB_E_SUCCESS")
        return 0
    }

    fun peppermintInitialize(appId: String, gameIndex: String, serverType: Int) {
        ConfigurationImpl.setPeppermintInitAppId(appId)
    }

    fun peppermintUnInitialize() {
    }

    /**
     * Asks HiveGraph for the message notification count, the same call requestMessageNotiCount
     * makes, but converts the reply for a SocialBadgeListener through BadgeInfoResultListener.
     */
    fun getBadgeInfo(listener: SocialBadgeListener) {
        HiveGraph.messageNotiCount(BadgeInfoResultListener(listener))
    }

    /**
     * Starts the request without an initialization check and returns 0 unconditionally; the result
     * comes through DeviceRegisteredResultListener.
     */
    fun getDeviceRegistered(listener: SocialHive.AsyncRequestListener): Int {
        HiveGraph.requestDeviceRegistered(DeviceRegisteredResultListener(listener))
        return 0
    }

    /**
     * Form without a return code. When AuthImpl is not initialized, the listener gets
     * NEED_INITIALIZE with a null list. It passes false as the first HiveGraph.getFriends
     * argument, where getFriendsEx passes true, and each variant uses its own result listener.
     */
    fun getFriends(friendType: FriendType, getFriendsParam: GetFriendsParam?, listener: ProfileListener) {
        if(!AuthImpl.isInitialize()){
            listener.onProfile(
                ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.SocialHIVENotInitialized, ""), null)
            return
        }

        HiveGraph.getFriends(false, friendType, getFriendsParam, FriendsResultListener(listener))
    }

    fun getFriends(friendType: SocialHive.FriendType, listener: SocialHive.ProfileListener) {
        getFriends(friendType, null, listener)
    }

    /**
     * Returns -9 after reporting NEED_INITIALIZE, and otherwise 0 once the request is handed to
     * HiveGraph. asyncRequest returns this value directly for the three friends subpaths.
     */
    fun getFriendsEx(friendsType: SocialHive.FriendType, getFriendsParam: SocialHive.GetFriendsParam?, listener: SocialHive.ProfileListener): Int {
        if(!AuthImpl.isInitialize()){
            listener.onProfile(
                ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.SocialHIVENotInitialized, ""), null)
            return -9
        }

        HiveGraph.getFriends(true, friendsType, getFriendsParam, FriendsExResultListener(listener))
        return 0
    }

    fun getFriendsEx(friendType: SocialHive.FriendType, listener: SocialHive.ProfileListener): Int {
        return getFriendsEx(friendType, null, listener)
    }

    /**
     * Reports through AsyncRequestListener.onComplete rather than a profile callback. A null
     * getFriendsParam is passed through to HiveGraph as is.
     */
    fun getInvitations(getFriendsParam: GetFriendsParam?, listener: AsyncRequestListener): Int {
        if(!AuthImpl.isInitialize()){
            listener.onComplete(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.SocialHIVENotInitialized, ""), null)
            return -9
        }

        HiveGraph.getInvitations(getFriendsParam, InvitationsResultListener(listener))
        return 0
    }

    /**
     * Serialises profiles into jsonData in one of two shapes. With type "friend", or with more
     * than one profile, each profile becomes an object in an array stored under friend_list or
     * user_list, and the method returns null if jsonData is null. Otherwise the single profile's
     * fields are written flat into jsonData. A null list returns jsonData untouched. Exceptions
     * are printed, and jsonData is returned holding whatever was written before the failure.
     */
    fun getJSONFromProfileHive(type : String, jsonData: JSONObject?, profileList: ArrayList<ProfileHive>?): JSONObject? {
        LoggerImpl.i("[SocialHiveImpl] getJSONFromProfileHive")
        try {
            if(profileList != null) {
                if(profileList.size > 1 || type == "friend") {
                    LoggerImpl.i("[SocialHiveImpl] getJSONFromProfileHive, profileList size : ${profileList.size}")
                    val jsonArr = JSONArray()
                    for(index in 0 until profileList.size) {
                        val jsonObj = JSONObject()
                        // Friend entries carry a shorter field set plus game_friend. Non-friend
                        // entries add ids from other networks, email, birthday, gender, cached and
                        // comment.
                        if(type == "friend") {
                            jsonObj.put("uid", profileList[index].uid)
                            jsonObj.put("id", profileList[index].identifier)
                            jsonObj.put("name", profileList[index].userName)
                            jsonObj.put("fbid", profileList[index].facebookId)
                            jsonObj.put("picture", profileList[index].profileImageUrl)
                            jsonObj.put("country", profileList[index].country)
                            jsonObj.put("game_friend", profileList[index].gameFriend)
                            jsonObj.put("is_test_account", profileList[index].testAccount)
                        } else {
                            jsonObj.put("uid", profileList[index].uid)
                            jsonObj.put("id", profileList[index].identifier)
                            jsonObj.put("name", profileList[index].userName)
                            jsonObj.put("fbid", profileList[index].facebookId)
                            jsonObj.put("googleplus_id", profileList[index].googleplusId)
                            // Putting null through JSONObject.put removes the key, so sinaweibo_id
                            // ends up absent rather than set to JSON null.
                            jsonObj.put("sinaweibo_id", null)
                            jsonObj.put("email", profileList[index].email)
                            jsonObj.put("picture", profileList[index].profileImageUrl)
                            jsonObj.put("country", profileList[index].country)
                            jsonObj.put("birthday", profileList[index].birthday)
                            jsonObj.put("gender", profileList[index].gender)
                            jsonObj.put("cached", profileList[index].cached)
                            jsonObj.put("is_test_account", profileList[index].testAccount)
                            jsonObj.put("comment", profileList[index].comment)
                        }
                        jsonArr.put(jsonObj)
                    }
                    LoggerImpl.i("[SocialHiveImpl] getJSONFromProfileHive, jsonArr set")
                    // The array is attached only when a target object exists. A null jsonData
                    // returns null here, unlike the single-profile path, which returns the null
                    // jsonData through the safe calls.
                    jsonData?.let {
                        if(type == "friend") {
                            it.put("friend_list", jsonArr)
                        } else {
                            it.put("user_list", jsonArr)
                        }
                    } ?: run {
                        LoggerImpl.i("[SocialHiveImpl] getJSONFromProfileHive, jsonData is null")
                        return null
                    }
                } else {
                    LoggerImpl.i("[SocialHiveImpl] getJSONFromProfileHive, profileList size is 1")
                    jsonData?.put("uid", profileList[0].uid)
                    jsonData?.put("id", profileList[0].identifier)
                    jsonData?.put("name", profileList[0].userName)
                    jsonData?.put("fbid", profileList[0].facebookId)
                    jsonData?.put("googleplus_id", profileList[0].googleplusId)
                    jsonData?.put("sinaweibo_id", null)
                    jsonData?.put("email", profileList[0].email)
                    jsonData?.put("picture", profileList[0].profileImageUrl)
                    jsonData?.put("country", profileList[0].country)
                    jsonData?.put("birthday", profileList[0].birthday)
                    jsonData?.put("gender", profileList[0].gender)
                    jsonData?.put("cached", profileList[0].cached)
                    jsonData?.put("is_test_account", profileList[0].testAccount)
                    jsonData?.put("comment", profileList[0].comment)
                    LoggerImpl.i("[SocialHiveImpl] getJSONFromProfileHive, jsonData set")
                }
            }
            return jsonData
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return jsonData
    }

    /**
     * Form without a return code that calls HiveGraph.userMe; getMyProfileEx calls userMeEx
     * instead and returns -9 or 0.
     */
    fun getMyProfile(listener: ProfileListener) {
        if(!AuthImpl.isInitialize()){
            listener.onProfile(
                ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.SocialHIVENotInitialized, ""), null)
            return
        }

        HiveGraph.userMe(MyProfileResultListener(listener))
    }

    fun getMyProfileEx(listener: ProfileListener): Int {
        if(!AuthImpl.isInitialize()){
            listener.onProfile(
                ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.SocialHIVENotInitialized, ""), null)
            return -9
        }
        HiveGraph.userMeEx(MyProfileExResultListener(listener))
        return 0
    }

    /**
     * Resolves vids to profiles on a new thread so the blocking LoginCenter call stays off the
     * caller's thread. Cached vids supply their uid directly, and the rest are resolved in one
     * getUid batch whose reply is matched to the request by position. The uids are then fetched
     * with HiveGraph.users and stamped with their vid. Requested uncached vids left without a
     * profile come back as placeholders with a null uid. Every outcome, failures included, goes to
     * the listener, which may be null.
     */
    fun getProfiles(vidLists: Array<String>?, listener: ProfileListener?) {
        if(!AuthImpl.isInitialize()){
            listener?.onProfile(
                ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.SocialHIVENotInitialized, ""), null)
            return
        }

        if(vidLists.isNullOrEmpty()) {
            listener?.onProfile(
                ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.SocialHIVEInvalidParamGetProfiles, "Request vidLists is null or empty"), null)
            return
        }

        Thread {
            // Keyed by uid with the vid as the value, so two vids resolving to the same uid keep
            // only the later vid.
            val vidCachedMap = ArrayMap<String, String>()
            // Starts as a copy of all vids and loses the cached ones, leaving those that need a
            // server lookup. Each remove call drops the first matching element.
            val vidList = ArrayList(vidLists.asList())
            for (vid in vidLists) {
                val profileHive = HiveUserCache.getProfileByVID(vid)
                if (profileHive != null) {
                    vidList.remove(vid)
                    vidCachedMap[profileHive.uid] = vid
                }
            }

            // Skipped when every vid was found in the cache, so no network call is made in that
            // case.
            if(vidList.isNotEmpty()) {
                // remove cache data and make request vidList
                val rsp = LoginCenter.getUid(vidList).request() as GetUid

                // A failed lookup ends the thread after reporting RESPONSE_FAIL with the server's
                // error text, and nothing is cached.
                if (!rsp.response.isSuccess()) {
                    listener?.onProfile(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.SocialHIVEResponseFailGetProfiles, rsp.response.error), null)
                    return@Thread
                }

                // The pairing below is by index, so a reply of a different length cannot be
                // matched and the whole request fails with INVALID_PARAM.
                if (vidList.size != rsp.response.uidList.size) {
                    listener?.onProfile(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.SocialHIVEInvalidParamGetProfiles, "Request vidLists has not vaild vid"), null)
                    return@Thread
                }

                // make a vidCached data
                for (index in 0 until rsp.response.uidList.size) {
                    val uid = rsp.response.uidList[index]
                    val vid = vidList[index]
                    // An empty or "0" uid marks a vid the server could not resolve. Skipping it
                    // keeps that vid out of the map, so it ends up as a placeholder. Example: vids
                    // [a, b, c], with a cached as uid 1, b resolving to 2 and c to "0", give the
                    // map {1: a, 2: b}.
                    if(uid.isNullOrBlank() || uid == "0"){
                        continue
                    }
                    vidCachedMap[uid] = vid
                }
            }


            val resultHiveList = ArrayList<ProfileHive>()
            // Copy of the uncached vids only. Profiles for cached vids try to remove a vid that is
            // not in this list, which changes nothing. In the example, vids starts as [b, c], b is
            // removed when its profile arrives, and c becomes the placeholder.
            val vids = ArrayList(vidList)
            HiveGraph.users(vidCachedMap.keys) { resultAPI, users, profileHiveList ->
                if(resultAPI.isFailure) {
                    listener?.onProfile(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.SocialHIVEResponseFailGetProfiles, users.response.errorMsg), null)
                    return@users
                }

                // Requires one profile per map entry; a reply of any other size fails the whole
                // request instead of returning a partial list.
                if(profileHiveList.size != vidCachedMap.size){
                    listener?.onProfile(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.SocialHIVEResponseFailGetProfiles, "Response profile does not match vid count"), null)
                    return@users
                }

                for(profileHive in profileHiveList){
                    profileHive.vid = vidCachedMap[profileHive.uid]

                    resultHiveList.add(profileHive)
                    vids.remove(profileHive.vid)
                }

                // Caches the real profiles before placeholders are appended, so null-uid entries
                // are not passed to HiveUserCache here.
                HiveUserCache.addProfiles(resultHiveList)

                if(vids.isNotEmpty()){
                    for(vid in vids){
                        val hive = ProfileHive()
                        hive.vid    = vid
                        hive.uid    = null
                        resultHiveList.add(hive)
                    }
                }

                listener?.onProfile(ResultAPI(), resultHiveList)
            }
        }.start()
    }

    /**
     * Sends the given list to LoginCenter.getVid on a new thread and hands the returned vids to
     * the listener in reply order. A reply of a different length yields INVALID_PARAM, and a
     * failed reply yields RESPONSE_FAIL, both with a null list. The success path returns from the
     * thread early, so the listener is called once.
     */
    fun getUidFromVid(uidList: ArrayList<String>, listener: GetVidListener){
        Thread{
            val resultList = ArrayList<String>()
            val rsp = LoginCenter.getVid(uidList).request() as GetVid

            val apiResult = if(rsp.response.isSuccess()){
                if(uidList.size == rsp.response.vidList.size){
                    for(vid in rsp.response.vidList){
                        resultList.add(vid)
                    }
                    listener.onComplete(ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success), resultList)
                    return@Thread
                }else{
                    ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.SocialHIVEResponseFail, "invalid vid included")
                }
            }else{
                ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.SocialHIVEResponseFail, "getVid response fail")
            }
            listener.onComplete(apiResult, null)
        }.start()
    }

    fun getUserProfile(subPath: String, jsonData: JSONObject?, listener: ProfileListener): Int {
        if(!AuthImpl.isInitialize()){
            listener.onProfile(
                ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.SocialHIVENotInitialized, ""), null)
            return -9
        }
        HiveGraph.userEx(subPath, jsonData, UserProfileResultListener(listener))
        return 0
    }

    /**
     * Looks only in uidToVid, so it finds uids recorded earlier by sendMessageWithParam. An
     * unknown uid gives the string "0" rather than null.
     */
    fun getVidFromUidWithMap(uid: String) : String {
        if(uidToVid.containsKey(uid)){
            return uidToVid[uid]!!
        }
        return "0"
    }

    /**
     * True when the path starts with "user" followed by a segment that parses as an Int.
     * "user/123" and "user/123/friends" match, "user/me" does not, and a numeric segment beyond
     * Int range such as "user/99999999999" does not match either.
     */
    private fun isUserHubUidApi(subPath: String): Boolean {
        LoggerImpl.i("isUserHubUidApi")
        val apiPaths = subPath.split("/")
        return if(apiPaths.size >= 2 && apiPaths[0] == "user" && apiPaths[1].toIntOrNull() != null) {
            true
        } else {
            false
        }
    }

    /**
     * Dispatches a subpath to the matching request method and returns that method's code. Cases
     * that need a body return -9 when jsonData is null or when parsing it into the parameter model
     * throws. Wrapper listeners that also receive subPath adapt profile and message results to the
     * AsyncRequestListener. An unlisted subpath goes to getUserProfile when it looks like
     * user/<number>, and to requestUndefinedRequest otherwise.
     */
    fun asyncRequest(subPath: String, jsonData: JSONObject?, listener: AsyncRequestListener): Int {
        when(subPath) {
            "user/me" -> return getMyProfileEx(UserMeAsyncResultListener(subPath, listener))
            "user/modify_info" -> {
                try {
                    // Because && binds before ||, this rejects both a null jsonData, through the
                    // safe call, and a jsonData without a comment key.
                    if (jsonData != null && !jsonData.has("comment") || jsonData?.optString("comment") == null) {
                        return -9
                    }
                    return setMyProfileEx(jsonData?.optString("comment"), UserModifyInfoAsyncResultListener(subPath, jsonData, listener))
                } catch (e: Exception) {
                    e.printStackTrace()
                    return -9
                }
            }
            "users" -> {
                try {
                    if(jsonData == null || !jsonData.has("uid_list")) {
                        return -9
                    }
                    // uid_list must be a JSON array; getJSONArray throws otherwise, and the catch
                    // returns -9. optString turns non-string entries into their string form.
                    val jsonArr = jsonData.getJSONArray("uid_list")
                    val userList = Array(jsonArr.length()){""}
                    for(index in 0 until jsonArr.length()) {
                        userList[index] = jsonArr.optString(index)
                    }
                    return requestUsersInfoWithUidList(userList, UsersAsyncResultListener(subPath, listener))
                } catch (e: Exception) {
                    e.printStackTrace()
                    return -9
                }
            }
            "device/registered" -> return getDeviceRegistered(listener)
            "upload/image_with_json" -> {
                if(jsonData == null) {
                    return -9
                }

                // toDataModel fills the parameter object from the JSON. Any exception it or the
                // request call throws is printed and becomes -9 instead of reaching the caller;
                // later body-taking cases follow the same pattern.
                val uploadImageParam = UploadImageParam()

                try {
                    uploadImageParam.toDataModel(jsonData)
                    return requestUploadImage(uploadImageParam, listener)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                return -9
            }
            "guest/create" -> return requestGuestCreate(listener)
            "aca_login_play_games_service" -> return requestAcaLoginPlayGamesService(jsonData, listener)
            "aca_login_play_games_service_set" -> return requestAcaLoginPlayGamesServiceSet(jsonData, listener)
            "social/connect" -> return requestSocialConnect(jsonData, listener)
            "wall/write" -> {
                if(jsonData == null) {
                    return -9
                }

                val wallWriteParam = WallWriteParam()

                try {
                    wallWriteParam.toDataModel(jsonData)
                    return requestWallWrite(wallWriteParam, listener)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                return -9
            }
            "message/write" -> {
                if(jsonData == null) {
                    return -9
                }

                val messageContent = MessageContent()

                try {
                    messageContent.toDataModel(jsonData)
                    return sendMessageEx(messageContent, MessageWriteAsyncResultListener(subPath, listener))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                return -9
            }
            "friends" -> {
                // The three friends subpaths differ only in FriendType (ALL_GAME, IN_GAME,
                // OUT_GAME) and in the wrapper listener; none of them reads jsonData.
                return getFriendsEx(FriendType.ALL_GAME, null, FriendsAsyncResultListener(subPath, listener))
            }
            "friends/game" -> {
                return getFriendsEx(FriendType.IN_GAME, null, GameFriendsAsyncResultListener(subPath, listener))
            }
            "friends/other" -> {
                return getFriendsEx(FriendType.OUT_GAME, null, OtherFriendsAsyncResultListener(subPath, listener))
            }
            "friends/receive_list" -> {
                if(jsonData == null) {
                    return -9
                }

                val friendsReceiveListParam = FriendsReceiveListParam()

                try {
                    friendsReceiveListParam.toDataModel(jsonData)
                    return requestFriendsReceiveList(friendsReceiveListParam, listener)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                return -9
            }
            "friends/facebook" -> {
                if(jsonData == null) {
                    return -9
                }

                val friendsFacebookRequestParam = FriendsFacebookRequestParam()

                try {
                    friendsFacebookRequestParam.toDataModel(jsonData)
                    return requestFriendsFacebook(friendsFacebookRequestParam, listener)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                return -9
            }
            "friends/request" -> {
                if(jsonData == null) {
                    return -9
                }

                val friendsRequestParam = FriendsRequestParam()

                try {
                    friendsRequestParam.toDataModel(jsonData)
                    return requestFriends(friendsRequestParam, listener)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                return -9
            }
            "friends/reject_request" -> {
                if(jsonData == null) {
                    return -9
                }

                val friendsRejectRequestParam = FriendsRejectRequestParam()

                try {
                    friendsRejectRequestParam.toDataModel(jsonData)
                    return requestFriendsReject(friendsRejectRequestParam, listener)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                return -9
            }
            "guest/auth" -> {
                if(jsonData == null) {
                    return -9
                }

                val guestAuthParam = GuestAuthParam()

                try {
                    guestAuthParam.toDataModel(jsonData)
                    return requestGuestAuth(guestAuthParam, listener)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                return -9
            }
            "guest/status_savedata" -> {
                if(jsonData == null) {
                    return -9
                }

                val guestStatusSaveDataParam = GuestStatusSaveDataParam()

                try {
                    guestStatusSaveDataParam.toDataModel(jsonData)
                    return requestGuestStatusSaveData(guestStatusSaveDataParam, listener)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                return -9
            }
            "savedata/upload" -> {
                if(jsonData == null) {
                    return -9
                }

                val uploadSaveDataParam = UploadSaveDataParam()

                try {
                    uploadSaveDataParam.toDataModel(jsonData)
                    return requestUploadSaveData(uploadSaveDataParam, listener)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                return -9
            }
            "savedata/download" -> return requestDownloadSaveData(listener)
            "savedata/delete" -> return requestDeleteSaveData(listener)
            "message/noticount" -> return requestMessageNotiCount(listener)
            "message/get_invitations" -> {
                // The body is parsed into the same GetFriendsParam model that getFriends uses,
                // then sent through getInvitations.
                if (jsonData == null) {
                    return -9
                }
                val getFriendsParam = GetFriendsParam()

                try {
                    getFriendsParam.toDataModel(jsonData)
                    return getInvitations(getFriendsParam, InvitationsAsyncResultListener(subPath, listener))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                return -9
            }
            "user/me/notifications" -> return requestUserMeNotification(listener)
            else -> {
                // Numeric user paths such as "user/123" become profile lookups. Everything else is
                // forwarded verbatim as an undefined request.
                if(isUserHubUidApi(subPath)){
                    return getUserProfile(subPath, jsonData, UserUidAsyncResultListener(subPath, listener))
                }else{
                    return requestUndefinedRequest(subPath, listener)
                }
            }
        }
    }

    /**
     * "message" maps to the friend message page. Any other subpath is appended directly to the
     * undefined-request base, so "notice" gives undefinedRequest + "notice" with no separator
     * added.
     */
    internal fun getUrlWithSubpath(subpath: String): String {
        val url: String
        when (subpath) {
            "message" -> {
                url = UrlManager.SocialFriendWeb.message
            }

            else -> {
                url = UrlManager.SocialWeb.undefinedRequest + subpath
            }
        }
        return url
    }

    /**
     * The request methods from here on share one shape: report NEED_INITIALIZE and return -9 when
     * AuthImpl is not initialized, otherwise start the HiveGraph call with a result-converting
     * listener and return 0 before any reply. jsonData here may be null and is passed along
     * unchecked.
     */
    fun requestAcaLoginPlayGamesService(jsonData: JSONObject?, listener: AsyncRequestListener): Int {
        if(!AuthImpl.isInitialize()){
            listener.onComplete(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.SocialHIVENotInitialized), null)
            return -9
        }

        HiveGraph.requestAcaLoginPlayGamesService(jsonData, AcaLoginPlayGamesServiceCallback(listener))
        return 0
    }

    fun requestAcaLoginPlayGamesServiceSet(jsonData: JSONObject?, listener: AsyncRequestListener): Int {
        if(!AuthImpl.isInitialize()){
            listener.onComplete(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.SocialHIVENotInitialized), null)
            return -9
        }

        HiveGraph.requestAcaLoginPlayGamesServiceSet(jsonData, AcaLoginPlayGamesServiceSetCallback(listener))
        return 0
    }

    fun requestDownloadSaveData(listener: AsyncRequestListener): Int {
        if(!AuthImpl.isInitialize()){
            listener.onComplete(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.SocialHIVENotInitialized), null)
            return -9
        }

        HiveGraph.downloadSaveData(DownloadSaveDataCallback(listener))
        return 0
    }

    fun requestDeleteSaveData(listener: AsyncRequestListener): Int {
        if(!AuthImpl.isInitialize()){
            listener.onComplete(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.SocialHIVENotInitialized), null)
            return -9
        }

        HiveGraph.deleteSaveData(DeleteSaveDataCallback(listener))
        return 0
    }

    fun requestFriends(friendsRequestParam: FriendsRequestParam, listener: AsyncRequestListener): Int {
        if(!AuthImpl.isInitialize()) {
            listener.onComplete(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.SocialHIVENotInitialized), null)
            return -9
        }

        HiveGraph.friendsRequest(friendsRequestParam, FriendsCallback(listener))
        return 0
    }

    fun requestFriendsFacebook(friendsFacebookRequestParam: FriendsFacebookRequestParam, listener: AsyncRequestListener): Int {
        if(!AuthImpl.isInitialize()){
            listener.onComplete(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.SocialHIVENotInitialized), null)
            return -9
        }

        HiveGraph.friendsFacebookRequest(friendsFacebookRequestParam, FriendsFacebookCallback(listener))
        return 0
    }

    fun requestFriendsReceiveList(friendsReceiveListParam : FriendsReceiveListParam, listener: AsyncRequestListener): Int {
        if(!AuthImpl.isInitialize()){
            listener.onComplete(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.SocialHIVENotInitialized), null)
            return -9
        }

        HiveGraph.friendsReceiveList(friendsReceiveListParam, FriendsReceiveListCallback(listener))
        return 0
    }

    fun requestFriendsReject(friendsRejectRequestParam: FriendsRejectRequestParam, listener: AsyncRequestListener): Int {
        if(!AuthImpl.isInitialize()){
            listener.onComplete(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.SocialHIVENotInitialized), null)
            return -9
        }

        HiveGraph.rejectRequest(friendsRejectRequestParam, FriendsRejectCallback(listener))
        return 0
    }

    /**
     * Chains into requestGuestKey with the guest uid, wrapping the listener in GuestAuthListener,
     * which also receives guestAuthParam. A missing guest uid is reported with the guest-auth
     * network error code and returns -9, the same return as the uninitialized case.
     */
    fun requestGuestAuth(guestAuthParam: GuestAuthParam, listener: AsyncRequestListener): Int {
        val resultAPI : ResultAPI

        if(!AuthImpl.isInitialize()){
            resultAPI = ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.SocialHIVENotInitialized, "")
        }else{
            if(!guestAuthParam.guestUid.isNullOrEmpty()){
                return requestGuestKey(guestAuthParam.guestUid, GuestAuthListener(guestAuthParam, listener))
            }else{
                resultAPI = ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorGuestAuth, "")
            }
        }

        listener.onComplete(resultAPI, null)
        return -9
    }

    /**
     * Requests a guest key with an empty guest uid, and GuestCreateListener handles the reply.
     * requestGuestKey repeats the initialization check, so the check here only avoids the extra
     * call.
     */
    fun requestGuestCreate(listener: AsyncRequestListener): Int {
        if(!AuthImpl.isInitialize()){
            listener.onComplete(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.SocialHIVENotInitialized, ""), null)
            return -9
        }

        return requestGuestKey("", GuestCreateListener(listener))
    }

    /**
     * Unlike most request methods it returns nothing, so failure is visible only through the
     * listener.
     */
    fun requestGuestGenerate(guestGenerateParam: GuestGenerateParam, listener: AsyncRequestListener) {
        if(!AuthImpl.isInitialize()){
            listener.onComplete(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.SocialHIVENotInitialized, ""), null)
            return
        }

        HiveGraph.requestGuestGenerate(guestGenerateParam, GuestGenerateCallback(listener))
    }

    fun requestGuestKey(guestUid: String, listener: AsyncRequestListener): Int {
        if(!AuthImpl.isInitialize()){
            listener.onComplete(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.SocialHIVENotInitialized, ""), null)
            return -9
        }

        HiveGraph.requestGuestKey(guestUid, GuestKeyCallback(listener))
        return 0
    }

    /**
     * GuestLoginResultListener receives guestLoginParam as well as the caller's listener.
     */
    fun requestGuestLogin(guestLoginParam: GuestLoginParam, listener: AsyncRequestListener) {
        if(!AuthImpl.isInitialize()){
            listener.onComplete(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.SocialHIVENotInitialized, ""), null)
            return
        }

        HiveGraph.requestGuestLogin(guestLoginParam, GuestLoginResultListener(listener, guestLoginParam))
    }

    fun requestGuestStatusSaveData(guestStatusSaveDataParam: GuestStatusSaveDataParam, listener: AsyncRequestListener): Int {
        if(!AuthImpl.isInitialize()){
            listener.onComplete(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.SocialHIVENotInitialized), null)
            return -9
        }

        HiveGraph.guestStatusSaveData(guestStatusSaveDataParam, GuestStatusSaveDataResultListener(listener))
        return 0
    }

    fun requestMessageNotiCount(listener: AsyncRequestListener): Int {
        if(!AuthImpl.isInitialize()){
            listener.onComplete(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.SocialHIVENotInitialized), null)
            return -9
        }

        HiveGraph.messageNotiCount(MessageNotiCountResultListener(listener))
        return 0
    }

    fun requestSocialConnect(jsonData: JSONObject?, listener: AsyncRequestListener): Int {
        if(!AuthImpl.isInitialize()){
            listener.onComplete(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.SocialHIVENotInitialized, ""), null)
            return -9
        }

        HiveGraph.requestSocialConnect(jsonData, SocialConnectResultListener(listener))
        return 0
    }

    /**
     * Skips the initialization check and returns 0 unconditionally; HiveGraph receives the raw
     * subpath.
     */
    fun requestUndefinedRequest(subPath: String, listener: AsyncRequestListener): Int {
        HiveGraph.requestUndefinedRequest(subPath, UndefinedRequestResultListener(listener))
        return 0
    }

    fun requestUploadImage(uploadImageParam: UploadImageParam, listener: AsyncRequestListener): Int {
        if(!AuthImpl.isInitialize()){
            listener.onComplete(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.SocialHIVENotInitialized), null)
            return -9
        }

        HiveGraph.uploadImage(uploadImageParam, UploadImageResultListener(listener))
        return 0
    }

    fun requestUploadSaveData(uploadSaveData: UploadSaveDataParam, listener: AsyncRequestListener): Int {
        if(!AuthImpl.isInitialize()){
            listener.onComplete(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.SocialHIVENotInitialized), null)
            return -9
        }

        HiveGraph.uploadSaveData(uploadSaveData, SaveDataUploadResultListener(listener))
        return 0
    }

    fun requestUserMeNotification(listener: AsyncRequestListener): Int {
        if(!AuthImpl.isInitialize()){
            listener.onComplete(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.SocialHIVENotInitialized), null)
            return -9
        }

        HiveGraph.userMeNotification(UserMeNotificationResultListener(listener))
        return 0
    }

    /**
     * Follows getProfiles up to building the uid map, then calls HiveGraph.usersInfo and
     * afterwards refreshes picture and name from profileGetUser in pages of profileListPageSize
     * uids. Unlike getProfiles it returns 0 once the worker thread is started, or -9 after
     * reporting an early rejection.
     */
    fun requestUsersInfo(vidLists: Array<String>?, listener: ProfileListener?): Int {
        if(!AuthImpl.isInitialize()){
            listener?.onProfile(
                ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.SocialHIVENotInitialized, ""), null)
            return -9
        }

        if(vidLists.isNullOrEmpty()) {
            listener?.onProfile(
                ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.SocialHIVEInvalidParamGetProfiles, "Request vidLists is null or empty"), null)
            return -9
        }

        Thread {
            val vidCachedMap = ArrayMap<String, String>()
            val vidList = ArrayList(vidLists.asList())
            for (vid in vidLists) {
                val profileHive = HiveUserCache.getProfileByVID(vid)
                if (profileHive != null) {
                    vidList.remove(vid)
                    vidCachedMap[profileHive.uid] = vid
                }
            }

            if(vidList.isNotEmpty()) {
                // remove cache data and make request vidList
                val rsp = LoginCenter.getUid(vidList).request() as GetUid

                if (!rsp.response.isSuccess()) {
                    listener?.onProfile(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.SocialHIVEResponseFailGetProfiles, rsp.response.error), null)
                    return@Thread
                }

                if (vidList.size != rsp.response.uidList.size) {
                    listener?.onProfile(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.SocialHIVEInvalidParamGetProfiles, "Request vidLists has not vaild vid"), null)
                    return@Thread
                }

                // make a vidCached data
                for (index in 0 until rsp.response.uidList.size) {
                    val uid = rsp.response.uidList[index]
                    val vid = vidList[index]
                    if(uid.isNullOrBlank() || uid == "0"){
                        continue
                    }
                    vidCachedMap[uid] = vid
                }
            }

            val resultHiveList = ArrayList<ProfileHive>()
            val vids = ArrayList(vidList)
            HiveGraph.usersInfo(vidCachedMap.keys) { resultAPI, usersInfo, profileHiveList ->
                if(resultAPI.isFailure) {
                    listener?.onProfile(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.SocialHIVEResponseFailGetProfiles, usersInfo.response.errorMsg), null)
                    return@usersInfo
                }

                if(profileHiveList.size != vidCachedMap.size){
                    listener?.onProfile(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.SocialHIVEResponseFailGetProfiles, "Response profile does not match vid count"), null)
                    return@usersInfo
                }

                // Ceiling of size divided by page size: 300 uids give 1 page, 301 give 2 and 650
                // give 3. An empty map gives 0 pages, so no profile lookup runs.
                val pages = if(vidCachedMap.size > 0) {
                    if(vidCachedMap.size > profileListPageSize){
                        if(vidCachedMap.size%profileListPageSize == 0){
                            vidCachedMap.size/profileListPageSize
                        }else{
                            (vidCachedMap.size/profileListPageSize) + 1
                        }
                    }else{
                        1
                    }
                }else{
                    0
                }
                // Runs the page loop on another thread so the usersInfo callback itself returns at
                // once.
                Thread{
                    for(page in 0..pages-1){
                        // Converts the map keys to an array for each page. The ArrayMap is only
                        // read during the loop, so the key order is the same across pages.
                        val pagedUidList = getPagedUidList(vidCachedMap.keys.toTypedArray(), page, profileListPageSize)
                        HiveGraph.profileGetUser(pagedUidList) { resultAPI, profileGetUser, profileGetUserList ->
                            if(profileGetUser.response.resultCode != 0) {
                                return@profileGetUser
                            }

                            for (profileGetUser in profileGetUserList) {
                                // Matches by uid across the whole usersInfo list, so a page of n
                                // replies against m profiles costs n*m comparisons. A matched
                                // profile gets the image URL in both picture fields and the
                                // display name before it is collected.
                                for (profileHive in profileHiveList) {
                                    if (profileHive.uid.equals(profileGetUser.userId)) {
                                        profileHive.picture = profileGetUser.profileImg
                                        profileHive.profileImageUrl = profileGetUser.profileImg
                                        profileHive.userName = profileGetUser.profileName
                                        profileHive.vid = vidCachedMap[profileHive.uid]
                                        resultHiveList.add(profileHive)
                                        vids.remove(profileHive.vid)
                                    }
                                }
                            }
                        }
                    }
                    HiveUserCache.addProfiles(resultHiveList)

                    if(vids.isNotEmpty()){
                        for(vid in vids){
                            val hive = ProfileHive()
                            hive.vid    = vid
                            hive.uid    = null
                            resultHiveList.add(hive)
                        }
                    }

                    listener?.onProfile(ResultAPI(), resultHiveList)
                }.start()
            }
        }.start()

        return 0
    }

    /**
     * Fetches profiles for uids directly, with no vid resolution. The map values are empty strings
     * and only its keys are used, which also drops duplicate uids. After usersInfo, picture and
     * name are refreshed page by page through profileGetUserEx. Uids with no matched profile come
     * back as entries holding only the uid.
     */
    fun requestUsersInfoWithUidList(uidLists: Array<String>?, listener: ProfileListener?): Int {
        LoggerImpl.i("requestUsersInfoWithUidList")
        if(!AuthImpl.isInitialize()){
            listener?.onProfile(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.SocialHIVENotInitialized, ""), null)
            return -9
        }

        if(uidLists.isNullOrEmpty()) {
            listener?.onProfile(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.SocialHIVEInvalidParamGetProfiles, "Request uidLists is null or empty"), null)
            return -9
        }

        val uidToVidMap = ArrayMap<String, String>()
        Thread {
            val uidList = ArrayList(uidLists.asList())
            for(uid in uidList) {
                uidToVidMap.put(uid, "")
            }
            HiveGraph.usersInfo(uidToVidMap.keys) { resultAPI, usersInfo, profileHiveList ->
                if (resultAPI.isFailure) {
                    listener?.onProfile(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.SocialHIVEResponseFailGetProfiles, usersInfo.response.errorMsg), null)
                    return@usersInfo
                }

                if (profileHiveList.size != uidToVidMap.size) {
                    listener?.onProfile(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.SocialHIVEResponseFailGetProfiles, "Response profile does not match vid count"), null)
                    return@usersInfo
                }

                val resultHiveList = ArrayList<ProfileHive>()
                // Above 300 uids the page count is size / 300 + 1, and otherwise it is 1. For
                // example, 650 uids give 3 pages, the last holding 50.
                val uidListPages = if(uidToVidMap.size > profileListPageSize) uidToVidMap.size/profileListPageSize+1 else 1
                LoggerImpl.i("[SocialHiveImpl] requestUsersInfoWithUidList, uidToVidMap.size : ${uidToVidMap.size}")
                LoggerImpl.i("[SocialHiveImpl] requestUsersInfoWithUidList, uidListPages : $uidListPages")
                Thread{
                    for(pageCnt in 0..uidListPages-1) {
                        LoggerImpl.i("[SocialHiveImpl] requestUsersInfoWithUidList, pageCnt : $pageCnt")
                        val targetUidList = getPagedUidList(uidToVidMap.keys.toTypedArray(), pageCnt, profileListPageSize)
                        LoggerImpl.dL("[SocialHiveImpl] requestUsersInfoWithUidList, targetUidList.size : ${targetUidList.size}")
                        HiveGraph.profileGetUserEx(targetUidList) { resultCode, profileGetUser, profileGetUserList ->
                            if(resultCode!=0) return@profileGetUserEx
                            for (profileGetUser in profileGetUserList) {
                                for (profileHive in profileHiveList) {
                                    if (profileHive.uid.equals(profileGetUser.userId)) {
                                        profileHive.picture = profileGetUser.profileImg
                                        profileHive.profileImageUrl = profileGetUser.profileImg
                                        profileHive.userName = profileGetUser.profileName
                                        resultHiveList.add(profileHive)
                                        // Each matched profile removes one occurrence from
                                        // uidList. Whatever remains after all pages becomes the
                                        // uid-only entries below.
                                        uidList.remove(profileHive.uid)
                                    }
                                }
                            }
                        }
                    }
                    HiveUserCache.addProfiles(resultHiveList)

                    if (uidList.isNotEmpty()) {
                        for (uid in uidList) {
                            val hive = ProfileHive()
                            hive.uid = uid
                            resultHiveList.add(hive)
                        }
                    }

                    listener?.onProfile(ResultAPI(), resultHiveList)
                }.start()
            }
        }.start()

        return 0
    }

    fun requestWallWrite(wallWriteParam: WallWriteParam, listener: AsyncRequestListener): Int {
        if(!AuthImpl.isInitialize()){
            listener.onComplete(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.SocialHIVENotInitialized), null)
            return -9
        }

        HiveGraph.wallWrite(wallWriteParam, WallWriteResultListener(listener))
        return 0
    }

    /**
     * Unlike sendMessage it requires a uid and does no vid resolution. It passes true as the
     * second messageWrite argument, where the plain message paths pass false.
     */
    fun sendInvitationMessage(messageContent: MessageContent, listener: SendMessageListener) {
        if(!AuthImpl.isInitialize()){
            listener.onSendMessage(
                ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.SocialHIVENotInitialized, ""))
            return
        }

        if(messageContent.uid.isNullOrBlank()) {
            listener.onSendMessage(
                ResultAPI(
                    ResultAPI.INVALID_PARAM,
                    ResultAPI.Code.SocialHIVEInvalidParamSendInvitationMessage,
                    "You must input uid value."
                )
            )
            return
        }

        HiveGraph.messageWrite(messageContent, true, InvitationMessageResultListener(listener))

    }

    /**
     * When uid is blank, resolves a comma-separated vid list to uids on a new thread, then writes
     * the message. Cached vids contribute their uid first, and the rest come from one getUid batch
     * whose uids are appended only when the reply length matches. Example: vid "a,b" with a cached
     * as uid 1 and b resolving to 2 sends to uid "1,2".
     */
    fun sendMessage(messageContent: MessageContent, listener: SendMessageListener) {
        if(!AuthImpl.isInitialize()){
            listener.onSendMessage(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.SocialHIVENotInitialized, ""))
            return
        }

        Thread {
            if(messageContent.uid.isNullOrBlank()) {
                if(messageContent.vid.isNullOrBlank()) {
                    listener.onSendMessage(
                        ResultAPI(
                            ResultAPI.INVALID_PARAM,
                            ResultAPI.Code.SocialHIVEInvalidParamSendMessage,
                            "uid or vid must input."
                        )
                    )
                    return@Thread
                }
                // split(",") keeps surrounding spaces and empty pieces, so "a, b" looks up "a" and
                // " b".
                val vidList = ArrayList(messageContent.vid.split(","))
                val uidList = ArrayList<String>()
                // iterate over a copy because cached vids are removed from vidList
                for(vid in vidList.toList()) {
                    val profileHive = HiveUserCache.getProfileByVID(vid)
                    if(profileHive != null) {
                        vidList.remove(vid)
                        // A cached profile with a null uid contributes an empty string, which
                        // joinToString keeps as an empty slot, as in ",2".
                        uidList.add(profileHive.uid ?: "")
                    }
                }

                if(vidList.isNotEmpty()) {
                    val rsp = LoginCenter.getUid(vidList).request() as GetUid
                    if(!rsp.response.isSuccess()) {
                        listener.onSendMessage(ResultAPI(ResultAPI.Code.SocialHIVEResponseFailSendMessage, ""))
                        return@Thread
                    }
                    if(vidList.size == rsp.response.uidList.size) {
                        rsp.response.uidList.forEach { uidList.add(it) }
                    }
                }
                // Writes the resolved list back into messageContent, changing the caller's object
                // before the message is sent.
                messageContent.uid = uidList.joinToString(",")
            }
            // Fails when resolution produced no uids, for instance when no vid was cached and the
            // server reply had a different length.
            if(messageContent.uid.isNullOrBlank()) {
                listener.onSendMessage(
                    ResultAPI(
                        ResultAPI.INVALID_PARAM,
                        ResultAPI.Code.SocialHIVEInvalidParamSendMessage,
                        "uid can not found in cache or at server. you may correct value"
                    )
                )
                return@Thread
            }

            // A failed write is reported with the send-message network error code instead of the
            // server's own result.
            HiveGraph.messageWrite(messageContent, false) { resultAPI, _ ->
                val resultApi = if(!resultAPI.isSuccess) ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorSendMessage, "")
                                else resultAPI

                listener.onSendMessage(resultApi)
            }
        }.start()
    }

    /**
     * Validates on the calling thread. It either returns -9 after calling the listener with a null
     * payload, or returns 0 and leaves resolution and sending to sendMessageWithParam's thread.
     */
    fun sendMessageEx(messageContent: MessageContent, listener: SendMessageListenerEx): Int {
        val resultApi = if(!AuthImpl.isInitialize()){
            ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.SocialHIVENotInitialized, "")
        }else{
            if(messageContent.uid.isNullOrBlank() && messageContent.vid.isNullOrBlank()){
                ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.SocialHIVEInvalidParamSendMessage, "uid or vid must input.")
            }else{
                sendMessageWithParam(messageContent, listener)
                return 0
            }

        }
        listener.onSendMessage(resultApi, null)
        return -9
    }

    /**
     * When vid is set it takes precedence over uid: vids are resolved to uids, and each valid pair
     * is recorded in uidToVid. Otherwise uids are sent to getVid; when the reply length matches,
     * only uids with a valid vid are kept and recorded, and a reply of a different length keeps
     * every uid as given. The uid field is then overwritten with the comma-joined result and the
     * message is written.
     */
    private fun sendMessageWithParam(messageContent: MessageContent, listener: SendMessageListenerEx) {
        Thread {
            val uidListString = ArrayList<String>()
            if(!messageContent.vid.isNullOrBlank()) {
                // from vid to uid
                val vidList = ArrayList(messageContent.vid.split(","))
                val rsp = LoginCenter.getUid(vidList).request() as GetUid
                if(!rsp.response.isSuccess()) {
                    listener.onSendMessage(ResultAPI(ResultAPI.Code.SocialHIVEResponseFailSendMessage, ""), null)
                    return@Thread
                }else {
                    // In the vid path, an empty or mismatched reply adds nothing, which leads to
                    // the blank-uid rejection below. Uids that are empty or "0" are still added to
                    // the send list but not to uidToVid.
                    if(rsp.response.uidList.size > 0 && rsp.response.uidList.size == vidList.size){
                        var i = 0;
                        while(i < rsp.response.uidList.size) {
                            uidListString.add(rsp.response.uidList[i])
                            if(!TextUtils.isEmpty(rsp.response.uidList[i]) && rsp.response.uidList[i] != "0") {
                                uidToVid.put(rsp.response.uidList[i], vidList[i])
                            }
                            i++
                        }
                    }
                }
            } else if(!messageContent.uid.isNullOrBlank()) {
                // from uid to vid
                val uidList = ArrayList(messageContent.uid.split(","))
                val rsp = LoginCenter.getVid(uidList).request() as GetVid
                if(!rsp.response.isSuccess()) {
                    listener.onSendMessage(ResultAPI(ResultAPI.Code.SocialHIVEResponseFailSendMessage, ""), null)
                    return@Thread
                }else {
                    if(rsp.response.vidList.size > 0 && rsp.response.vidList.size == uidList.size){
                        var i = 0;
                        while(i < rsp.response.vidList.size) {
                            // Example: uid "1,2" with vids ["x", "0"] sends to "1" only and
                            // records the pair 1 to x.
                            if(!TextUtils.isEmpty(rsp.response.vidList[i]) && rsp.response.vidList[i] != "0"){
                                uidToVid.put(uidList[i], rsp.response.vidList[i])
                                uidListString.add(uidList[i])
                            }
                            i++
                        }
                    }else{
                        // 유효한 VID가 없으면 uid 그대로 사용한다.
                        uidList.forEach {
                            uidListString.add(it)
                        }
                    }
                }
            }
            try {
                messageContent.uid = uidListString.joinToString(",")
            } catch (e: Exception) {
                e.printStackTrace()
                listener.onSendMessage(ResultAPI(ResultAPI.Code.SocialHIVEResponseFailSendMessage, "invalid uid list"), null)
                return@Thread
            }

            if(messageContent.uid.isNullOrBlank()) {
                listener.onSendMessage(
                    ResultAPI(
                        ResultAPI.INVALID_PARAM,
                        ResultAPI.Code.SocialHIVEInvalidParamSendMessage,
                        "uid can not found in cache or at server. you may correct value"
                    ), null
                )
                return@Thread
            }
            HiveGraph.messageWrite(messageContent, false) { resultAPI, messageWrite ->
                if (!resultAPI.isSuccess) {
                    val _resultApi = ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorSendMessage, "")
                    listener.onSendMessage(_resultApi, null)
                } else {
                    // On success the listener also receives the reply's content JSON.
                    listener.onSendMessage(resultAPI, messageWrite.response.contentJSONObject)
                }
            }
        }.start()
    }

    /**
     * Guest dialogs set the clear-background extra to false, while showHiveSocialDialog sets it to
     * true. Both launch over HiveActivity.recentActivity and leave building the dialog to the
     * lifecycle object.
     */
    private fun showGuestApiDialog(url: String, listener: ShowHiveDialogDataListener) {
        val intent = Intent()
        intent.putExtra("hive_ui_clear_background", false)
        HiveUiActivity.launch(HiveActivity.recentActivity, intent, GuestApiDialogLifecycle(url, listener))
    }

    private fun showHiveSocialDialog(subpath: String, listener: ShowHiveDialogDataListener) {
        val intent = Intent()
        intent.putExtra("hive_ui_clear_background", true)
        HiveUiActivity.launch(HiveActivity.recentActivity, intent, SocialHiveDialogLifecycle(subpath, listener))
    }

    /**
     * True when jsonData exists and contains the showGuestLogin key; the key's value is not
     * examined.
     */
    private fun showTransparentView(jsonData: JSONObject?): Boolean {
        return jsonData != null && jsonData.has("showGuestLogin")
    }

    /**
     * A null or blank display name is reported as INVALID_PARAM without a server call. Otherwise
     * HiveGraph.userModify sends the name, and SetMyProfileResultListener reports the outcome.
     */
    fun setMyProfile(displayName: String?, listener: ProfileListener) {
        val resultAPI: ResultAPI

        if(!AuthImpl.isInitialize()){
            resultAPI = ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.SocialHIVENotInitialized, "")
        }else{
            if (displayName.isNullOrBlank()) {
                resultAPI = ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.SocialHIVEResponseFailSetMyProfile, "")
            } else {
                HiveGraph.userModify(displayName, SetMyProfileResultListener(listener))
                return
            }
        }
        listener.onProfile(resultAPI, null)
    }

    /**
     * Returns 0 even after reporting the blank-name rejection, so -9 marks the uninitialized case
     * alone.
     */
    fun setMyProfileEx(displayName: String?, listener: ProfileListener): Int {
        if(!AuthImpl.isInitialize()){
            listener.onProfile(
                ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.SocialHIVENotInitialized, ""), null)
            return -9
        }

        if (displayName.isNullOrBlank()) {
            listener.onProfile(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.SocialHIVEResponseFailSetMyProfile, ""), null)
        } else {
            HiveGraph.userModify(displayName, SetMyProfileExResultListener(listener))
        }
        return 0
    }

    /**
     * Checks initialization and, for MYINQUIRY, that the PEPPERMINT property is non-blank, then
     * resolves the URL on a worker thread because findShowHiveDialogUrl can block on LoginCenter.
     * The dialog is created in the lifecycle's onCreate because it needs the hosting activity. It
     * is dismissed in onDestroy unless isCalledFinish is set.
     */
    fun showHiveDialog(hiveDialogType: HiveDialogType, vid: String, additionalInfo: String?, listener: ShowHiveDialogListener) {
        if(!AuthImpl.isInitialize()){
            LoggerImpl.d("[SocialHiveImpl] Need Auth initialize first.")
            listener.onShowHiveDialog(
                ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.SocialHIVENotInitialized, ""))
            return
        }

        val login = Property.INSTANCE.getValue(SocialKeys.PEPPERMINT)
        // Only MYINQUIRY requires a non-blank PEPPERMINT value; other types open without it.
        if(hiveDialogType == HiveDialogType.MYINQUIRY && (login.isNullOrBlank())) {
            LoggerImpl.d("[SocialHiveImpl] Need account log in first.")
            listener.onShowHiveDialog(
                ResultAPI(ResultAPI.INVALID_SESSION, ResultAPI.Code.SocialHIVEInvalidSession))
            return
        }

        Thread{
            val url: String = findShowHiveDialogUrl(hiveDialogType, vid)
            val intent = Intent()
            intent.putExtra("hive_ui_clear_background", true)
            HiveUiActivity.launch(HiveActivity.recentActivity, intent, object : OnActivityLifecycle() {
                // Assigned in onCreate and read in onDestroy, so it relies on onCreate having run
                // first.
                lateinit var dialog: SocialDialog

                override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                    super.onCreate(activity, savedInstanceState)
                    val socialDialogListener = HiveDialogResultListener(listener, activity)
                    // When additionalInfo is given, it overrides the per-type choice and is passed
                    // with the URL. CHATBOT gets an empty extra string, MYINQUIRY is built from
                    // the type and does not use the URL, and other types use the URL alone.
                    dialog = if (additionalInfo == null) {
                        when (hiveDialogType) {
                            HiveDialogType.CHATBOT -> SocialDialog(activity, url, "", true, socialDialogListener)
                            HiveDialogType.MYINQUIRY -> SocialDialog(activity, hiveDialogType, true, socialDialogListener)
                            else -> SocialDialog(activity, url, true, socialDialogListener)
                        }
                    } else {
                        SocialDialog(activity, url, additionalInfo, true, socialDialogListener)
                    }
                    dialog.show()
                }

                override fun onDestroy(activity: Activity) {
                    if (!isCalledFinish) {
                        dialog.dismiss()
                    }
                    super.onDestroy(activity)
                }
            })
        }.start()
    }

    /**
     * Same flow as the ShowHiveDialogListener overload, differing only in the listener. Results go
     * to onShowHiveDialogWithData with a data argument, which is null on the early failures.
     */
    fun showHiveDialog(hiveDialogType: HiveDialogType, vid: String, additionalInfo: String?, listener: ShowHiveDialogDataListener) {
        if(!AuthImpl.isInitialize()){
            LoggerImpl.d("[SocialHiveImpl] Need Auth initialize first.")
            listener.onShowHiveDialogWithData(
                ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.SocialHIVENotInitialized, ""), null)
            return
        }

        val login = Property.INSTANCE.getValue(SocialKeys.PEPPERMINT)
        if(hiveDialogType == HiveDialogType.MYINQUIRY && (login.isNullOrBlank())) {
            LoggerImpl.d("[SocialHiveImpl] Need account log in first.")
            listener.onShowHiveDialogWithData(
                ResultAPI(ResultAPI.INVALID_SESSION, ResultAPI.Code.SocialHIVEInvalidSession), null)
            return
        }

        Thread{
            val url: String = findShowHiveDialogUrl(hiveDialogType, vid)
            val intent = Intent()
            intent.putExtra("hive_ui_clear_background", true)
            HiveUiActivity.launch(HiveActivity.recentActivity, intent, object : OnActivityLifecycle() {
                lateinit var dialog: SocialDialog

                override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                    super.onCreate(activity, savedInstanceState)
                    val socialDialogListener = HiveDialogDataResultListener(listener, activity)
                    dialog = if (additionalInfo == null) {
                        when (hiveDialogType) {
                            HiveDialogType.CHATBOT -> SocialDialog(activity, url, "", true, socialDialogListener)
                            HiveDialogType.MYINQUIRY -> SocialDialog(activity, hiveDialogType, true, socialDialogListener)
                            else -> SocialDialog(activity, url, true, socialDialogListener)
                        }
                    } else {
                        SocialDialog(activity, url, additionalInfo, true, socialDialogListener)
                    }
                    dialog.show()
                }

                override fun onDestroy(activity: Activity) {
                    if (!isCalledFinish) {
                        dialog.dismiss()
                    }
                    super.onDestroy(activity)
                }
            })
        }.start()
    }

    /**
     * Opens a social dialog for a raw subpath through showHiveSocialDialog, with no URL resolution
     * here. Returns -9 after reporting NEED_INITIALIZE, and 0 otherwise.
     */
    fun showHiveDialog(subpath: String, listener: ShowHiveDialogDataListener): Int {
        if(!AuthImpl.isInitialize()){
            listener.onShowHiveDialogWithData(
                ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.SocialHIVENotInitialized, ""), null)
            return -9
        }
        LoggerImpl.i("showHiveDialog subpath : $subpath")

        showHiveSocialDialog(subpath, listener)
        return 0
    }

}
