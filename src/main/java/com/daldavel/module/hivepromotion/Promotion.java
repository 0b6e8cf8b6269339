/*
 * Adapts the bridge's own enums and listeners to the SDK's. Enum values cross by constant name
 * through valueOf, so each bridge constant must exist in the matching SDK type or valueOf throws
 * IllegalArgumentException, and each bridge listener is wrapped in an SDK listener that converts
 * the result before calling it. Show calls first store the optional data string on the SDK
 * singleton, then open the view. Info requests copy the SDK objects into bridge types that write
 * themselves as JSON, and a missing type is answered on the caller's thread without reaching the
 * SDK.
 */
package com.daldavel.module.hivepromotion;

import android.app.Activity;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.galvivo.ResultAPI;
import com.galvivo.analytics.logger.LoggerImpl;
import com.galvivo.configuration.ConfigurationImpl;
import com.galvivo.promotion.PromotionImpl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The promotion calls of the engine bridge, carried out by the SDK's PromotionImpl. Its types
 * mirror the SDK's by constant name. A data string given to a show call is passed on as the
 * promotion's additional info; a missing view type is answered with INVALID_PARAM and CLOSED.
 */
public class Promotion {
    private static final String TAG = "HivePromotion";

    /**
     * getOfferwallState converts the SDK state by name, so a state missing here makes valueOf
     * throw.
     */
    public enum OfferwallState { ENABLED, DISABLED, UNKNOWN }

    public enum PromotionViewType { BANNERLEGACY, BANNER, NEWS, NOTICE }

    public enum PromotionCustomType { VIEW, BOARD, SPOT, DIRECT }

    /**
     * viewListener converts each SDK result type by name while the view is running, so an SDK
     * result type missing here throws inside the listener.
     */
    public enum PromotionViewResultType { OPENED, CLOSED, START_PLAYBACK, FINISH_PLAYBACK, NEED_TO_EXIT, GOBACK }

    /**
     * The codes native code receives for view events. Each *_CLOSE follows its *_OPEN (the bridge
     * reports a close as the open code plus one), and MORE_GAMES_EXIT follows MORE_GAMES_CLOSE.
     */
    public enum PromotionWebviewNativeResult {
        BANNER_OPEN, BANNER_CLOSE,
        NEWS_OPEN, NEWS_CLOSE, NEWS_GOBACK,
        NOTICE_OPEN, NOTICE_CLOSE, NOTICE_GOBACK,
        OFFERWALL_OPEN, OFFERWALL_CLOSE, OFFERWALL_GOBACK,
        REVIEW_OPEN, REVIEW_CLOSE,
        MORE_GAMES_OPEN, MORE_GAMES_CLOSE, MORE_GAMES_EXIT,
        CUSTOM_VIEW_OPEN, CUSTOM_VIEW_CLOSE, CUSTOM_VIEW_GOBACK,
        CUSTOM_BOARD_OPEN, CUSTOM_BOARD_CLOSE, CUSTOM_BOARD_GOBACK,
        SPOT_OPEN, SPOT_CLOSE, SPOT_GOBACK,
        DIRECT_OPEN, DIRECT_CLOSE, DIRECT_GOBACK,
        START_PLAYBACK, FINISH_PLAYBACK;

        /**
         * The code is the ordinal, so inserting or reordering constants shifts every value after
         * the change; BANNER_OPEN is 0, NEWS_OPEN 2, OFFERWALL_OPEN 8 and FINISH_PLAYBACK 29.
         */
        public int getValue() {
            return ordinal();
        }
    }

    public interface PromotionViewListener {
        void onPromotionView(ResultAPI result, PromotionViewResultType resultType);
    }

    public interface PromotionShareListener {
        void onPromotionShare(ResultAPI result);
    }

    public interface PromotionBadgeInfoListener {
        void onReceiveInfo(ResultAPI result, ArrayList<PromotionBadge> data);
    }

    public interface PromotionViewInfoListener {
        void onReceiveInfo(ResultAPI result, ArrayList<PromotionViewInfo> data);
    }

