/*
 * Adapts the shared SocialFacebookImpl singleton to the SocialV4 provider interface and registers
 * itself in providerMap under the FACEBOOK provider type. Most request methods wrap the caller's
 * SocialV4RequestListener in a SocialRequestListener and hand back the implementation's Int return
 * value unchanged. Profile methods copy each ProfileFacebook into a new SocialV4FacebookProfile.
 * Each scheme handler builds a JSONObject with service, type and error_code keys and passes it to
 * its SocialSchemeListener after the try block, so a failing put still yields a partial object.
 * Photo sharing connects first if needed, then drives a HiveUiActivity whose lifecycle callbacks
 * pick a gallery image, decode it from base64 and show the share dialog, with an isInProgress flag
 * deciding whether destroying that activity reports a failure.
 */
package com.galvivo.social.provider

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Base64

import com.facebook.e0
import com.facebook.g0
import com.facebook.c0
import com.facebook.login.y
import com.facebook.share.a
import com.facebook.share.c.o
import com.facebook.share.c.p
import com.facebook.share.d.b
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.SocialFacebook
import com.galvivo.SocialFacebook.ProfileFacebook
import com.galvivo.SocialFacebook.ProfileListener
import com.galvivo.SocialFacebook.SocialFacebookMessage
import com.galvivo.SocialFacebook.SocialRequestListener
import com.galvivo.SocialV4
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.social.HivePicture
import com.galvivo.social.SocialFacebookImpl
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle

import org.json.JSONObject

/**
 * As a Kotlin object this is created lazily on first access, so the init block below puts the
 * provider into providerMap only once something has referenced SocialV4ProviderFacebook.
 */
internal object SocialV4ProviderFacebook : SocialV4ProviderAdapter(SocialV4.ProviderType.FACEBOOK) {
    init {
        // 전역리스트에 자신을 추가한다
        providerMap[providerType] = this
    }

    /**
     * Passes params through unchanged, including null, so any default handling for a missing
     * params object happens inside SocialFacebookImpl.
     */
    override fun queryWithParams(params: JSONObject?, listener: SocialV4RequestListener) {
        SocialFacebookImpl.getInstance().queryWithParams(params,
                object : SocialRequestListener {
                    override fun onComplete(result: ResultAPI, response: String?) {
                        // Null and empty responses are merged into "", so the SocialV4 listener
                        // never receives null; for example a null response and a "" response both
                        // reach it as "", while "{}" is forwarded as is.
                        if(response == null || response.length==0)
                            listener.onComplete(result, "")
                        else
                            listener.onComplete(result, response)
                    }
                })
    }

    /**
     * Takes no parameters and returns nothing; only the response is normalized, and the ResultAPI
     * is forwarded untouched.
     */
    override fun sendBusinessModel(listener: SocialV4RequestListener) {
        SocialFacebookImpl.getInstance().sendBusinessModel(object :SocialRequestListener{
            override fun onComplete(result: ResultAPI, response: String?) {
                if(response == null || response.length==0)
                    listener.onComplete(result, "")
                else
                    listener.onComplete(result, response)
            }
        })
    }


    /**
     * Uses the instance property of SocialFacebookImpl, whereas isLogin below calls a static-style
     * member on the class itself; the scheme handlers and sharePhoto rely on this instance check.
     */
    override fun isConnected(): Boolean {
        return SocialFacebookImpl.getInstance().isConnected()
    }

    override fun isLogin(): Boolean {
        return SocialFacebookImpl.isLogin()
    }

    /**
     * The Int from requestConnect is returned as is, and the result arrives later through the
     * wrapped listener.
     */
    override fun requestConnect(listener: SocialV4RequestListener): Int {
        return SocialFacebookImpl.getInstance().requestConnect(object : SocialRequestListener {
            override fun onComplete(result: ResultAPI, response: String?) {
                if(response == null || response.length==0)
                    listener.onComplete(result, "")
                else
                    listener.onComplete(result, response)
            }
        })
    }

    override fun disconnect() {
        SocialFacebookImpl.getInstance().disconnect()
    }

