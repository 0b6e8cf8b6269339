/*
 * Adapts SocialFacebookImpl to the AuthV4 provider contract. Login fetches the user's own profile,
 * keeps the single returned profile and its uid in myProviderInfo, and turns SDK error codes into
 * AuthV4 result codes before a main-thread callback. Logout disconnects and clears the uid.
 * userToken and isLogIn are reread from SocialFacebookImpl on every access. getProfile copies
 * image and name from the profile saved at login, so it yields nulls until a login has stored one.
 */
package com.galvivo.authv4.provider

import android.text.TextUtils
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.SocialFacebook
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.social.SocialFacebookImpl

object AuthV4ProviderFacebook : AuthV4ProviderAdapter(AuthV4.ProviderType.FACEBOOK) {

    /**
     * Holds the single profile saved by a successful login; getProfile reads the image URL and
     * username from it.
     */
    private var profileFacebook: SocialFacebook.ProfileFacebook? = null

    /**
     * Re-read from SocialFacebookImpl on every read, so a value stored through the setter is
     * overwritten here.
     */
    override var userToken: String? = null
        get() {
            field = SocialFacebookImpl.getInstance().accessToken
            return field
        }

    /**
     * Refreshed from the SDK connection state on each read, so a value set here lasts only until
     * the next read.
     */
    override var isLogIn = false
        get() {
            field = SocialFacebookImpl.getInstance().isConnected
            return field
        }
        internal set

    override val isProvisionalKey: Boolean get() {
        return true
    }

    override fun login(listener: ProviderLoginListener) {
        LoggerImpl.d(AuthV4.TAG, "[Provider Facebook] Login")

        SocialFacebookImpl.getInstance().getMyProfile { response, listProfileFacebook ->
            LoggerImpl.d(AuthV4.TAG, "[Provider Facebook] Login$response")
            var result = response

            // With exactly one profile, its uid becomes providerUserId. With zero or several
            // profiles nothing is stored, so the emptiness check below sees whatever
            // providerUserId held before. A success with a null list goes to the else branch,
            // whose when passes the SDK result on unchanged.
            if (response.isSuccess && listProfileFacebook != null) {
                if (!listProfileFacebook.isEmpty() && listProfileFacebook.size == 1) {
                    profileFacebook = listProfileFacebook[0]
                    myProviderInfo.providerUserId = profileFacebook!!.uid

                    setLogInFacebook(true)
                }

                if (TextUtils.isEmpty(myProviderInfo.providerUserId)) {
                    result = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4FacebookInvalidResponseData, "facebook profile uid is empty.")
                }
            } else {
                // A cancel maps to CANCELED with AuthV4FacebookCancel. A profile fetch failure
                // maps to RESPONSE_FAIL with AuthV4FacebookResponseError and the SDK's error
                // message. Any other code is passed on as it is.
                when (response.code) {
                    ResultAPI.Code.SocialFacebookCancelGetProfile -> {
                        result = ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthV4FacebookCancel, "Login is canceled!")
                    }
                    ResultAPI.Code.SocialFacebookResponseFailGetProfile -> {
                        result = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4FacebookResponseError, response.errorMessage)
                    }
                    else -> {
                    }
                }
            }

            LoggerImpl.d(AuthV4.TAG, "[Provider Facebook] providerInfo: $myProviderInfo")
            // Every path through the callback ends here, so the listener gets exactly one callback
            // per login.
            toMainThread(result, listener)
        }
    }

    override fun logout(listener: ProviderLogoutListener) {
        LoggerImpl.d(AuthV4.TAG, "[Provider Facebook] Logout")
        SocialFacebookImpl.getInstance().disconnect()
        // Clearing the uid means a later login that returns no single profile fails the emptiness
        // check.
        myProviderInfo.providerUserId = ""

        setLogInFacebook(false)
        toMainThread(ResultAPI(), listener)
    }

    override fun logout(listener: ProviderLogoutListener, bRemoveProviderAlso: Boolean) {
        // This branch disconnects, clears providerUserId and the login flag, and notifies the listener.
        if (bRemoveProviderAlso) {
            SocialFacebookImpl.getInstance().disconnect()
            myProviderInfo.providerUserId = ""
            setLogInFacebook(false)
            toMainThread(ResultAPI(), listener)
        } else {
            // The false branch reaches the same steps through logout(listener), which adds only a
            // debug log.
            logout(listener)
        }
    }

    override fun getFriends(listener: ProviderFriendsListener) {
        LoggerImpl.d(AuthV4.TAG, "[Provider Facebook] getFriends")

        SocialFacebookImpl.getInstance().getFriends { response, friends ->
            var result: ResultAPI
            var friendsUidList: ArrayList<String>? = null

            if (response.isSuccess) {
                // On success the list is never null. It is empty when there are no friends, and 3
                // friends give 3 uids. On failure it stays null.
                friendsUidList = ArrayList()

                if (friends == null || friends.isEmpty() || friends.size <= 0) {
                    LoggerImpl.w(AuthV4.TAG, "[Provider Facebook] getFriends Friend : 0.")
                    result = ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "[Provider Facebook] getFriends Friend : 0.")
                } else {
                    // 친구 uid 만 list 에 담음.
                    for (i in 0..friends.size - 1) {
                        friendsUidList.add(friends[i].uid)
                    }
                    result = ResultAPI()
                }
            } else {
                LoggerImpl.w(AuthV4.TAG, "[Provider Facebook] getFriends Fail.")
                result = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4FacebookResponseFailGetFriends, "[Provider Facebook] getFriends Fail.")
            }

            // Copied into vals so the posted lambda captures fixed values.
            val apiResult = result
            val friendsList = friendsUidList
            getMainThreadHandler().post {
                listener.onProviderFriendsListener(apiResult, friendsList)
            }
        }
    }

    override fun getProfile() {
        getProfile(null)
    }

    override fun getProfile(listener: ProviderGetProfileListener?) {
        LoggerImpl.i(AuthV4.TAG, "[Provider $idpType] getProfile.")
        // Before a login has stored a profile, profileFacebook is null, so both fields become
        // null. Both are assigned before super.getProfile runs.
        userProfileImage = profileFacebook?.profileImageUrl
        userName = profileFacebook?.username

        super.getProfile(listener)
    }

    private fun setLogInFacebook(isLogIn: Boolean) {
        this.isLogIn = isLogIn
    }
}