    /**
     * data is a JSON array of the banners as the server sent them, or null on failure.
     */
    public interface GetBannerInfoListener {
        void onGetBannerInfoData(ResultAPI result, String data);
    }

    public interface AppInvitationDataListener {
        void onAppInvitationData(ResultAPI result, AppInvitationData data);
    }

    public static class PromotionBadge {
        public final String target;
        public final String contentsKey;
        public final String badgeType;

        /**
         * Copies the three values when built, with target taken from the SDK target's value, so
         * toJSON writes a snapshot independent of the SDK object.
         */
        PromotionBadge(com.galvivo.Promotion.PromotionBadge badge) {
            target = badge.getTarget().getValue();
            contentsKey = badge.getContentsKey();
            badgeType = badge.getBadgeType();
        }

        public JSONObject toJSON() throws JSONException {
            // JSONObject.put removes a key whose value is null, so a badge without a contents key
            // or badge type is written without that field.
            return new JSONObject().put("target", target).put("contentsKey", contentsKey).put("badgeType", badgeType);
        }
    }

    public static class PromotionViewInfo {
        public final String url;
        public final String postString;

        PromotionViewInfo(com.galvivo.Promotion.PromotionViewInfo info) {
            url = info.getUrl();
            postString = info.getPostString();
        }

        public JSONObject toJSON() throws JSONException {
            // As with badges, a null url or postString leaves its key out of the object.
            return new JSONObject().put("url", url).put("postString", postString);
        }
    }

    /**
     * One banner read from the server's JSON, written back with only the fields a banner has.
     */
    public static class BannerInfoData {
        private final com.galvivo.Promotion.PromotionBanner banner;

        public BannerInfoData(JSONObject bannerJson) {
            banner = new com.galvivo.Promotion.PromotionBanner(bannerJson);
        }

        public JSONObject toJSON() throws JSONException {
            // Key names are written exactly as spelled here, including start_unixtimstamp and
            // end_unixtimstamp, and a null field drops its key as JSONObject.put does.
            return new JSONObject()
                    .put("pid", banner.getPid())
                    .put("image", banner.getImageUrl())
                    .put("link", banner.getLinkUrl())
                    .put("start_date", banner.getDisplayStartDate())
                    .put("end_date", banner.getDisplayEndDate())
                    .put("start_unixtimstamp", banner.getUtcStartDate())
                    .put("end_unixtimstamp", banner.getUtcEndDate())
                    .put("type_link", banner.getTypeLink())
                    .put("type_banner", banner.getTypeBanner())
                    .put("interwork_data", banner.getInterworkData());
        }
    }

    public static class AppInvitationData {
        private final com.galvivo.Promotion.AppInvitationData data;

        AppInvitationData(com.galvivo.Promotion.AppInvitationData data) {
            this.data = data;
        }

        /**
         * Nothing is copied; the JSON comes from the SDK object each time toJson is called.
         */
        public JSONObject toJson() {
            return data.toJson();
        }
    }

    private static com.galvivo.Promotion.PromotionViewListener viewListener(final PromotionViewListener listener) {
        return new com.galvivo.Promotion.PromotionViewListener() {
            @Override
            public void onPromotionView(@NonNull ResultAPI result, @NonNull com.galvivo.Promotion.PromotionViewResultType type) {
                // The wrapper converts the SDK result type by name each time the SDK reports and
                // passes the ResultAPI through unchanged.
                listener.onPromotionView(result, PromotionViewResultType.valueOf(type.name()));
            }
        };
    }

    private static void reportNoType(PromotionViewListener listener) {
        // Runs the listener synchronously, before the SDK is touched, so it may fire before the
        // show call returns.
        listener.onPromotionView(new ResultAPI(ResultAPI.Companion.getINVALID_PARAM(), ResultAPI.Code.Fail, "promotion type is missing"), PromotionViewResultType.CLOSED);
    }

    private static void setData(String data) {
        // An empty or null data string leaves the additional info already stored on the SDK in
        // place, so a show call without data reuses the data of an earlier call; setAdditionalInfo
        // stores "" and so replaces it.
        if (!TextUtils.isEmpty(data)) {
            PromotionImpl.INSTANCE.setAdditionalInfo(data);
        }
    }

