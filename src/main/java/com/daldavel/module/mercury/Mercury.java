/*
 * Bridges a host game, through a Java callback or native handles, to the promotion layer in
 * PromotionImpl: it shows banners, notices, news pages, custom boards and views, and review and
 * exit popups, and it fetches banner, custom view, invitation and badge data. getPromotionType
 * turns an integer showType into a PromotionType. showMercuryContent or getMercuryContentInfo hand
 * that PromotionType to PromotionImpl. Listener events come back through sendCallbackWithViewType
 * or sendCallbackWithCustomType and end in operateMercuryCallBack or
 * operateMercuryCallBackWithData. Callback targets are instance fields that setCallBack and the
 * data requests overwrite, while the image-loader flag and the game-window banner setting are
 * static and shared by all instances. A response that arrives with no registered target is
 * dropped.
 */
package com.daldavel.module.mercury;

import android.app.Activity;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.daldavel.module.view.SurfaceViewWrapper;
import com.galvivo.HiveActivity;
import com.galvivo.Promotion;
import com.galvivo.Promotion.AppInvitationData;
import com.galvivo.Promotion.AppInvitationDataListener;
import com.galvivo.Promotion.PromotionBadge;
import com.galvivo.Promotion.PromotionBanner;
import com.galvivo.Promotion.PromotionBannerInfoListener;
import com.galvivo.Promotion.PromotionCustomType;
import com.galvivo.Promotion.PromotionShareListener;
import com.galvivo.Promotion.PromotionViewInfoWithJSONListener;
import com.galvivo.Promotion.PromotionViewListener;
import com.galvivo.Promotion.PromotionViewResultType;
import com.galvivo.Promotion.PromotionViewType;
import com.galvivo.ResultAPI;
import com.galvivo.analytics.logger.LoggerImpl;
import com.galvivo.configuration.ConfigurationImpl;
import com.galvivo.promotion.PromotionImpl;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Mercury {

    private static final String LOG_TAG = "Mercury";

    /**
     * Codes 0, -1 and -2 are returned by the public methods or sent with data results; the
     * positive codes from here on are event values sent through operateMercuryCallBack when a
     * promotion view changes state.
     */
    public static final int MERCURY_SUCCESS = 0;
    public static final int MERCURY_FAILED = -1;
    public static final int MERCURY_INVALID_PARAM = -2;
    public static final int MERCURY_FULL_BANNER_OPENED = 1;
    public static final int MERCURY_FULL_BANNER_CLOSED = 2;
    public static final int MERCURY_MAIN_PAGE_OPENED = 3;
    public static final int MERCURY_MAIN_PAGE_CLOSED = 4;
    public static final int MERCURY_NOTICE_ONLY_OPENED = 5;
    public static final int MERCURY_NOTICE_ONLY_CLOSED = 6;
    /**
     * The CUSTOM_* and CUSTOM_BOARD_* open/close pairs share the values 7 and 8, so a receiver
     * cannot tell them apart; sendCallbackWithCustomType emits them under the CUSTOM_BOARD_*
     * names.
     */
    public static final int MERCURY_CUSTOM_OPENED = 7;
    public static final int MERCURY_CUSTOM_CLOSED = 8;
    public static final int MERCURY_CUSTOM_BOARD_OPENED = 7;
    public static final int MERCURY_CUSTOM_BOARD_CLOSED = 8;
    public static final int MERCURY_CUSTOM_VIEW_OPENED = 9;
    public static final int MERCURY_CUSTOM_VIEW_CLOSED = 10;
    public static final int MERCURY_REVIEW_OPENED = 11;
    public static final int MERCURY_REVIEW_CLOSED = 12;
    public static final int MERCURY_MOREGAMES_OPENED = 13;
    public static final int MERCURY_MOREGAMES_CLOSED = 14;
    public static final int MERCURY_MOREGAMES_CLOSED_WITH_APP_TERMINATION = 15;
    public static final int MERCURY_NETWORK_DISCONNECTED = 16;
    public static final int MERCURY_VIDEO_PROMOTION_START = 17;
    public static final int MERCURY_VIDEO_PROMOTION_FINISH = 18;
    public static final int MERCURY_MAIN_PAGE_GOBACK = 19;
    public static final int MERCURY_NOTICE_ONLY_GOBACK = 20;
    public static final int MERCURY_CUSTOM_BOARD_GOBACK = 21;
    public static final int MERCURY_CUSTOM_VIEW_GOBACK = 22;

    /**
     * Selectors and replies for mercuryGetBadge: the caller passes a FOR_* value or a custom view
     * showType and receives the matched selector, one code per matching badge for
     * MERCURY_BADGE_FOR_ALL, or MERCURY_BADGE_FOR_NONE.
     */
    public static final int MERCURY_BADGE_FOR_FULL_BANNER = -20;
    public static final int MERCURY_BADGE_FOR_MAIN_PAGE = -21;
    public static final int MERCURY_BADGE_FOR_NOTICE_ONLY = -22;
    public static final int MERCURY_BADGE_FOR_NONE = -23;
    public static final int MERCURY_BADGE_FOR_ALL = 0;
    public static final int MERCURY_BADGE_TYPE_NONE = -24;
    public static final int MERCURY_BADGE_TYPE_NEW = -25;
    public static final int MERCURY_BADGE_TYPE_MAX = -26;

    public static final int MERCURY_GET_BADGE_LIST = -10;

    // If ImageLoader is not set, Banner promotion will show Legacy banner
    public static final int MERCURY_SHOW_EVENT = -11;
    /**
     * MERCURY_SHOW_EVENT_LEGACY maps to the legacy banner whatever the image loader flag says,
     * while MERCURY_SHOW_EVENT picks BANNER only after initImageLoader has run.
     */
    public static final int MERCURY_SHOW_EVENT_LEGACY = -9;

    /**
     * TOP and BOTTOM both map to the NEWS view in getPromotionType; the FORCED variants differ
     * only by setting isForced.
     */
    public static final int MERCURY_SHOW_NOTICE_TOP = -12;
    public static final int MERCURY_SHOW_NOTICE_BOTTOM = -13;
    public static final int MERCURY_SHOW_FORCED_NOTICE_TOP = -14;
    public static final int MERCURY_SHOW_FORCED_NOTICE_BOTTOM = -15;

    public static final int MERCURY_SHOW_NOTICE_ONLY = -16;
    public static final int MERCURY_SHOW_FORCED_NOTICE_ONLY = -17;

    // When you want to show Custom Board, ShowType = (custom id) + MERCURY_SHOW_CUSTOM_BOARD_BASE
    public static final int MERCURY_SHOW_CUSTOM_BASE = 100000;
    public static final int MERCURY_SHOW_CUSTOM_BOARD_BASE = MERCURY_SHOW_CUSTOM_BASE;
    /**
     * The board range is [100000, 300000): for example showType 100007 selects a custom board with
     * content key "100007". The upper bound equals MERCURY_SHOW_CUSTOM_VIEW_BASE, so 300000 itself
     * is a custom view.
     */
    public static final int MERCURY_SHOW_CUSTOM_BOARD_MAX = 300000;

    // When you want to show Custom View, ShowType = (custom id) + MERCURY_SHOW_CUSTOM_VIEW_BASE
    public static final int MERCURY_SHOW_FORCED_CUSTOM_BASE = 200000;
    public static final int MERCURY_SHOW_CUSTOM_VIEW_BASE = 300000;
    /**
     * The view range is [300000, 500000) in getPromotionType; for example 300042 selects a custom
     * view with content key "300042".
     */
    public static final int MERCURY_SHOW_CUSTOM_VIEW_MAX = 500000;

    /**
     * Decoded form of a showType: getPromotionType sets exactly one of pViewType or pCustomType,
     * and showMercuryContent and getMercuryContentInfo branch on which one is non-null.
     */
    private class PromotionType {
        Promotion.PromotionViewType pViewType = null;
        Promotion.PromotionCustomType pCustomType = null;
        /**
         * Empty means no redirect. For custom types it holds the showType as text. An mq_redirect
         * value in additionalInfo can replace it, which switches NEWS and NOTICE to the
         * direct-content path.
         */
        String contentKey = "";
        /**
         * Set true only for the FORCED_* notice and news codes; it is passed to showPromotion and
         * to the view-info lookup.
         */
        boolean isForced = false;
    }

    /**
     * Static, so every instance shares it. setBannerOnGameWindow stores 1 for on and 0 for
     * anything else, and mercuryShowEx reads it to choose the isGameWindow flag.
     */
    private static int showBannerOnGameWindow = 0; // default : off
    private Activity activity;

    /**
     * Static flag set by initImageLoader and never cleared here; getPromotionType reads it so that
     * MERCURY_SHOW_EVENT yields BANNER only once it is set.
     */
    private static boolean initImageLoader = false;
    private static ArrayList<PromotionBadge> promotionBadgeArrayList;

    /**
     * Java-side event receiver; when set, operateMercuryCallBack uses it instead of mNativeCB.
     */
    private MercuryCB mCB = null;
    /**
     * Native callback handle. Zero means none, and it is used only while mCB is null.
     */
    private long mNativeCB = 0;
    /**
     * Receiver for data results. Each data request overwrites it, so a response goes to whatever
     * is stored when it arrives, not necessarily to the callback given with that request.
     */
    private MercuryCBWithData mCBWithData = null;
    /**
     * Native data handle set by mercuryNativeGetCustomViewInfo; used only while mCBWithData is
     * null.
     */
    private long mNativeCBWithData = 0;
    /**
     * Set only by the two-argument constructor; the native banner and invitation paths post their
     * results onto it with queueEvent.
     */
    private SurfaceViewWrapper viewEx;

    public Mercury(Activity activity) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "[Mercury]");
        initialize(activity);
    }

    /**
     * Stores the view first, then calls nativeMercuryInitialize; the native result paths below
     * need viewEx to be set.
     */
    public Mercury(Activity activity, SurfaceViewWrapper view) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "[Mercury]");
        initialize(activity);

        viewEx = view;
        nativeMercuryInitialize();
    }

    private void initialize(Activity activity) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "[initialize]");
    }

    /**
     * Starts an asynchronous info lookup and returns at once. It returns false only when pType is
     * null or has neither type, so true means the request was sent, not that it succeeded. The
     * JSON result, or "" on failure or a null object, is delivered later through
     * operateMercuryCallBackWithData.
     */
    private boolean getMercuryContentInfo(PromotionType pType, int showType) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "[getMercuryContentInfo]");

        if (pType == null) {
            LoggerImpl.INSTANCE.i(LOG_TAG, "[getMercuryContentInfo] pType is null");
            return false;
        }

        if (pType.pViewType == null && pType.pCustomType == null) {
            LoggerImpl.INSTANCE.i(LOG_TAG, "[getMercuryContentInfo] pViewType and pCustomType are null");
            return false;
        }

        // View types are checked first; the raw showType is passed along with the view type and
        // isForced.
        if (pType.pViewType != null) {
            PromotionImpl.INSTANCE.getViewInfoWithViewTypeForMercury(showType, pType.pViewType, pType.isForced, new PromotionViewInfoWithJSONListener() {
                @Override
                public void onReceiveInfo(@NonNull ResultAPI result, JSONObject infoObject) {
                    LoggerImpl.INSTANCE.i(LOG_TAG, "[getMercuryContentInfo] getViewInfoForMercuryModule");
                    if (result.getCode() == ResultAPI.Code.Success) {
                        LoggerImpl.INSTANCE.i(LOG_TAG, "[getMercuryContentInfo] getViewInfoForMercuryModule, success");
                        // A successful lookup with a null object still reports MERCURY_SUCCESS,
                        // with an empty string as data.
                        operateMercuryCallBackWithData(MERCURY_SUCCESS, (infoObject != null) ? infoObject.toString() : "");
                    } else {
                        LoggerImpl.INSTANCE.i(LOG_TAG, "[getMercuryContentInfo] getViewInfoForMercuryModule fail");
                        operateMercuryCallBackWithData(MERCURY_FAILED, "");
                    }
                }
            });
        } else if (pType.pCustomType != null) {
            LoggerImpl.INSTANCE.i(LOG_TAG, "[getMercuryContentInfo] getViewInfo");
            PromotionImpl.INSTANCE.getViewInfoWithCustomTypeForMercury(showType, pType.pCustomType, String.valueOf(pType.contentKey), new PromotionViewInfoWithJSONListener() {
                @Override
                public void onReceiveInfo(@NonNull ResultAPI result, JSONObject infoObject) {
                    LoggerImpl.INSTANCE.i(LOG_TAG, "[getMercuryContentInfo] getViewInfo onReceiveInfo");
                    if (result.getCode() == ResultAPI.Code.Success) {
                        LoggerImpl.INSTANCE.i(LOG_TAG, "[getMercuryContentInfo] getViewInfo onReceiveInfo success");
                        operateMercuryCallBackWithData(MERCURY_SUCCESS, (infoObject != null) ? infoObject.toString() : "");
                    } else {
                        LoggerImpl.INSTANCE.i(LOG_TAG, "[getMercuryContentInfo] getViewInfo onReceiveInfo fail");
                        operateMercuryCallBackWithData(MERCURY_FAILED, "");
                    }
                }
            });
        }

        return true;
    }

    /**
     * Maps a showType to a PromotionType and returns null for values outside the fixed negative
     * codes and the two custom ranges. Worked cases: -12 gives NEWS unforced, -17 gives NOTICE
     * forced, 100005 gives BOARD with key "100005", and both 99999 and 500000 give null.
     */
    private PromotionType getPromotionType(int showType) {
        PromotionType pType = new PromotionType();

        switch (showType) {
            case MERCURY_SHOW_EVENT:
                LoggerImpl.INSTANCE.i(LOG_TAG, "[getPromotionType] case MERCURY_SHOW_EVENT");

                // The flag is read on each call, so calling initImageLoader later changes the
                // result for later shows.
                if (getImageLoaderInitState() == true) {
                    pType.pViewType = PromotionViewType.BANNER;
                } else {
                    pType.pViewType = PromotionViewType.BANNERLEGACY;
                }

                pType.isForced = false;
                break;
            case MERCURY_SHOW_EVENT_LEGACY:
                LoggerImpl.INSTANCE.i(LOG_TAG, "[getPromotionType] case MERCURY_SHOW_EVENT_LEGACY");
                pType.pViewType = PromotionViewType.BANNERLEGACY;
                pType.isForced = false;
                break;
            case MERCURY_SHOW_NOTICE_TOP:
                LoggerImpl.INSTANCE.i(LOG_TAG, "[getPromotionType] case MERCURY_SHOW_NOTICE_TOP");
                pType.pViewType = PromotionViewType.NEWS;
                pType.isForced = false;
                break;
            case MERCURY_SHOW_NOTICE_BOTTOM:
                LoggerImpl.INSTANCE.i(LOG_TAG, "[getPromotionType] case MERCURY_SHOW_NOTICE_BOTTOM");
                pType.pViewType = PromotionViewType.NEWS;
                pType.isForced = false;
                break;
            case MERCURY_SHOW_FORCED_NOTICE_TOP:
                LoggerImpl.INSTANCE.i(LOG_TAG, "[getPromotionType] case MERCURY_SHOW_FORCED_NOTICE_TOP");
                pType.pViewType = PromotionViewType.NEWS;
                pType.isForced = true;
                break;
            case MERCURY_SHOW_FORCED_NOTICE_BOTTOM:
                LoggerImpl.INSTANCE.i(LOG_TAG, "[getPromotionType] case MERCURY_SHOW_FORCED_NOTICE_BOTTOM");
                pType.pViewType = PromotionViewType.NEWS;
                pType.isForced = true;
                break;
            case MERCURY_SHOW_NOTICE_ONLY:
                LoggerImpl.INSTANCE.i(LOG_TAG, "[getPromotionType] case MERCURY_SHOW_NOTICE_ONLY");
                pType.pViewType = PromotionViewType.NOTICE;
                pType.isForced = false;
                break;
            case MERCURY_SHOW_FORCED_NOTICE_ONLY:
                LoggerImpl.INSTANCE.i(LOG_TAG, "[getPromotionType] case MERCURY_SHOW_FORCED_NOTICE_ONLY");
                pType.pViewType = PromotionViewType.NOTICE;
                pType.isForced = true;
                break;
            // The custom codes are ranges rather than single values, so they are tested here after
            // the fixed cases; the board range is tried first and its upper bound is exclusive.
            default:
                if (MERCURY_SHOW_CUSTOM_BOARD_BASE <= showType && showType < MERCURY_SHOW_CUSTOM_BOARD_MAX) {
                    LoggerImpl.INSTANCE.i(LOG_TAG, "[getPromotionType] case CUSTOM_BOARD");
                    pType.pCustomType = PromotionCustomType.BOARD;
                    pType.contentKey = String.valueOf(showType);
                } else if (MERCURY_SHOW_CUSTOM_VIEW_BASE <= showType && showType < MERCURY_SHOW_CUSTOM_VIEW_MAX) {
                    LoggerImpl.INSTANCE.i(LOG_TAG, "[getPromotionType] case CUSTOM_VIEW");
                    pType.pCustomType = PromotionCustomType.VIEW;
                    pType.contentKey = String.valueOf(showType);
                } else {
                    // If mercuryShow Type is invalid
                    LoggerImpl.INSTANCE.i(LOG_TAG, "[getPromotionType] Invalid Mercury ShowType");
                    pType = null;
                }
                break;
        }

        return pType;
    }

    /**
     * Launches the promotion UI and returns immediately: false for a null or empty PromotionType,
     * true once the request is handed off. Events arrive later in the listeners, which convert
     * them through sendCallbackWithViewType or sendCallbackWithCustomType. isGameWindow is passed
     * only on the custom-content paths.
     */
    private boolean showMercuryContent(PromotionType pType, boolean isGameWindow) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "[showMercuryContents]");

        if (pType == null) {
            LoggerImpl.INSTANCE.i(LOG_TAG, "[showMercuryContents] pType is null");
            return false;
        }

        if (pType.pViewType == null && pType.pCustomType == null) {
            LoggerImpl.INSTANCE.i(LOG_TAG, "[showMercuryContents] pViewType and pCustomType are null");
            return false;
        }

        if (pType.pViewType != null) {
            LoggerImpl.INSTANCE.i(LOG_TAG, "[showMercuryContents] show pViewType");

            // When ViewType is NOTICE or News
            if (!TextUtils.isEmpty(pType.contentKey)
                    && (pType.pViewType == PromotionViewType.NEWS || pType.pViewType == PromotionViewType.NOTICE)) {
                PromotionImpl.showCustomContents(PromotionCustomType.DIRECT, pType.contentKey, isGameWindow, new PromotionViewListener() {
                    @Override
                    public void onPromotionView(@NonNull ResultAPI resultAPI, @NonNull PromotionViewResultType promotionEventType) {
                        LoggerImpl.INSTANCE.i(LOG_TAG, "[showMercuryContents] showCustomContents(Direct) onPromotionView");
                        if (pType.pViewType == PromotionViewType.NEWS || pType.pViewType == PromotionViewType.NOTICE) {
                            // The event is still reported with the view type, so a redirected
                            // notice reports notice codes, not custom ones.
                            sendCallbackWithViewType(pType.pViewType, promotionEventType);
                        } else {
                            sendCallbackWithCustomType(pType.pCustomType, promotionEventType);
                        }
                    }
                });

                // Returning here keeps the generic showPromotion call below from also opening a
                // view.
                return true;
            }

            // Generic path for banners, and for notices or news without a redirect key; the third
            // argument is passed as null.
            PromotionImpl.showPromotion(pType.pViewType, pType.isForced, null, new PromotionViewListener() {
                @Override
                public void onPromotionView(@NonNull ResultAPI resultAPI, @NonNull PromotionViewResultType promotionViewResultType) {
                    LoggerImpl.INSTANCE.i(LOG_TAG, "[showMercuryContents showPromotion onPromotionView");
                    sendCallbackWithViewType(pType.pViewType, promotionViewResultType);
                }
            });
        } else if (pType.pCustomType != null) {
            LoggerImpl.INSTANCE.i(LOG_TAG, "[showMercuryContents] show pCustomType");
            PromotionImpl.showCustomContents(pType.pCustomType, pType.contentKey, isGameWindow, new PromotionViewListener() {
                @Override
                public void onPromotionView(@NonNull ResultAPI resultAPI, @NonNull PromotionViewResultType promotionViewResultType) {
                    LoggerImpl.INSTANCE.i(LOG_TAG, "[showMercuryContents] showCustomContents onPromotionView");
                    sendCallbackWithCustomType(pType.pCustomType, promotionViewResultType);
                }
            });
        }

        return true;
    }

    /**
     * Translates a view-type event into a MERCURY_* code. Nothing is sent if no Java or native
     * callback is registered or if the event is null. Playback and NEED_TO_EXIT events are only
     * logged. Example: CLOSED on NEWS sends MERCURY_MAIN_PAGE_CLOSED (4).
     */
    private void sendCallbackWithViewType(PromotionViewType pViewType, PromotionViewResultType promotionEventType) {

        if (mCB == null && mNativeCB == 0) {
            LoggerImpl.INSTANCE.i(LOG_TAG, "[sendCallbackWithViewType] mCB is null");
            return;
        }

        if (promotionEventType == null) {
            LoggerImpl.INSTANCE.i(LOG_TAG, "[sendCallbackWithViewType] promotionEventType is null");
            return;
        }
        if (promotionEventType == PromotionViewResultType.OPENED) {

            // if View is Banner or News or Notice
            if (pViewType == PromotionViewType.BANNER || pViewType == PromotionViewType.BANNERLEGACY) {
                LoggerImpl.INSTANCE.i(LOG_TAG, "[sendCallbackWithViewType] case OPENED-BANNER(or BANNERLAGACY)");
                operateMercuryCallBack(MERCURY_FULL_BANNER_OPENED);
            } else if (pViewType == PromotionViewType.NEWS) {
                LoggerImpl.INSTANCE.i(LOG_TAG, "[sendCallbackWithViewType] case OPENED-NEWS");
                operateMercuryCallBack(MERCURY_MAIN_PAGE_OPENED);
            } else if (pViewType == PromotionViewType.NOTICE) {
                LoggerImpl.INSTANCE.i(LOG_TAG, "[sendCallbackWithViewType] case OPENED-NOTICE");
                operateMercuryCallBack(MERCURY_NOTICE_ONLY_OPENED);
            }

        } else if (promotionEventType == PromotionViewResultType.CLOSED) {

            // if View is Banner or News or Notice
            if (pViewType == PromotionViewType.BANNER || pViewType == PromotionViewType.BANNERLEGACY) {
                LoggerImpl.INSTANCE.i(LOG_TAG, "[sendCallbackWithViewType] case CLOSED-BANNER(or BANNERLAGACY)");
                operateMercuryCallBack(MERCURY_FULL_BANNER_CLOSED);
            } else if (pViewType == PromotionViewType.NEWS) {
                LoggerImpl.INSTANCE.i(LOG_TAG, "[sendCallbackWithViewType] case CLOSED-NEWS");
                operateMercuryCallBack(MERCURY_MAIN_PAGE_CLOSED);
            } else if (pViewType == PromotionViewType.NOTICE) {
                LoggerImpl.INSTANCE.i(LOG_TAG, "[sendCallbackWithViewType] case CLOSED-NOTICE");
                operateMercuryCallBack(MERCURY_NOTICE_ONLY_CLOSED);
            }

        } else if (promotionEventType == PromotionViewResultType.GOBACK) {

            // if View is Banner or News or Notice
            if (pViewType == PromotionViewType.BANNER || pViewType == PromotionViewType.BANNERLEGACY) {
                LoggerImpl.INSTANCE.i(LOG_TAG, "[sendCallbackWithViewType] case GOBACK-BANNER(or BANNERLAGACY)");
                // If promotion is banner, send close event of banner
                operateMercuryCallBack(MERCURY_FULL_BANNER_CLOSED);
            } else if (pViewType == PromotionViewType.NEWS) {
                LoggerImpl.INSTANCE.i(LOG_TAG, "[sendCallbackWithViewType] case GOBACK-NEWS");
                operateMercuryCallBack(MERCURY_MAIN_PAGE_GOBACK);
            } else if (pViewType == PromotionViewType.NOTICE) {
                LoggerImpl.INSTANCE.i(LOG_TAG, "[sendCallbackWithViewType] case GOBACK-NOTICE");
                operateMercuryCallBack(MERCURY_NOTICE_ONLY_GOBACK);
            }

        } else if (promotionEventType == PromotionViewResultType.START_PLAYBACK) {
            LoggerImpl.INSTANCE.i(LOG_TAG, "[sendCallbackWithViewType] case START_PLAYBACK");
        } else if (promotionEventType == PromotionViewResultType.FINISH_PLAYBACK) {
            LoggerImpl.INSTANCE.i(LOG_TAG, "[sendCallbackWithViewType] case FINISH_PLAYBACK");
        } else if (promotionEventType == PromotionViewResultType.NEED_TO_EXIT) {
            LoggerImpl.INSTANCE.i(LOG_TAG, "[sendCallbackWithViewType] case NEED_TO_EXIT");
        } else {
            LoggerImpl.INSTANCE.i(LOG_TAG, "[sendCallbackWithViewType] invalid eventType");
        }
    }

    /**
     * Does the same translation for custom boards and views. Unlike the view-type version, it
     * forwards START_PLAYBACK and FINISH_PLAYBACK as MERCURY_VIDEO_PROMOTION_START (17) and FINISH
     * (18) for either custom type. Example: GOBACK on VIEW sends MERCURY_CUSTOM_VIEW_GOBACK (22).
     */
    private void sendCallbackWithCustomType(PromotionCustomType pCustomType, PromotionViewResultType promotionEventType) {

        if (mCB == null && mNativeCB == 0) {
            LoggerImpl.INSTANCE.i(LOG_TAG, "[sendCallbackWithCustomType] mCB and mNativeCB are null");
            return;
        }

        if (promotionEventType == null) {
            LoggerImpl.INSTANCE.i(LOG_TAG, "[sendCallbackWithCustomType] promotionEventType is null");
            return;
        }
        if (promotionEventType == PromotionViewResultType.OPENED) {

            if (pCustomType == PromotionCustomType.BOARD) {
                LoggerImpl.INSTANCE.i(LOG_TAG, "[sendCallbackWithCustomType] case OPENED-BOARD");
                operateMercuryCallBack(MERCURY_CUSTOM_BOARD_OPENED);
            } else if (pCustomType == PromotionCustomType.VIEW) {
                LoggerImpl.INSTANCE.i(LOG_TAG, "[sendCallbackWithCustomType] case OPENED-VIEW");
                operateMercuryCallBack(MERCURY_CUSTOM_VIEW_OPENED);
            }

        } else if (promotionEventType == PromotionViewResultType.CLOSED) {

            if (pCustomType == PromotionCustomType.BOARD) {
                LoggerImpl.INSTANCE.i(LOG_TAG, "[sendCallbackWithCustomType] case CLOSED-BOARD");
                operateMercuryCallBack(MERCURY_CUSTOM_BOARD_CLOSED);
            } else if (pCustomType == PromotionCustomType.VIEW) {
                LoggerImpl.INSTANCE.i(LOG_TAG, "[sendCallbackWithCustomType] case CLOSED-VIEW");
                operateMercuryCallBack(MERCURY_CUSTOM_VIEW_CLOSED);
            }

        } else if (promotionEventType == PromotionViewResultType.GOBACK) {

            if (pCustomType == PromotionCustomType.BOARD) {
                LoggerImpl.INSTANCE.i(LOG_TAG, "[sendCallbackWithCustomType] case GOBACK-BOARD");
                operateMercuryCallBack(MERCURY_CUSTOM_BOARD_GOBACK);
            } else if (pCustomType == PromotionCustomType.VIEW) {
                LoggerImpl.INSTANCE.i(LOG_TAG, "[sendCallbackWithCustomType] case GOBACK-VIEW");
                operateMercuryCallBack(MERCURY_CUSTOM_VIEW_GOBACK);
            }

        } else if (promotionEventType == PromotionViewResultType.START_PLAYBACK) {
            LoggerImpl.INSTANCE.i(LOG_TAG, "[sendCallbackWithCustomType] case START_PLAYBACK");
            operateMercuryCallBack(MERCURY_VIDEO_PROMOTION_START);
        } else if (promotionEventType == PromotionViewResultType.FINISH_PLAYBACK) {
            LoggerImpl.INSTANCE.i(LOG_TAG, "[sendCallbackWithCustomType] case FINISH_PLAYBACK");
            operateMercuryCallBack(MERCURY_VIDEO_PROMOTION_FINISH);
        } else if (promotionEventType == PromotionViewResultType.NEED_TO_EXIT) {
            LoggerImpl.INSTANCE.i(LOG_TAG, "[sendCallbackWithCustomType] case NEED_TO_EXIT");
        } else {
            LoggerImpl.INSTANCE.i(LOG_TAG, "[sendCallbackWithCustomType] invalid eventType");
        }
    }

    /**
     * Returns the version reported by the configuration layer; this class keeps no version value
     * of its own.
     */
    public String getVersion() {
        LoggerImpl.INSTANCE.i(LOG_TAG, "[getVersion]");
        return ConfigurationImpl.INSTANCE.getModuleVersion();
    }

    /**
     * A non-null Java callback takes priority over any native handle set with setNativeCallBack;
     * passing null lets the native path be used again.
     */
    public void setCallBack(MercuryCB callBack) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "[setCallBack]");
        mCB = callBack;
    }

    /**
     * Passing zero clears the native target.
     */
    public void setNativeCallBack(long nativeCB) {
        mNativeCB = nativeCB;
    }

    /**
     * Single exit for event codes: the Java callback wins, the native handle is used only when
     * there is no Java callback, and with neither the code is dropped.
     */
    private void operateMercuryCallBack(int result) {
        if (mCB != null) {
            mCB.mercuryCallBack(result);
        } else if (mNativeCB != 0) {
            nativeMercuryCallBack(result);
        }
    }

    /**
     * Applies the same priority to data results, using mCBWithData and mNativeCBWithData.
     */
    private void operateMercuryCallBackWithData(int result, String data) {
        if (mCBWithData != null) {
            mCBWithData.mercuryCallBackWithData(result, data);
        } else if (mNativeCBWithData != 0) {
            nativeMercuryCallBackWithData(result, data);
        }
    }

    /**
     * Static, so it reports the shared flag regardless of which instance set it.
     */
    public static boolean getImageLoaderInitState() {
        LoggerImpl.INSTANCE.i(LOG_TAG, "getImageLoaderInitState :" + initImageLoader);
        return initImageLoader;
    }

    /**
     * An instance method that sets the static flag, which affects every instance's later
     * MERCURY_SHOW_EVENT requests.
     */
    public void initImageLoader() {
        LoggerImpl.INSTANCE.i(LOG_TAG, "initImageLoader");
        initImageLoader = true;
    }

    /**
     * Opens the review prompt and returns MERCURY_SUCCESS at once. OPENED and CLOSED events are
     * forwarded as 11 and 12, and other events are ignored.
     */
    public int showReviewPopup(String orientation, String x, String y) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "[showReviewPopup]");

        PromotionImpl.showReview(new PromotionViewListener() {
            @Override
            public void onPromotionView(@NonNull ResultAPI resultAPI, @NonNull PromotionViewResultType promotionEventType) {
                if (promotionEventType == PromotionViewResultType.CLOSED) {
                    operateMercuryCallBack(MERCURY_REVIEW_CLOSED);
                } else if (promotionEventType == PromotionViewResultType.OPENED) {
                    operateMercuryCallBack(MERCURY_REVIEW_OPENED);
                }
            }
        });

        return MERCURY_SUCCESS;
    }

    /**
     * No listener is attached, so no open or close codes are sent for this prompt.
     */
    public int showNativeReviewPopup(String orientation, String x, String y) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "[showNativeReviewPopup]");

        PromotionImpl.showNativeReview();

        return MERCURY_SUCCESS;
    }

    /**
     * Opens the exit popup and returns at once. NEED_TO_EXIT is reported as
     * MERCURY_MOREGAMES_CLOSED_WITH_APP_TERMINATION (15), and OPENED and CLOSED as 13 and 14.
     */
    public int showMoregamesPopup(String orientation, String x, String y) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "[showMoregamesPopup]");

        PromotionImpl.showExit(new PromotionViewListener() {
            @Override
            public void onPromotionView(@NonNull ResultAPI resultAPI, @NonNull PromotionViewResultType promotionViewResultType) {
                if (promotionViewResultType == PromotionViewResultType.NEED_TO_EXIT) {
                    operateMercuryCallBack(MERCURY_MOREGAMES_CLOSED_WITH_APP_TERMINATION);
                } else if (promotionViewResultType == PromotionViewResultType.OPENED) {
                    operateMercuryCallBack(MERCURY_MOREGAMES_OPENED);
                } else if (promotionViewResultType == PromotionViewResultType.CLOSED) {
                    operateMercuryCallBack(MERCURY_MOREGAMES_CLOSED);
                }
            }
        });

        return MERCURY_SUCCESS;
    }

    /**
     * Uses the shared setting: isGameWindow is false when showBannerOnGameWindow is 1 and true
     * when it is 0, whereas mercuryShowExOnGameWindow always passes false.
     */
    public void mercuryShowEx(String orientation, int showType, String additionalInfo) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "[mercuryShowEx]");
        internalMercuryShowEx(showType, additionalInfo, (showBannerOnGameWindow == 1) ? false : true);
    }

    public void mercuryShowExOnGameWindow(String orientation, int showType, String additionalInfo) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "[mercuryShowExOnGameWindow]");
        internalMercuryShowEx(showType, additionalInfo, false);
    }

    /**
     * Decodes showType, applies an optional mq_redirect override from the additionalInfo JSON,
     * forwards additionalInfo to the promotion layer, then shows the content. Example: showType
     * -16 with {"mq_redirect":42} gives NOTICE with contentKey "42", which showMercuryContent
     * opens as direct content.
     */
    private void internalMercuryShowEx(int showType, String additionalInfo, boolean isGameWindow) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "[internalMercuryShowEx]");

        PromotionType pType = getPromotionType(showType);
        // A null or empty additionalInfo skips both the redirect lookup and setAdditionalInfo.
        if (!TextUtils.isEmpty(additionalInfo)) {

            JSONObject extraInfo = null;
            try {
                // Invalid JSON is only logged; extraInfo stays null, and the raw string is still
                // forwarded below.
                extraInfo = new JSONObject(additionalInfo);
            } catch (Exception e) {
                LoggerImpl.INSTANCE.i(LOG_TAG, "[mercuryShowEx] toJson with additionalInfo exception : " + e.toString());
            }

            try {
                if (pType != null && extraInfo != null && extraInfo.has("mq_redirect")) {
                    Object value = extraInfo.get("mq_redirect");

                    // Only String and Integer values are accepted. org.json returns a larger whole
                    // number or a decimal as another Number type, which leaves contentKey
                    // unchanged.
                    if (value != null && value instanceof String) {
                        pType.contentKey = (String) value;
                        LoggerImpl.INSTANCE.i(LOG_TAG, "[mercuryShowEx] set mq_redirect(input String) contentKey : " + pType.contentKey);
                    } else if (value != null && value instanceof Integer) {
                        pType.contentKey = String.valueOf(value);
                        LoggerImpl.INSTANCE.i(LOG_TAG, "[mercuryShowEx] set mq_redirect(input int) contentKey : " + pType.contentKey);
                    } else {
                        LoggerImpl.INSTANCE.i(LOG_TAG, "[mercuryShowEx] mq_redirect value : invalid type");
                    }
                }
            } catch (Exception e) {
                LoggerImpl.INSTANCE.i(LOG_TAG, "[mercuryShowEx] get contentKey from additionalInfo(mq_redirect) exception : " + e.toString());
                pType.contentKey = "";
            }

            LoggerImpl.INSTANCE.i(LOG_TAG, "[mercuryShowEx] set additionalInfo : " + additionalInfo);
            // The string is forwarded even when parsing failed, so the promotion layer receives
            // exactly what the caller passed.
            PromotionImpl.INSTANCE.setAdditionalInfo(additionalInfo);
        }

        // A null pType from an invalid showType is rejected inside showMercuryContent with only a
        // log line and no callback.
        showMercuryContent(pType, isGameWindow);
    }

    /**
     * Stores callBack before validating, then returns MERCURY_INVALID_PARAM (-2) without any
     * callback if either argument is empty. On success the data callback gets {"bannerinfo":[...]}
     * built from each banner's original JSON; an empty or null list gives "{}", and a JSON error
     * gives "" with MERCURY_SUCCESS.
     */
    public int getBannerInfo(String orientation, String placeId, MercuryCBWithData callBack) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "[getBannerInfo]");
        mCBWithData = callBack;

        if (TextUtils.isEmpty(orientation) || TextUtils.isEmpty(placeId)) {
            return MERCURY_INVALID_PARAM;
        }

        PromotionImpl.INSTANCE.getBannerInfoString(orientation, placeId, new PromotionBannerInfoListener() {
            @Override
            public void onReceiveInfo(@NonNull ResultAPI result, ArrayList<PromotionBanner> bannerObject) {
                if (result.getCode() == ResultAPI.Code.Success) {
                    LoggerImpl.INSTANCE.i(LOG_TAG, "[getBannerInfo] success");
                    JSONObject bannerJSONObject = new JSONObject();

                    // The bannerinfo key is added only for a non-empty list.
                    if (bannerObject != null && bannerObject.size() > 0) {
                        try {
                            JSONArray bannerList = new JSONArray();
                            for (int idx = 0; idx < bannerObject.size(); idx++) {
                                PromotionBanner banner = bannerObject.get(idx);
                                bannerList.put(banner.getOriginBannerJsonObj());
                            }
                            bannerJSONObject.put("bannerinfo", bannerList);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Setting null here makes the result below an empty string rather than
                            // a partly built object.
                            bannerJSONObject = null;
                        }
                    }

                    operateMercuryCallBackWithData(MERCURY_SUCCESS, (bannerJSONObject != null) ? bannerJSONObject.toString() : "");
                } else {
                    LoggerImpl.INSTANCE.i(LOG_TAG, "[getBannerInfo] fail");
                    operateMercuryCallBackWithData(MERCURY_FAILED, "");
                }
            }
        });

        // Returned as soon as the request starts; the actual outcome comes through the data
        // callback.
        return MERCURY_SUCCESS;
    }

    /**
     * Wraps getBannerInfo with a Java callback that captures the native handle. Instead of calling
     * jniRequestGetBannerInfoNotifier directly from the promotion listener, the wrapper posts it
     * through viewEx.queueEvent.
     */
    public int mercuryNativeGetBannerInfo(String orientation, String placeId, final long mercuryNativeCBWithData) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "[mercuryNativeGetBannerInfo] campaignType : " + orientation + ", bannerType : " + placeId);

        getBannerInfo(orientation, placeId, new MercuryCBWithData() {
            @Override
            public void mercuryCallBackWithData(final int resultCode, final String jsonData) {
                viewEx.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        jniRequestGetBannerInfoNotifier(mercuryNativeCBWithData, resultCode, jsonData);
                    }
                });
            }
        });

        return MERCURY_SUCCESS;
    }

    /**
     * Stores the native handle and passes a null Java callback. That clears mCBWithData, so
     * operateMercuryCallBackWithData falls through to nativeMercuryCallBackWithData.
     */
    public int mercuryNativeGetCustomViewInfo(String orientation, int showType, long mercuryNativeCBWithData) {
        mNativeCBWithData = mercuryNativeCBWithData;
        int result = mercuryGetCustomViewInfo(orientation, showType, null);
        return result;
    }

    /**
     * Returns MERCURY_SUCCESS even for an invalid showType; in that case getMercuryContentInfo
     * returns false and no data callback is sent.
     */
    public int mercuryGetCustomViewInfo(String orientation, int showType, final MercuryCBWithData callBack) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "[mercuryGetCustomViewInfo]");
        mCBWithData = callBack;

        PromotionType pType = getPromotionType(showType);
        getMercuryContentInfo(pType, showType);

        return MERCURY_SUCCESS;
    }

    /**
     * Follows the same pattern as mercuryNativeGetBannerInfo: the handle travels inside the
     * wrapper callback, and the result is posted through viewEx.queueEvent to
     * jniRequestUAInfoNotifier.
     */
    public int mercuryNativeRequestUAInfo(String orientation, String placeId, final long mercuryNativeCBWithData) {
        mercuryRequestUAInfo(orientation, placeId, new MercuryCBWithData() {
            @Override
            public void mercuryCallBackWithData(final int resultCode, final String jsonData) {
                viewEx.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        jniRequestUAInfoNotifier(mercuryNativeCBWithData, resultCode, jsonData);
                    }
                });
            }
        });

        return MERCURY_SUCCESS;
    }

    /**
     * Forwards a non-empty placeId as additional info before the request. On success with data,
     * the callback gets
     * {"uainfo":{"result_code":"0","result_message":"success","invite_message":...,"invite_link":...}},
     * with missing texts as "". A failed result or null data gives MERCURY_FAILED and "".
     */
    public int mercuryRequestUAInfo(String orientation, String placeId, MercuryCBWithData callBack) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "[mercuryRequestUAInfo]");

        if (!TextUtils.isEmpty(placeId)) {
            PromotionImpl.INSTANCE.setAdditionalInfo(placeId);
        }

        mCBWithData = callBack;

        PromotionImpl.INSTANCE.getAppInvitationData(new AppInvitationDataListener() {
            @Override
            public void onAppInvitationData(@NonNull ResultAPI result, AppInvitationData appInvitationData) {
                LoggerImpl.INSTANCE.i(LOG_TAG, "[mercuryRequestUAinfo] result : " + result.toString());

                if (appInvitationData != null) {
                    LoggerImpl.INSTANCE.i(LOG_TAG, "[mercuryRequestUAInfo] appInviData : " + appInvitationData.toString());
                }

                if (result.getCode() == ResultAPI.Code.Success && appInvitationData != null) {
                    LoggerImpl.INSTANCE.i(LOG_TAG, "[mercuryRequestUAInfo] success");
                    JSONObject uaInfoJSONObject = new JSONObject();

                    JSONObject uaJsonObject = new JSONObject();
                    try {
                        uaJsonObject.put("result_code", "0");
                        uaJsonObject.put("result_message", "success");
                        uaJsonObject.put("invite_message", TextUtils.isEmpty(appInvitationData.getInviteMessage()) ? "" : appInvitationData.getInviteMessage());
                        uaJsonObject.put("invite_link", TextUtils.isEmpty(appInvitationData.getInviteCommonLink()) ? "" : appInvitationData.getInviteCommonLink());

                        uaInfoJSONObject.put("uainfo", uaJsonObject);
                    } catch (Exception e) {
                        // If a put fails, the object built so far, possibly without uainfo, is
                        // still sent with MERCURY_SUCCESS.
                        e.printStackTrace();
                    }
                    operateMercuryCallBackWithData(MERCURY_SUCCESS, uaInfoJSONObject.toString());
                } else {
                    operateMercuryCallBackWithData(MERCURY_FAILED, "");
                }
            }
        });

        return MERCURY_SUCCESS;
    }

    /**
     * Runs the share on the UI thread of the most recent activity. The share result is not
     * reported back, and the method returns MERCURY_SUCCESS before the share opens.
     */
    public int mercuryRequestUALinkShare(String urlLink, String shareMessage) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "[mercuryRequestUALinkShare]");

        HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PromotionImpl.INSTANCE.showUAShare(shareMessage, urlLink, new PromotionShareListener() {
                    @Override
                    public void onPromotionShare(@NonNull ResultAPI result) {

                    }
                });
            }
        });
        return MERCURY_SUCCESS;
    }

    /**
     * Any value other than 1 is stored as 0; for example 2 or -1 give 0. The stored value is
     * returned and, being static, applies to every instance's mercuryShowEx.
     */
    public int setBannerOnGameWindow(int isOn) {
        showBannerOnGameWindow = (isOn != 1) ? 0 : isOn;
        LoggerImpl.INSTANCE.i(LOG_TAG, "[setBannerOnGameWindow] isOn : " + showBannerOnGameWindow);
        return showBannerOnGameWindow;
    }

    /**
     * Asks for badge data and answers through operateMercuryCallBack only, not the data callback.
     * The selector picks a target: 300000 to 500000 inclusive means customview, -21 news, -22
     * notice and 0 all. For -20 and for unknown values, the listener answers
     * MERCURY_BADGE_FOR_NONE without looking at the data.
     */
    public void mercuryGetBadge(final int mercuryBadgeForWhat) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "[mercuryGetBadge]");

        PromotionImpl.INSTANCE.getBadgeInfo(new Promotion.PromotionBadgeInfoListener() {
            @Override
            public void onReceiveInfo(@NonNull ResultAPI result, ArrayList<Promotion.PromotionBadge> badgeObject) {
                String target = "";
                if (mercuryBadgeForWhat >= MERCURY_SHOW_CUSTOM_VIEW_BASE && mercuryBadgeForWhat <= MERCURY_SHOW_CUSTOM_VIEW_MAX) {
                    target = "customview";
                } else {
                    if (mercuryBadgeForWhat == MERCURY_BADGE_FOR_FULL_BANNER) {
                        target = "fullbanner";
                    } else if (mercuryBadgeForWhat == MERCURY_BADGE_FOR_MAIN_PAGE) {
                        target = "news";
                    } else if (mercuryBadgeForWhat == MERCURY_BADGE_FOR_NOTICE_ONLY) {
                        target = "notice";
                    } else if (mercuryBadgeForWhat == MERCURY_BADGE_FOR_ALL) {
                        target = "all";
                    }
                }

                if (TextUtils.isEmpty(target) || target.equals("fullbanner")) {
                    operateMercuryCallBack(MERCURY_BADGE_FOR_NONE);
                    return;
                }

                // A failed lookup, a null list or an empty list also yields MERCURY_BADGE_FOR_NONE
                // (-23).
                if (!result.isSuccess() || badgeObject == null || badgeObject.size() <= 0) {
                    operateMercuryCallBack(MERCURY_BADGE_FOR_NONE);
                    return;
                }

                // For all, each badge of type new that matches sends its own callback, so one
                // request can produce several codes, or none if nothing matches; this branch sends
                // no MERCURY_BADGE_FOR_NONE.
                if (target.equals("all")) {
                    for (int i = 0 ; i < badgeObject.size(); i++) {
                        if (badgeObject.get(i).getBadgeType().equals("new")) {
                            if (badgeObject.get(i).getTarget().getValue().equals("news")) {
                                operateMercuryCallBack(MERCURY_BADGE_FOR_MAIN_PAGE);
                            } else if (badgeObject.get(i).getTarget().getValue().equals("notice")) {
                                operateMercuryCallBack(MERCURY_BADGE_FOR_NOTICE_ONLY);
                            } else if (badgeObject.get(i).getTarget().getValue().equals("customview")
                                    && badgeObject.get(i).getContentsKey().equals(String.valueOf(mercuryBadgeForWhat))) {
                                try {
                                    operateMercuryCallBack(Integer.parseInt(badgeObject.get(i).getContentsKey()));
                                } catch (Exception e) {
                                }
                            }
                        }
                    }
                    return;
                }

                // Single target: the first badge whose target matches and whose type is new is
                // answered with the selector itself. For customview, the badge's contents key must
                // also equal the selector as text; for example, selector 300010 needs key
                // "300010".
                for (int i = 0; i < badgeObject.size(); i++) {
                    if (badgeObject.get(i).getTarget().getValue().equals(target)) {
                        if (badgeObject.get(i).getBadgeType().equals("new")) {
                            if (!target.equals("customview")) {
                                operateMercuryCallBack(mercuryBadgeForWhat);
                                return;
                            } else {
                                if (badgeObject.get(i).getContentsKey().equals(String.valueOf(mercuryBadgeForWhat))) {
                                    operateMercuryCallBack(mercuryBadgeForWhat);
                                    return;
                                }
                            }
                        }
                    }
                }

                // Reached only when no badge matched the single target.
                operateMercuryCallBack(MERCURY_BADGE_FOR_NONE);
            }
        });


    }

    /**
     * Called from the two-argument constructor after viewEx is stored.
     */
    public native void nativeMercuryInitialize();

    /**
     * Receives the event codes when no Java callback is set; the int code widens to long.
     */
    public native void nativeMercuryCallBack(long resultCode);

    /**
     * Data counterpart of the native callback, used when mCBWithData is null and mNativeCBWithData
     * is non-zero.
     */
    public native void nativeMercuryCallBackWithData(int resultCode, String dataString);
    /**
     * Each notifier gets back the handle captured by its wrapper callback, together with the
     * result code and the JSON string.
     */
    private native void jniRequestGetBannerInfoNotifier(long mercuryNativeCBWithData, int resultCode, String jsonData);
    private native void jniRequestUAInfoNotifier(long mercuryNativeCBWithData, int resultCode, String jsonData);

    /**
     * Java receiver for event and badge codes.
     */
    public interface MercuryCB {
        void mercuryCallBack(int resultCode);
    }

    /**
     * Java receiver for data results: a MERCURY_* code plus a JSON string, or "" on failure.
     */
    public interface MercuryCBWithData {
        void mercuryCallBackWithData(int resultCode, String data);
    }
}
