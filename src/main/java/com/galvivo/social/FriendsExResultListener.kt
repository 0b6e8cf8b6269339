/*
 * Fills in each friend's vid and profile image, then hands the friends list to a ProfileListener.
 * invoke collects the uids and moves the rest of the work onto a new thread. On that thread,
 * fetchVidsAndProfiles makes a blocking vid request, caches the profiles in HiveUserCache and asks
 * HiveGraph for user details one page at a time. The uid list lines up with profileHives by
 * position for the vid step and is matched by uid in the paging callbacks.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.logincenter.GetVid
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.auth.AuthNetwork

import java.util.ArrayList

internal class FriendsExResultListener(private val listener: SocialHive.ProfileListener) : (ResultAPI, ArrayList<SocialHive.ProfileHive>) -> Unit {

    override fun invoke(paramResultAPI: ResultAPI, profileHives: ArrayList<SocialHive.ProfileHive>) {
        if (paramResultAPI.isSuccess) {
            try {
                val uidList = ArrayList<String>()
                for (profileHive in profileHives) {
                    // A null uid becomes an empty string so that uidList stays index-aligned with
                    // profileHives, which the positional vid assignment depends on.
                    val le = profileHive.uid ?: ""
                    uidList.add(le)
                }
                // fetchVidsAndProfiles uses the blocking request() form, so it runs on its own
                // thread rather than on the caller's.
                val thread = Thread { fetchVidsAndProfiles(uidList, profileHives, this@FriendsExResultListener.listener) }
                thread.start()
            } catch (e: Throwable) {
                e.printStackTrace()
                this@FriendsExResultListener.listener.onProfile(ResultAPI(ResultAPI.UNKNOWN, ResultAPI.Code.SocialHIVEResponseFailGetFriends, ""), null)
            }

        } else {
            val resultAPI = ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorGetFriends, "")
            this@FriendsExResultListener.listener.onProfile(resultAPI, null)
        }
    }

    private fun fetchVidsAndProfiles(uidList: ArrayList<String>, profileHives: ArrayList<SocialHive.ProfileHive>, listener: SocialHive.ProfileListener) {
        val getVid = AuthNetwork.LoginCenter.getVid(uidList).request() as GetVid
        if (getVid.response.isSuccess()) {
            try {
                // Vids are copied by position only when the counts match; otherwise no vid is
                // changed and the profiles are still cached.
                if (uidList.size == getVid.response.vidList.size) {
                    for (i in getVid.response.vidList.indices) {
                        profileHives[i].vid = getVid.response.vidList[i] as String
                    }
                }
                HiveUserCache.addProfiles(profileHives)
            } catch (e: Exception) {
                e.printStackTrace()
                // A bad cast or a cache failure still returns the partly filled list, together
                // with the INVALID_PARAM result.
                listener.onProfile(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.SocialHIVEResponseFailGetFriends, ""), profileHives)
                return
            }

        } else {
            listener.onProfile(ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorGetFriends, ""), null)
            return
        }

        var uidListPages = 1
        // For example, with a page size of 20 and 45 profiles, pages = 1 + 45 / 20 = 3; with 20 or
        // fewer profiles there is one page.
        if (profileHives.size > SocialHiveImpl.profileListPageSize) {
            uidListPages += profileHives.size / SocialHiveImpl.profileListPageSize
        }

        LoggerImpl.i("[SocialHiveImpl] getFriendsEx, uidToVidMap.size : " + profileHives.size)
        LoggerImpl.i("[SocialHiveImpl] getFriendsEx, uidListPages : $uidListPages")

        var pageCnt = 0
        for (i in 0 until uidListPages) {
            LoggerImpl.i("[SocialHiveImpl] getFriendsEx, pageCnt : $pageCnt")

            // pageCnt selects which slice of uidList is sent for this page.
            val targetUidList = SocialHiveImpl.getPagedUidList(uidList.toTypedArray(), pageCnt, SocialHiveImpl.profileListPageSize)
            LoggerImpl.dL("[SocialHiveImpl] getFriendsEx, targetUidList.size : " + targetUidList.size)
            HiveGraph.profileGetUserEx(targetUidList) { i1, data, profileGetUserArrayList ->
                if (i1 == 0) {
                    for (profileGetUser in profileGetUserArrayList) {
                        for (profileHive in profileHives) {
                            // Matching is case-sensitive because ignoreCase is false, and every
                            // profile sharing that uid receives the image.
                            if (profileHive.uid.equals(profileGetUser.userId, false)) {
                                profileHive.picture = profileGetUser.profileImg
                                profileHive.profileImageUrl = profileGetUser.profileImg
                                uidList.remove(profileHive.uid)
                            }
                        }
                    }
                }
            }
            pageCnt += 1
        }

        // Every path through this method that did not report a failure above reaches this
        // call.
        listener.onProfile(ResultAPI(), profileHives)
    }
}
