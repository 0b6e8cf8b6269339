/*
 * Builds the request objects for the auth backend's active-user and login-center calls. Each
 * method reads stored identifiers from Property.INSTANCE and device facts from Android and the
 * configuration objects, then fills one Protocol through setParam. Most methods return the filled
 * Protocol unsent, so the caller decides when to request it; getWhiteListDomainByActiveUser and
 * referrer send at once and report through a callback instead. The device id under AuthKeys.DID
 * and the guest and account credentials are read fresh on every call, so values saved between
 * calls show up in the next request. Every builder wraps its setParam block in a catch that logs
 * or prints the exception, then still returns or sends the protocol in whatever state it reached.
 */
package com.galvivo.auth

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Platform
import com.prilerex.hivecore.StringUtil
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.Protocol
import com.prilerex.hiveprotocol.activeuser.Agreement
import com.prilerex.hiveprotocol.activeuser.Download
import com.prilerex.hiveprotocol.activeuser.GetAgreement
import com.prilerex.hiveprotocol.activeuser.GetNotice
import com.prilerex.hiveprotocol.activeuser.GetWhiteListDomainByActiveUser
import com.prilerex.hiveprotocol.activeuser.Referrer
import com.prilerex.hiveprotocol.activeuser.SessionLog
import com.prilerex.hiveprotocol.activeuser.UpdateDid
import com.prilerex.hiveprotocol.logincenter.GetUid
import com.prilerex.hiveprotocol.logincenter.GetVid
import com.prilerex.hiveprotocol.logincenter.GuestLogin
import com.prilerex.hiveprotocol.logincenter.Login
import com.prilerex.hiveprotocol.logincenter.Logout
import com.prilerex.hiveprotocol.logincenter.PreLogin
import com.prilerex.hiveprotocol.logincenter.Update
import com.galvivo.Auth
import com.galvivo.AuthV4
import com.galvivo.Configuration
import com.galvivo.analytics.AnalyticsReferrerSender
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.social.SocialKeys
import com.galvivo.userengagement.appendQueryParameters
import org.json.JSONArray
import org.json.JSONObject
import java.util.TimeZone

/**
 * Two nested objects group the builders. ActiveUser requests name their endpoint through a KEY_api
 * parameter, while LoginCenter requests set no api parameter and differ only by their Protocol
 * type argument and fields.
 */
object AuthNetwork {
    object ActiveUser {
        /**
         * Each of did, the two agreement scheme strings and the vid is added only when non-blank,
         * so a null or whitespace-only value leaves that key out instead of sending it empty. The
         * vid here comes from AuthImpl.loginedVid, not from the stored guest or account vid that
         * the LoginCenter builders read.
         */
        fun agreement(): Protocol<Agreement> {
            val protocol = Protocol<Agreement>()
            val did = Property.INSTANCE.getValue(AuthKeys.DID)
            val agreementSchemeData = Property.INSTANCE.getValue(AuthKeys.AGREEMENT_SCHEME_DATA)
            val agreementExSchemeData = Property.INSTANCE.getValue(AuthKeys.AGREEMENT_EX_SCHEME_DATA)
            try {
                protocol.setParam(HiveKeys.KEY_api, "agreement")
                protocol.setParam(HiveKeys.KEY_appid, Configuration.appId)
                protocol.setParam(HiveKeys.KEY_appversion, Android.getAppVersion())
                protocol.setParam(HiveKeys.KEY_platform, Platform.platform)
                if (!did.isNullOrBlank()) protocol.setParam(HiveKeys.KEY_did, did)
                protocol.setParam(HiveKeys.KEY_country, Android.getCountry())
                if (!agreementSchemeData.isNullOrBlank()) protocol.setParam(HiveKeys.KEY_agreement, agreementSchemeData)
                if (!agreementExSchemeData.isNullOrBlank()) protocol.setParam(HiveKeys.KEY_agreement_ex, agreementExSchemeData)
                if (!AuthImpl.loginedVid.isNullOrBlank()) protocol.setParam(HiveKeys.KEY_vid, AuthImpl.loginedVid)
            } catch (e: Exception) {
                LoggerImpl.w(Auth.TAG, "[AuthNetwork] agreement Exception: $e")
            }
            return protocol
        }

