/*
 * Builds endpoint URLs for many backend services and can swap a URL for a mirror address. Each
 * nested object implements Server; its server getter finds a companion Kotlin object named after
 * it plus "HexUrl", reads the hex string for the current Configuration.zone, and decodes it. Each
 * endpoint property appends a fixed path to that host on every read, so zone changes apply without
 * caching. Mirror lookup is separate: setMirrorUrl stores a JSON map in Configuration, and
 * getMirrorUrl parses it again on every call to rewrite a URL whose host and path match a key.
 */
package com.prilerex.hiveprotocol

import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.Logger
import java.net.URL
import kotlin.reflect.KProperty1
import kotlin.reflect.full.memberProperties
import org.json.JSONObject

/**
 * 소스코드에 평문 url이 노출되지 않도록 각 서버 주소를 16진수 형태로 관리하고 엔드포인트 url을 제공
 */
internal object UrlManager {

	/**
	 * Overwrites any earlier mapping with the serialized JSON, and getMirrorUrl parses it again.
	 * Keys are expected as host plus path without a scheme, and values as the replacement host and
	 * path.
	 */
	fun setMirrorUrl(mirrorServerDomains: JSONObject) {
		Configuration.mirrorUrl = mirrorServerDomains.toString()
	}

	fun getMirrorUrl(inputUrl: String): String? {
		// Null and blank both mean that no mirror is configured, so callers get null and keep
		// their original URL.
		val mirrorServerDomainsJsonStr: String = Configuration.mirrorUrl ?: return null
		if (mirrorServerDomainsJsonStr.isBlank()) return null

		try {
			// Parsing happens on every call. Malformed JSON or an unparseable inputUrl throws, and
			// the catch below logs a warning and returns null.
			val mirrorServerDomains: JSONObject = JSONObject(mirrorServerDomainsJsonStr)
			val url: URL = URL(inputUrl)
			val urlWithoutProtocol: String = url.host + url.path
			val keys: Iterator<String> = mirrorServerDomains.keys()
			// Keys are compared by exact string equality, so case or a trailing slash must match,
			// and the first equal key returns at once.
			keys.forEach {
				if (it == urlWithoutProtocol) {
					val mirrorUrl: String = "${url.protocol}://${mirrorServerDomains.getString(it)}"
					// The flag is set to true only when a match is found. Nothing in this object
					// sets it back to false.
					Configuration.isMirrorUrlDirect = true

					return mirrorUrl
				}
			}
		} catch (e: Exception) {
			Logger.protocolLog("""
				[UrlManager] getMirrorUrl(inputUrl: $inputUrl) 
				e: ${e.message}
			""".trimIndent(), Logger.LogType.Warning)
		}
		// Reached when no key matched or when an exception was caught.
		return null
	}

	/**
	 * Implementers get a server host from the matching HexUrl object and build their endpoints by
	 * appending paths to it.
	 */
	interface Server {
		/**
		 * Finds the property by name through Kotlin reflection. first throws
		 * NoSuchElementException if no property has that name, and the cast to R is unchecked, so
		 * a type mismatch fails only where the value is used.
		 */
		@Suppress("UNCHECKED_CAST")
		fun <R> getProperty(instance: Any, propertyName: String): R
				= (instance::class.memberProperties.first { it.name == propertyName } as KProperty1<Any, *>).get(instance) as R

		/**
		 * Reads two hex digits at a time and appends the character with that code. For example,
		 * "4142" gives "AB", and an empty string gives "". An odd length makes substring throw,
		 * and a non-hex pair throws NumberFormatException; the server getter catches both.
		 */
		fun hexToStr(hex: String): String {
			var hexStr: String = hex

			val sb = StringBuilder("")
			var index = 0
			while (index < hexStr.length) {
				val hexAt = hexStr.substring(index, index + 2)
				sb.append(hexAt.toInt(16).toChar())
				index += 2
			}
			hexStr = sb.toString()
			return hexStr
		}

