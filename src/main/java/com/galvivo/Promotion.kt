/*
 * Exposes promotion features through one facade object: most public methods log their call,
 * forward to PromotionImpl, then log the return. Results reach callers either as direct return
 * values or through the listener interfaces declared here. The enums map wire strings to typed
 * values, and several of them have a companion get operator that looks up by string. The nested
 * data classes parse invitation and banner JSON; AppInvitationData turns each element of its
 * campaign arrays back into a string and passes it to AppInvitationCampaign or
 * AppInvitationCampaignStage, and each class's toJson rebuilds a JSONObject that its toString
 * uses. The only state this code touches is stored in PromotionImpl, such as the engagement
 * listener.
 */
package com.galvivo

import com.prilerex.hivecore.StringUtil
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.DataModel
import com.galvivo.promotion.PromotionImpl
import com.galvivo.promotion.PromotionKeys
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object Promotion {
    /**
     * Tag passed to every apiCalledLog and apiReturnLog call below; for this object simpleName
     * yields "Promotion".
     */
    val TAG: String = Promotion::class.java.simpleName

    /**
     * Chooses which promotion screen showPromotion opens; showNews always uses NEWS.
     */
    enum class PromotionViewType(val value: String) {
        BANNERLEGACY("bannerlegacy"),
        BANNER("banner"),
        NEWS("news"),
        NOTICE("notice"),
        ;

        companion object {
            /**
             * Enables PromotionViewType["banner"] syntax by scanning values() in declaration order
             * with an exact, case-sensitive comparison; "banner" gives BANNER, while "Banner" or
             * any unknown string gives null instead of throwing.
             */
            operator fun get(value: String): PromotionViewType? {
                for (e: PromotionViewType in PromotionViewType.values()) {
                    if (value == e.value) {
                        return e
                    }
                }
                return null
            }
        }
    }

    /**
     * Each badge target pairs its wire value with a PromotionKeys key, e.g. NEWS carries
     * TIME_REQUESTED_NEWS; unlike its neighbours this enum has no string lookup operator.
     */
    enum class PromotionBadgeTarget(val value: String, val promotionKey: String) {
        NEWS("news", PromotionKeys.TIME_REQUESTED_NEWS),
        NOTICE("notice", PromotionKeys.TIME_REQUESTED_NOTICE),
        CUSTOMVIEW("customview", PromotionKeys.TIME_REQUESTED_CUSTOMVIEW),
        CUSTOMBOARD("customboard", PromotionKeys.TIME_REQUESTED_CUSTOMBOARD),
    }

    /**
     * Selects the kind of custom content for getViewInfo, showCustomContents and
     * showCustomContentsOnGameWindow.
     */
    enum class PromotionCustomType(val value: String) {
        VIEW("view"),
        BOARD("board"),
        SPOT("spot"),
        DIRECT("direct"),
        ;
        companion object {
            /**
             * Same exact-match lookup as PromotionViewType.get; an unmatched string such as "View"
             * returns null.
             */
            operator fun get(value: String): PromotionCustomType? {
                for (e: PromotionCustomType in PromotionCustomType.values()) {
                    if (value == e.value) {
                        return e
                    }
                }
                return null
            }
        }
    }

    /**
     * Wire values here use underscores ("custom_board", "custom_view"), so they do not match the
     * "customboard" and "customview" strings in PromotionBadgeTarget.
     */
    enum class PromotionWebviewType(val value: String) {
        ALL("all"),
        NEWS("news"),
        NOTICE("notice"),
        BANNER("banner"),
        SPOT("spot"),
        CUSTOM_BOARD("custom_board"),
        CUSTOM_VIEW("custom_view"),
        OFFERWALL("offerwall"),
        UA("ua"),
        DIRECT("direct"),
        COMPANION("companion"),
        BANNER_DETAIL("banner_detail"),;

        companion object {
            /**
             * Linear exact-match lookup; "banner_detail" gives BANNER_DETAIL, while "bannerdetail"
             * gives null.
             */
            operator fun get(value: String): PromotionWebviewType? {
                for (e: PromotionWebviewType in PromotionWebviewType.values()) {
                    if (value == e.value) {
                        return e
                    }
                }
                return null
            }
        }
    }

    /**
     * First filter argument of getBannerInfo; ALL has its own wire value "all".
     */
    enum class PromotionCampaignType(val value: String) {
        EVENT("event"),
        NOTICE("notice"),
        ALL("all")
        ;

        companion object {
            /**
             * Returns null for any string other than "event", "notice" or "all".
             */
            operator fun get(value: String): PromotionCampaignType? {
                for (e: PromotionCampaignType in PromotionCampaignType.values()) {
                    if (value == e.value) {
                        return e
                    }
                }
                return null
            }
        }
    }

    /**
     * Second filter argument of getBannerInfo, choosing the banner layout.
     */
    enum class PromotionBannerType(val value: String) {
        GREAT("great"),
        SMALL("small"),
        ROLLING("rolling")
        ;

        companion object {
            /**
             * Exact-match lookup; for example "rolling" gives ROLLING, while an empty string gives
             * null.
             */
            operator fun get(value: String): PromotionBannerType? {
                for (e: PromotionBannerType in PromotionBannerType.values()) {
                    if (value == e.value) {
                        return e
                    }
                }
                return null
            }
        }
    }

    /**
     * Returned by getOfferwallState, which logs the value string; there is no lookup operator, so
     * converting from a string must happen elsewhere.
     */
    enum class OfferwallState(val value: String) {
        ENABLED("enabled"),
        DISABLED("disabled"),
        UNKNOWN("unknown");
    }

    /**
     * Delivered to PromotionViewListener to report the lifecycle of a promotion view; these
     * constants have no wire strings.
     */
    enum class PromotionViewResultType {
        OPENED, CLOSED, START_PLAYBACK, FINISH_PLAYBACK, NEED_TO_EXIT, GOBACK
    }

    /**
     * Every value starts with "engagement", and EVENT_TYPE is exactly that bare prefix;
     * USERACQUISTION and its value are spelled as they stand, so lookups must use that spelling.
     */
    enum class EngagementEventType(val value: String) {
        EVENT_TYPE("engagement"),
        PROMOTION_VIEW("engagement_promotion_view"),
        OFFERWALL_VIEW("engagement_offerwall_view"),
        USERACQUISTION("engagement_useracquistion"),
        COUPON("engagement_coupon"),
        AUTH_LOGIN_VIEW("engagement_login"),
        SOCIAL_INQUIRY_VIEW("engagement_social_inquiry"),
        SOCIAL_MYINQUIRY_VIEW("engagement_social_myinquiry"),
        SOCIAL_PROFILE_VIEW("engagement_social_profile"),
        EVENT("engagement_event"),
        IAP_UPDATED("engagement_iapupdated"),
        IAP_PURCHASE("engagement_iappurchase"),
        IAP_PROMOTE("engagement_iappromote"),
        COMPANION("engagement_companion"),
    }

    /**
     * Paired with an EngagementEventType in EngagementListener callbacks.
     */
    enum class EngagementEventState(val value: String) {
        BEGIN("engagement_begin"), FINISH("engagement_finish"), START("engagement_start"), END("engagement_end")
    }

    /**
     * Each listener below receives a ResultAPI together with a nullable payload, so callers must
     * handle a null list or object.
     */
    interface PromotionBadgeInfoListener {
        fun onReceiveInfo(result: ResultAPI, badgeInfoList: ArrayList<PromotionBadge>?)
    }

    interface PromotionBannerInfoListener {
        fun onReceiveInfo(result: ResultAPI, bannerInfoList: ArrayList<PromotionBanner>?)
    }

    interface PromotionViewInfoListener {
        fun onReceiveInfo(result: ResultAPI, viewInfo: ArrayList<PromotionViewInfo>?)
    }

    interface PromotionViewInfoWithJSONListener {
        fun onReceiveInfo(result: ResultAPI, viewData: JSONObject?)
    }

    /**
     * Used by every show* method that takes a listener, reporting events as
     * PromotionViewResultType values.
     */
    interface PromotionViewListener {
        fun onPromotionView(result: ResultAPI, promotionEventType: PromotionViewResultType)
    }

    interface PromotionShareListener {
        fun onPromotionShare(result: ResultAPI)
    }

    interface AppInvitationDataListener {
        fun onAppInvitationData(result: ResultAPI, appInvitationData: AppInvitationData?)
    }

    interface AppInvitationSenderInfoListener {
        fun onAppInvitationSenderInfo(result: ResultAPI, appInvitationSenderInfo: AppInvitationSenderInfo?)
    }

    /**
     * Only one instance is kept at a time, assigned directly to PromotionImpl.engagementListener
     * by setEngagementListener.
     */
    interface EngagementListener {
        fun onEngagement(result: ResultAPI, engagementEventType: EngagementEventType, engagementEventState: EngagementEventState, param: JSONObject?)
    }

    /**
     * The only public method here that writes no call or return log; it just forwards to
     * PromotionImpl.requestNavigation.
     */
    fun updatePromotionData() {
        PromotionImpl.requestNavigation()
    }

    /**
     * Returns PromotionImpl's ResultAPI directly, logging both the flag and the result.
     */
    fun setEngagementReady(bReady: Boolean): ResultAPI {
        val format = String.format("bReady = %s", bReady)
        LoggerImpl.apiCalledLog(TAG, format)
        val result = PromotionImpl.setEngagementReady(bReady)
        LoggerImpl.apiReturnLog(TAG, "result : $result")
        return result
    }

    /**
     * Overwrites any previously registered listener; no return log is written because nothing is
     * returned.
     */
    fun setEngagementListener(listener: EngagementListener) {
        val format = String.format("listener = %s", listener)
        LoggerImpl.apiCalledLog(TAG, format)
        PromotionImpl.engagementListener = listener
    }

    fun setAdditionalInfo(additionalInfo: String) {
        // The call is logged with an empty string, so the additionalInfo value itself never
        // reaches the log.
        val format = String.format("")
        LoggerImpl.apiCalledLog(TAG, format)
        PromotionImpl.setAdditionalInfo(additionalInfo)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * The return log records only that the forwarding call came back; the badge list is delivered
     * through the listener.
     */
    fun getBadgeInfo(listener: PromotionBadgeInfoListener) {
        val format = String.format("listener = %s", listener)
        LoggerImpl.apiCalledLog(TAG, format)
        PromotionImpl.getBadgeInfo(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Only the listener is logged; the campaign and banner types are passed to PromotionImpl
     * without being logged.
     */
    fun getBannerInfo(campaignType: PromotionCampaignType, bannerType: PromotionBannerType, listener: PromotionBannerInfoListener) {
        val format = String.format("listener = %s", listener)
        LoggerImpl.apiCalledLog(TAG, format)
        PromotionImpl.getBannerInfo(campaignType, bannerType, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Takes raw strings instead of the enums, and passes them on without converting them through
     * PromotionCampaignType.get or PromotionBannerType.get.
     */
    fun getBannerInfoString(campaignType: String, bannerType: String ,listener: PromotionBannerInfoListener) {
        val format = String.format("listener = %s", listener)
        LoggerImpl.apiCalledLog(TAG, format)
        PromotionImpl.getBannerInfoString(campaignType, bannerType,listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * content_key is forwarded but not logged; view data comes back through
     * PromotionViewInfoListener as PromotionViewInfo entries.
     */
    fun getViewInfo(promotionCustomType: PromotionCustomType, content_key: String, listener: PromotionViewInfoListener) {
        val format = String.format("listener = %s", listener)
        LoggerImpl.apiCalledLog(TAG, format)
        PromotionImpl.getViewInfo(promotionCustomType, content_key, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Synchronous; the return log records the enum's wire value, e.g. "enabled", not its constant
     * name.
     */
    fun getOfferwallState(): OfferwallState {
        LoggerImpl.apiCalledLog(TAG, "")
        val offerwallState: OfferwallState = PromotionImpl.getOfferwallState()
        LoggerImpl.apiReturnLog(TAG, offerwallState.value)
        return offerwallState
    }

    fun showPromotion(promotionType: PromotionViewType, isForced: Boolean, listener: PromotionViewListener) {
        val format = String.format("listener = %s", listener)
        LoggerImpl.apiCalledLog(TAG, format)
        // Passes null as the menu argument, which is the position showNews fills with its menu
        // string.
        PromotionImpl.showPromotion(promotionType, isForced,null, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun showNews(menu: String, listener: PromotionViewListener) {
        // The menu is inserted by the string template first, and only listener fills the %s
        // placeholder.
        val format = String.format("menu = $menu, listener = %s", listener)
        LoggerImpl.apiCalledLog(TAG, format)
        // Fixed to the NEWS view type with isForced set to true, so callers cannot choose a
        // different type.
        PromotionImpl.showPromotion(PromotionViewType.NEWS,true, menu, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun showOfferwall(listener: PromotionViewListener) {
        val format = String.format("listener = %s", listener)
        LoggerImpl.apiCalledLog(TAG, format)
        PromotionImpl.showOfferwall(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }


    /**
     * Show custom contents for the given content key
     * @param promotionCustomType : type of the custom contents
     * @param contentsKey : Custom Content Key
     * @param listener : Interface class that handle App behavior related with the custom contents
     */
    fun showCustomContents(promotionCustomType: PromotionCustomType, contentsKey: String, listener: PromotionViewListener) {
        val format = String.format("listener = %s", listener)
        LoggerImpl.apiCalledLog(TAG, format)
        // true marks the standard variant; showCustomContentsOnGameWindow passes false in the same
        // position, and that flag is the only difference between the two calls.
        PromotionImpl.showCustomContents(promotionCustomType, contentsKey, true, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Show custom contents for the given content key on game window
     * @param promotionCustomType : type of the custom contents
     * @param contentsKey : Custom Content Key
     * @param listener : Interface class that handle App behavior related with the custom contents
     */
    fun showCustomContentsOnGameWindow(promotionCustomType: PromotionCustomType, contentsKey: String, listener: PromotionViewListener) {
        val format = String.format("listener = %s", listener)
        LoggerImpl.apiCalledLog(TAG, format)
        // false here is the only difference from showCustomContents.
        PromotionImpl.showCustomContents(promotionCustomType, contentsKey, false, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun showExit(listener: PromotionViewListener) {
        val format = String.format("listener = %s", listener)
        LoggerImpl.apiCalledLog(TAG, format)
        PromotionImpl.showExit(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Has no listener, so the caller gets no result from this call.
     */
    fun showNativeReview() {
        LoggerImpl.apiCalledLog(TAG, "")
        PromotionImpl.showNativeReview()
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Unlike the other listener methods, this one logs an empty string instead of the listener.
     */
    fun showReview(listener: PromotionViewListener) {
        LoggerImpl.apiCalledLog(TAG, "")
        PromotionImpl.showReview(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Only the listener is logged; the invite message and link are passed on without being logged.
     */
    fun showUAShare(inviteMessage: String, inviteLink: String, listener: PromotionShareListener) {
        val format = String.format("listener = %s", listener)
        LoggerImpl.apiCalledLog(TAG, format)
        PromotionImpl.showUAShare(inviteMessage, inviteLink, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun getAppInvitationData(listener: AppInvitationDataListener) {
        val format = String.format("listener = %s", listener)
        LoggerImpl.apiCalledLog(TAG, format)
        PromotionImpl.getAppInvitationData(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun getAppInvitationSenderInfo(listener: AppInvitationSenderInfoListener) {
        val format = String.format("listener = %s", listener)
        LoggerImpl.apiCalledLog(TAG, format)
        PromotionImpl.getAppInvitationSenderInfo(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Returns PromotionImpl's Boolean unchanged; the return log prefixes it with "return :".
     */
    fun processURI(uri: String): Boolean {
        val format = String.format("uri = %s", uri)
        LoggerImpl.apiCalledLog(TAG, format)
        val result = PromotionImpl.processURI(uri)
        LoggerImpl.apiReturnLog(TAG, "return : $result")
        return result
    }

    /**
     * Holds an app invitation: the share links, the message, a QR code as raw bytes, and two
     * campaign lists; it can be built from values or from a JSON string.
     */
    class AppInvitationData {
        var inviteMessage: String
        var qrcode: ByteArray? = null
        var inviteCommonLink: String
        var inviteHivemsgLink: String
        var inviteFacebookLink: String
        var eachCampaignList: ArrayList<AppInvitationCampaign>
        var stageCampaignList: ArrayList<AppInvitationCampaignStage>

        constructor(
            inviteCommonlink: String,
            inviteHivemsgLink: String,
            inviteFacebookLink: String,
            inviteMessage: String,
            qrcode: ByteArray,
            eachCampaignList: ArrayList<AppInvitationCampaign>,
            stageCampaignList: ArrayList<AppInvitationCampaignStage>)
        {
            this.qrcode = qrcode
            this.inviteCommonLink = inviteCommonlink
            this.inviteHivemsgLink = inviteHivemsgLink
            this.inviteFacebookLink = inviteFacebookLink
            this.inviteMessage = inviteMessage
            this.eachCampaignList = eachCampaignList
            this.stageCampaignList = stageCampaignList
        }

        @Throws(JSONException::class)
        constructor(jsonUaDataInfo: String) {
            // Raises a blank input as a JSONException before JSONObject parses it, so callers only
            // need to handle one exception type.
            if (jsonUaDataInfo.isBlank()) {
                throw JSONException("jsonCampaignInfo is null")
            }
            val itemObj = JSONObject(jsonUaDataInfo)

            // The link fields and the QR code are read from the nested "invite_link" object, while
            // invite_message is read from the top level.
            val linkObj = itemObj.optJSONObject("invite_link")
            this.inviteMessage = itemObj.optString("invite_message")
            // The QR code arrives as a hex string and is decoded with StringUtil's toHexByteArray;
            // toJson reverses this with toHexString.
            this.qrcode = with(StringUtil) { linkObj.optString("qrcode").toHexByteArray() }
            this.inviteCommonLink = linkObj.optString("common")
            this.inviteHivemsgLink = linkObj.optString("hivemsg")
            this.inviteFacebookLink = linkObj.optString("facebook")

            // The "campaigns" object holds two arrays: "each" becomes eachCampaignList and "stage"
            // becomes stageCampaignList.
            val campaignsObj = itemObj.optJSONObject("campaigns")
            this.eachCampaignList = createCampaignList(campaignsObj.optJSONArray("each"))
            this.stageCampaignList = createCampaignStageList(campaignsObj.optJSONArray("stage"))
        }

        /**
         * A missing array throws JSONException, while an empty array yields an empty list.
         * getJSONObject throws if an element is not an object, and each element is turned back
         * into a string so that AppInvitationCampaign parses it again.
         */
        internal fun createCampaignList(campaignJArray: JSONArray?): ArrayList<AppInvitationCampaign> {
            if (campaignJArray == null) {
                throw JSONException("Invalid campaign list")
            }
            val campaignList = ArrayList<AppInvitationCampaign>()
            val size = campaignJArray.length()

            if (size > 0) {
                for (i in 0 until size) {
                    val campaignItem = campaignJArray.getJSONObject(i)
                    val campaignInfoJsonString = campaignItem.toString()

                    campaignList.add(AppInvitationCampaign(campaignInfoJsonString))
                }
            }
            return campaignList
        }

        /**
         * Works like createCampaignList, but each element must also contain a "goal" object, or
         * the AppInvitationCampaignStage constructor throws.
         */
        internal fun createCampaignStageList(campaignJArray: JSONArray?): ArrayList<AppInvitationCampaignStage> {
            if (campaignJArray == null) {
                throw JSONException("Invalid campaign stage list")
            }
            val campaignList = ArrayList<AppInvitationCampaignStage>()
            val size = campaignJArray.length()

            if (size > 0) {
                for (i in 0 until size) {
                    val campaignItem = campaignJArray.getJSONObject(i)
                    val campaignInfoJsonString = campaignItem.toString()

                    campaignList.add(AppInvitationCampaignStage(campaignInfoJsonString))
                }
            }
            return campaignList
        }

        /**
         * Output keys are camelCase (inviteCommonLink) rather than the wire keys
         * (invite_link.common), so this JSON cannot be passed back to the string constructor.
         */
        fun toJson(): JSONObject {
            val json = JSONObject()
            try {
                json.put("inviteCommonLink", this.inviteCommonLink)
                json.put("inviteHivemsgLink", this.inviteHivemsgLink)
                json.put("inviteFacebookLink", this.inviteFacebookLink)
                // A null qrcode leads to put with a null value, which in org.json removes the key,
                // so "qrcode" is left out of the output.
                json.put("qrcode", this.qrcode?.let { with(StringUtil) { it.toHexString() } })

                val jArray = JSONArray()
                for(campaign in this.eachCampaignList) {
                    jArray.put(campaign.toJson())
                }
                json.put("eachCampaignList", jArray)

                val jArray2 = JSONArray()
                for(stageCampaign in this.stageCampaignList) {
                    jArray2.put(stageCampaign.toJson())
                }
                json.put("stageCampaignList", jArray2)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            return json
        }

        override fun toString(): String {
            val sb = StringBuffer()
            // Adds a label prefix and a trailing newline around the JSON text for logging.
            sb.append("AppInvitationData ").append(toJson().toString()).append("\n")
            return sb.toString()
        }
    }

    /**
     * senderVid stays an empty string unless the two-argument constructor sets it.
     */
    class AppInvitationSenderInfo(var resultStatus: Int) {
        var senderVid: String = ""

        constructor(resultStatus: Int, senderVid: String) : this(resultStatus) {
            this.senderVid = senderVid
        }

        fun toJson(): JSONObject {
            val json = JSONObject()
            try {
                json.put("resultStatus", this.resultStatus)
                json.put("senderVid", this.senderVid)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            return json
        }

        override fun toString(): String {
            val sb = StringBuffer()
            sb.append("AppInvitationSenderInfo ").append(toJson().toString())
                .append("\n")
            return sb.toString()
        }
    }

    /**
     * Open so that AppInvitationCampaignStage can add goal fields and extend toJson.
     */
    open class AppInvitationCampaign {
        var title: String = ""
        var description: String = ""
        var imageUrl: String = ""
        var order: Int = 0
        var item: JSONObject? = null
        var count: Int = 0
        var limit: Int = 0

        @Throws(JSONException::class)
        constructor(jsonCampaignInfo: String) {
            if (jsonCampaignInfo.isBlank()) {
                throw JSONException("jsonCampaignInfo is blank")
            }

            // Parses its own string, so callers such as createCampaignList must pass each
            // element's serialized JSON.
            val itemObj = JSONObject(jsonCampaignInfo)

            this.title = itemObj.optString("title")
            this.description = itemObj.optString("description")
            // The wire key "img" is stored as imageUrl and written back by toJson under
            // "imageUrl".
            this.imageUrl = itemObj.optString("img")
            // optInt returns 0 when a key is missing or not numeric, so order, count and limit
            // default to 0; optJSONObject leaves item null.
            this.order = itemObj.optInt("order")
            this.item = itemObj.optJSONObject("item")
            this.count = itemObj.optInt("count")
            this.limit = itemObj.optInt("limit")
        }

        constructor(title: String, description: String, imageUrl: String, order: Int, item: JSONObject, count: Int, limit: Int) {
            this.title = title
            this.description = description
            this.imageUrl = imageUrl
            this.order = order
            this.item = item
            this.count = count
            this.limit = limit
        }

        open fun toJson(): JSONObject {
            val json = JSONObject()
            try {
                json.put("title", this.title)
                json.put("description", this.description)
                json.put("imageUrl", this.imageUrl)
                json.put("order", this.order)
                // A null item removes the "item" key instead of writing a JSON null.
                json.put("item", this.item)
                json.put("count", this.count)
                json.put("limit", this.limit)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            return json
        }

        override fun toString(): String {
            val sb = StringBuffer()
            sb.append("Campaign ").append(toJson().toString()).append("\n")
            return sb.toString()
        }
    }

    /**
     * A campaign with a goal, for example {"goal":{"count":2,"total":5}} gives goalCount 2 and
     * goalTotal 5.
     */
    class AppInvitationCampaignStage : AppInvitationCampaign {
        var goalCount: Int = 0
        var goalTotal: Int = 0

        @Throws(JSONException::class)
        constructor(jsonCampaignInfo: String) : super(jsonCampaignInfo) {
            // The string is parsed a second time because the superclass constructor does not
            // expose its JSONObject; unlike the base class's opt* reads, getJSONObject and getInt
            // throw if "goal", "count" or "total" is missing.
            val itemObj = JSONObject(jsonCampaignInfo)
            val goalObj = itemObj.getJSONObject("goal")

            this.goalCount = goalObj.getInt("count")
            this.goalTotal = goalObj.getInt("total")
        }

        constructor(title: String, description: String, imageUrl: String, order: Int, item: JSONObject, count: Int, limit: Int, goalCount: Int, goalTotal: Int) : super(
            title,
            description,
            imageUrl,
            order,
            item,
            count,
            limit
        ) {
            this.goalCount = goalCount
            this.goalTotal = goalTotal
        }

        override fun toJson(): JSONObject {
            // Adds goalCount and goalTotal to the base JSON, so a stage serializes as a superset
            // of a plain campaign.
            val json = super.toJson()
            try {
                json.put("goalCount", this.goalCount)
                json.put("goalTotal", this.goalTotal)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            return json
        }
    }

    /**
     * Both view info and badge carry only the values they are constructed with, on top of
     * DataModel.
     */
    class PromotionViewInfo(var url: String, var postString: String) : DataModel()
    class PromotionBadge(var target: PromotionBadgeTarget, var contentsKey: String, var badgeType: String) : DataModel()

    /**
     * Banner data whose fields keep empty strings, zeros and a null original object until the JSON
     * constructor fills them.
     */
    class PromotionBanner : DataModel
    {
        var imageUrl = ""
        var linkUrl = ""
        var typeLink = ""
        var displayStartDate = ""
        var displayEndDate = ""
        var typeBanner = ""
        var interworkData = ""
        var pid = 0
        var utcStartDate:Long = 0
        var utcEndDate:Long = 0
        var originBannerJsonObj: JSONObject? = null

        constructor() : super()
        {

        }

        constructor(bannerJsonObj: JSONObject) : super()
        {
            // pid falls back to 0, and each optString below yields an empty string when its key is
            // missing.
            this.pid = bannerJsonObj.optInt("pid", 0)
            this.imageUrl = bannerJsonObj.optString("image")
            this.linkUrl = bannerJsonObj.optString("link")
            this.displayStartDate = bannerJsonObj.optString("start_date")
            this.displayEndDate = bannerJsonObj.optString("end_date")
            // The keys are spelled "start_unixtimstamp" and "end_unixtimstamp" exactly; optLong
            // gives 0 when a key is absent. These numeric times are stored separately from the
            // display date strings.
            this.utcStartDate = bannerJsonObj.optLong("start_unixtimstamp")
            this.utcEndDate = bannerJsonObj.optLong("end_unixtimstamp")
            this.typeLink = bannerJsonObj.optString("type_link")
            this.typeBanner = bannerJsonObj.optString("type_banner")
            this.interworkData = bannerJsonObj.optString("interwork_data")
            // Stores the same JSONObject reference rather than a copy, so later changes to the
            // passed object remain visible through originBannerJsonObj.
            this.originBannerJsonObj = bannerJsonObj
        }
    }
}