    /**
     * Hard-coded to false for this provider, whatever the connection state.
     */
    override fun isRunningInCloud(): Boolean {
        return false
    }

    /**
     * Same wrapping pattern as the other request methods; the token itself arrives in the
     * normalized response string.
     */
    override fun requestUserTokenWithResponseCallback(listener: SocialV4RequestListener): Int {
        return SocialFacebookImpl.getInstance().requestUserTokenWithResponseCallback(object : SocialRequestListener {
            override fun onComplete(result: ResultAPI, response: String?) {
                if(response == null || response.length==0)
                    listener.onComplete(result, "")
                else
                    listener.onComplete(result, response)
            }
        })
    }

    override fun isAuthorized(listener: SocialV4RequestListener): Int {
        return SocialFacebookImpl.getInstance().isAuthorized(object : SocialRequestListener {
            override fun onComplete(result: ResultAPI, response: String?) {
                if(response == null || response.length==0)
                    listener.onComplete(result, "")
                else
                    listener.onComplete(result, response)
            }
        })
    }

    /**
     * Only the listener is wrapped; any disconnect work is done by SocialFacebookImpl.logout,
     * unlike handleSocialLogoutScheme, which calls disconnect directly.
     */
    override fun logout(listener: SocialV4RequestListener): Int {
        return SocialFacebookImpl.getInstance().logout(object : SocialRequestListener {
            override fun onComplete(result: ResultAPI, response: String?) {
                if(response == null || response.length==0)
                    listener.onComplete(result, "")
                else
                    listener.onComplete(result, response)
            }
        })
    }

    override fun requestInvitationList(listener: SocialV4RequestListener) {
        SocialFacebookImpl.getInstance().requestInvitationList(object : SocialRequestListener {
            override fun onComplete(result: ResultAPI, response: String?) {
                if(response == null || response.length==0)
                    listener.onComplete(result, "")
                else
                    listener.onComplete(result, response)
            }
        })
    }

    /**
     * params may be null and goes to SocialFacebookImpl unchanged; the returned Int is passed back
     * to the caller.
     */
    override fun requestReceivedInvite(params: JSONObject?, listener: SocialV4RequestListener): Int {
        return SocialFacebookImpl.getInstance().requestReceivedInvite(params,
                object : SocialRequestListener {
                    override fun onComplete(result: ResultAPI, response: String?) {
                        if(response == null || response.length==0)
                            listener.onComplete(result, "")
                        else
                            listener.onComplete(result, response)
                    }
                })
    }

    /**
     * The permission JSON is handed over without validation, so its accepted keys are whatever
     * SocialFacebookImpl reads.
     */
    override fun setFacebookPermissions(jsonObject: JSONObject?, listener: SocialV4RequestListener): Int {
        return SocialFacebookImpl.getInstance().setFacebookPermissions(jsonObject, object : SocialRequestListener {
            override fun onComplete(result: ResultAPI, response: String?) {
                if(response == null || response.length==0)
                    listener.onComplete(result, "")
                else
                    listener.onComplete(result, response)
            }
        })
    }

    override fun requestUserProfileImage(params: JSONObject?, listener: SocialV4RequestListener): Int {
        return SocialFacebookImpl.getInstance().requestUserProfileImage(params, object : SocialRequestListener {
            override fun onComplete(result: ResultAPI, response: String?) {
                if(response == null || response.length==0)
                    listener.onComplete(result, "")
                else
                    listener.onComplete(result, response)
            }
        })
    }

    override fun getMyFacebookProfile(listener: SocialV4FacebookProfileListener) {
        SocialFacebookImpl.getInstance().getMyProfile(object : ProfileListener {
            // A null profileList yields an empty list rather than null, so the listener always
            // receives a non-null list alongside the result.
            override fun onProfile(result: ResultAPI, profileList: MutableList<ProfileFacebook>?) {
                val list = ArrayList<SocialV4FacebookProfile>()
                profileList?.let {
                    for (profile in it) {
                        val socialV4Facebook = SocialV4FacebookProfile()
                        // Fields are copied as they are, so a null field on ProfileFacebook stays
                        // null here, unlike getFacebookFriends, which replaces nulls with "".
                        socialV4Facebook.uid = profile.uid
                        socialV4Facebook.email= profile.email
                        socialV4Facebook.username = profile.username
                        socialV4Facebook.profileImageUrl = profile.profileImageUrl
                        list.add(socialV4Facebook)
                    }
                }
                listener.onProfile(result, list)
            }
        })
    }