		/**
		 * The value is computed again on every access, with no caching, so each endpoint read
		 * repeats the reflection lookup.
		 */
		val server: String
			get() {
				return runCatching {
					// 서버 이름 + "HexUrl" 명칭의 코틀린 object에서 서버 주소를 조회
					val serverObj: Class<*> = Class.forName("com.prilerex.hiveprotocol." + this::class.simpleName + "HexUrl")
					// objectInstance is null when the class is not a Kotlin object declaration.
					// The elvis below then uses "", which decodes to "".
					val instance: Any? = serverObj.kotlin.objectInstance
					val serverUrlHex: String =
						instance?.let {
							// zone(REAL, SANDBOX, TEST, DEV)에 따라 다른 서버 주소를 사용
							val zone: Any? = when (Configuration.zone) {
								// Each zone reads the property of the same lowercase name. A
								// missing property throws inside getProperty, and a null value
								// becomes "".
								Configuration.ZoneType.REAL -> getProperty<Any?>(instance, "real")
								Configuration.ZoneType.SANDBOX -> getProperty<Any?>(instance, "sandbox")
								Configuration.ZoneType.TEST -> getProperty<Any?>(instance, "test")
								Configuration.ZoneType.DEV -> getProperty<Any?>(instance, "dev")
							}
							(zone as String?) ?: ""
						} ?: ""

					// 16진수 형태의 서버 주소를 문자열로 변환
					return@runCatching hexToStr(serverUrlHex)
				}.onFailure {
					// On failure the host is "", so every endpoint falls back to its bare path,
					// for example "/gateway.php".
					Logger.d("Failed UrlManager.Server.getServer()\nThrowable: ${it.message}")
				}.getOrElse { "" }
			}
	}

	/**
	 * Every entry here resolves to the same server plus "/gateway.php". The entries differ only in
	 * name.
	 */
	object ActiveUser : Server {
		val getWhiteListDomainByActiveUser: String get() = server + "/gateway.php"
		val getConfig: String get() = server + "/gateway.php"
		val getNotice: String get() = server + "/gateway.php"
		val getAgreement: String get() = server + "/gateway.php"
		val getDid: String get() = server + "/gateway.php"
		val updateDid: String get() = server + "/gateway.php"

		val download: String get() = server + "/gateway.php"

		val sessionLog: String get() = server + "/gateway.php"

		val agreement: String get() = server + "/gateway.php"

		val referrer: String get() = server + "/gateway.php"
	}

	/**
	 * adultConfirm is the server root with a trailing slash, while adultCheck goes through
	 * "/api/call".
	 */
	object AdultConfirm : Server {
		val adultCheck: String get() = server + "/api/call"
		val adultConfirm: String get() = server + "/"
	}

	/**
	 * Only one endpoint uses this host, and its host is looked up as AnalyticsHexUrl.
	 */
	object Analytics : Server {
		val analyticsLog: String get() = server + "/v1/recv"
	}

	object AuthV4 : Server {
		val getToken: String get() = server + "/token/get-token"
		val getUid: String get() = server + "/token/get-uid"
		val isGamerId: String get() = server + "/player/is-gamerid"
		val signIn: String get() = server + "/auth/signin"
		val signInIdp: String get() = server + "/auth/signinidp"
		val signInPlayer: String get() = server + "/auth/signinplayer"
		val idp: String get() = server + "/idp"
		val viewIdp: String get() = server + "/view/idp"
		val viewSelectIdp: String get() = server + "/view/selectidp"
		val selectIdp: String get() = server + "/auth/selectidp"
		val authIdp: String get() = server + "/auth/idp"
		val authIdpToken: String get() = server + "/auth/idp-token"
		val getIdpUid: String get() = server + "/player/get-idpuid"
		val connect: String get() = server + "/auth/connect"
		val disconnect: String get() = server + "/auth/disconnect"
		val deviceAdd: String get() = server + "/device/add"
		val deviceDelete: String get() = server + "/device/delete"
		val deviceModify: String get() = server + "/device/modify"
		val deviceGet: String get() = server + "/device/get"
		val deviceSetUser: String get() = server + "/device/set-user"
		val deviceGetSeq: String get() = server + "/device/get-seq"
		val deviceDeleteUser: String get() = server + "/device/delete-user"
		val deviceModifyUser: String get() = server + "/device/modify-user"
		val blacklist: String get() = server + "/blacklist"
		val smsSend: String get() = server + "/sms/send"
		val smsVerify: String get() = server + "/sms/verify"
		val getPolicy: String get() = server + "/player/get-policy"
		val talkplusGetToken: String get() = server + "/talkplus/get-token"
		val customAuthSignInIdp: String get() = server + "/customauth/signinidp"
	}

	/**
	 * The paths are the same as AuthV4.authIdp and authIdpToken, but the host comes from
	 * AuthCPHexUrl, so the resulting URLs can differ.
	 */
	object AuthCP : Server {
		val authIdp: String get() = server + "/auth/idp"
		val authIdpToken: String get() = server + "/auth/idp-token"
	}

	/**
	 * ActiveCcu and StandByCcu share the "/ccu2" path but look up separate HexUrl objects.
	 */
	object ActiveCcu : Server {
		val ccu: String get() = server + "/ccu2"
	}

