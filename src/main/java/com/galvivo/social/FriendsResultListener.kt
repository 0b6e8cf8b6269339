/*
 * Fills in each friend's vid and caches the profiles, in the same way as FriendsExResultListener.
 * It uses the callback form of the vid request instead of a blocking call on a new thread, and it
 * does not fetch profile images.
 */
package com.galvivo.social

import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.auth.AuthNetwork

import java.util.ArrayList

internal class FriendsResultListener(private val listener: SocialHive.ProfileListener) : (ResultAPI, ArrayList<SocialHive.ProfileHive>) -> Unit {
    override fun invoke(paramResultAPI: ResultAPI, profileHives: ArrayList<SocialHive.ProfileHive>) {
        if(paramResultAPI.isSuccess) {
            try {
                var uidList: ArrayList<String> = ArrayList<String>()
                for (profileHive in profileHives) {
                    var le: String = profileHive.uid ?: ""
                    uidList.add(le);
                }
                // The block receives the GetVid result as its receiver, so the work continues when
                // the response arrives instead of blocking the calling thread.
                AuthNetwork.LoginCenter.getVid(uidList).request { val getVid = this
                    if (getVid.response.isSuccess()){
                        try {
                            // Vids are assigned by position only when both lists have the same
                            // length; otherwise they are left unchanged.
                            if (uidList.size == getVid.response.vidList.size) {
                                for (i in getVid.response.vidList.indices) {
                                    profileHives[i].vid =
                                        getVid.response.vidList[i] as String
                                }
                            }
                            HiveUserCache.addProfiles(profileHives)
                            // On success the incoming paramResultAPI is passed on, not a new
                            // default ResultAPI.
                            listener.onProfile(paramResultAPI, profileHives)
                        } catch (e:Exception){
                            e.printStackTrace()
                            listener?.onProfile(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.SocialHIVEResponseFailGetFriends, ""), profileHives)
                        }
                    } else {
                        listener?.onProfile(ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorGetFriends, ""), null)
                    }
                }
            } catch (e:Throwable){
                e.printStackTrace();
                listener?.onProfile(ResultAPI(ResultAPI.UNKNOWN, ResultAPI.Code.SocialHIVEResponseFailGetFriends, ""), null)
            }
        } else {
            val resultAPI = ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorGetFriends, "")
            listener?.onProfile(resultAPI, null)
        }
    }
}
