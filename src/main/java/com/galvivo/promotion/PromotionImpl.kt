/*
 * Routes promotion and user-engagement requests for the app: it queues deep-link events, sends
 * each interwork path to an auth, social, promotion, coupon or purchase handler, and opens
 * promotion screens (news and notice, custom contents, offerwall, exit, review, video) after a
 * network init call. Events enter through processURI or processInterworkScheme, wait in
 * userEngagementEvents, and are drained one at a time by handleEvents. handleEvents only runs
 * while isLoggedIn and isReadyToProcess are both true, so setLoggedIn and setEngagementReady must
 * come before anything is processed. The screen openers share the mShowing flags and
 * mPromotionDialog. Each checks its flag inside the network callback, sets it just before
 * launching, and reports a duplicate call as PromotionAlreadyShowing.
 */
package com.galvivo.promotion

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Base64
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.put
import com.prilerex.hivecore.putCheck
import com.prilerex.hivecore.startActivityCatching
import com.prilerex.hivecore.startActivityForResultCatching
import com.prilerex.hiveprotocol.promotionv2.Init
import com.prilerex.hiveprotocol.promotionv2.MoreGames
import com.prilerex.hiveprotocol.promotionv2.Review
import com.google.android.play.core.review.ReviewInfo
import com.galvivo.Auth
import com.galvivo.HiveActivity
import com.galvivo.IAPV4
import com.galvivo.Promotion
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.auth.AuthImpl
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.promotion.PromotionNetwork.putPromotionBasePostData
import com.galvivo.social.SocialHiveImpl
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.Scheme
import com.galvivo.ui.Util
import com.galvivo.ui.promotion.PromotionView
import com.galvivo.ui.promotion.customreview.CustomReview
import com.galvivo.ui.promotion.customreview.PromotionCustomReview
import com.galvivo.ui.promotion.news.BannerList
import com.galvivo.ui.promotion.news.Navigation
import com.galvivo.ui.promotion.news.NewsV2Activity
import com.galvivo.userengagement.UserEngagementCoupon
import com.galvivo.userengagement.UserEngagementEvent
import java.net.URLDecoder
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object PromotionImpl {
	/**
	 * Request code used when the video activity is started for a result, and used again in
	 * onActivityResult to tell that result apart from other activity results.
	 */
	val YOUTUBE_VIDEO_PLAY_REQUEST = 41116

	/**
	 * Login flag set only by setLoggedIn. It gates event draining, enabling readiness, the
	 * acquisition request and the social interwork handlers.
	 */
	private var isLoggedIn = false
	/**
	 * Receives BEGIN/FINISH notices for each batch of events and START/END notices for each
	 * handled event. While it is null, every notice is silently dropped, and setEngagementReady
	 * refuses to enable.
	 */
	var engagementListener: Promotion.EngagementListener? = null
	/**
	 * True from the BEGIN notice until the matching FINISH notice. This keeps a batch of queued
	 * events wrapped in one BEGIN and one FINISH, even though handleEvents is entered many times.
	 */
	private var isRuningHandleEvent = false
	/**
	 * Pending engagement events. handleEvents always removes the head. processURI puts
	 * interwork-style schemes at the head and appends all other schemes.
	 */
	private val userEngagementEvents = ArrayList<UserEngagementEvent>()
	/**
	 * Cleared by disabling engagement and by an IAP purchase that lacks a marketpid. While false,
	 * handleEvents stops draining and processInterworkScheme drops incoming schemes without
	 * queuing them.
	 */
	internal var isReadyToProcess = false


	/**
	 * The PROMOTIONSHOW branch calls needDialogClosed on this listener before it opens a new
	 * custom view. The DIRECT-dialog path of showCustomContents replaces the listener.
	 */
	var mPromotionDialogListener: PromotionDialog.DialogListener? = null
	var mPromotionDialogOfferwallListener: PromotionDialog.DialogListener? = null
	/**
	 * Dialog built by the DIRECT path of showCustomContents. Native scheme hosts, video playback
	 * notices and configuration changes all act on whatever dialog is stored here.
	 */
	internal var mPromotionDialog: PromotionDialog? = null
	/**
	 * Shared by showPromotion and showCustomContents. The flag is set just before a UI is
	 * launched, and any later call that reaches its network callback while the flag is true is
	 * answered with PromotionAlreadyShowing.
	 */
	internal var mShowing = false
	/**
	 * Duplicate guard used only by showOfferwall. It is set before the offerwall lifecycle is
	 * launched.
	 */
	internal var mShowingOfferwall = false
	/**
	 * Duplicate guard used only by showExit.
	 */
	internal var mShowingExit = false
	/**
	 * Duplicate guard shared by the legacy review and the custom review. The custom path resets it
	 * at once when the response has no custom review data.
	 */
	internal var mShowingReview = false


	/**
	 * Groups the interwork paths by the module that serves them. handleInterwork switches on this
	 * value to pick a handler. GAME has no API entry, so it never dispatches anything.
	 */
	enum class InterworkTarget(val value: String) {
		AUTH("/auth"),
		SOCIAL("/social"),
		PROMOTION("/promotion"),
		USERENGAGEMENT("/userengagement"),
		GAME("/game"),
		IAP("/iap"),
	}

	/**
	 * Maps each interwork URI path to its target. SOCIALINQUIRY and SOCIALINQUERY are two
	 * spellings that reach the same handler branch.
	 */
	enum class InterworkApi(val value: String, val interworkTarget: InterworkTarget) {
		AUTHLOGIN("/authlogin", InterworkTarget.AUTH),
		SOCIALINQUIRY("/socialinquiry", InterworkTarget.SOCIAL),
		SOCIALINQUERY("/socialinquery", InterworkTarget.SOCIAL),
		SOCIALMYINQUIRY("/socialmyinquiry", InterworkTarget.SOCIAL),
		SOCIALPROFILE("/socialprofile", InterworkTarget.SOCIAL),
		PROMOTIONSHOW("/promotionshow", InterworkTarget.PROMOTION),
		OFFERWALLSHOW("/offerwallshow", InterworkTarget.PROMOTION),
		PROMOTIONOFFERWALL("/promotionofferwall", InterworkTarget.PROMOTION),
		PROMOTIONCOUPON("/promotioncoupon", InterworkTarget.USERENGAGEMENT),
		IAPUPDATED("/iapupdated", InterworkTarget.IAP),
		IAPPURCHASE("/iappurchase", InterworkTarget.IAP),
		IAPPROMOTE("/iappromote", InterworkTarget.IAP),
		PROMOTIONCOMPANION("/promotion/companion", InterworkTarget.PROMOTION);

		companion object {
			/**
			 * A single map keyed both by path string and by target enum, which is why its key type
			 * is Any. When several APIs share a target, the last one declared wins the target key.
			 * So SOCIAL resolves to SOCIALPROFILE, PROMOTION to PROMOTIONCOMPANION, IAP to
			 * IAPPROMOTE, and GAME to nothing.
			 */
			private val map = HashMap<Any, InterworkApi>()

			init {
				for (api in InterworkApi.values()) {
					map[api.value] = api
					map[api.interworkTarget] = api
				}
			}

			fun getInterworkApi(target: InterworkTarget): InterworkApi? {
				return map[target]
			}

			/**
			 * First strips every slash and puts back one leading slash, then falls back to the raw
			 * key. So "//authlogin" finds AUTHLOGIN through the stripped form.
			 * "/promotion/companion" becomes "/promotioncompanion", misses, and is then found
			 * through the raw key. A key with no leading slash, such as "authlogin", always
			 * misses, because every stored path starts with "/".
			 */
			fun getInterworkApi(key: String): InterworkApi? {
				if (key.startsWith("/")) {
					val stripped = key.replace("/".toRegex(), "")
					val found = map["/$stripped"]
					if (found != null) return found
				}
				return map[key]
			}
		}
	}

	/* Engagement API */
	fun setLoggedIn(bLoggedIn: Boolean) {
		// On login, any queued events are offered to handleEvents first. That call does nothing
		// unless readiness was already on. Standalone mode then installs a listener that only logs
		// and enables readiness, and enabling drains the queue again. On logout the flag is
		// cleared and readiness is turned off.
		isLoggedIn = bLoggedIn

		var bReadyToProcess = false
		if (bLoggedIn) {
			handleEvents()
			// Outside standalone mode the method returns here without touching isReadyToProcess or
			// the listener. Enabling is then left to an explicit setEngagementReady call.
			if (!HiveLifecycle.isStandAlone()) return
			// Overwrites any listener registered earlier. From here on, engagement notices are
			// only written to the log.
			engagementListener = object : Promotion.EngagementListener {
				override fun onEngagement(
					result: ResultAPI,
					engagementEventType: Promotion.EngagementEventType,
					engagementEventState: Promotion.EngagementEventState,
					param: JSONObject?
				) {
					LoggerImpl.dL(Promotion.TAG, "[onEngagement]")
					LoggerImpl.dL(
						Promotion.TAG,
						"ResultAPI : $result \nEngagementEventType : $engagementEventType \nEngagementEventState : $engagementEventState \nparam : $param"
					)

				}
			}
			bReadyToProcess = true
		}
		setEngagementReady(bReadyToProcess)
	}

	/**
	 * Enabling needs a login and a listener, in that order. Enabling when already ready returns
	 * UserEngagementAlreadySetReady without draining again. Disabling always succeeds and only
	 * clears the flag; no FINISH notice is sent here.
	 */
	fun setEngagementReady(bEnabled: Boolean): ResultAPI {
		if(bEnabled) {
			LoggerImpl.w(Promotion.TAG, "Try to enable")

			if(isReadyToProcess == true) {
				LoggerImpl.w(Promotion.TAG, "Already set enabled")
				return ResultAPI(ResultAPI.Code.UserEngagementAlreadySetReady, "Already set enabled")
			}

			if(isLoggedIn == true) {
				LoggerImpl.d(Promotion.TAG, "Logged in OK.")
				// Runs before the listener check. The companion request can therefore be sent even
				// when the result turns out to be UserEngagementListenerNotRegistered.
				setAcquisitionAchieved()

				if (engagementListener == null) {
					LoggerImpl.d(Promotion.TAG, "listener NOT registered")
					return ResultAPI(ResultAPI.Code.UserEngagementListenerNotRegistered, "listener NOT registered")
				} else {
					LoggerImpl.d(Promotion.TAG, "listener registered OK")
				}

				// The flag must be set before handleEvents, which returns at once while it is
				// false.
				isReadyToProcess = true
				handleEvents()
				LoggerImpl.w(Promotion.TAG, "set true")
				return ResultAPI(ResultAPI.Code.Success, "set true")

			} else {
				LoggerImpl.w(Promotion.TAG, "NOT logged in.")
				return ResultAPI(ResultAPI.Code.UserEngagementNotLogined, "NOT logged in")
			}
		} else {
			LoggerImpl.w(Promotion.TAG, "Try to disable")

			// No notice is sent here. The next handleEvents call takes its not-ready branch and
			// sends FINISH if a batch was open.
			isReadyToProcess = false

			LoggerImpl.w(Promotion.TAG, "set false")
			return ResultAPI(ResultAPI.Code.Success, "set false")
		}

	}

	/**
	 * Takes one event per call and then calls itself for the next one. When a hive interwork
	 * handler accepts an event, the chain stops, and it resumes only when something calls
	 * handleEvents again. IAPUPDATED, IAPPROMOTE and the news offerwall branch do so directly. The
	 * BEGIN notice goes out before the first event of a batch, and the FINISH notice goes out once
	 * the queue is found empty.
	 */
	internal fun handleEvents() {
		if (isReadyToProcess && isLoggedIn) {
			// An empty queue with no open batch returns silently, so repeated calls do not send
			// extra FINISH notices.
			if (userEngagementEvents.isEmpty()) {
				if(isRuningHandleEvent == false)
					return

				engagementListener?.onEngagement(
					ResultAPI(),
					Promotion.EngagementEventType.EVENT_TYPE,
					Promotion.EngagementEventState.FINISH,
					null
				)
				isRuningHandleEvent = false
				return
			} else {
				// Only the first event of a batch triggers BEGIN. Later events in the same drain
				// skip it because the flag is already set.
				if (!isRuningHandleEvent) {
					engagementListener?.onEngagement(
						ResultAPI(),
						Promotion.EngagementEventType.EVENT_TYPE,
						Promotion.EngagementEventState.BEGIN,
						null
					)
					isRuningHandleEvent = true
				}
			}

			LoggerImpl.w(Promotion.TAG, "[UserEngagementImpl::handleEvents]")
			// The event is removed before it is handled, so an event whose handler throws is not
			// retried on the next drain.
			val event = userEngagementEvents.get(0)
			userEngagementEvents.removeAt(0)
			LoggerImpl.w(Promotion.TAG, "[UserEngagementImpl::handleEvents] Event : ${event.toJson()}")

			// Hive-host events carry an interwork path such as "/authlogin". Their query map,
			// their parameter string and their scheme go to handleInterwork, with null strings
			// replaced by "".
			if (event.host == "hive") {
				val path       = event.path
				val queries = event.getHashMapQuery()
				val paramString = event.toEventsString()
				val scheme     = event.scheme

				// A path that matches nothing, or a handler that declines the event, falls through
				// to the recursive call below, so the drain goes on with the next event.
				if (path != null && handleInterwork(path, queries, paramString ?: "", scheme ?: "") == true) {
					// event/callback registered.
					return
				}


			} else if (event.host == "game") {
				// Game-host events are not interpreted. Path, host, scheme and query are packed
				// into one JSON object and sent to the listener as START and then END at once. The
				// api and path fields hold the same value.
				val api    = event.path
				val host   = event.host
				val scheme = event.scheme
				val path   = event.path
				val param = event.query

				val data = JSONObject()
				data.put(HiveKeys.KEY_api, api)
				data.put("host", host)
				data.put("scheme", scheme)
				data.put("path", path)
				data.putCheck("param", param)

				engagementListener?.onEngagement(
					ResultAPI(),
					Promotion.EngagementEventType.EVENT,
					Promotion.EngagementEventState.START,
					data
				)
				engagementListener?.onEngagement(
					ResultAPI(),
					Promotion.EngagementEventType.EVENT,
					Promotion.EngagementEventState.END,
					data
				)

			} else {
				// An event with any other host is logged and dropped, and draining goes on.
				LoggerImpl.w(Promotion.TAG, "[UserEngagementImpl::handleEvents] Unknown host..")
			}

			// continue to handle event
			handleEvents()
		} else if (!isReadyToProcess && isLoggedIn){
			// This branch runs when the user is logged in but readiness was turned off. It closes
			// a batch left open with FINISH, or does nothing when no batch is open.
			if(isRuningHandleEvent == false)
				return

			engagementListener?.onEngagement(
				ResultAPI(),
				Promotion.EngagementEventType.EVENT_TYPE,
				Promotion.EngagementEventState.FINISH,
				null
			)

			isRuningHandleEvent = false
		}

	}

	/**
	 * Sends a START notice with no payload and a default result.
	 */
	private fun onEngagementStart(engagementEventType: Promotion.EngagementEventType){
		engagementListener?.onEngagement(
			ResultAPI(),
			engagementEventType,
			Promotion.EngagementEventState.START,
			null
		)
	}

	/**
	 * Sends a START notice with the given parameters as payload.
	 */
	private fun onEngagementStart(engagementEventType: Promotion.EngagementEventType, param: JSONObject) {
		engagementListener?.onEngagement(
			ResultAPI(),
			engagementEventType,
			Promotion.EngagementEventState.START,
			param
		)
	}

	/**
	 * Sends an END notice. The caller supplies the outcome, which may be a failure result, along
	 * with an optional payload.
	 */
	internal fun onEngagementEnd(result: ResultAPI, engagementEventType: Promotion.EngagementEventType, resultJsonObject: JSONObject?) {
		engagementListener?.onEngagement(
			result,
			engagementEventType,
			Promotion.EngagementEventState.END,
			resultJsonObject
		)
	}

	/**
	 * Reads through to PromotionNetwork on every access. The same string is sent as the purchase
	 * order id for IAPPURCHASE, and showPromotion parses it as JSON to find completed pids.
	 */
	@JvmStatic
	val additionalInfo: String
		get() = PromotionNetwork.getAdditionalInfo()

	fun setAdditionalInfo(additionalInfo: String) {
		PromotionNetwork.setAdditionalInfo(additionalInfo)
	}

	/* Interwork */
	private fun handleInterwork(api: String, paramData: HashMap<String,String?>, paramString: String, scheme: String): Boolean {
		// Resolves the path through InterworkApi.getInterworkApi(String) and hands the request to
		// the handler for its target. The result is true only when that handler accepts the
		// request. An unknown path or the GAME target yields false.
		var isInterworkHit = false

		val interworkApi = InterworkApi.getInterworkApi(api)
		if (null != interworkApi) {
			val api = interworkApi
			val param = paramString
			val queries = paramData

			val target = interworkApi.interworkTarget
			when (target) {
				InterworkTarget.AUTH -> isInterworkHit = handleAuth(api, queries, param, scheme)

				InterworkTarget.SOCIAL -> isInterworkHit =  handleSocial(api, queries, param, scheme)

				InterworkTarget.PROMOTION -> isInterworkHit =  handlePromotion(api, queries, param, scheme)

				InterworkTarget.USERENGAGEMENT -> isInterworkHit =  handleUserEngagement(api, queries, param, scheme)

				InterworkTarget.IAP -> isInterworkHit =  handleIAP(api, queries, param, scheme)

				InterworkTarget.GAME -> {
				}
				else -> {
				}
			}
		}
		return isInterworkHit
	}

	/**
	 * Copies the non-empty query values into JSON for the START payload. Only AUTHLOGIN is
	 * handled, and only for vidType "v1" when no logged-in user with a uid exists. On that path it
	 * opens the account login with a listener that keeps the scheme and returns true. Every other
	 * case logs a reason and returns false.
	 */
	private fun handleAuth(apiEnum: InterworkApi, paramData: HashMap<String,String?>, paramString: String, scheme: String): Boolean {
		val account = HiveLifecycle.account

		val parameterJson = JSONObject()
		try {
			for ((key, value) in paramData) {
				if (value != null && value.isNotEmpty()) {
					parameterJson.putCheck(key, value)
				}
			}
			LoggerImpl.d(Promotion.TAG, "[UserEngagementImpl::handleAuth] parameterJson : $parameterJson")
		} catch (e: Exception) {
		}

		var loggingMsg = ""
		when (apiEnum) {
			InterworkApi.AUTHLOGIN -> {
				LoggerImpl.d(Promotion.TAG, "[UserEngagementImpl::handleAuth] AUTHLOGIN")

				if (account.vidType == "v1") {
					// Only guest user is acceptable
					val uid = account.uid
					// A logged-in user with a non-blank uid is refused. Login from a link is
					// allowed only for guests or when the user is logged out.
					if (isLoggedIn && !uid.isNullOrBlank()) {
						loggingMsg = "[UserEngagementImpl::handleAuth] AUTHLOGIN : Only guest user is acceptable."
					} else {
						parameterJson.putCheck("scheme", scheme)
						onEngagementStart(Promotion.EngagementEventType.AUTH_LOGIN_VIEW, parameterJson)
						// The raw query map is kept on UserEngagementEvent before the login screen
						// opens, for later use by other code.
						UserEngagementEvent.setQueryParameters(paramData)

						Auth.login(Auth.LoginType.ACCOUNT, HandleAuthAuthLoginListener(scheme))
						return true
					}
				} else if (account.vidType == "v4") {
					loggingMsg = "[UserEngagementImpl::handleAuth] AUTHLOGIN : Not Supprot On AuthV4"
				} else {
					loggingMsg = "[UserEngagementImpl::handleAuth] AUTHLOGIN : vidType type is unknown : ${account.vidType}"
				}
			}
			else -> {
				loggingMsg = "[UserEngagementImpl::handleAuth] default"
			}
		}

		LoggerImpl.d(Promotion.TAG, loggingMsg)

		return false
	}

	/**
	 * Clears any stored query parameters first, which the other handlers do not do. MYINQUIRY and
	 * PROFILE require a logged-in user with a vid or a uid, and they branch on vidType "v1", "v0"
	 * or "v4". INQUIRY does not check the login flag.
	 */
	private fun handleSocial(apiEnum: InterworkApi, paramData: HashMap<String,String?>, paramString: String, scheme: String): Boolean {
		val account = HiveLifecycle.account
		UserEngagementEvent.clearQueryParameters()
		val parameterJson = JSONObject()
		try {
			for ((key, value) in paramData) {
				if (value != null && value.isNotEmpty()) {
					parameterJson.putCheck(key, value)
				}
			}
			LoggerImpl.d(Promotion.TAG, "[UserEngagementImpl::handleSocial] parameterJson : $parameterJson")
		} catch (e: Exception) { }

		var loggingMsg = ""
		when (apiEnum) {
			InterworkApi.SOCIALMYINQUIRY -> {
				LoggerImpl.i(Promotion.TAG, "[UserEngagementImpl::handleSocial] SOCIALMYINQUIRY")
				// Logged out, or both ids blank, leads to the log-and-return-false path at the end
				// of the method.
				if(!isLoggedIn ||
					(account.vid.isNullOrBlank() && account.uid.isNullOrBlank())) {
					loggingMsg = "[UserEngagementImpl::handleSocial] SOCIALMYINQUIRY : User is not logged in."
				} else {

					// For "v1" the START notice carries the scheme. The dialog opens only when vid
					// is non-null, but true is returned either way, so no END notice comes from
					// here when vid is null.
					if (account.vidType == "v1") {
						parameterJson.putCheck("scheme", scheme)
						onEngagementStart(Promotion.EngagementEventType.SOCIAL_MYINQUIRY_VIEW, parameterJson)

						UserEngagementEvent.setQueryParameters(paramData)

						val vid = account.vid
						if (vid != null) {
							LoggerImpl.i(Promotion.TAG, "[UserEngagementImpl::handleSocial] SOCIALMYINQUIRY : Call SocialHive.showHiveDialog(SocialDialogType.MYINQUIRY)")
							SocialHiveImpl.showHiveDialog(
								SocialHive.HiveDialogType.MYINQUIRY,
								vid,
								null,
								SocialMyInquiryDialogListener()
							)
						}
						return true
					} else if (account.vidType == "v0") {
						if (account.uid != null) {
							LoggerImpl.i(Promotion.TAG, "[UserEngagementImpl::handleSocial] SOCIALMYINQUIRY : Call showHiveDialog(\"myinquiry\", ..")
							SocialHiveImpl.showHiveDialog(
								SocialHive.HiveDialogType.MYINQUIRY.value,
								SocialMyInquiryDialogDataListener()
							)
						}
						return true
					} else if (account.vidType == "v4") {
						onEngagementStart(Promotion.EngagementEventType.SOCIAL_MYINQUIRY_VIEW, parameterJson)

						UserEngagementEvent.setQueryParameters(paramData)

						LoggerImpl.i(Promotion.TAG, "[UserEngagementImpl::handleSocial] SOCIALMYINQUIRY : Call AuthV4.showMyInquiry()")
						AuthV4Impl.showMyInquiry(SocialMyInquiryListener())
						return true
					} else {
						LoggerImpl.d(Promotion.TAG, "[UserEngagementImpl::handleSocial] SOCIALMYINQUIRY : vidType type is unknown : ${account.vidType}")
						return false
					}
				}
			}

			InterworkApi.SOCIALPROFILE -> {
				LoggerImpl.i(Promotion.TAG, "[UserEngagementImpl::handleSocial] SOCIALPROFILE")
				if(!isLoggedIn ||
						(account.vid.isNullOrBlank() && account.uid.isNullOrBlank())) {
					loggingMsg = "[UserEngagementImpl::handleSocial] SOCIALPROFILE : User is not logged in."
				} else {
					if (account.vidType == "v1") {
						parameterJson.putCheck("scheme", scheme)
						onEngagementStart(Promotion.EngagementEventType.SOCIAL_PROFILE_VIEW, parameterJson)

						UserEngagementEvent.setQueryParameters(paramData)

						val vid = account.vid
						if (vid != null) {
							LoggerImpl.i(Promotion.TAG, "[UserEngagementImpl::handleSocial] SOCIALPROFILE : Call SocialHive.showHiveDialog(SocialDialogType.USER)")
							SocialHiveImpl.showHiveDialog(
								SocialHive.HiveDialogType.USER,
								vid,
								null,
								SocialProfileDialogListener()
							)
						}
						return true
					} else if (account.vidType == "v0") {
						if (account.uid != null) {
							LoggerImpl.i(Promotion.TAG, "[UserEngagementImpl::handleSocial] SOCIALPROFILE : Call SocialHive.showHiveDialog(\"user\", ..)")
							SocialHiveImpl.showHiveDialog(
									SocialHive.HiveDialogType.USER.value,
								SocialProfileDialogDataListener()
							)
						}
						return true
					} else if (account.vidType == "v4") {
						onEngagementStart(Promotion.EngagementEventType.SOCIAL_PROFILE_VIEW, parameterJson)

						UserEngagementEvent.setQueryParameters(paramData)

						val vid = account.vid
						if (vid != null) {
							LoggerImpl.i(Promotion.TAG, "[UserEngagementImpl::handleSocial] SOCIALPROFILE : Call AuthV4.showProfile()")
							// A vid that is not a decimal number throws during toLong. runCatching
							// turns that into a log line, and the method still returns true
							// without sending an END notice.
							val call = runCatching {
								AuthV4Impl.showProfile(vid.toLong(), SocialProfileShowListener())
							}

							call.onFailure {
								LoggerImpl.d(Promotion.TAG,  "[UserEngagementImpl::handleSocial] SOCIALPROFILE : Failed call AuthV4.showProfile() \n ${it.message}")
							}
						}
						return true
					} else {
						LoggerImpl.d(Promotion.TAG, "[UserEngagementImpl::handleSocial] SOCIALPROFILE : vidType type is unknown : ${account.vidType}")
						return false
					}
				}
			}

			// The inquiry branch has no isLoggedIn check. For "v1" it needs a non-blank vid,
			// otherwise it returns false. For "v0" it opens the string-typed dialog without a
			// START notice.
			InterworkApi.SOCIALINQUIRY, InterworkApi.SOCIALINQUERY -> {
				LoggerImpl.d(Promotion.TAG, "[UserEngagementImpl::handleSocial] SOCIALINQUERY")

				if (account.vidType == "v1") {
					val vid = account.vid
					if (null != vid && vid.isNotBlank()) {
						parameterJson.putCheck("scheme", scheme)
						onEngagementStart(Promotion.EngagementEventType.SOCIAL_INQUIRY_VIEW, parameterJson)

						UserEngagementEvent.setQueryParameters(paramData)

						SocialHiveImpl.showHiveDialog(
							SocialHive.HiveDialogType.INQUIRY,
							vid,
							null,
							SocialInquiryDialogListener(scheme)
						)
						return true
					}
					return false
				} else if (account.vidType == "v4") {
					onEngagementStart(Promotion.EngagementEventType.SOCIAL_INQUIRY_VIEW, parameterJson)

					UserEngagementEvent.setQueryParameters(paramData)

					AuthV4Impl.showInquiry(SocialInquiryListener())
					return true
				} else if (account.vidType == "v0") {
					SocialHiveImpl.showHiveDialog("inquiry", SocialInquiryDialogDataListener())
					return true
				}
				return false
			}

			else -> {
				// Any other API that reaches the social handler is declined here, logged under the
				// Auth tag.
				LoggerImpl.d(Auth.TAG, "[Auth::handleSocial] default")
				return false
			}
		}

		// Reached only from the logged-out branches of MYINQUIRY and PROFILE. Every other branch
		// returns earlier.
		LoggerImpl.d(Promotion.TAG, loggingMsg)

		return false
	}

	/**
	 * PROMOTIONSHOW opens a custom view for the "type" query value. The offerwall paths show the
	 * offerwall, reusing the news screen's offerwall when it is open. PROMOTIONCOMPANION starts a
	 * companion init call. Each accepted path returns true, and the drain resumes from the
	 * listener that gets the outcome.
	 */
	private fun handlePromotion(api: InterworkApi, paramData: HashMap<String,String?>, paramString: String, scheme: String): Boolean {
		val parameterJson = JSONObject()
		try {
			for ((key, value) in paramData) {
				if (value != null && value.isNotEmpty()) {
					parameterJson.putCheck(key, value)
				}
			}
			LoggerImpl.d(Promotion.TAG, "[UserEngagementImpl::handlePromotion] parameterJson : $parameterJson")
		} catch (e: Exception) { }

		var loggingMsg = ""
		when (api) {
			InterworkApi.PROMOTIONSHOW -> {
				LoggerImpl.d(Promotion.TAG, "[UserEngagementImpl::handlePromotion] PROMOTIONSHOW")

				// The "type" query value becomes the content key for a VIEW custom content shown
				// inside HiveUiActivity. A missing value declines the event before any notice is
				// sent.
				val type = paramData["type"]
				if (null != type) {
					// Close the dialog being displayed.
					mPromotionDialogListener?.needDialogClosed(ResultAPI())
					// The scheme is added to the START payload so the listener can tell which URI
					// scheme triggered the view.
					parameterJson.putCheck("scheme", scheme)
					onEngagementStart(Promotion.EngagementEventType.PROMOTION_VIEW, parameterJson)
					UserEngagementEvent.setQueryParameters(paramData)

					showCustomContents(
						Promotion.PromotionCustomType.VIEW,
						type,
						true,
						HandlePromotionCustomViewListener(scheme)
					)
					return true
				}
				return false
			}
			InterworkApi.PROMOTIONOFFERWALL, InterworkApi.OFFERWALLSHOW -> {
				LoggerImpl.d(Promotion.TAG, "[UserEngagementImpl::handlePromotion] OFFERWALLSHOW")

				// When the news screen is up and can show its own offerwall, the event is treated
				// as done and draining goes on at once. Otherwise the news screen is finished, and
				// the standalone offerwall below is opened instead.
				if (NewsV2Activity.isShow == true) {
					// news offerwall.
					if (NewsV2Activity.instance?.showOfferwall() == true) {
						loggingMsg = "[UserEngagementImpl::handlePromotion] OFFERWALLSHOW - handle news showOfferwall"
						LoggerImpl.d(Promotion.TAG, loggingMsg)
						handleEvents()
						return true
					} else {
						NewsV2Activity.instance?.finish()
					}
				}


				parameterJson.putCheck("scheme", scheme)
				onEngagementStart(Promotion.EngagementEventType.OFFERWALL_VIEW, parameterJson)
				UserEngagementEvent.setQueryParameters(paramData)

				showOfferwall(HandlePromotionOfferwallViewListener(scheme))
				return true
			}
			InterworkApi.PROMOTIONCOMPANION -> {
				// Missing or blank cid and tid become "". The START notice carries the general
				// query JSON. The init callback receives the raw cid, with null turned into "".
				val cid = paramData["cid"]
				val tid = paramData["tid"]

				val companionJson = JSONObject()
				companionJson.putCheck( "cid", when {
					cid.isNullOrBlank().not() -> cid
					else                      -> ""
				} )
				companionJson.putCheck( "tid", when {
					tid.isNullOrBlank().not() -> tid
					else                      -> ""
				} )
				onEngagementStart(Promotion.EngagementEventType.COMPANION, parameterJson)
				// The init call is not forced and has no content key. The companion callback
				// handles its outcome.
				PromotionNetwork.init(
					null,
					Promotion.PromotionWebviewType.COMPANION,
					true,
					null,
					HandlePromotionCompanionCallback(cid ?: "")
				)
				return true
			}
			else -> {
				loggingMsg = "[UserEngagementImpl::handlePromotion] default"
			}


		}

		LoggerImpl.d(Promotion.TAG, loggingMsg)

		return false
	}

	/**
	 * Unlike the other handlers, the START payload is parsed from the raw parameter string. If
	 * parsing fails, the payload stays an empty object.
	 */
	private fun handleIAP(api: InterworkApi, paramData: HashMap<String,String?>, paramString: String, scheme: String): Boolean {
		var parameterJson = JSONObject()
		try {
			parameterJson = JSONObject(paramString)
		} catch (e: Exception) {
			e.printStackTrace()
		}

		when (api) {
			// No module is called here. START and END go out back to back, and END only when a
			// listener exists, then draining goes on at once.
			InterworkApi.IAPUPDATED -> {
				onEngagementStart(Promotion.EngagementEventType.IAP_UPDATED)
				if (engagementListener != null) {
					onEngagementEnd(ResultAPI(), Promotion.EngagementEventType.IAP_UPDATED, null)
				}

				handleEvents()
				return true
			}
			// The additionalInfo string is sent as the order id. A missing marketpid ends the
			// event with INVALID_PARAM, turns readiness off, and drains again. That drain then
			// closes the open batch with FINISH instead of taking more events.
			InterworkApi.IAPPURCHASE -> {
				val marketpid = paramData["marketpid"]
				val cpOrderID = additionalInfo

				onEngagementStart(Promotion.EngagementEventType.IAP_PURCHASE, parameterJson)

				if (null != marketpid) {
					IAPV4.purchase(marketpid, cpOrderID, HandleIapPurchaseListener())
				} else {
					val jsonReceipt = JSONObject()
					try {
						// Putting a null value into an org.json object removes the key rather than
						// storing null, so the END payload is an empty object here.
						jsonReceipt.put("iapV4Receipt", null)
						onEngagementEnd(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.UserEngagementEmptyMarketPid, "marketpid is null"), Promotion.EngagementEventType.IAP_PURCHASE, jsonReceipt)
					} catch (e: JSONException) {
						e.printStackTrace()
					}

					isReadyToProcess = false
					handleEvents()
				}
				return true
			}
			// Only records the marketpid for a promoted purchase. The END result is success, or
			// UserEngagementEmptyMarketPid when the parameter is missing, and draining goes on at
			// once.
			InterworkApi.IAPPROMOTE -> {
				val marketpid = paramData["marketpid"]

				onEngagementStart(Promotion.EngagementEventType.IAP_PROMOTE, parameterJson)

				val resultAPI: ResultAPI = if (null != marketpid) {
					IAPV4.setPromotePurchaseMarketPid(marketpid)
					ResultAPI()
				} else {
					ResultAPI(
						ResultAPI.Code.UserEngagementEmptyMarketPid,
						"marketpid is null"
					)
				}
				onEngagementEnd(resultAPI, Promotion.EngagementEventType.IAP_PROMOTE, null)
				handleEvents()
				return true
			}
			else -> {
				return false
			}
		}
	}

	/**
	 * Only PROMOTIONCOUPON is handled. START is sent before the standalone check. Outside
	 * standalone mode the event then ends with a default result and is declined. A missing
	 * couponid ends with INVALID_PARAM, and a present couponid is consumed asynchronously.
	 */
	private fun handleUserEngagement(api: InterworkApi, paramData: HashMap<String,String?>, paramString: String, scheme: String): Boolean {
		val parameterJson = JSONObject()
		try {
			for ((key, value) in paramData) {
				if (value != null && value.isNotEmpty()) {
					parameterJson.putCheck(key, value)
				}
			}
			LoggerImpl.d(Promotion.TAG, "[UserEngagementImpl::handleUserEngagement] parameterJson : $parameterJson")
		} catch (e: Exception) {
		}

		var loggingMsg = ""
		when (api) {
			InterworkApi.PROMOTIONCOUPON -> {
				LoggerImpl.d(Promotion.TAG, "[UserEngagementImpl::handleUserEngagement] PROMOTIONCOUPON")

				val coupon = paramData["couponid"]
				parameterJson.putCheck("scheme", scheme)
				onEngagementStart(Promotion.EngagementEventType.COUPON, parameterJson)

				if(!HiveLifecycle.isStandAlone()){
					loggingMsg = "Can't consume coupon for C2S user."
					LoggerImpl.d(Promotion.TAG, loggingMsg)
					onEngagementEnd(ResultAPI(), Promotion.EngagementEventType.COUPON, null)
					return false
				}

				if (null != coupon) {
					UserEngagementEvent.setQueryParameters(paramData)
					// The coupon listener keeps the scheme. The event is accepted, so draining
					// waits for that listener.
					consumeCoupon(coupon, CouponListener(scheme))
					return true
				} else {
					onEngagementEnd(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.UserEngagementEmptyCouponId, "couponid is null"), Promotion.EngagementEventType.COUPON, null)
					return false
				}
			}
			else -> {
				loggingMsg = "[UserEngagementImpl::handleUserEngagement] default"
			}
		}

		LoggerImpl.d(Promotion.TAG, loggingMsg)

		return false
	}

	/**
	 * While the news screen is up, only the "windowopen" host is handled, by adding a view to the
	 * news screen. Every other host returns false.
	 */
	private fun handleNewsNativeScheme(scheme: Scheme):Boolean {
		LoggerImpl.i(Promotion.TAG, "Call handleNewsNativeScheme()")
		return when (scheme.host) {
			"windowopen" -> {
				NewsV2Activity.instance?.addView(scheme)
				true
			}
			else -> {
				false
			}
		}
	}

	/**
	 * Validates the URL first. An invalid event shows the engagement error dialog, while a parse
	 * exception is only logged. Then it requires readiness, closes the promotion dialog, and
	 * closes the news screen unless the path asks for an offerwall. Finally it hands the URL to
	 * processURI on the main looper 500 ms later.
	 */
	private fun processInterworkScheme(scheme: Scheme) {
		LoggerImpl.i(Promotion.TAG, "Call processInterworkScheme()")

		// 1. Validate the event
		try {
			val event = UserEngagementEvent(scheme.url)

			LoggerImpl.d(Promotion.TAG, "UserEngagementEvent \n ${event.toJson()}")
			if(event.validationResult != UserEngagementEvent.ValidationResult.OK ) {
				LoggerImpl.d(Promotion.TAG, "UserEngagementEvent is not valid")
				showEngagementErrorDialog()
				return
			}
		}catch (e: Exception) {
			LoggerImpl.d(Promotion.TAG, "UserEngagementEvent is not valid \n error: ${e.message}")
			return
		}


		// Valid schemes that arrive while engagement is not ready are dropped, not queued, so they
		// are lost.
		if(isReadyToProcess == false){
			LoggerImpl.d(Promotion.TAG, "UserEngagement is not ready")
			return
		}

		// 2. Close the promotion dialog
		mPromotionDialog?.clearAndClose()

		// 3. Close news unless an offerwall is requested
		val interworkApi= scheme.path?.let { InterworkApi.getInterworkApi(it) }
		// An offerwall path leaves the news screen open, because the offerwall branch of
		// handlePromotion may reuse the news screen's offerwall. Any other path, or no path at
		// all, finishes the news screen.
		interworkApi?.let {
			when(interworkApi) {
				InterworkApi.OFFERWALLSHOW, InterworkApi.PROMOTIONOFFERWALL -> {
				}
				else -> {
					NewsV2Activity.instance?.finish()
				}
			}
		} ?: run {
			NewsV2Activity.instance?.finish()
		}

		// 4. delay 500ms
		Handler(Looper.getMainLooper()).postDelayed({
			// processURI parses and validates the URL again, then queues it. Interwork schemes go
			// to the front of the queue.
			processURI(scheme.url)
		}, 500)
	}

	/**
	 * Acts on the current promotion dialog according to the scheme host. Every listed host returns
	 * true, even when a required parameter is missing and nothing happens. Only an unknown or null
	 * host, or an exception in offauto, returns false.
	 */
	private fun handlePromotionViewNativeScheme(scheme: Scheme): Boolean {
		LoggerImpl.i(Promotion.TAG, "Call handlePromotionViewNativeScheme()")

		val uri          = Uri.parse(scheme.url)
		val queryString  = uri.query ?: ""

		scheme.host?.let {
			val host = it

			when(host) {
				"close" -> {
					// "close" and "offauto" both call showFirst to leave the current sub-view.
					// "goback" instead passes the host string to showPromotions.
					mPromotionDialog?.showFirst()
					return true
				}

				"goback" -> {
					mPromotionDialog?.showPromotions(scheme.host)
					return true
				}

				"gobrowser" -> {
					// Opens the "url" parameter in an external viewer from the dialog's activity.
					// The parameter close=1 also returns the dialog to its first view. Without a
					// url nothing happens.
					val value = scheme.parameter["url"]

					value?.let { linkUrl ->
						val intent = Intent(Intent.ACTION_VIEW)
						intent.data = Uri.parse(linkUrl)

						mPromotionDialog?.activity?.startActivityCatching(intent)

						val close = scheme.parameter["close"]
						if (close == "1") {
							mPromotionDialog?.showFirst()
						}
					}

					return true
				}

				"fullscreen" -> {
					val value = scheme.parameter["url"]

					value?.let {
						mPromotionDialog?.showUrl(it)
					}

					return true
				}


				"windowopen" -> {
					val params = scheme.parameter

					// Only type=external is acted on. The url is URL-decoded as UTF-8 before use
					// and launched from the most recent HiveActivity, not from the dialog's
					// activity.
					val type   = params["type"] ?: ""
					if (type == "external") {
						val url = params["url"] ?: ""
						val url_decoded = if (url.isBlank()) url else {
							URLDecoder.decode(url, "UTF-8")
						}
						val intent = Intent(Intent.ACTION_VIEW)
						intent.data = Uri.parse(url_decoded)

						HiveActivity.recentActivity.startActivityCatching(intent)
					}
					return true
				}

				"offauto" -> {
					val query = scheme.parameter["type_webview"]
					// Both type_webview and pid are needed. The off-auto setting is stored for
					// that pair and the dialog returns to its first view. A missing parameter
					// returns true with no effect.
					val pid = scheme.parameter["pid"]?.toInt()

					if (!query.isNullOrBlank() && pid != null) {
						LoggerImpl.i(Promotion.TAG, "shouldOverrideUrlLoading : host is [offauto]. query is $query & $pid")
						// save offauto for the type_webview and pid
						try {
							PromotionDialog.memorizeOffAutoParams(query, pid)
							mPromotionDialog?.showFirst()
							return true
						} catch (e: Exception) {
							e.printStackTrace()
							return false
						}
					}
					return true
				}

				"showOfferwall" -> {
					// The dialog goes back to its first view, then the offerwall opens as a
					// separate UI.
					mPromotionDialog?.showFirst()
					showOfferwall(NativeSchemeViewListener())
					return true
				}

				"videoplay" -> {
					// Starts video playback in one of two activities. The "/youtube" path takes
					// its settings from the URI query. Any other path takes them from scheme
					// parameters and accepts only YouTube video links.
					var pid: String?
					val showAfter: String?
					val hideAfter: String?
					var videoId: String?
					val developerId: String?
					val intent: Intent
					val queryParameter: String?
					val autoplay: String?
					val loop: String?
					val enableUserInteraction: String?

					if("/youtube" == scheme.path) {
						// On this path pid defaults to "0", so it is never null. The whole query
						// string is also forwarded as queryParameter.
						intent = Intent(mPromotionDialog?.activity, PromotionWebVideoActivity::class.java)
						pid = uri.getQueryParameter("pid")
						if (pid.isNullOrBlank()) pid = "0"
						showAfter = uri.getQueryParameter("show_time")
						hideAfter = uri.getQueryParameter("remain_time")
						developerId = null
						autoplay = uri.getQueryParameter("autoplay")
						enableUserInteraction = uri.getQueryParameter("enable_user_interaction")
						loop = uri.getQueryParameter("loop")

						// A missing video_id falls back to the first "playlist" value. If
						// getQueryParameters returns nothing, the single playlist parameter is
						// used instead.
						videoId = uri.getQueryParameter("video_id")
						if(null == videoId || videoId.isBlank()) {
							val playlist = uri.getQueryParameters("playlist")
							videoId = if(null != playlist && playlist.size > 0 ) playlist.get(0) else uri.getQueryParameter("playlist")
						}
						queryParameter = queryString
					} else {
						pid = scheme.parameter["pid"]
						showAfter = scheme.parameter["time_to_show_close_btn"]
						hideAfter = scheme.parameter["time_to_remain_close_btn"]
						val videoUrl = scheme.parameter["url"]
						queryParameter = null
						autoplay = null
						loop = null
						enableUserInteraction = null

						// All four parameters are required on this path. A missing one ends the
						// scheme with true and no playback.
						if (pid == null || showAfter == null || hideAfter == null || videoUrl == null) {
							return true
						}

						val u = Uri.parse(videoUrl)
						val scheme = u.scheme
						val host = u.host
						val path = u.path
						// developerId is obtained by Base64-decoding an embedded constant. It is
						// passed to the video activity only as an intent extra.
						val bytes = "QUl6YVN5Q1BxVjBvdGlkYXoyNHEwNEcwMlpyZmh6ZHNDTzFWZW00\n".toByteArray(charset("UTF-8"))
						developerId = String(Base64.decode(bytes, Base64.DEFAULT), charset("UTF-8"))
						intent = Intent(mPromotionDialog?.activity, PromotionVideoActivity::class.java)
						videoId = when {
							("https" != scheme || ("youtube.com" != host && "www.youtube.com" != host && "youtu.be" != host)) -> null
							("/watch" == path) -> {
								var found: String? = null
								val it = u.queryParameterNames.iterator()
								while (it.hasNext()) {
									if ("v" == it.next()) {
										found = u.getQueryParameter("v")
										break
									}
								}
								found
							}
							("youtu.be" != host) -> null
							else -> when {
								(null != path && path.startsWith("/")) -> path.substring(1)
								else -> path
							}
						}
					}

					intent.putExtra("pid", pid)

					if(null == pid)return true

					intent.putExtra("videoId", videoId)
					intent.putExtra("showAfter", showAfter)
					intent.putExtra("hideAfter", hideAfter)
					intent.putExtra("developerId", developerId)
					// Passes the dialog activity's current system UI visibility flags, or 0 when
					// there is no dialog activity.
					intent.putExtra("uiFlags", if(mPromotionDialog?.activity != null) (mPromotionDialog!!.activity.window.decorView.systemUiVisibility) else(0))
					intent.putExtra("queryParameter", queryParameter)
					intent.putExtra("autoplay", autoplay)
					intent.putExtra("loop", loop)
					intent.putExtra("enableUserInteraction", enableUserInteraction)

					// Started for a result with YOUTUBE_VIDEO_PLAY_REQUEST so onActivityResult can
					// log the outcome. The start notice goes out right after the launch request,
					// before any playback is confirmed.
					mPromotionDialog?.activity?.startActivityForResultCatching(intent, YOUTUBE_VIDEO_PLAY_REQUEST)
					mPromotionDialog?.notifyPlaybackStart(
						ResultAPI(
							ResultAPI.SUCCESS,
							ResultAPI.Code.PromotionStartPlayback,
							ResultAPI.Code.PromotionStartPlayback.name
						)
					)

					// The pid and the start time are saved at once. onActivityResult reads the
					// start time back to work out how many seconds the video ran.
					Property.INSTANCE.setValue(PromotionKeys.VIDEO_PROMOTION_PID, pid)
					Property.INSTANCE.setValue(PromotionKeys.VIDEO_PROMOTION_START_AT, System.currentTimeMillis().toString())
					Property.INSTANCE.writeProperties()

					return true
				}

				else -> {
				}
		}
	}

		return false
	}

	/**
	 * Opens the engagement error UI. The orientation extra is 7 for a portrait recent activity and
	 * 6 otherwise.
	 */
	private fun showEngagementErrorDialog() {
		val intent = Intent()
		intent.putExtra("hive_ui_activity_orientation", if (Util.isPortrait(HiveActivity.recentActivity)) 7 else 6)
		HiveUiActivity.launch(HiveActivity.recentActivity, intent, EngagementErrorLifecycle())
	}

	/* Promotion API */
	@JvmStatic
	fun showPromotion(promotionViewType: Promotion.PromotionViewType, isForced: Boolean, menu: String?, listener: Promotion.PromotionViewListener?) {
		// Rejects the call when neither auth module is set up. NOTICE and NEWS open NewsV2Activity
		// from the navigation data already loaded, with no network call. BANNER and BANNERLEGACY
		// run a network init and then launch HiveUiActivity. The funnel log at the end is sent for
		// the banner types and for news or notice launches that reach startActivity, but not when
		// the news or notice branch returns early.
		val TAG = Promotion.TAG
		val callMethod = LoggerImpl.getCallMethodName(2)
		if (AuthImpl.isInitialize() == false && AuthV4Impl.isSetup == false) {
			listener?.onPromotionView(
				ResultAPI(
					ResultAPI.NEED_INITIALIZE,
					ResultAPI.Code.PromotionNotInitialized,
					""
				), Promotion.PromotionViewResultType.CLOSED
			)
			return
		}
		val mType: Promotion.PromotionWebviewType
		val forced: Boolean
		// Both banner types are never forced. NOTICE and NEWS keep the caller's flag and mark
		// their badge target as requested.
		when (promotionViewType) {
			Promotion.PromotionViewType.BANNER -> {
				mType = Promotion.PromotionWebviewType.BANNER_DETAIL
				forced = false
			}
			Promotion.PromotionViewType.NOTICE -> {
				mType = Promotion.PromotionWebviewType.NOTICE
				PromotionBadgeManager.memorizeContentsRequest(Promotion.PromotionBadgeTarget.NOTICE, null)
				forced = isForced
			}
			Promotion.PromotionViewType.NEWS -> {
				mType = Promotion.PromotionWebviewType.NEWS
				PromotionBadgeManager.memorizeContentsRequest(Promotion.PromotionBadgeTarget.NEWS, null)
				forced = isForced
			}
			Promotion.PromotionViewType.BANNERLEGACY -> {
				mType = Promotion.PromotionWebviewType.BANNER
				forced = false
			}
		}
		when (promotionViewType) {
			Promotion.PromotionViewType.NOTICE, Promotion.PromotionViewType.NEWS -> {
				// A null navigation is reported as a network-class invalid-response error. An
				// empty menu list is reported as CANCELED. Either way the listener only gets
				// CLOSED.
				if (NewsV2Activity.navigation == null) {
					LoggerImpl.i(TAG, "Navigation data is not set")
					listener?.onPromotionView(ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.PromotionInvalidResponseData), Promotion.PromotionViewResultType.CLOSED)
					return
				}
				if (NewsV2Activity.navigation?.menuList?.size == 0) {
					LoggerImpl.i(TAG, "Navigation's menu list is empty")
					listener?.onPromotionView(ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.PromotionShowDialogFail), Promotion.PromotionViewResultType.CLOSED)
					return
				}

				// Day key made of the year, the zero-based Calendar month and the day, joined with
				// no separator. For example, month index 0 and day 15 give the year followed by
				// "015". saveForceTime builds the same key, so the two can be compared as strings.
				val date = Calendar.getInstance()[Calendar.YEAR].toString() +
					Calendar.getInstance()[Calendar.MONTH].toString() +
					Calendar.getInstance()[Calendar.DAY_OF_MONTH].toString()
				// When the user ticked the "don't show today" button today and the call is not
				// forced, the screen is skipped and CLOSED is reported with a success result.
				if (!isForced && date == getForceTime(promotionViewType)) {
					LoggerImpl.i(TAG, "News ui is closed. because force button is checked")
					listener?.onPromotionView(ResultAPI(), Promotion.PromotionViewResultType.CLOSED)
					return
				}
				NewsV2Activity.basePostData = JSONObject().putPromotionBasePostData()

				val forceClicked: NewsV2Activity.ForceListener = object : NewsV2Activity.ForceListener {
					override fun onClickedForceButton(key: String) {
						saveForceTime(key)
					}

					override fun getSavedForceTime(key: String): String {
						return getForceTime(promotionViewType)
					}
				}
				NewsV2Activity.setOnForceListener(forceClicked)

				// The listener reference is cleared after the first close, so CLOSED is delivered
				// through this path at most once per launch.
				var showPromotionListener = listener
				val onButtonClickedListener: NewsV2Activity.ButtonClickedListener = object : NewsV2Activity.ButtonClickedListener {
					override fun onClose() {
						if (showPromotionListener != null) {
							showPromotionListener!!.onPromotionView(ResultAPI(), Promotion.PromotionViewResultType.CLOSED)
							showPromotionListener = null
						}
					}

					override fun onBanner(banner: BannerList.Banner) {
						PromotionNetwork.newsLogClickAPI(banner.pid, NewsLogBannerClickAction)
					}
				}
				NewsV2Activity.setOnButtonClickedListener(onButtonClickedListener)

				val menuListener: NewsV2Activity.MenuListener = object : NewsV2Activity.MenuListener {
					override fun setClickedTime(data: JSONObject) {
						// Menu click times are saved as one JSON string and written to disk at
						// once.
						Property.INSTANCE.setValue(PromotionKeys.NEWS_MENU_CLICKED_TIME, data.toString())
						Property.INSTANCE.writeProperties()
					}

					override fun getClickedTime(): JSONObject {
						val jsonObject = Property.INSTANCE.getValue(PromotionKeys.NEWS_MENU_CLICKED_TIME)
						// A missing value gives an empty object. A stored value that is not valid
						// JSON throws from the JSONObject constructor.
						return if (jsonObject == null) JSONObject() else JSONObject(jsonObject)
					}
				}
				NewsV2Activity.setOnMenuListener(menuListener)

				// Completed pids are read from the "complete" array in additionalInfo. For example
				// {"complete":[3,7]} gives [3, 7]. Non-JSON input is caught and leaves the list
				// empty.
				val additionalInfo = PromotionNetwork.getAdditionalInfo()
				val pids = ArrayList<Int>()
				try {
					JSONObject(additionalInfo).optJSONArray("complete")?.let {
						val size = it.length()
						if (size > 0) for (i in 0 until size) {
							pids.add(it.optInt(i))
						}
					}
				} catch (e: java.lang.Exception) {
					e.printStackTrace()
				}
				NewsV2Activity.giftPidList = pids
				NewsV2Activity.schemeEventFunc = PromotionSchemeAction
				val intent = Intent(HiveActivity.recentActivity, NewsV2Activity::class.java)
				val name = if (promotionViewType == Promotion.PromotionViewType.NOTICE) "notice" else "news"
				intent.putExtra("data", NewsV2Activity.Data(forced, name, menu, Util.isPortrait(HiveActivity.recentActivity)))
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
				// OPENED is reported as soon as startActivity returns. CLOSED comes later through
				// the button listener's onClose. A throwing startActivity is reported as
				// RESPONSE_FAIL with CLOSED.
				val result = runCatching {
					HiveActivity.recentActivity.startActivity(intent)
				}
				result.onFailure {
					listener?.onPromotionView(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.PromotionShowDialogFail), Promotion.PromotionViewResultType.CLOSED)
				}
				result.onSuccess {
					listener?.onPromotionView(ResultAPI(), Promotion.PromotionViewResultType.OPENED)
				}
			}
			else -> {
				// The init callback checks in order: transport failure gives NETWORK, a
				// server-reported failure gives RESPONSE_FAIL with the server message, and an
				// already-showing promotion gives IN_PROGRESS. Only then is mShowing set and the
				// lifecycle launched.
				PromotionNetwork.init(
					null,
					mType,
					isForced,
					null
				) { initV2: Init, count: Int, webViewInfoList: ArrayList<PromotionNetwork.WebViewInfo> ->
					if (initV2.response.result.isFailure) {
						LoggerImpl.w(TAG, "[Promotion::showPromotion] request failed")
						LoggerImpl.apiCallbackLog(
							TAG,
							callMethod,
							initV2.response.result.toString()
						)
						if (listener != null) {
							val resultAPI =
								ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.PromotionNetworkError)
							listener.onPromotionView(
								resultAPI,
								Promotion.PromotionViewResultType.CLOSED
							)
						}
						return@init
					}
					if (initV2.response.isFailure()) {
						LoggerImpl.w(TAG, "[Promotion::showPromotion] response failed")
						val resultAPI =
							ResultAPI(
								ResultAPI.RESPONSE_FAIL,
								ResultAPI.Code.PromotionServerResponseError,
								initV2.response.resultMessage
							)
						LoggerImpl.apiCallbackLog(
							TAG,
							callMethod,
							resultAPI.toString()
						)
						listener?.onPromotionView(resultAPI, Promotion.PromotionViewResultType.CLOSED)
						return@init
					}
					LoggerImpl.d(TAG, "[Promotion::showPromotion] response success")
					// The duplicate check runs after the network round trip. Two quick calls
					// therefore both reach the server, and the later response is the one rejected.
					if (mShowing) {
						val msg = "Duplicated Call of : $callMethod"
						val resultAPI =
							ResultAPI(
								ResultAPI.IN_PROGRESS,
								ResultAPI.Code.PromotionAlreadyShowing,
								msg
							)
						listener?.onPromotionView(resultAPI, Promotion.PromotionViewResultType.CLOSED)
						return@init
					}
					mShowing = true
					val intent = Intent()
					if (promotionViewType == Promotion.PromotionViewType.NOTICE || promotionViewType == Promotion.PromotionViewType.NEWS) {
						intent.putExtra("hive_ui_clear_background", true)
					}
					// The orientation comes from the configured orientation, resolved against the
					// recent activity.
					intent.putExtra(
						"hive_ui_activity_orientation",
						ConfigurationImpl.getHiveOrientation()
							.getSystemScreenOrientation(HiveActivity.recentActivity)
					)
					HiveUiActivity.launch(
						HiveActivity.recentActivity,
						intent,
						PromotionActivityLifecycle(
							webViewInfoList,
							forced,
							callMethod,
							mType,
							listener
						)
					)
				}


			}
		}

		AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.PROMOTION_BANNER)
	}

	/**
	 * Converts each network entry by serializing it and parsing the text back into the view's own
	 * type. An entry whose toString is not JSON makes the constructor throw.
	 */
	fun convertWebViewInfoList(webViewInfoList: ArrayList<PromotionNetwork.WebViewInfo>): ArrayList<PromotionView.WebViewInfo> {
		val newList = ArrayList<PromotionView.WebViewInfo>()
		for (webViewInfo in webViewInfoList) {
			val jsonObject = JSONObject(webViewInfo.toString())
			newList.add(PromotionView.WebViewInfo(jsonObject))
		}

		return newList
	}

	/**
	 * Builds the POST body for one promotion view from the base post data and a promotion object.
	 * forced is "on" only for the exact string "on"; any other value gives "off". Stored
	 * engagement query parameters are then appended. If appending returns null, only the base post
	 * data is sent, without the promotion object.
	 */
	fun generatePromotionViewPostData(webViewInfo: PromotionView.WebViewInfo, isForced: String): String {
		val pro =  JSONObject().putPromotionBasePostData().also { json ->
			try {

				val promotion = JSONObject().also { promoMap ->
					promoMap.put("content_key",  webViewInfo.contentKey)
					promoMap.put("pid",        webViewInfo.pid)
					promoMap.put("type_webview", webViewInfo.typeWebView)

					when(isForced) {
						"on"  -> promoMap.put("forced", "on")
						"off" -> promoMap.put("forced", "off")
						else  -> promoMap.put("forced", "off")
					}
				}

				json.put(HiveKeys.KEY_promotion, promotion)
			} catch (e: JSONException) {
				e.printStackTrace()
			}
		}
		return UserEngagementEvent.appendQueryParameters(pro)?.toString() ?: JSONObject().putPromotionBasePostData().toString()
	}

	/**
	 * Builds {"customviewinfo": {...}} for the Mercury view. url and postString come from the
	 * first entry that yields them, while every entry's origin JSON goes into the webview array.
	 * count and the response fields are added under "origin", and the view id is added as a
	 * string. An empty list gives no url and no postString. An exception is logged, and whatever
	 * was built so far is returned.
	 */
	internal fun combineViewInfoForMercury(isForced: Boolean, mercuryViewID: Int, initV2: Init, count: Int, webViewInfoList: ArrayList<PromotionNetwork.WebViewInfo>): JSONObject {
		LoggerImpl.i(Promotion.TAG, "[Promotion::combineViewInfoForMercury]")
		val resultJson = JSONObject()
		val customViewInfo = JSONObject()
		val origin = JSONObject()
		val webviewArray = JSONArray()
		for (webViewInfo in webViewInfoList) {
			try {
				webviewArray.put(webViewInfo.originJson)
				if (!customViewInfo.has("url")) customViewInfo.put("url", webViewInfo.url)
				if (!customViewInfo.has("postString")) {
					val promotion = JSONObject()
					promotion.put(HiveKeys.KEY_content_key, webViewInfo.contentKey)
					promotion.put(HiveKeys.KEY_pid, webViewInfo.pid)
					promotion.put(HiveKeys.KEY_type_webview, webViewInfo.typeWebView)
					// The forced flag becomes the literal "on" or "off" string expected in the
					// POST body.
					promotion.put(HiveKeys.KEY_forced, if (isForced) "on" else "off")
					val pro = JSONObject().putPromotionBasePostData()
					pro.put(HiveKeys.KEY_promotion, promotion)
					customViewInfo.put("postString", pro.toString())
				}
			} catch (e: Exception) {
				LoggerImpl.w(Promotion.TAG, "[Promotion::combineViewInfoForMercury] viewInfoJson exception : $e")
			}
		}
		try {
			origin.put("webview", webviewArray)
			origin.put("count", count)
			origin.put("result_code", initV2.response.resultCode)
			origin.put("result_message", initV2.response.resultMessage)
			origin.put("use_cutout", initV2.response.useCutout)
			customViewInfo.put("origin", origin)
			customViewInfo.put("showtype", mercuryViewID.toString())

			resultJson.put("customviewinfo", customViewInfo)
			LoggerImpl.i(Promotion.TAG, "[Promotion::combineViewInfoForMercury] resultJson : $resultJson")
		} catch (e: Exception) {
			LoggerImpl.w(Promotion.TAG, "[Promotion::combineViewInfoForMercury] resultJson exception : $e")
		}
		return resultJson
	}

	/**
	 * Rejects the call when nothing is initialized or when the content key is blank. VIEW and
	 * BOARD also mark their badge target as requested. After the same three-step failure check as
	 * showPromotion, a non-DIRECT type, or an explicit onHiveUiActivity, launches HiveUiActivity.
	 * DIRECT without that flag builds a PromotionDialog on the main thread instead.
	 */
	@JvmStatic
	fun showCustomContents(promotionCustomType: Promotion.PromotionCustomType, content_key: String?, onHiveUiActivity: Boolean=false, listener: Promotion.PromotionViewListener?) {
		val TAG = Promotion.TAG
		val callMethod = LoggerImpl.getCallMethodName(2)
		if (AuthImpl.isInitialize() == false && AuthV4Impl.isSetup == false) {
			listener?.onPromotionView(
				ResultAPI(
					ResultAPI.NEED_INITIALIZE,
					ResultAPI.Code.PromotionNotInitialized,
					""
				), Promotion.PromotionViewResultType.CLOSED
			)
			return
		}
		if (null == content_key || content_key.isBlank()) {
			LoggerImpl.w(
				TAG,
				"[Promotion::showCustomContents] request failed : content_key is empty"
			)
			listener?.onPromotionView(
				ResultAPI(
					ResultAPI.INVALID_PARAM,
					ResultAPI.Code.PromotionShowDialogFail,
					"content_key is empty"
				), Promotion.PromotionViewResultType.CLOSED
			)
			return
		}
		var mType: Promotion.PromotionWebviewType? = null
		var badgeTarget: Promotion.PromotionBadgeTarget
		when (promotionCustomType) {
			Promotion.PromotionCustomType.VIEW -> {
				mType = Promotion.PromotionWebviewType.CUSTOM_VIEW
				badgeTarget = Promotion.PromotionBadgeTarget.CUSTOMVIEW
				PromotionBadgeManager.memorizeContentsRequest(badgeTarget, content_key)
			}
			Promotion.PromotionCustomType.BOARD -> {
				mType = Promotion.PromotionWebviewType.CUSTOM_BOARD
				badgeTarget = Promotion.PromotionBadgeTarget.CUSTOMBOARD
				PromotionBadgeManager.memorizeContentsRequest(badgeTarget, content_key)
			}
			Promotion.PromotionCustomType.SPOT -> mType = Promotion.PromotionWebviewType.SPOT
			Promotion.PromotionCustomType.DIRECT -> mType = Promotion.PromotionWebviewType.DIRECT
		}
		PromotionNetwork.init(
			content_key,
			mType,
			true,
			null
		) { initV2: Init, count: Int, webViewInfoList: ArrayList<PromotionNetwork.WebViewInfo> ->
			if (initV2.response.result.isFailure) {
				LoggerImpl.w(TAG, "[Promotion::showCustomContents] request failed")
				LoggerImpl.apiCallbackLog(
					TAG,
					callMethod,
					initV2.response.result.toString()
				)
				if (listener != null) {
					val resultAPI =
						ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.PromotionNetworkError)
					listener.onPromotionView(resultAPI, Promotion.PromotionViewResultType.CLOSED)
				}
				return@init
			}
			if (initV2.response.isFailure()) {
				LoggerImpl.w(
					TAG,
					"[Promotion::showCustomContents] response failed"
				)
				val resultAPI = ResultAPI(
					ResultAPI.RESPONSE_FAIL,
					ResultAPI.Code.PromotionServerResponseError,
					initV2.response.resultMessage
				)
				LoggerImpl.apiCallbackLog(
					TAG,
					callMethod,
					resultAPI.toString()
				)
				listener?.onPromotionView(resultAPI, Promotion.PromotionViewResultType.CLOSED)
				return@init
			}
			if (mShowing) {
				LoggerImpl.w(
					TAG,
					"[Promotion::showCustomContents] Already showing"
				)
				val msg = "API Call Duplicated : $callMethod"
				val resultAPI =
					ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.PromotionAlreadyShowing, msg)
				listener?.onPromotionView(resultAPI, Promotion.PromotionViewResultType.CLOSED)
				return@init
			}
			LoggerImpl.i(TAG, "[Promotion::showCustomContents] success")
			mShowing = true
			val modeCustomContentsHiveUi = onHiveUiActivity
			if (modeCustomContentsHiveUi || promotionCustomType != Promotion.PromotionCustomType.DIRECT) {
				val intent = Intent()
				intent.putExtra(
					"hive_ui_activity_orientation",
					if (Util.isPortrait(HiveActivity.recentActivity)) 7 else 6
				)
				// The background is cleared only when the first entry's appearance type is
				// "fullscreen" or "classic". An empty list gives null, so the background is kept.
				if (TextUtils.equals(
						"fullscreen",
						webViewInfoList.getOrNull(0)?.appearance?.type
					) || TextUtils.equals("classic", webViewInfoList.getOrNull(0)?.appearance?.type)
				) {
					intent.putExtra("hive_ui_clear_background", true)
				}
				HiveUiActivity.launch(
					HiveActivity.recentActivity,
					intent,
					CustomContentsLifecycle(
						webViewInfoList,
						callMethod,
						listener
					)
				)
			} else {
				// The listener is stored globally so a later PROMOTIONSHOW interwork event can
				// close this dialog through needDialogClosed.
				val dialogListener = CustomContentsDialogListener(callMethod, listener)
				mPromotionDialogListener = dialogListener
				Android.runOnMainThread {
					val builder = PromotionDialog.Builder(
						HiveActivity.recentActivity,
						convertWebViewInfoList(webViewInfoList),
						dialogListener
					)
					// Off-auto is turned on, scheme URLs go to the shared scheme handler, and POST
					// bodies are built by the shared post-data function.
					builder.setOffAuto(true)
					builder.setSchemeEventFunc(SchemeEventAction)
					builder.setGeneratePostDataFunc(PostDataAction)
					val dialog = builder.build()
					mPromotionDialog = dialog
					dialog.show()
				}
			}
		}
	}

	/**
	 * Fetches the offerwall list without a content key, always forced, with the same request,
	 * response and duplicate checks. Before launching, the first entry's state is saved for
	 * getOfferwallState. The properties are written even when the list is empty, and the
	 * orientation extra is fixed at 4 with a cleared background.
	 */
	@JvmStatic
	fun showOfferwall(listener: Promotion.PromotionViewListener?) {
		val TAG = Promotion.TAG
		val callMethod = LoggerImpl.getCallMethodName(2)
		if (AuthImpl.isInitialize() == false && AuthV4Impl.isSetup == false) {
			listener?.onPromotionView(
				ResultAPI(
					ResultAPI.NEED_INITIALIZE,
					ResultAPI.Code.PromotionNotInitialized,
					""
				), Promotion.PromotionViewResultType.CLOSED
			)
			return
		}
		PromotionNetwork.init(
			null,
			Promotion.PromotionWebviewType.OFFERWALL,
			true,
			null
		) { initV2: Init, count: Int, webViewInfoList: ArrayList<PromotionNetwork.WebViewInfo> ->
			if (initV2.response.result.isFailure) {
				LoggerImpl.w(TAG, "[Promotion::showOfferwall] request failed")
				LoggerImpl.apiCallbackLog(
					TAG,
					callMethod,
					initV2.response.result.toString()
				)
				if (listener != null) {
					val resultAPI =
						ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.PromotionNetworkError)
					listener.onPromotionView(resultAPI, Promotion.PromotionViewResultType.CLOSED)
				}
				return@init
			}
			if (initV2.response.isFailure()) {
				LoggerImpl.w(TAG, "[Promotion::showOfferwall] response failed")
				val resultAPI = ResultAPI(
					ResultAPI.RESPONSE_FAIL,
					ResultAPI.Code.PromotionServerResponseError,
					initV2.response.resultMessage
				)
				LoggerImpl.apiCallbackLog(
					TAG,
					callMethod,
					resultAPI.toString()
				)
				listener?.onPromotionView(resultAPI, Promotion.PromotionViewResultType.CLOSED)
				return@init
			}
			LoggerImpl.i(TAG, "[Promotion::showOfferwall] success")
			if (mShowingOfferwall) {
				val msg = "Duplicated Call of : $callMethod"
				val resultAPI =
					ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.PromotionAlreadyShowing, msg)
				listener?.onPromotionView(resultAPI, Promotion.PromotionViewResultType.CLOSED)
				return@init
			}
			mShowingOfferwall = true
			webViewInfoList.firstOrNull()?.let {
				Property.INSTANCE.setValue(PromotionKeys.OFFERWALL_STATE, it.state.toString())
			}
			Property.INSTANCE.writeProperties()
			val intent = Intent()
			intent.putExtra("hive_ui_clear_background", true)
			intent.putExtra(
				"hive_ui_activity_orientation",
				4
			)
			HiveUiActivity.launch(
				HiveActivity.recentActivity,
				intent,
				OfferwallLifecycle(
					webViewInfoList,
					callMethod,
					listener)
			)
		}
	}

	/**
	 * Reads the state saved by showOfferwall. "1" maps to ENABLED, "0" to DISABLED, and a missing
	 * or other value to UNKNOWN.
	 */
	fun getOfferwallState(): Promotion.OfferwallState {
		val value = Property.INSTANCE.getValue(PromotionKeys.OFFERWALL_STATE) ?: ""
		var state: Promotion.OfferwallState
		when (value) {
			"1" -> state = Promotion.OfferwallState.ENABLED
			"0" -> state = Promotion.OfferwallState.DISABLED
			else -> state = Promotion.OfferwallState.UNKNOWN
		}
		return state
	}

	/**
	 * Has no initialization check. It fetches more-games data, and only a transport failure is
	 * reported, as NETWORK with the response text. A server-side failure still leads to the exit
	 * lifecycle unless an exit UI is already showing.
	 */
	@JvmStatic
	fun showExit(listener: Promotion.PromotionViewListener?) {
		val TAG = Promotion.TAG
		val callMethod = LoggerImpl.getCallMethodName(2)
		PromotionNetwork.moreGames { moreGames: MoreGames ->
			if (moreGames.response.result.isFailure) {
				LoggerImpl.w(TAG, "[Promotion::showExit] request failed")
				val resultAPI =
					ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.PromotionNetworkError, moreGames.toString())
				LoggerImpl.apiCallbackLog(
					TAG,
					callMethod,
					resultAPI.toString()
				)
				listener?.onPromotionView(resultAPI, Promotion.PromotionViewResultType.CLOSED)
				return@moreGames
			}
			LoggerImpl.i(TAG, "[Promotion::showExit] success")
			if (mShowingExit) {
				val msg = "Duplicated Call of : $callMethod"
				val resultAPI =
					ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.PromotionAlreadyShowing, msg)
				listener?.onPromotionView(resultAPI, Promotion.PromotionViewResultType.CLOSED)
				return@moreGames
			}
			mShowingExit = true
			val intent = Intent()
			intent.putExtra(
				"hive_ui_activity_orientation",
				if (Util.isPortrait(HiveActivity.recentActivity)) 7 else 6
			)
			HiveUiActivity.launch(
				HiveActivity.recentActivity,
				intent,
				ExitLifecycle(
					moreGames,
					callMethod,
					listener
				)
			)
		}
	}

	/**
	 * Reports which exit choice the user made; the callback object handles the reply.
	 */
	internal fun logExit(userSelected: String) {
		PromotionNetwork.moreGamesClick(userSelected, LogExitCallback)
	}

	/**
	 * Reports which review choice the user made; the callback object handles the reply.
	 */
	internal fun logReview(userSelected: String) {
		PromotionNetwork.reviewClick(userSelected, LogReviewCallback)
	}

	/**
	 * Logs an interrupted video with its pid, a close type, an error text and the run time in
	 * seconds.
	 */
	private fun logVideoClose(pid: Int, type: String, errorMessage: String, runtime: Int) {
		PromotionNetwork.videoClose(pid, type, errorMessage, runtime, LogVideoCloseCallback)
	}

	/**
	 * Logs a video that played to the end.
	 */
	private fun logVideoEnd(pid: Int) {
		PromotionNetwork.videoEnd(pid, LogVideoEndCallback)
	}

	/**
	 * Builds a coupon request and consumes it at once. The outcome arrives only through the
	 * listener.
	 */
	fun consumeCoupon(couponCode: String, listener: UserEngagementCoupon.CouponListener) {
		UserEngagementCoupon(couponCode, listener).consume()
	}

	/**
	 * Rejects the call when nothing is initialized, then fetches the review settings. A transport
	 * failure is reported as NETWORK. Any other response goes to internalShowReview, which decides
	 * whether a review is shown.
	 */
	@JvmStatic
	fun showReview(listener: Promotion.PromotionViewListener?) {
		val TAG = Promotion.TAG
		val callMethod = LoggerImpl.getCallMethodName(2)
		if (AuthImpl.isInitialize() == false && AuthV4Impl.isSetup == false) {
			listener?.onPromotionView(
				ResultAPI(
					ResultAPI.NEED_INITIALIZE,
					ResultAPI.Code.PromotionNotInitialized,
					""
				), Promotion.PromotionViewResultType.CLOSED
			)
			return
		}
		PromotionNetwork.review { review: Review ->
			if (review.response.result.isFailure) {
				LoggerImpl.w(TAG, "[showReview] request failed")
				LoggerImpl.apiCallbackLog(
					TAG,
					callMethod,
					review.response.result.toString()
				)
				if (listener != null) {
					val resultAPI =
						ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.PromotionNetworkError)
					listener.onPromotionView(resultAPI, Promotion.PromotionViewResultType.CLOSED)
				}
				return@review
			}

			LoggerImpl.i(TAG, "[showReview] request success")

			internalShowReview(review, listener)
		}
	}

	/**
	 * A response state other than 1 means no review. That is reported as success with message
	 * "CLOSE" and type CLOSED. Otherwise useCustomReview equal to 0 picks the legacy UI, and any
	 * other value picks the custom UI.
	 */
	internal fun internalShowReview(review: Review, listener: Promotion.PromotionViewListener? = null) {
		LoggerImpl.i(Promotion.TAG, "Call internalShowReview")
		val TAG = Promotion.TAG
		val callMethod = LoggerImpl.getCallMethodName(2)
		if (review.response.state != 1) {
			LoggerImpl.w(TAG, "[showReview] response state is not 1(true)")
			val resultAPI = ResultAPI(ResultAPI.Code.Success, "CLOSE")
			LoggerImpl.apiCallbackLog(
				TAG,
				callMethod,
				resultAPI.toString()
			)
			listener?.onPromotionView(resultAPI, Promotion.PromotionViewResultType.CLOSED)
			return
		}

		if(review.response.useCustomReview == 0) {
			showHiveLegacyReview(review, listener)
		} else {
			showHiveCustomReview(review, listener)
		}

	}

	/**
	 * hive legacy review view (HiveUiActivity)
	 * @param review
	 * @param listener
	 */
	private fun showHiveLegacyReview(review: Review, listener: Promotion.PromotionViewListener? = null) {
		// Needs a non-blank url, title and message. Missing data is reported as
		// PromotionInvalidResponseData before the duplicate guard is checked.
		val TAG = Promotion.TAG
		val callMethod = LoggerImpl.getCallMethodName(2)
		if (review.response.url.isNullOrBlank() || review.response.labelTitle.isNullOrBlank() || review.response.labelMsg.isNullOrBlank()) {
			LoggerImpl.w(TAG, "[showReview] response data error")
			val resultAPI = ResultAPI(
				ResultAPI.RESPONSE_FAIL,
				ResultAPI.Code.PromotionInvalidResponseData,
				review.toString()
			)
			LoggerImpl.apiCallbackLog(
				TAG,
				callMethod,
				resultAPI.toString()
			)
			listener?.onPromotionView(resultAPI, Promotion.PromotionViewResultType.CLOSED)
			return
		}
		if (mShowingReview) {
			val msg = "Duplicated Call of : $callMethod"
			val resultAPI =
				ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.PromotionAlreadyShowing, msg)
			listener?.onPromotionView(resultAPI, Promotion.PromotionViewResultType.CLOSED)
			return
		}
		mShowingReview = true
		val intent = Intent()
		intent.putExtra(
			"hive_ui_activity_orientation",
			if (Util.isPortrait(HiveActivity.recentActivity)) 7 else 6
		)
		HiveUiActivity.launch(
			HiveActivity.recentActivity,
			intent,
			HiveLegacyReviewLifecycle(
				review,
				callMethod,
				listener
			)
		)
	}

	/**
	 * The duplicate flag is set before the custom data is checked and is reset when the data is
	 * absent, so a failed call does not block later ones.
	 */
	private fun showHiveCustomReview(review: Review, listener: Promotion.PromotionViewListener? = null) {

		if (mShowingReview) {
			val msg = "Duplicated Call of : ${LoggerImpl.getCallMethodName(2)}"
			val resultAPI =
				ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.PromotionAlreadyShowing, msg)
			listener?.onPromotionView(resultAPI, Promotion.PromotionViewResultType.CLOSED)
			return
		}

		mShowingReview = true

		val customReview = review.response.customReview
		if (customReview != null) {

			// imageAlignmentRight is sent as an integer. Only 1 places the image on the right.
			val data = CustomReview(
				customReview.title,
				customReview.msg,
				customReview.portImage,
				customReview.landImage,
				customReview.imageAlignmentRight == 1,
				customReview.customButtonMsg,
				customReview.customButtonUrl,
				customReview.reviewButtonMsg,
				customReview.reviewButtonUrl,
			)

			PromotionCustomReview(
				HiveActivity.recentActivity,
				data
			).show(HiveCustomReviewListener(
				listener,
				review,
				customReview,
				customReview
			))
		} else {
			Logger.w(Promotion.TAG,"response data error")
			mShowingReview = false
			val resultAPI = ResultAPI(
				ResultAPI.RESPONSE_FAIL,
				ResultAPI.Code.PromotionInvalidResponseData,
				review.toString()
			)
			listener?.onPromotionView(resultAPI, Promotion.PromotionViewResultType.CLOSED)
		}
	}

	/**
	 * Reads the saved day key under "offauto" plus "news" or "notice". The banner types read the
	 * bare "offauto" key. A missing value gives "".
	 */
	fun getForceTime(type: Promotion.PromotionViewType): String {
		val tag = when (type) {
			Promotion.PromotionViewType.NEWS -> {
				"news"
			}
			Promotion.PromotionViewType.NOTICE -> {
				"notice"
			}
			else -> {
				""
			}
		}
		val value = Property.INSTANCE.getValue("offauto$tag", "")
		LoggerImpl.i(Promotion.TAG, "getForceTime value: $value")
		return value
	}

	/**
	 * Saves today's day key in the same format showPromotion compares against. The key passed in
	 * comes from the news screen's force button.
	 */
	fun saveForceTime(key: String) {
		val today = Calendar.getInstance()[Calendar.YEAR].toString() +
			Calendar.getInstance()[Calendar.MONTH].toString() +
			Calendar.getInstance()[Calendar.DAY_OF_MONTH].toString()
		Property.INSTANCE.setValue("offauto$key", today)
		LoggerImpl.i(Promotion.TAG, "saveForceTime key: offauto$key, value: $today")
		Property.INSTANCE.writeProperties()
	}

	/**
	 * Rejects the call when nothing is initialized. It then runs a forced init for all webview
	 * types, and BadgeInfoHandler turns the reply into badge info.
	 */
	fun getBadgeInfo(listener: Promotion.PromotionBadgeInfoListener?) {
		val callMethod = LoggerImpl.getCallMethodName(2)
		if (AuthImpl.isInitialize() == false && AuthV4Impl.isSetup == false) {
			listener?.onReceiveInfo(
				ResultAPI(
					ResultAPI.NEED_INITIALIZE,
					ResultAPI.Code.PromotionNotInitialized,
					""
				), null
			)
			return
		}
		PromotionNetwork.init(
			null,
			Promotion.PromotionWebviewType.ALL,
			true,
			null,
			BadgeInfoHandler(
				callMethod,
				listener
			)
		)
	}

	/**
	 * A null listener returns before the initialization check, since no result could be delivered.
	 */
	fun getAppInvitationData(listener: Promotion.AppInvitationDataListener?) {
		val TAG = Promotion.TAG
		val callMethod = LoggerImpl.getCallMethodName(2)
		if (listener == null) {
			LoggerImpl.w(TAG, "getAppInvitationData listener is null")
			return
		}
		if (AuthImpl.isInitialize() == false && AuthV4Impl.isSetup == false) {
			listener.onAppInvitationData(
				ResultAPI(
					ResultAPI.NEED_INITIALIZE,
					ResultAPI.Code.PromotionNotInitialized,
					""
				), null
			)
			return
		}
		PromotionNetwork.uaUser(AppInvitationDataHandler(callMethod, listener))
	}

	/**
	 * Same guards as getAppInvitationData, but fetches the sender info of an invitation.
	 */
	fun getAppInvitationSenderInfo(listener: Promotion.AppInvitationSenderInfoListener?) {
		val TAG = Promotion.TAG
		val callMethod = LoggerImpl.getCallMethodName(2)
		if (listener == null) {
			LoggerImpl.w(TAG, "[getAppInvitationSenderInfo] listener is null")
			return
		}
		if (AuthImpl.isInitialize() == false && AuthV4Impl.isSetup == false) {
			LoggerImpl.w(TAG, "[getAppInvitationSenderInfo] Setup HIVE module first")
			listener.onAppInvitationSenderInfo(
				ResultAPI(
					ResultAPI.NEED_INITIALIZE,
					ResultAPI.Code.PromotionNotInitialized,
					""
				), null
			)
			return
		}
		PromotionNetwork.uaSenderInfo(AppInvitationSenderInfoHandler(callMethod, listener))
	}

	/**
	 * Passes the enum values to the string version as their raw value strings.
	 */
	fun getBannerInfo(campaignType: Promotion.PromotionCampaignType, bannerType: Promotion.PromotionBannerType, listener: Promotion.PromotionBannerInfoListener?) {
		getBannerInfoString(campaignType.value, bannerType.value, listener)
	}

	/**
	 * Rejects the call when nothing is initialized, then requests banner info for the campaign and
	 * banner type strings.
	 */
	fun getBannerInfoString(campaignType: String, bannerType: String, listener: Promotion.PromotionBannerInfoListener?) {
		val callMethod = LoggerImpl.getCallMethodName(2)
		if (AuthImpl.isInitialize() == false && AuthV4Impl.isSetup == false) {
			listener?.onReceiveInfo(
				ResultAPI(
					ResultAPI.NEED_INITIALIZE,
					ResultAPI.Code.PromotionNotInitialized,
					""
				), null
			)
			return
		}
		PromotionNetwork.banner(
			campaignType,
			bannerType,
			BannerInfoStringHandler(
				callMethod,
				listener)
		)
	}

	/**
	 * Maps the custom type to a webview type, as showCustomContents does, but only fetches the
	 * data without showing it. Unlike showCustomContents, it does not mark any badge target.
	 */
	fun getViewInfo(promotionCustomType: Promotion.PromotionCustomType, content_key: String, listener: Promotion.PromotionViewInfoListener?) {
		val callMethod = LoggerImpl.getCallMethodName(2)
		if (AuthImpl.isInitialize() == false && AuthV4Impl.isSetup == false) {
			listener?.onReceiveInfo(
				ResultAPI(
					ResultAPI.NEED_INITIALIZE,
					ResultAPI.Code.PromotionNotInitialized,
					""
				), null
			)
			return
		}
		val type: Promotion.PromotionWebviewType
		when (promotionCustomType) {
			Promotion.PromotionCustomType.VIEW -> type = Promotion.PromotionWebviewType.CUSTOM_VIEW
			Promotion.PromotionCustomType.BOARD -> type = Promotion.PromotionWebviewType.CUSTOM_BOARD
			Promotion.PromotionCustomType.SPOT -> type = Promotion.PromotionWebviewType.SPOT
			Promotion.PromotionCustomType.DIRECT -> type = Promotion.PromotionWebviewType.DIRECT
		}
		PromotionNetwork.init(
			content_key,
			type,
			true,
			null,
			ViewInfoHandler(
				callMethod,
				listener
			)
		)
	}

	/**
	 * Same mapping as getViewInfo. The handler also gets the Mercury view id, which it uses to
	 * build its JSON reply.
	 */
	fun getViewInfoWithCustomTypeForMercury(mercuryViewID: Int, promotionCustomType: Promotion.PromotionCustomType, content_key: String, listener: Promotion.PromotionViewInfoWithJSONListener?) {
		val callMethod = LoggerImpl.getCallMethodName(2)
		if (AuthImpl.isInitialize() == false && AuthV4Impl.isSetup == false) {
			listener?.onReceiveInfo(
				ResultAPI(
					ResultAPI.NEED_INITIALIZE,
					ResultAPI.Code.PromotionNotInitialized,
					""
				), null
			)
			return
		}
		val type: Promotion.PromotionWebviewType
		type = when (promotionCustomType) {
			Promotion.PromotionCustomType.VIEW -> Promotion.PromotionWebviewType.CUSTOM_VIEW
			Promotion.PromotionCustomType.BOARD -> Promotion.PromotionWebviewType.CUSTOM_BOARD
			Promotion.PromotionCustomType.SPOT -> Promotion.PromotionWebviewType.SPOT
			Promotion.PromotionCustomType.DIRECT -> Promotion.PromotionWebviewType.DIRECT
		}
		PromotionNetwork.init(
			content_key,
			type,
			true,
			null,
			ViewInfoWithCustomTypeForMercuryHandler(
				callMethod,
				listener,
				mercuryViewID
			)
		)
	}

	/**
	 * The listener is non-null here. The caller's forced flag goes both to the network init and to
	 * the callback. NEWS and NOTICE mark their badge target, as showPromotion does.
	 */
	fun getViewInfoWithViewTypeForMercury(mercuryViewID: Int, promotionViewType: Promotion.PromotionViewType, isForced: Boolean, listener: Promotion.PromotionViewInfoWithJSONListener) {
		if (AuthImpl.isInitialize() == false && AuthV4Impl.isSetup == false) {
			listener.onReceiveInfo(
				ResultAPI(
					ResultAPI.NEED_INITIALIZE,
					ResultAPI.Code.PromotionNotInitialized,
					""
				), null
			)
			return
		}
		val type: Promotion.PromotionWebviewType
		when (promotionViewType) {
			Promotion.PromotionViewType.BANNER -> type = Promotion.PromotionWebviewType.BANNER_DETAIL
			Promotion.PromotionViewType.NEWS -> {
				type = Promotion.PromotionWebviewType.NEWS
				PromotionBadgeManager.memorizeContentsRequest(Promotion.PromotionBadgeTarget.NEWS, null)
			}
			Promotion.PromotionViewType.NOTICE -> {
				type = Promotion.PromotionWebviewType.NOTICE
				PromotionBadgeManager.memorizeContentsRequest(Promotion.PromotionBadgeTarget.NOTICE, null)
			}
			Promotion.PromotionViewType.BANNERLEGACY -> type = Promotion.PromotionWebviewType.BANNER
		}
		PromotionNetwork.init(
			null,
			type,
			isForced,
			null,
			MercuryViewInfoCallback(
				listener,
				isForced,
				mercuryViewID)
		)
	}

	/**
	 * Starts two forced init requests for the offerwall and the banner detail types, each with its
	 * own callback.
	 */
	fun initialize() {
		LoggerImpl.getCallMethodName(2)
		PromotionNetwork.init(
			null,
			Promotion.PromotionWebviewType.OFFERWALL,
			true,
			null,
			InitializeCallback
		)
		PromotionNetwork.init(
			null,
			Promotion.PromotionWebviewType.BANNER_DETAIL,
			true,
			null,
			InitializeBannerDetailCallback
		)
	}

	/**
	 * The run time is seconds since the saved start time. For example, a start at 10000 ms and a
	 * current time of 25500 ms give 15. A missing start time defaults to now, so the run time is
	 * 0, and a negative result is clamped to 0. Only YOUTUBE_VIDEO_PLAY_REQUEST is acted on. The
	 * outcome is logged to the server and passed to the current dialog.
	 */
	fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
		LoggerImpl.d(
			Promotion.TAG,
			"onActivityResult :: requestCode :  " + requestCode + ", resultCode : " + resultCode
		)
		Property.INSTANCE.getValue(PromotionKeys.VIDEO_PROMOTION_PID)
		val start = Property.INSTANCE.getValue(PromotionKeys.VIDEO_PROMOTION_START_AT, System.currentTimeMillis().toString()).toLong()
		val elapsed = ((System.currentTimeMillis() - start) / 1000).toInt()
		val runtime = if (0 > elapsed) 0 else elapsed
		var errorMessage: String
		var videoPromotionPid: Int
		val apiResult: ResultAPI
		var pidString: String?
		var parsedPid: Int
		when (resultCode) {
			Activity.RESULT_OK -> {
				if (requestCode == YOUTUBE_VIDEO_PLAY_REQUEST) {
					// Without result data, the outcome stays UNDEFINED_RESULT and pid stays "0".
					// That leads to the else branch, which logs a forced close with "undefined".
					var result = PromotionVideoActivity.UNDEFINED_RESULT
					errorMessage = ""
					var pid = "0"
					if(null != data) {
						result = data.getIntExtra("result", PromotionVideoActivity.UNDEFINED_RESULT)
						data.getStringExtra("errorMessage")?.let {
							errorMessage = it
						}
						pid = data.getStringExtra("pid") ?: pid
					}

					videoPromotionPid = Integer.parseInt(pid)
					when (result) {
						// Finished playback logs a video end. A cancel logs a "button" close, and
						// a playback failure logs a "forced" close with the player's error
						// message.
						PromotionVideoActivity.VIDEO_PLAY_FINISHED -> {
							apiResult = ResultAPI(
								ResultAPI.SUCCESS,
								ResultAPI.Code.PromotionFinishPlayback,
								""
							)
							logVideoEnd(videoPromotionPid)
						}
						PromotionVideoActivity.VIDEO_PLAY_CANCELED -> {
							apiResult = ResultAPI(
								ResultAPI.SUCCESS,
								ResultAPI.Code.PromotionCancelPlayback,
								""
							)
							logVideoClose(videoPromotionPid, "button", "", runtime)
						}
						PromotionVideoActivity.UNABLE_TO_PLAY -> {
							apiResult = ResultAPI(
								ResultAPI.UNKNOWN,
								ResultAPI.Code.PromotionYTPlayerError,
								"unable to play"
							)
							logVideoClose(videoPromotionPid, "forced", errorMessage, runtime)
						}
						else -> {
							apiResult = ResultAPI(
								ResultAPI.Code.PromotionYTPlayerError,
								"unknown error"
							)
							logVideoClose(videoPromotionPid, "forced", "undefined", runtime)
						}
					}
					mPromotionDialog?.notifyPlaybackFinish(apiResult)
				}
			}
			// A cancelled activity is always reported to the dialog as a player error. The close
			// is logged only when the result carries a non-blank pid and a non-blank video pid is
			// still saved.
			Activity.RESULT_CANCELED -> {
				if (requestCode == YOUTUBE_VIDEO_PLAY_REQUEST) {
					apiResult = ResultAPI(
						ResultAPI.UNKNOWN,
						ResultAPI.Code.PromotionYTPlayerError,
						"unknown error"
					)
					pidString = data?.getStringExtra("pid")
					if (null != pidString && pidString.isNotBlank()) {
						parsedPid = Integer.parseInt(pidString)
						val pidProperty = Property.INSTANCE.getValue(PromotionKeys.VIDEO_PROMOTION_PID)
						if(pidProperty != null && pidProperty.isNotBlank()) {
							logVideoClose(parsedPid, "forced", "unknown", runtime)
						}
					}
					mPromotionDialog?.notifyPlaybackFinish(apiResult)
				}
			}
		}
	}

	/**
	 * Rebuilds the dialog's views only when the dialog belongs to an activity other than
	 * HiveUiActivity.
	 */
	fun onConfigurationChanged(activity: Activity, newConfig: Configuration) {
		mPromotionDialog?.let {
			if (it.activity is HiveUiActivity) {
				LoggerImpl.d(Promotion.TAG, "onConfigurationChanged() mPromotionDialog's activity is HiveUiActivity")

			} else {
				LoggerImpl.d(Promotion.TAG, "onConfigurationChanged() mPromotionDialog's activity is HiveActivity")

				mPromotionDialog?.reCreatePromotionViews()
			}
		} ?: run {
			LoggerImpl.d(Promotion.TAG, "onConfigurationChanged() mPromotionDialog is null")
		}
	}

	fun onResume(activity: Activity) {
	}

	/**
	 * "intent" and "interwork" schemes go to the interwork path and always return true, even when
	 * the event is later dropped. "hivepromotion" and "c2smercury" go to the news handler when the
	 * news screen is up and to the dialog handler otherwise. Any other scheme returns false.
	 */
	fun processPromotionScheme(scheme: Scheme): Boolean {
		LoggerImpl.dL(Promotion.TAG, "[schemeEvent] url : $scheme")
		LoggerImpl.dR(Promotion.TAG, "[schemeEvent]")
		when (scheme.scheme) {
			"intent", "interwork" -> {
				processInterworkScheme(scheme)
				return true
			}
			"hivepromotion", "c2smercury" -> {
				return if (NewsV2Activity.isShow) handleNewsNativeScheme(scheme) else handlePromotionViewNativeScheme(scheme)
			}
			else -> return false
		}
	}

	/**
	 * Preloads the image into Glide's disk cache only, skipping the memory cache. A blank url is
	 * logged and ignored.
	 */
	internal fun loadImageOnDiskCache(url: String) {
		if (url.isBlank()) {
			LoggerImpl.w(Promotion.TAG, "[loadImageOnDiskCache] url is empty.")
			return
		}
		com.bumptech.glide.Glide.with(HiveActivity.recentActivity).load(url).skipMemoryCache(true).diskCacheStrategy(
			com.bumptech.glide.load.engine.DiskCacheStrategy.ALL).listener(ImageDiskCacheListener(url)).preload()
	}

	/**
	 * Preloads the gift box icon and, for each menu that has an icon, its three icon variants.
	 */
	internal fun preLoadImageNavigation(navigation: Navigation){
		loadImageOnDiskCache(navigation.giftBoxIconUrl)

		navigation.menuList.forEach {
			it.icon?.let {
				loadImageOnDiskCache(it.offDark)
				loadImageOnDiskCache(it.offLight)
				loadImageOnDiskCache(it.onLightDark)
			}
		}

	}

	/**
	 * Preloads each banner image. The listener receives the banner entry, so results can be
	 * matched to their banner.
	 */
	internal fun preLoadImageBannerList(bannerList: BannerList){
		for (ele in bannerList.bannerList){
			com.bumptech.glide.Glide.with(HiveActivity.recentActivity).load(ele.image).skipMemoryCache(true).diskCacheStrategy(
				com.bumptech.glide.load.engine.DiskCacheStrategy.ALL).listener(BannerImageListener(ele)).preload()
		}
	}

	/**
	 * An empty list returns before the download list is cleared, which keeps the previous list.
	 * Otherwise only menus whose contents are "native" and accept "banner" request a banner list,
	 * each with its own callback.
	 */
	internal fun requestBannerList(menuList: ArrayList<Navigation.Menu>) {
		if (menuList.isEmpty()) {
			LoggerImpl.d(Promotion.TAG, "[requestBannerList] menuList is empty")
			return
		}
		NewsV2Activity.downloadBannerList.clear()
		for (menu in menuList) {
			val contents = menu.contents
			if (contents == null || contents.area != "native" || contents.accept != "banner") continue

			LoggerImpl.d(Promotion.TAG, "[requestBannerList] Request bannerList menu data: $menu")
			PromotionNetwork.bannerList(menu.promotionType, menu.bannerType, BannerListCallback(menu))
		}
	}


	/**
	 * Logs the call, then delegates to ConfigurationImpl and returns its result.
	 */
	internal fun removeDeferredDeeplinkInfo() = LoggerImpl.d("removeDeferredDeeplinkInfo").run {
		ConfigurationImpl.removeDeferredDeeplinkInfo()
	}

	/**
	 * Requests navigation data; the callback object handles the reply.
	 */
	fun requestNavigation(){
		PromotionNetwork.navigation(NavigationCallback)
	}

	/**
	 * Requests CPI download info only when the saved version differs from the current app version
	 * code or is missing.
	 */
	fun requestDownloadInfo(authType: String){
		if(isUpdatedDownloadInfo() == false) return

		PromotionNetwork.cpi(authType,
			DownloadInfoCallback
		)
	}

	/**
	 * If it returns true, you need to request CPI url.
	 * @return Boolean
	 */
	private fun isUpdatedDownloadInfo(): Boolean {
		// A missing version, or any exception while reading the version code, counts as updated,
		// so a request is made.
		val value = Property.INSTANCE.getValue(PromotionKeys.DOWNLOAD_INFO_VERSION)
		value ?: return true

		return try {
			value != Android.getAppVersionCode().toString()
		} catch (e: Exception) {
			e.printStackTrace()
			true
		}
	}

	/**
	 * Saves the current app version code, so later requestDownloadInfo calls skip the request
	 * until the app version changes.
	 */
	internal fun saveDownloadInfoVersion(){
		try {
			Property.INSTANCE.setValue(PromotionKeys.DOWNLOAD_INFO_VERSION, Android.getAppVersionCode().toString())
		} catch (e: Exception) {
			e.printStackTrace()
		}
		Property.INSTANCE.writeProperties()
	}

	/* Custom */
	/*
	 * uri : the deep link URI received by the game
	 * Return : Returns true if the validation verifies, else returns false
	 */
	fun processURI(uri: String): Boolean {
		// Parses and validates the URI. A valid event is queued and a drain is scheduled on the
		// main thread. "interwork", "httpsrwork" and "intent" events go to the front of the queue,
		// ahead of events already waiting. The return value only reports validation, so true does
		// not mean the event was handled. A parse exception returns false.
		val TAG = Promotion.TAG
		LoggerImpl.apiCalledLog(TAG, uri)
		var bResult = false
		try {
			val event = UserEngagementEvent(uri)

			LoggerImpl.w(TAG, event.toJson().toString())
			if (event.validationResult == UserEngagementEvent.ValidationResult.OK) {
				// event force on top
				if (event.scheme == "interwork" || event.scheme == "httpsrwork" || event.scheme == "intent") {
					userEngagementEvents.add(0, event)
				} else {
					userEngagementEvents.add(event)
				}

				Android.runOnMainThread { handleEvents() }

				bResult = true
			}
		} catch (e: Exception) {
			e.printStackTrace()
		}
		LoggerImpl.apiReturnLog(TAG, bResult.toString())
		return bResult
	}

	@JvmStatic
	fun showNativeReview() {
		// Returns silently when nothing is initialized. It then fetches the review settings, and
		// NativeReviewAction decides what to show.
		LoggerImpl.i(Promotion.TAG, "Call showNativeReview")

		if(!AuthImpl.isInitialize() && !AuthV4Impl.isSetup) {
			LoggerImpl.d(Promotion.TAG, "[showNativeReview] is not initialize")
			return
		}

		PromotionNetwork.review(NativeReviewAction)
	}

	internal fun showGooglePlayInAppReview() {
		// Runs only on Lollipop or later with Play services available. Any exception from the
		// review calls is logged and swallowed, so no failure reaches the caller.
		LoggerImpl.i(Promotion.TAG, "Call showGooglePlayInAppReview")

		val isPlayService = Android.isGooglePlayServicesAvailable(HiveActivity.recentActivity, false)
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && isPlayService){
			try {
				val reviewManager = com.google.android.play.core.review.b.a(HiveActivity.recentActivity)
				val request = reviewManager.a()
				request.a {
					if(it.d()){
						val reviewInfo = it.b()
						reviewManager.a(HiveActivity.recentActivity, reviewInfo as ReviewInfo)
					} else {
						LoggerImpl.i("[showNativeReview] reviewInfo failed : $it")
					}
				}
			} catch (e: Exception) {
				LoggerImpl.w("[showNativeReview] exception: $e")
			}
		}
	}

	/**
	 * Does nothing while logged out. The request is skipped when the saved flag value equals the
	 * key string itself. Otherwise a forced COMPANION init is sent, and
	 * AcquisitionAchievedCallback handles the reply.
	 */
	fun setAcquisitionAchieved() {
		val TAG = Promotion.TAG
		LoggerImpl.getCallMethodName(2)

		if (!isLoggedIn) return

		val value = Property.INSTANCE.getValue(PromotionKeys.IS_COMPANION_SENDED)
		if (null != value && value == PromotionKeys.IS_COMPANION_SENDED) {
			LoggerImpl.i(TAG, "sendCompanion log exist : skip sending..")
			return
		}

		PromotionNetwork.init(
			null,
			Promotion.PromotionWebviewType.COMPANION,
			true,
			null,
			AcquisitionAchievedCallback
		)
	}

	/**
	 * Opens the share UI for an invitation message and link. The orientation extra is 7 for a
	 * portrait recent activity and 6 otherwise.
	 */
	fun showUAShare(inviteMessage: String, inviteLink: String, listener: Promotion.PromotionShareListener) {
		val intent = Intent()
		intent.putExtra("hive_ui_activity_orientation", if (Util.isPortrait(HiveActivity.recentActivity)) 7 else 6)
		HiveUiActivity.launch(
			HiveActivity.recentActivity,
			intent,
			PromotionUAShareLifecycle(inviteMessage, inviteLink, listener)
		)
	}
}