	object StandByCcu : Server {
		val ccu: String get() = server + "/ccu2"
	}

	object CommunityWeb : Server {
		val view: String get() = server + "/login_webview"
	}

	object CustomerCenter : Server {
		val inquiry: String get() = server + "/"
	}

	/**
	 * All four DataStore paths fall under "/users".
	 */
	object DataStore : Server {
		val getUserKey: String get() = server + "/users/get/userkey"
		val getDataKey: String get() = server + "/users/get/datakey"
		val get: String get() = server + "/users/get"
		val insert: String get() = server + "/users/insert"
	}

	object IapV1 : Server {
		val init: String get() = server + "/common/billing/init.c2s"
		val verify: String get() = server + "/common/billing/verify.c2s"
		val check: String get() = server + "/common/billing/check2.c2s"
		val log: String get() = server + "/common/billing/log.c2s"
	}

	/**
	 * All five IapV2 entries produce the same URL; only the property name differs.
	 */
	object IapV2 : Server {
		val purchase: String get() = server + "/api/call"
		val purchaseCheck: String get() = server + "/api/call"
		val market: String get() = server + "/api/call"
		val shop: String get() = server + "/api/call"
		val shopBadge: String get() = server + "/api/call"
	}

	/**
	 * All entries except signature and refundInfo share "/api_v4/call".
	 */
	object IapV4 : Server {
		val product: String get() = server + "/api_v4/call"
		val purchase: String get() = server + "/api_v4/call"
		val market: String get() = server + "/api_v4/call"
		val signature: String get() = server + "/api_v4/signature/vivo"
		val prePurchase: String get() = server + "/api_v4/call"
		val postPurchase: String get() = server + "/api_v4/call"
		val refundInfo: String get() = server + "/api_v4/refund/info"
	}

	object IapV4Verify : Server {
		val verifyRepayment: String get() = server + "/api_v4/verify_repayment"
	}

	/**
	 * Deprecated objects still resolve their host through the same HexUrl lookup as the active
	 * ones.
	 */
	@Deprecated("RealmDatabase")
	object LebiApiV1 : Server {
		val init: String get() = server + "/module/BillRequest2.c2s"
		val buyItem: String get() = server + "/module/BillRequest2.c2s"
		val balance: String get() = server + "/module/BillRequest2.c2s"
	}

	@Deprecated("RealmDatabase")
	object LebiApiV2 : Server {
		val verifyOrder: String get() = server + "/module/api"
		val initialize: String get() = server + "/module/api"
		val restore: String get() = server + "/module/api"
		val purchase: String get() = server + "/module/api"
		val balance: String get() = server + "/module/api"
	}

	@Deprecated("RealmDatabase")
	object LebiWeb : Server {
		val charge: String get() = server + "/cn/login/BillLogin.jsp"
	}

	/**
	 * There is one callback path for each store, all appended to the same looked-up host.
	 */
	object ChinaMarketCallbackUrl : Server {
		val oppo: String get() = server + "/oppo"
		val tencent: String get() = server + "/tencent"
		val vivo: String get() = server + "/vivo"
		val xiaomi: String get() = server + "/xiaomi"
	}

	@Deprecated("RealmHubSDK")
	object LoginCenter : Server {
		val getUid: String get() = server + "/api/getUid"
		val getVid: String get() = server + "/api/getVid"
		val preLogin: String get() = server + "/api/preLogin"
		val login: String get() = server + "/api/login"
		val guestLogin: String get() = server + "/api/guestLogin"
		val update: String get() = server + "/api/update"
		val logout: String get() = server + "/api/logout"
		val select: String get() = server + "/select"
	}

	/**
	 * Membership paths mix "/main", "/server", "/api" and "/login" prefixes under one host.
	 */
	object Membership : Server {
		val login: String get() = server + "/main/login"
		val getGdpr: String get() = server + "/server/policy/get-gdpr"
		val getId: String get() = server + "/api/token/get-id"
		val getSession: String get() = server + "/api/player/get-session"
		val getView: String get() = server + "/login/gdpr/get-view"
	}

	/**
	 * Mercury has its own host lookup, though some of its paths, such as "/api/review" and
	 * "/video/close", also appear in PromotionV2.
	 */
	object Mercury : Server {
		val init: String get() = server + "/init"
		val customBoard: String get() = server + "/custom_board"
		val eventBanner: String get() = server + "/api/eventbanner"
		val review: String get() = server + "/api/review"
		val fullBanner: String get() = server + "/mercury_new/fullbanner"
		val main: String get() = server + "/mercury_new"
		val moreGames: String get() = server + "/api/moregames"
		val badge: String get() = server + "/init/badge"
		val moreGamesLogging: String get() = server + "/logging/moregames"
		val reviewLogging: String get() = server + "/logging/review"
		val videoClose: String get() = server + "/video/close"
		val videoEnd: String get() = server + "/video/end"
		val notice: String get() = server + "/notice"
		val checkUid: String get() = server + "/api/checkUid"
	}