    override fun getFacebookFriends(listener: SocialV4FacebookProfileListener) {
        LoggerImpl.i("ProviderFacebook getFacebookFriends")
        SocialFacebookImpl.getInstance().getFriends(object : ProfileListener {
            override fun onProfile(result: ResultAPI, profileList: MutableList<ProfileFacebook>?) {
                LoggerImpl.i("ProviderFacebook getFacebookFriends onProfile")
                // Built fresh on every callback; a null profileList leaves it empty.
                val list = ArrayList<SocialV4FacebookProfile>()
                profileList?.let {
                    for (value in it) {
                        val socialV4Facebook = SocialV4FacebookProfile()
                        // The assignment inside let yields Unit, which is non-null, so the elvis
                        // branch runs only when uid itself is null and then stores ""; a friend
                        // with uid null and email "a@b" ends up with uid "" and email "a@b".
                        value.uid?.let {
                            socialV4Facebook.uid = it
                        } ?: value.uid.let {
                            socialV4Facebook.uid = ""
                        }
                        // Same null-to-empty rule applied to email.
                        value.email?.let {
                            socialV4Facebook.email = it
                        } ?: value.email.let {
                            socialV4Facebook.email = ""
                        }
                        // Same null-to-empty rule applied to username.
                        value.username?.let {
                            socialV4Facebook.username = it
                        } ?: value.username.let {
                            socialV4Facebook.username = ""
                        }
                        // Same null-to-empty rule applied to profileImageUrl, so every field of
                        // each copied friend is non-null.
                        value.profileImageUrl?.let {
                            socialV4Facebook.profileImageUrl = it
                        } ?: value.profileImageUrl.let {
                            socialV4Facebook.profileImageUrl = ""
                        }
                        list.add(socialV4Facebook)
                    }
                }
                listener.onProfile(result, list)
            }
        })
    }

    override fun sendMessageFacebook(messageContents: SocialV4FacebookMessage, listener: SendMessageFacebookListener) {
        // Copies recipients, data, dialogTitle and message into the implementation's message type;
        // no other fields are carried over.
        var socialFacebookMessage: SocialFacebookMessage = SocialFacebookMessage()
        socialFacebookMessage.recipients = messageContents.recipients
        socialFacebookMessage.data = messageContents.data
        socialFacebookMessage.dialogTitle = messageContents.dialogTitle
        socialFacebookMessage.message = messageContents.message
        SocialFacebookImpl.getInstance().sendMessageFacebook(socialFacebookMessage, object : SocialFacebook.SendMessageFacebookListener {
            override fun onSendMessageFacebook(result: ResultAPI) {
                // The ResultAPI is forwarded unchanged, with no extra payload.
                listener.onSendMessageFacebook(result)
            }
        })
    }

    override fun showInvitationDialog(inviteContents: SocialV4FacebookMessage, listener: ShowInvitationDialogListener) {
        // Uses the same four-field copy as sendMessageFacebook before opening the invitation
        // dialog.
        var data : SocialFacebookMessage = SocialFacebookMessage()
        data.recipients = inviteContents.recipients
        data.data = inviteContents.data
        data.dialogTitle = inviteContents.dialogTitle
        data.message = inviteContents.message
        SocialFacebookImpl.getInstance().showInvitationDialog(data,object : SocialFacebook.ShowInvitationDialogListener{
            override fun onShowInvitationDialog(result: ResultAPI, invitedUserList: List<String>?) {
                // toMutableList makes a new mutable copy of the invited IDs, while a null list
                // stays null through the safe call.
                listener.onShowInvitationDialog(result, invitedUserList?.toMutableList())
            }
        })
    }