        /**
         * Unlike agreement, this builder sets did and referrer without a blank check, so they go
         * in even when null or empty. The request also carries the advertising id, the
         * limit-ad-tracking flag, the zone name and a nested versions object.
         */
        fun download(): Protocol<Download> {
            val protocol = Protocol<Download>()
            val did = Property.INSTANCE.getValue(AuthKeys.DID)
            val referrer: String? = AnalyticsReferrerSender.referrer

            // Two separate try blocks fill versions, so a failure while reading the build time
            // does not discard the version entries already put, and a failure in the first block
            // still lets build_time be attempted.
            val versions = JSONObject()
            try {
                versions.put(HiveKeys.KEY_hivev4, "4.16.0.3KS")
                versions.put("core", "1.0.0")
                versions.put(HiveKeys.KEY_interface_version, com.prilerex.hivecore.Configuration.interfaceVersion)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            try {
                versions.put(HiveKeys.KEY_build_time, com.prilerex.hivecore.Configuration.sdkBuildTime)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            try {
                protocol.setParam(HiveKeys.KEY_api, "download")
                protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.getAppId())
                protocol.setParam(HiveKeys.KEY_appversion, Android.getAppVersion())
                protocol.setParam(HiveKeys.KEY_platform, Platform.platform)
                protocol.setParam(HiveKeys.KEY_did, did)
                protocol.setParam(HiveKeys.KEY_mdn, Android.getMobileDeviceNumber())
                protocol.setParam(HiveKeys.KEY_osversion, Android.getOSVersion())
                protocol.setParam(HiveKeys.KEY_device, Android.getDeviceModel())
                protocol.setParam(HiveKeys.KEY_country, Android.getCountry())
                // Rooting is sent as the string "1" or "0", while the emulator flag is passed
                // through in whatever form Android.isEmulator returns it.
                protocol.setParam(HiveKeys.KEY_hacking, if (Android.isRooting()) "1" else "0")
                protocol.setParam(HiveKeys.KEY_emulator, Android.isEmulator())
                protocol.setParam(HiveKeys.KEY_referrer, referrer)
                protocol.setParam(HiveKeys.KEY_versions, versions)
                protocol.setParam(HiveKeys.KEY_advertising_id, Android.getAdvertisingId())
                protocol.setParam(HiveKeys.KEY_is_limit_ad_tracking, Android.isLimitAdTracking())
                protocol.setParam(HiveKeys.KEY_zone, ConfigurationImpl.getZone().name)
            } catch (e: Exception) {
                LoggerImpl.w(Auth.TAG, "[AuthNetwork] download Exception: $e")
            }
            return protocol
        }

        /**
         * Builds the get_agreement request. Unlike agreement, it does not send the stored scheme
         * data; it sends the stored extended agreement state converted to a number instead.
         */
        fun getAgreement(): Protocol<GetAgreement> {
            val protocol = Protocol<GetAgreement>()
            val did = Property.INSTANCE.getValue(AuthKeys.DID)
            val agreementExState = Property.INSTANCE.getValue(AuthKeys.AGREEMENT_EX_STATE)
            // AGREEMENT_EX_STATE is stored as text but sent as an integer. "1" becomes 1, while a
            // missing value, or one that toInt rejects such as "yes" or "1.0", becomes
            // JSONObject.NULL, so a bad number never reaches the request.
            val agreementSms = if (agreementExState != null) {
                try {
                    agreementExState.toInt()
                } catch (e: Exception) {
                    JSONObject.NULL
                }
            } else {
                JSONObject.NULL
            }

            try {
                protocol.setParam(HiveKeys.KEY_api, "get_agreement")
                protocol.setParam(HiveKeys.KEY_appid, Configuration.appId)
                protocol.setParam(HiveKeys.KEY_appversion, Android.getAppVersion())
                protocol.setParam(HiveKeys.KEY_platform, Platform.platform)
                if (!did.isNullOrBlank()) {
                    protocol.setParam(HiveKeys.KEY_did, did)
                }
                protocol.setParam(HiveKeys.KEY_mdn, Android.getMobileDeviceNumber())
                protocol.setParam(HiveKeys.KEY_country, Android.getCountry())
                protocol.setParam(HiveKeys.KEY_agreement_version, 0)
                protocol.setParam(HiveKeys.KEY_agreement_sms, agreementSms)
            } catch (e: Exception) {
                LoggerImpl.w(Auth.TAG, "[AuthNetwork] getAgreement Exception: $e")
            }
            return protocol
        }

        /**
         * Builds the get_notice request. Besides the usual app and device fields, it sends the
         * current time and the device's zone offset, both in seconds.
         */
        fun getNotice(): Protocol<GetNotice> {
            val protocol = Protocol<GetNotice>()
            val did = Property.INSTANCE.getValue(AuthKeys.DID)
            val timestamp = System.currentTimeMillis()
            // The offset is the default zone's current offset from UTC in milliseconds, with
            // daylight saving included. Example: in UTC+9 it is 32,400,000, so a clock of
            // 1,000,000 ms gives timeWithOffset 33,400,000. That is sent as timestamp 33,400 and
            // timezone_offset 32,400. For UTC-3:30 the offset -12,600,000 is sent as -12,600.
            val offset = TimeZone.getDefault().getOffset(System.currentTimeMillis())
            val timeWithOffset = timestamp + offset
            try {
                protocol.setParam(HiveKeys.KEY_api, "get_notice")
                protocol.setParam(HiveKeys.KEY_appid, Configuration.appId)
                protocol.setParam(HiveKeys.KEY_appversion, Android.getAppVersion())
                protocol.setParam(HiveKeys.KEY_platform, Platform.platform)
                if (!did.isNullOrBlank()) {
                    protocol.setParam(HiveKeys.KEY_did, did)
                }
                protocol.setParam(HiveKeys.KEY_mdn, Android.getMobileDeviceNumber())
                protocol.setParam(HiveKeys.KEY_country, Android.getCountry())
                // The timestamp is local wall-clock seconds, not UTC seconds. Subtracting
                // timezone_offset from it gives the UTC seconds back, up to the sub-second part
                // that integer division drops.
                protocol.setParam(HiveKeys.KEY_timestamp, timeWithOffset / 1000)
                protocol.setParam(HiveKeys.KEY_timezone_offset, offset / 1000)
            } catch (e: Exception) {
                LoggerImpl.w(Auth.TAG, "[AuthNetwork] getNotice Exception: $e")
            }
            return protocol
        }

        /**
         * Unlike most builders here, this one sends the request itself and hands callback the
         * response errno and the Protocol. It uses the KEY_app_version and KEY_os constants where
         * the other builders use KEY_appversion and KEY_platform, and it sends a fixed sdk_version
         * string.
         */
        fun getWhiteListDomainByActiveUser(callback: (errno: Int, protocol: GetWhiteListDomainByActiveUser) -> Unit) {
            val protocol = Protocol<GetWhiteListDomainByActiveUser>()
            val timestamp = System.currentTimeMillis()
            val offset = TimeZone.getDefault().getOffset(System.currentTimeMillis())
            val timeWithOffset = timestamp + offset
            val apiLevel = Android.getOSVersionCode()

            try {
                protocol.setParam(HiveKeys.KEY_api, "get_whitelist_domain")
                protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.getAppId())
                protocol.setParam(HiveKeys.KEY_app_version, Android.getAppVersion())
                protocol.setParam(HiveKeys.KEY_os, Platform.platform)
                protocol.setParam(HiveKeys.KEY_sdk_version, "4.16.0.3")
                protocol.setParam(HiveKeys.KEY_os_version, Android.getOSVersion())
                // An API level of 0 is sent as JSON null, so the level 0 itself never goes out.
                // Any other value, such as 33, is sent as an integer.
                protocol.setParam(HiveKeys.KEY_os_api_level, if (apiLevel == 0) JSONObject.NULL else apiLevel)
                protocol.setParam(HiveKeys.KEY_timestamp, timeWithOffset / 1000)
                protocol.setParam(HiveKeys.KEY_timezone_offset, offset / 1000)
            } catch (e: Exception) {
                LoggerImpl.w(AuthV4.TAG, "[AuthNetwork] getWhiteListDomainWithActiveUser Exception: $e")
            }

            // The request runs after the try block whether or not that block threw. The completion
            // block runs with this bound to the protocol, which is why response and this are
            // reachable inside it.
            protocol.request {
                callback(response.errno, this)
            }
        }