	object Offerwall : Server {
		val web: String get() = server + "/"
		val reward: String get() = server + "/api/reward"
		val init: String get() = server + "/api/init"
	}

	/**
	 * The profile paths are split between a "/v4" prefix and the unversioned "/profile/get-user".
	 */
	object ProfileApi : Server {
		val getPlayer: String get() = server + "/v4/profile/get-player"
		val upload: String get() = server + "/v4/profile/upload"
		val uploadFile: String get() = server + "/v4/profile/upload-file"
		val profileGetUser: String get() = server + "/profile/get-user"
	}

	object ProfileWeb : Server {
		val view: String get() = server + "/v4/view/profile/information"
	}

	/**
	 * PromotionV2 is the largest group here. Every entry still reads the host again on each
	 * access.
	 */
	object PromotionV2 : Server {
		val news: String get() = server + "/news"
		val newsNotice: String get() = server + "/news/notice"
		val newsSpot: String get() = server + "/news/soit"
		val newsBanner: String get() = server + "/news/banner"
		val bannerList: String get() = server + "/api/banner/list"
		val banner: String get() = server + "/api/banner"
		val moreGames: String get() = server + "/api/moregames"
		val moreGamesClick: String get() = server + "/api/moregames/click"
		val review: String get() = server + "/api/review"
		val reviewClick: String get() = server + "/api/review/click"
		val offerwall: String get() = server + "/offerwall"
		val navigation: String get() = server + "/api/dashboard/nav"
		val direct: String get() = server + "/news/direct"
		val videoClose: String get() = server + "/video/close"
		val videoEnd: String get() = server + "/video/end"
		val newsLogOpenBanner: String get() = server + "/news/log_open/banner_image"
		val newsLogClickBanner: String get() = server + "/news/log_click/banner_image"
		val customView: String get() = server + "/custom/view"
		val custemBoard: String get() = server + "/custom/board"
		val init: String get() = server + "/api/init"
		val cpa: String get() = server + "/api/cpa"
		val cpi: String get() = server + "/api/cpi"
		val uaUser: String get() = server + "/ua/user"
		val uaSenderInfo: String get() = server + "/ua/getSenderVid"
		val companion: String get() = server + "/api/get/companion"
	}

	/**
	 * verifyRemoteLogging is the only entry outside the "/provision" prefix.
	 */
	object Provision : Server {
		val getInfo: String get() = server + "/provision/get-info"
		val addSetInfo: String get() = server + "/provision/addset-info"
		val addDownload: String get() = server + "/provision/add-download"
		val getWhitelistDomain: String get() = server + "/provision/get-whitelist-domain"
		val getAgreement: String get() = server + "/provision/get-agreement"
		val getMaintenance: String get() = server + "/provision/get-maintenance"
		val getBlockedCountry: String get() = server + "/provision/get-blocked-country"
		val metadataInitInteraction: String get() = server + "/provision/metadata-init-interaction"
		val integration: String get() = server + "/provision/integration"

		val verifyRemoteLogging: String get() = server + "/configuration/verifyRemoteLogging"
	}

	/**
	 * Deprecated, but still resolved through PushHexUrl like the rest.
	 */
	@Deprecated("PUSHV4")
	object Push : Server {
		val confirm: String get() = server + "/api/confirm.php"
		val tokenUnreg: String get() = server + "/api/token_unreg.php"
		val tokenReg: String get() = server + "/api/token_reg.php"
		val agreeV1Get: String get() = server + "/api/agree/v1/get.php"
		val agreeV1Set: String get() = server + "/api/agree/v1/set.php"
		val sender: String get() = server + "/api/sender.php"
	}

	/**
	 * Every PushV4 path starts with "/push".
	 */
	object PushV4 : Server {
		val tokens: String get() = server + "/push/2/tokens"
		val senderId: String get() = server + "/push/apps/google/senderId"
		val opens: String get() = server + "/push/opens"
		val agreementInfo: String get() = server + "/push/agreement/info"
		val agreement: String get() = server + "/push/agreement"
	}

