/*
 * Process-wide profile cache keyed by uid, plus a vid-to-uid map so that a lookup by vid resolves
 * to the same stored profile.
 */
package com.galvivo.social

import androidx.collection.ArrayMap

import com.galvivo.SocialHive.ProfileHive

object HiveUserCache {
    private val uidToProfile: MutableMap<String, ProfileHive> = ArrayMap()
    private val vidToUid: MutableMap<String, String> = ArrayMap()

    fun addProfile(profile: ProfileHive?) {
        // Profiles with a null or blank uid are ignored, and a later profile with the same uid
        // replaces the earlier one; a blank vid still stores the profile but adds no vid lookup.
        var uid = profile?.uid?.takeIf { !it.isBlank() } ?: return
        uidToProfile[uid] = profile
        var vid = profile.vid?.takeIf { !it.isBlank() } ?: return
        vidToUid[vid] = uid
    }

    fun addProfiles(profileList: List<ProfileHive>) {
        for (profile in profileList) {
            addProfile(profile)
        }
    }

    fun getAllUsers(): Array<ProfileHive> {
        return uidToProfile.values.toTypedArray<ProfileHive>()
    }

    fun getProfileByVID(vid: String): ProfileHive? {
        val uid = vidToUid[vid] ?: return null
        return uidToProfile[uid]
    }
}