    public static void init(Activity activity) {
        LoggerImpl.INSTANCE.i(TAG, "init");
        // This class keeps no state, so nothing here records whether init has run; every call goes
        // straight to the SDK.
        PromotionImpl.INSTANCE.initialize();
    }

    public static String getVersion() {
        // Reports the module version from the SDK configuration, not a version kept by this class.
        return ConfigurationImpl.INSTANCE.getModuleVersion();
    }

    /**
     * No listener is taken, so the outcome of the request is not reported to the caller.
     */
    public static void updatePromotionData() {
        PromotionImpl.INSTANCE.requestNavigation();
    }

    public static OfferwallState getOfferwallState() {
        return OfferwallState.valueOf(PromotionImpl.INSTANCE.getOfferwallState().name());
    }

    /**
     * A null value is passed on as "".
     */
    public static void setAdditionalInfo(String data) {
        PromotionImpl.INSTANCE.setAdditionalInfo(data != null ? data : "");
    }

    /**
     * The view is not forced. The immersive flag has no counterpart in the SDK's views.
     */
    public static void showPromotion(PromotionViewType type, boolean immersive, String data, PromotionViewListener listener) {
        if (type == null) {
            reportNoType(listener);
            return;
        }
        // setData runs first so this call's data is stored before the view is requested.
        setData(data);
        PromotionImpl.showPromotion(com.galvivo.Promotion.PromotionViewType.valueOf(type.name()), false, null, viewListener(listener));
    }

    public static void showOfferwall(String data, PromotionViewListener listener) {
        setData(data);
        // The offerwall call takes no view type, so it has no null-type check; the listener is
        // wrapped like showPromotion's.
        PromotionImpl.showOfferwall(viewListener(listener));
    }

    public static void showReview(String data, PromotionViewListener listener) {
        setData(data);
        PromotionImpl.showReview(viewListener(listener));
    }

    /**
     * The in-app review reports no events, so the listener is not called.
     */
    public static void showNativeReview(String data, PromotionViewListener listener) {
        setData(data);
        PromotionImpl.showNativeReview();
    }

    public static void showUAShare(String inviteMessage, String inviteLink, final PromotionShareListener listener) {
        PromotionImpl.INSTANCE.showUAShare(inviteMessage, inviteLink, new com.galvivo.Promotion.PromotionShareListener() {
            @Override
            public void onPromotionShare(@NonNull ResultAPI result) {
                // The SDK result is passed through as is; unlike the view calls, there is no type
                // to convert.
                listener.onPromotionShare(result);
            }
        });
    }

    public static void showExit(String data, PromotionViewListener listener) {
        setData(data);
        // showExit also goes through setData, so exit views follow the same stored-data rule as
        // the other views.
        PromotionImpl.showExit(viewListener(listener));
    }

    /**
     * A failed request gives an empty list.
     */
    public static void getBadgeInfo(String data, final PromotionBadgeInfoListener listener) {
        setData(data);
        PromotionImpl.INSTANCE.getBadgeInfo(new com.galvivo.Promotion.PromotionBadgeInfoListener() {
            @Override
            public void onReceiveInfo(@NonNull ResultAPI result, ArrayList<com.galvivo.Promotion.PromotionBadge> badges) {
                // Each SDK badge is copied into a bridge PromotionBadge; a null SDK list yields an
                // empty list, so the listener never sees null.
                ArrayList<PromotionBadge> list = new ArrayList<>();
                if (badges != null) {
                    for (com.galvivo.Promotion.PromotionBadge badge : badges) {
                        list.add(new PromotionBadge(badge));
                    }
                }
                listener.onReceiveInfo(result, list);
            }
        });
    }