    override fun postFacebookWithContentURL(contentURL: String, listener: PostFacebookListener) {
        // contentURL goes to postFacebook unchanged, and the result is relayed without
        // translation.
        SocialFacebookImpl.getInstance().postFacebook(contentURL, object : SocialFacebook.PostFacebookListener {
            override fun onPostFacebook(result: ResultAPI) {
                listener.onPostFacebook(result)
            }
        })
    }

    /**
     * Used as the "service" value in every scheme response below.
     */
    override val serviceName: String
        get() = "facebook"

    /**
     * error_code is always HUB_E_SUCCESS here; the authorization state goes in is_authorized as 1
     * when isConnected() is true and 0 otherwise.
     */
    override fun handleSocialIsAuthorizedScheme(listener: SocialSchemeListener) {
        val jsonObject: JSONObject = JSONObject()
        try{
            jsonObject.put("service", serviceName)
            jsonObject.put("type", "social/is_authorized")
            jsonObject.put("error_code", HUB_E_SUCCESS)
            jsonObject.put("is_authorized", if (isConnected()) 1 else 0)
        } catch (e : Exception){
            LoggerImpl.w("handleSocialIsAuthorizedScheme e:" + e.message)
        }
        listener.onResult(jsonObject)
    }

    /**
     * Disconnects only when currently connected, reporting result 1 in that case and 0 when
     * already disconnected; error_code is HUB_E_SUCCESS in both cases.
     */
    override fun handleSocialLogoutScheme(listener: SocialSchemeListener) {
        val jsonObject: JSONObject = JSONObject()
        try{
            jsonObject.put("service", serviceName)
            jsonObject.put("type", "social/logout")
            jsonObject.put("error_code", HUB_E_SUCCESS)
            if(isConnected()){
                disconnect()
                jsonObject.put("result", 1)
            } else {
                jsonObject.put("result", 0)
            }
        } catch (e : Exception){
            LoggerImpl.w("handleSocialLogoutScheme e:" + e.message)
        }
        listener.onResult(jsonObject)
    }

    override fun handleSocialRequestUserTokenScheme(listener: SocialSchemeListener) {
        // A successful getMyProfile call serves as the check that the session works; the profile
        // list itself is ignored.
        SocialFacebookImpl.getInstance().getMyProfile({resultAPI,profileFacebookList : MutableList<ProfileFacebook>? ->      val jsonObject: JSONObject = JSONObject()
            try{
                jsonObject.put("service", serviceName)
                jsonObject.put("type", "social/request_user_token")
                if(resultAPI.isSuccess){
                    // Token and application ID are read from the singleton only after that
                    // success, and the failure branch writes just HUB_E_INVALID without either
                    // key.
                    jsonObject.put("token", SocialFacebookImpl.getInstance().accessToken)
                    jsonObject.put("appid", SocialFacebookImpl.getInstance().applicationId)
                    jsonObject.put("error_code", HUB_E_SUCCESS)

                } else {
                    jsonObject.put("error_code", HUB_E_INVALID)
                }
            } catch (e : Exception){
                LoggerImpl.w("handleSocialRequestUserTokenScheme e:" + e.message)
            }
            listener.onResult(jsonObject)
        })
    }