        /**
         * Sends the install referrer held by AnalyticsReferrerSender and calls callback whether
         * the response succeeded or failed. The outcome is only logged here, so the caller has to
         * inspect the response itself.
         */
        fun referrer(callback: (protocol: Referrer) -> Unit) {
            val protocol = Protocol<Referrer>()
            val referrer: String? = AnalyticsReferrerSender.referrer
            try {
                protocol.setParam(HiveKeys.KEY_api, "referrer")
                // The app id here is the package name, or "" when none is available, rather than
                // the configured app id that the other builders send.
                protocol.setParam(HiveKeys.KEY_appid, Android.getPackageName() ?: "")
                protocol.setParam(HiveKeys.KEY_appversion, Android.getAppVersion())
                protocol.setParam(HiveKeys.KEY_referrer, referrer)
            } catch (e: Exception) {
                LoggerImpl.w("[AuthNetwork] referrer Exception: $e")
            }

            protocol.request {
                if (response.isSuccess()) {
                    LoggerImpl.d(Auth.TAG, "[AuthNetwork] Send Referrer success")
                } else {
                    LoggerImpl.d(Auth.TAG, "[AuthNetwork] Send Referrer failed")
                }
                callback(this)
            }
        }

        /**
         * Builds the session_log request from the session list saved under SESSION_DATA as JSON
         * array text.
         */
        fun sessionLog(): Protocol<SessionLog> {
            val protocol = Protocol<SessionLog>()
            val did = Property.INSTANCE.getValue(AuthKeys.DID)

            // logList stays null both when nothing is stored and when parsing fails, and the later
            // null check turns both cases into a request without a sessions key. A stored "[]"
            // still parses and is sent as an empty array.
            var logList: JSONArray? = null
            try {
                val sessionData = Property.INSTANCE.getValue(AuthKeys.SESSION_DATA)
                if (sessionData != null) {
                    logList = JSONArray(sessionData)
                }
            } catch (e: Exception) {
                // Malformed session data is left out of the request
            }

            try {
                protocol.setParam(HiveKeys.KEY_api, "session_log")
                protocol.setParam(HiveKeys.KEY_appid, Configuration.appId)
                if (!StringUtil.isEmptyString(did)) {
                    protocol.setParam(HiveKeys.KEY_did, did)
                }
                if (logList != null) {
                    protocol.setParam(HiveKeys.KEY_sessions, logList)
                }
            } catch (e: Exception) {
                LoggerImpl.w(Auth.TAG, "[AuthNetwork] sessionLog Exception: $e")
            }
            return protocol
        }