    /**
     * uid is the caller's user id; the SDK request takes the signed-in user itself.
     */
    public static void getBannerInfo(String campaignType, String bannerType, String uid, final GetBannerInfoListener listener) {
        // The banners' original server JSON is written out unchanged rather than through
        // BannerInfoData, and a banner without it is skipped; for example three banners, one
        // without original JSON, give a two-element array.
        PromotionImpl.INSTANCE.getBannerInfoString(campaignType, bannerType, new com.galvivo.Promotion.PromotionBannerInfoListener() {
            @Override
            public void onReceiveInfo(@NonNull ResultAPI result, ArrayList<com.galvivo.Promotion.PromotionBanner> banners) {
                String data = null;
                // A null SDK list gives null data, while an empty list gives "[]", so callers can
                // tell the two apart.
                if (banners != null) {
                    JSONArray array = new JSONArray();
                    for (com.galvivo.Promotion.PromotionBanner banner : banners) {
                        if (banner.getOriginBannerJsonObj() != null) {
                            array.put(banner.getOriginBannerJsonObj());
                        }
                    }
                    data = array.toString();
                }
                listener.onGetBannerInfoData(result, data);
            }
        });
    }

    /**
     * bucket is the contents key of the custom view; gameId names the game it belongs to, which
     * the SDK already knows. A failed request gives an empty list.
     */
    public static void getViewInfo(PromotionCustomType type, String gameId, String bucket, final PromotionViewInfoListener listener) {
        if (type == null) {
            // Answered at once with INVALID_PARAM and an empty list; the SDK is not called.
            listener.onReceiveInfo(new ResultAPI(ResultAPI.Companion.getINVALID_PARAM(), ResultAPI.Code.Fail, "promotion type is missing"), new ArrayList<PromotionViewInfo>());
            return;
        }
        // A null bucket is sent to the SDK as "", while the show calls below pass bucket as given.
        PromotionImpl.INSTANCE.getViewInfo(com.galvivo.Promotion.PromotionCustomType.valueOf(type.name()), bucket != null ? bucket : "", new com.galvivo.Promotion.PromotionViewInfoListener() {
            @Override
            public void onReceiveInfo(@NonNull ResultAPI result, ArrayList<com.galvivo.Promotion.PromotionViewInfo> infos) {
                ArrayList<PromotionViewInfo> list = new ArrayList<>();
                if (infos != null) {
                    for (com.galvivo.Promotion.PromotionViewInfo info : infos) {
                        list.add(new PromotionViewInfo(info));
                    }
                }
                // Infos are copied one to one in the SDK's order, so a list index matches the
                // SDK's.
                listener.onReceiveInfo(result, list);
            }
        });
    }

    /**
     * Shown in the SDK's own window; bucket is the contents key as in getViewInfo.
     */
    public static void showCustomContents(PromotionCustomType type, String gameId, String bucket, PromotionViewListener listener) {
        if (type == null) {
            reportNoType(listener);
            return;
        }
        // The true flag is the only difference from showCustomContentsOnGameWindow, which passes
        // false.
        PromotionImpl.showCustomContents(com.galvivo.Promotion.PromotionCustomType.valueOf(type.name()), bucket, true, viewListener(listener));
    }

    public static void showCustomContentsOnGameWindow(PromotionCustomType type, String gameId, String bucket, PromotionViewListener listener) {
        if (type == null) {
            reportNoType(listener);
            return;
        }
        PromotionImpl.showCustomContents(com.galvivo.Promotion.PromotionCustomType.valueOf(type.name()), bucket, false, viewListener(listener));
    }

    /**
     * The invitation data is the signed-in user's; referrer and gameId are only logged.
     */
    public static void getAppInvitationData(String referrer, String gameId, final AppInvitationDataListener listener) {
        LoggerImpl.INSTANCE.i(TAG, "getAppInvitationData, referrer : " + referrer + ", gameId : " + gameId);
        PromotionImpl.INSTANCE.getAppInvitationData(new com.galvivo.Promotion.AppInvitationDataListener() {
            @Override
            public void onAppInvitationData(@NonNull ResultAPI result, com.galvivo.Promotion.AppInvitationData data) {
                // A null SDK object stays null instead of becoming an empty wrapper, so the
                // listener must accept null data.
                listener.onAppInvitationData(result, data != null ? new AppInvitationData(data) : null);
            }
        });
    }
}