	/**
	 * undefinedRequest is the server root plus "/". The same pattern appears in SocialOtherApi and
	 * SocialWeb.
	 */
	object SocialApi : Server {
		val guestAuth: String get() = server + "/guest/auth"
		val guestKey: String get() = server + "/guest/key"
		val guestGenereate: String get() = server + "/guest/generate"
		val socialConnect: String get() = server + "/social/connect"
		val userModify: String get() = server + "/user/modify_info"
		val guestLogin: String get() = server + "/guest/login"
		val wallWrite: String get() = server + "/wall/write"
		val userV2: String get() = server + "/v2/user"
		val userMeV2: String get() = server + "/v2/user/me"
		val usersV2: String get() = server + "/v2/users"
		val user: String get() = server + "/user"
		val userMe: String get() = server + "/user/me"
		val users: String get() = server + "/users"
		val userMeNotifications: String get() = server + "/user/me/notifications"
		val deviceUsePGS: String get() = server + "/device/use_pgs"
		val deviceRegistered: String get() = server + "/device/registered"
		val acaLoginPlayGamesService: String get() = server + "/aca_login_play_games_service"
		val acaLoginPlayGamesServiceSet: String get() = server + "/aca_login_play_games_service_set"
		val guestStatusSaveData: String get() = server + "/guest/status_savedata"
		val guest: String get() = server + "/guest/create"
		val undefinedRequest: String get() = server + "/"
	}

	object SocialOtherApi : Server {
		val undefinedRequest: String get() = server + "/"
		val saveDataUpload: String get() = server + "/savedata/upload"
		val saveDataDownload: String get() = server + "/savedata/download"
		val saveDataDelete: String get() = server + "/savedata/delete"
		val uploadImage: String get() = server + "/upload/image_with_json"
	}

	object SocialWeb : Server {
		val undefinedRequest: String get() = server + "/"
		val login: String get() = server + "/auth"
		val logout: String get() = server + "/auth/logout_proc"
		val home: String get() = server + "/home"
		val guestAcquire: String get() = server + "/guest"
		val guestBind: String get() = server + "/guest/bind"
		val inquiry: String get() = server + "/inquiry"
		val game: String get() = server + "/game"
		val profile: String get() = server + "/profile"
		val loginByPGS: String get() = server + "/pgs/signup"
		val editProfilePicture: String get() = server + "/edit/profile/picture"
		val editFacebook: String get() = server + "/edit/facebook"
	}

	/**
	 * Versioned and unversioned friend endpoints sit side by side under "/api", and
	 * friendsReceiveList uses only the "/api/v2" form.
	 */
	object SocialFriendApi : Server {
		val friendsAll: String get() = server + "/api/friends"
		val friendsInGame: String get() = server + "/api/friends/game"
		val friendsOutGame: String get() = server + "/api/friends/other"
		val friendsInfo: String get() = server + "/api/friends/info"
		val friendsRequestList: String get() = server + "/api/friends/request_list"
		val friendsReceiveList: String get() = server + "/api/v2/friends/receive_list"
		val friendsRequest: String get() = server + "/api/friends/request"
		val friendsRejectRequest: String get() = server + "/api/friends/reject_request"
		val messageNotiCount: String get() = server + "/api/message/noticount"
		val messageWrite: String get() = server + "/api/message/write"
		val friendsInvite: String get() = server + "/api/message/get_invitations"
		val addressBookSyncCount: String get() = server + "/api/addressbook/addressbooksynccount"
		val addressBookSync: String get() = server + "/api/addressbook/addressbooksync"
		val friendsAllV2: String get() = server + "/api/v2/friends"
		val friendsInGameV2: String get() = server + "/api/v2/friends/game"
		val friendsOutGameV2: String get() = server + "/api/v2/friends/other"
		val friendsFacebookRequest: String get() = server + "/api/friends/facebook"
	}

	object SocialFriendWeb : Server {
		val message: String get() = server + "/message"
	}

	object Chatbot : Server {
		val chat: String get() = server + "/chat/cs"
	}

	object UserEngagement : Server {
		val consumeCoupon: String get() = server + "/ci/coupon/coupon_use/submit"
	}

	/**
	 * There is a single endpoint under the "/public/api" prefix.
	 */
	object TimeZone : Server {
		val getCountryCodeByIp: String get() = server + "/public/api/getCountryCodeByIp"
	}

	/**
	 * The decoded host is returned with no path, so a failed lookup yields "" rather than a bare
	 * path.
	 */
	object Terms : Server {
		val deviceManagement: String get() = server
	}

	/**
	 * Like Terms, this returns the decoded host alone.
	 */
	object WithHive : Server {
		val customerAsk: String get() = server
	}
}