        /**
         * Builds the update_did request. It sends the stored did unconditionally along with
         * device, ad-tracking, zone and country details, including the Android id, which download
         * does not send.
         */
        fun updateDid(): Protocol<UpdateDid> {
            val protocol = Protocol<UpdateDid>()

            val did = Property.INSTANCE.getValue(AuthKeys.DID)
            try {
                protocol.setParam(HiveKeys.KEY_api, "update_did")
                protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.getAppId())
                protocol.setParam(HiveKeys.KEY_did, did)
                protocol.setParam(HiveKeys.KEY_platform, Platform.platform)
                protocol.setParam(HiveKeys.KEY_mdn, Android.getMobileDeviceNumber())
                protocol.setParam(HiveKeys.KEY_android_id, Android.getAndroidId())
                protocol.setParam(HiveKeys.KEY_osversion, Android.getOSVersion())
                protocol.setParam(HiveKeys.KEY_device, Android.getDeviceModel())
                protocol.setParam(HiveKeys.KEY_hacking, if (Android.isRooting()) "1" else "0")
                protocol.setParam(HiveKeys.KEY_emulator, Android.isEmulator())
                protocol.setParam(HiveKeys.KEY_advertising_id, Android.getAdvertisingId())
                protocol.setParam(HiveKeys.KEY_is_limit_ad_tracking, Android.isLimitAdTracking())
                protocol.setParam(HiveKeys.KEY_zone, ConfigurationImpl.getZone().name)
                protocol.setParam(HiveKeys.KEY_country, Android.getCountry())
                // The API level goes out as a string here, so 0 is sent as "0".
                // getWhiteListDomainByActiveUser sends 0 as JSON null instead.
                protocol.setParam(HiveKeys.KEY_os_api_level, Android.getOSVersionCode().toString())
                protocol.setParam(HiveKeys.KEY_app_version, Android.getAppVersion())
            } catch (e: Exception) {
                LoggerImpl.w(Auth.TAG, "[AuthNetwork] updateDid Exception: $e")
            }