    override fun handleSocialRequestFriendsScheme(listener: SocialSchemeListener) {
        // Despite calling getFriends, the response reports a single uid and email, not a list of
        // friends.
        SocialFacebookImpl.getInstance().getFriends({resultAPI,profileFacebookList : MutableList<ProfileFacebook>? ->
            val jsonObject: JSONObject = JSONObject()
            try{
                jsonObject.put("service", serviceName)
                jsonObject.put("type", "social/request_friends")
                // Starts as HUB_E_SOCIAL_NOTSUP and becomes HUB_E_SUCCESS only for a successful
                // call returning exactly one profile; a failed call, a null list, an empty list
                // or, say, three friends all leave it NOTSUP with no uid or email keys.
                var errorCode = HUB_E_SOCIAL_NOTSUP
                if(resultAPI.isSuccess){
                    profileFacebookList?.let{
                        if(profileFacebookList.isEmpty()==false && profileFacebookList.size==1){
                            errorCode = HUB_E_SUCCESS
                            val profileFacebook= profileFacebookList.get(0)
                            jsonObject.put("uid", profileFacebook.uid)
                            jsonObject.put("email", profileFacebook.email)
                        }
                    }
                }
                // Written after the branch so the key is present on every path that reaches this
                // line without an exception.
                jsonObject.put("error_code", errorCode)
            } catch (e : Exception){
                LoggerImpl.w("handleSocialRequestFriendsScheme e:" + e.message)
            }
            listener.onResult(jsonObject)
        })
    }

    override fun handleSocialRequestUserProfileScheme(listener: SocialSchemeListener) {
        // Uses the same single-entry rule as the friends handler, but over the user's own profile
        // list from getMyProfile.
        SocialFacebookImpl.getInstance().getMyProfile({resultAPI,profileFacebookList : MutableList<ProfileFacebook>? ->
            val jsonObject: JSONObject = JSONObject()
            try{
                jsonObject.put("service", serviceName)
                jsonObject.put("type", "social/request_user_profile")
                // Any outcome other than a successful call with exactly one profile is reported as
                // HUB_E_SOCIAL_NOTSUP.
                var errorCode = HUB_E_SOCIAL_NOTSUP
                if(resultAPI.isSuccess){
                    profileFacebookList?.let{
                        if(profileFacebookList.isEmpty()==false && profileFacebookList.size==1){
                            errorCode = HUB_E_SUCCESS
                            val profileFacebook= profileFacebookList.get(0)
                            jsonObject.put("uid", profileFacebook.uid)
                            jsonObject.put("email", profileFacebook.email)
                        }
                    }
                }
                jsonObject.put("error_code", errorCode)
            } catch (e : Exception){
                LoggerImpl.w("handleSocialRequestUserProfileScheme e:" + e.message)
            }
            listener.onResult(jsonObject)
        })
    }

    override fun sharePhoto(listener: SharePhotoListener) {
        val socialFacebook : SocialFacebookImpl = SocialFacebookImpl.getInstance()
        // When not connected, the method connects first and then calls itself again, so the second
        // pass re-checks isConnected before taking the share branch.
        if(!socialFacebook.isConnected){
            LoggerImpl.i("ProviderFacebook is not connected")
            socialFacebook.connect(object : e0<y>{

                override fun onSuccess(result: y) {
                    // The retry happens only when result.a() is non-null; a null value reports a
                    // connect failure instead of retrying.
                    result.a()?.let {
                        sharePhoto(listener)
                    }?: run{
                        LoggerImpl.d("ProviderFacebook connect was successful, but the accessToken is null")
                        listener.onShare(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.SocialResponseFailConnect, "ProviderFacebook connect was successful, but the accessToken is null"))
                    }
                }

                override fun onCancel() {
                    LoggerImpl.d("ProviderFacebook connect is canceled")
                    // A cancelled connect is reported as CANCELED with SocialCancelConnect, and no
                    // activity is launched.
                    listener.onShare(ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.SocialCancelConnect))
                }

                override fun onError(error: g0) {
                    LoggerImpl.d("ProviderFacebook connect is failed. error: " + error.message)
                    // The connect error's message is carried into the ResultAPI sent to the share
                    // listener.
                    listener.onShare(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.SocialResponseFailConnect, error.message))
                }
            })

        } else {
            // Launched on HiveActivity.recentActivity; everything after this point runs inside the
            // lifecycle callbacks of that launched activity.
            HiveUiActivity.launch(HiveActivity.recentActivity, object: OnActivityLifecycle(){

                // Created lazily on first use, so the instance registered with the dialog in
                // onCreate is the same one that receives forwarded activity results later.
                private val callbackManager: c0 by lazy {
                    c0.a.a()
                }

                // Stays true until a terminal path clears it; onDestroy reports a failure only
                // while it is still true.
                var isInProgress= true
                override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                    // Each of the three registered callbacks reports one outcome and then finishes
                    // the launched activity.
                    val shareDialog = b(activity)
                    shareDialog.a(callbackManager, object: e0<a> {
                        override fun onSuccess(result: a) {
                            LoggerImpl.i("Success Facebook sharePhotoContent")
                            listener.onShare(ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success))
                            activity.finish()
                        }

                        override fun onCancel() {
                            LoggerImpl.i("Cancel Facebook sharePhotoContent")
                            listener.onShare(ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.SocialCancelSharePhoto))
                            activity.finish()
                        }

                        override fun onError(error: g0) {
                            LoggerImpl.i("Failed Facebook sharePhotoContent")
                            listener.onShare(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.SocialResponseFailSharePhoto, error.message))
                            activity.finish()
                        }
                    })

                    // When this check is false, the gallery is never opened and a share failure is
                    // reported immediately.
                    if(b.c(p::class.java)){
                        HivePicture.getPictureFromGallery(2048,
                                "PNG",
                                100,
                                object: HivePicture.HivePictureResultListener{
                            override fun onHivePictureResult(result: ResultAPI, base64encodeString: String?) {
                                if(result.errorCode == ResultAPI.SUCCESS) {
                                    // convertStringToBitmap may return null when decoding fails,
                                    // and that value goes into the builder as is.
                                    val sharePhoto : o= o.b().a(convertStringToBitmap( base64encodeString)).a()
                                    val sharePhotoContent : p = p.a().a(sharePhoto).g()
                                    shareDialog.a(sharePhotoContent)
                                } else{
                                    val response: ResultAPI
                                    // Cancel and other failures map to different ResultAPI codes,
                                    // and both clear isInProgress before finishing, so onDestroy
                                    // does not send a second result.
                                    if(result.errorCode == ResultAPI.CANCELED){
                                        isInProgress = false
                                        LoggerImpl.d("Canceled to get picture from gallery.")
                                        response = ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.SocialCancelGetPictureFromGallery)
                                    } else{
                                        isInProgress = false
                                        LoggerImpl.d("Failed to get picture from gallery.")
                                        response = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.SocialResponseFailGetPictureFromGallery)
                                    }
                                    listener.onShare(response)
                                    activity.finish()
                                }
                            }
                        })
                    } else{
                        // Clears the flag before finish() for the same reason: the failure is
                        // already reported here.
                        isInProgress = false
                        LoggerImpl.d("Failed Facebook sharePhotoContent. ShareDialog can not show")
                        listener.onShare(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.SocialResponseFailSharePhoto))
                        activity.finish()
                    }
                }

                override fun onDestroy(activity: Activity) {
                    // Covers paths that left the flag set, such as the activity being destroyed
                    // after an image was picked but before any activity result arrived.
                    if(isInProgress == true){
                        LoggerImpl.d("ShareDialog's activity destroy")
                        listener.onShare(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.SocialResponseFailSharePhoto, "ShareDialog's activity destroy"))
                    }
                    super.onDestroy(activity)
                }
                override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
                    super.onActivityResult(activity, requestCode, resultCode, data)
                    // Cleared before forwarding, so the dialog callback's own finish() and the
                    // later onDestroy do not add a failure report on top of its result.
                    isInProgress = false
                    callbackManager.a(requestCode, resultCode, data)
                }
            })
        }
    }

    /**
     * Decodes with NO_WRAP and then BitmapFactory.decodeByteArray; an exception is logged and null
     * is returned, and decodeByteArray also returns null for bytes it cannot decode.
     */
    private fun convertStringToBitmap(encodedString: String?): Bitmap? {
        var convertedBitmap: Bitmap? = null

        try {
            val decodedBytes = Base64.decode(encodedString, Base64.NO_WRAP)
            convertedBitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.size)
        } catch (e: Exception) {
            LoggerImpl.d("Failed convertStringToBitmap(). \nerror: " + e.message)
        }
        return convertedBitmap
    }


}