            return protocol
        }
    }

    /**
     * Login-center builders identify the caller with the did plus a vid, vid type and session key.
     * getUid, getVid, login and logout prefer the stored account credentials and fall back to the
     * guest ones, while guestLogin and update read only the guest credentials.
     */
    object LoginCenter {
        /**
         * Sends vidList as a JSON array under vid_list, so an empty list goes out as []. The
         * request is authenticated with the resolved credentials below.
         */
        fun getUid(vidList: ArrayList<String>): Protocol<GetUid> {
            val protocol = Protocol<GetUid>()
            val did = Property.INSTANCE.getValue(AuthKeys.DID)

            var guestVid = Property.INSTANCE.getValue(AuthKeys.GUEST_VID)
            var guestVidType = Property.INSTANCE.getValue(AuthKeys.GUEST_VID_TYPE)
            var guestSession = Property.INSTANCE.getValue(AuthKeys.GUEST_SESSION_KEY)

            val memberVid = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_VID)
            val memberVidType = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_VID_TYPE)
            val memberSession = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_SESSION_KEY)

            // Each of vid, vidType and sessionKey is resolved on its own: the account value if it
            // is not blank, otherwise the guest value if that is not blank, otherwise null.
            // Example: account vid "a1" with a blank account session and guest session "g9" yields
            // vid "a1" with sessionKey "g9".
            var vid = if (memberVid.isNullOrBlank()) guestVid.takeUnless { it.isNullOrBlank() } else memberVid
            var vidType = if (memberVidType.isNullOrBlank()) guestVidType.takeUnless { it.isNullOrBlank() } else memberVidType
            var sessionKey = if (memberSession.isNullOrBlank()) guestSession.takeUnless { it.isNullOrBlank() } else memberSession

            try {
                protocol.setParam(HiveKeys.KEY_appid, Configuration.appId)
                protocol.setParam(HiveKeys.KEY_did, did)
                protocol.setParam(HiveKeys.KEY_platform, "hub")
                // Unlike in login, these three are set without a not-blank check, so a null
                // resolved value is still passed to setParam.
                protocol.setParam(HiveKeys.KEY_vid, vid)
                protocol.setParam(HiveKeys.KEY_vid_type, vidType)
                protocol.setParam(HiveKeys.KEY_sessionkey, sessionKey)
                protocol.setParam(HiveKeys.KEY_vid_list, JSONArray(vidList))
            } catch (e: Exception) {
                LoggerImpl.w(Auth.TAG, "[AuthNetwork] getUid Exception: $e")
            }
            return protocol
        }

        /**
         * Does the reverse of getUid: it sends uidList under uid_list, using the same
         * account-first credential resolution and the same platform value.
         */
        fun getVid(uidList: ArrayList<String>): Protocol<GetVid> {
            val protocol = Protocol<GetVid>()
            val did = Property.INSTANCE.getValue(AuthKeys.DID)

            var guestVid = Property.INSTANCE.getValue(AuthKeys.GUEST_VID)
            var guestVidType = Property.INSTANCE.getValue(AuthKeys.GUEST_VID_TYPE)
            var guestSession = Property.INSTANCE.getValue(AuthKeys.GUEST_SESSION_KEY)

            val memberVid = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_VID)
            val memberVidType = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_VID_TYPE)
            val memberSession = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_SESSION_KEY)

            var vid = if (memberVid.isNullOrBlank()) guestVid.takeUnless { it.isNullOrBlank() } else memberVid
            var vidType = if (memberVidType.isNullOrBlank()) guestVidType.takeUnless { it.isNullOrBlank() } else memberVidType
            var sessionKey = if (memberSession.isNullOrBlank()) guestSession.takeUnless { it.isNullOrBlank() } else memberSession

            try {
                protocol.setParam(HiveKeys.KEY_appid, Configuration.appId)
                protocol.setParam(HiveKeys.KEY_did, did)
                protocol.setParam(HiveKeys.KEY_platform, "hub")
                protocol.setParam(HiveKeys.KEY_vid, vid)
                protocol.setParam(HiveKeys.KEY_vid_type, vidType)
                protocol.setParam(HiveKeys.KEY_sessionkey, sessionKey)
                protocol.setParam(HiveKeys.KEY_uid_list, JSONArray(uidList))
            } catch (e: Exception) {
                LoggerImpl.w(Auth.TAG, "[AuthNetwork] getVid Exception: $e")
            }
            return protocol
        }

        /**
         * Uses only the guest credentials. vid, vid_type and sessionkey are added together, and
         * only when both the guest vid and the session key are non-blank, so with no stored guest
         * session the request carries just the app id, did and country.
         */
        fun guestLogin(): Protocol<GuestLogin> {
            val protocol = Protocol<GuestLogin>()
            val did = Property.INSTANCE.getValue(AuthKeys.DID)

            val vid = Property.INSTANCE.getValue(AuthKeys.GUEST_VID)
            val vidType = Property.INSTANCE.getValue(AuthKeys.GUEST_VID_TYPE)
            val sessionKey = Property.INSTANCE.getValue(AuthKeys.GUEST_SESSION_KEY)
            try {
                protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.getAppId())
                protocol.setParam(HiveKeys.KEY_did, did)

                if (!vid.isNullOrBlank() && !sessionKey.isNullOrBlank()) {
                    protocol.setParam(HiveKeys.KEY_vid, vid)
                    protocol.setParam(HiveKeys.KEY_vid_type, vidType)
                    protocol.setParam(HiveKeys.KEY_sessionkey, sessionKey)
                }
                protocol.setParam(HiveKeys.KEY_country, Android.getCountry())
                // appendQueryParameters runs last, after every field is set. It sits inside the
                // try block, so a failure there is logged like the others.
                protocol.appendQueryParameters(protocol)
            } catch (e: Exception) {
                LoggerImpl.w(Auth.TAG, "[AuthNetwork] guestLogin Exception: $e")
            }
            return protocol
        }

        /**
         * Builds the login request from the stored social uid and its session token, plus the
         * resolved vid credentials when they pass the gate below.
         */
        fun login(): Protocol<Login> {
            val protocol = Protocol<Login>()
            val did = Property.INSTANCE.getValue(AuthKeys.DID)

            var guestVid = Property.INSTANCE.getValue(AuthKeys.GUEST_VID)
            var guestVidType = Property.INSTANCE.getValue(AuthKeys.GUEST_VID_TYPE)
            var guestSession = Property.INSTANCE.getValue(AuthKeys.GUEST_SESSION_KEY)

            val memberVid = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_VID)
            val memberVidType = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_VID_TYPE)
            val memberSession = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_SESSION_KEY)

            var vid = if (memberVid.isNullOrBlank()) guestVid.takeUnless { it.isNullOrBlank() } else memberVid
            var vidType = if (memberVidType.isNullOrBlank()) guestVidType.takeUnless { it.isNullOrBlank() } else memberVidType
            var sessionKey = if (memberSession.isNullOrBlank()) guestSession.takeUnless { it.isNullOrBlank() } else memberSession

            try {
                protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.getAppId())
                protocol.setParam(HiveKeys.KEY_did, did)
                protocol.setParam(HiveKeys.KEY_platform, "hub")
                protocol.setParam(HiveKeys.KEY_uid, Property.INSTANCE.getValue(SocialKeys.UID))
                protocol.setParam(HiveKeys.KEY_token, Property.INSTANCE.getValue(SocialKeys.UID_SESSION_TOKEN))
                // The gate checks vid and sessionKey but not vidType, so vid_type is set to
                // whatever vidType resolved to, possibly null. Example: account vid "a1", guest
                // session "g9" and no stored types pass the gate with vidType null.
                if (!vid.isNullOrBlank() && !sessionKey.isNullOrBlank()) {
                    protocol.setParam(HiveKeys.KEY_vid, vid)
                    protocol.setParam(HiveKeys.KEY_vid_type, vidType)
                    protocol.setParam(HiveKeys.KEY_sessionkey, sessionKey)
                }

                protocol.appendQueryParameters(protocol)
            } catch (e: Exception) {
                LoggerImpl.w(Auth.TAG, "[AuthNetwork] login Exception: $e")
            }
            return protocol
        }

        /**
         * Builds the logout request from the resolved credentials without any blank check. A
         * failure is printed with printStackTrace rather than sent through LoggerImpl.
         */
        fun logout(): Protocol<Logout> {
            val protocol = Protocol<Logout>()
            val did = Property.INSTANCE.getValue(AuthKeys.DID)

            var guestVid = Property.INSTANCE.getValue(AuthKeys.GUEST_VID)
            var guestVidType = Property.INSTANCE.getValue(AuthKeys.GUEST_VID_TYPE)
            var guestSession = Property.INSTANCE.getValue(AuthKeys.GUEST_SESSION_KEY)

            val memberVid = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_VID)
            val memberVidType = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_VID_TYPE)
            val memberSession = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_SESSION_KEY)

            var vid = if (memberVid.isNullOrBlank()) guestVid.takeUnless { it.isNullOrBlank() } else memberVid
            var vidType = if (memberVidType.isNullOrBlank()) guestVidType.takeUnless { it.isNullOrBlank() } else memberVidType
            var sessionKey = if (memberSession.isNullOrBlank()) guestSession.takeUnless { it.isNullOrBlank() } else memberSession

            try {
                protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.getAppId())
                protocol.setParam(HiveKeys.KEY_did, did)
                protocol.setParam(HiveKeys.KEY_vid, vid)
                protocol.setParam(HiveKeys.KEY_vid_type, vidType)
                protocol.setParam(HiveKeys.KEY_sessionkey, sessionKey)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return protocol
        }

        /**
         * Sends only the app id and, when it is not blank, the did.
         */
        fun preLogin(): Protocol<PreLogin> {
            val protocol = Protocol<PreLogin>()
            val did = Property.INSTANCE.getValue(AuthKeys.DID)
            try {
                protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.getAppId())
                if (!did.isNullOrBlank()) {
                    protocol.setParam(HiveKeys.KEY_did, did)
                }
            } catch (e: Exception) {
                LoggerImpl.w(Auth.TAG, "[AuthNetwork] preLogin Exception: $e")
            }
            return protocol
        }

        /**
         * Passes updateVid under update_vid. The request is authenticated with the stored guest
         * vid, type and session key rather than the account ones, plus the social uid and token as
         * in login. The guest values are set even when null or blank.
         */
        fun update(updateVid: String): Protocol<Update> {
            val protocol = Protocol<Update>()
            val did = Property.INSTANCE.getValue(AuthKeys.DID)

            val vid = Property.INSTANCE.getValue(AuthKeys.GUEST_VID)
            val vidType = Property.INSTANCE.getValue(AuthKeys.GUEST_VID_TYPE)
            val sessionKey = Property.INSTANCE.getValue(AuthKeys.GUEST_SESSION_KEY)
            try {
                protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.getAppId())
                protocol.setParam(HiveKeys.KEY_did, did)
                protocol.setParam(HiveKeys.KEY_vid, vid)
                protocol.setParam(HiveKeys.KEY_vid_type, vidType)
                protocol.setParam(HiveKeys.KEY_sessionkey, sessionKey)
                protocol.setParam(HiveKeys.KEY_platform, "hub")
                protocol.setParam(HiveKeys.KEY_uid, Property.INSTANCE.getValue(SocialKeys.UID))
                protocol.setParam(HiveKeys.KEY_token, Property.INSTANCE.getValue(SocialKeys.UID_SESSION_TOKEN))
                protocol.setParam(HiveKeys.KEY_update_vid, updateVid)
            } catch (e: Exception) {
                LoggerImpl.w(Auth.TAG, "[AuthNetwork] update Exception: $e")
            }
            return protocol
        }
    }
}
