/*
 * Connects native code to the Promotion API. Native code calls the static native* methods; they
 * turn integer codes into Promotion enums, call Promotion, and report each listener result back
 * through the static native callbacks declared at the end. The static activity and glView fields
 * are set only by the two-argument constructor, which also passes that object to
 * nativeHivePromotionInitialize. getInstance caches one object, and which constructor it uses
 * depends on whether those statics were already set. View results become integers: each view type
 * has a base OPEN value, CLOSED adds one, and playback and go-back results replace it with their
 * own values.
 */
package com.daldavel.module.hivepromotion;

import android.app.Activity;

import com.daldavel.module.view.SurfaceViewWrapper;
import com.galvivo.analytics.logger.LoggerImpl;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PromotionJNI {
    public static final String TAG = "PromotionJNI";
    /**
     * Set only by the two-argument constructor. While it is null, nativePromotionInit and
     * nativeShowUAShare do nothing, and nativeShowUAShare then never fires its native callback.
     */
    private static Activity activity = null;
    /**
     * Read only by getInstance, to decide whether both statics are present and the registering
     * constructor can be used.
     */
    private static SurfaceViewWrapper glView;
    /**
     * Filled only by getInstance; calling either constructor directly does not store the new
     * object here.
     */
    private static PromotionJNI instance;

    /**
     * Neither sets any static state nor registers with native code. getInstance uses it when
     * activity or glView is still null.
     */
    public PromotionJNI() {
        LoggerImpl.INSTANCE.i(TAG, "[HivePromotion JNI] HivePromotion Constructor");
    }

    /**
     * The statics are assigned before this object goes to nativeHivePromotionInitialize, so they
     * are already set when native code receives it. Each call registers again, so building this
     * directly and then calling getInstance with no cached instance registers a second object.
     */
    public PromotionJNI(Activity activity, SurfaceViewWrapper _glView) {
        LoggerImpl.INSTANCE.i(TAG, "[HivePromotion JNI] HivePromotion Constructor with activity, glview");
        PromotionJNI.activity = activity;
        glView = _glView;
        nativeHivePromotionInitialize(this);
    }

    /**
     * Builds the instance lazily. The registering constructor is chosen only if activity and
     * glView are both non-null, otherwise the plain one. Once cached, the instance is returned
     * unchanged even if the statics are set later, so the order of calls decides whether native
     * code was ever handed an instance.
     */
    public static PromotionJNI getInstance() {
        LoggerImpl.INSTANCE.i(TAG, "[HivePromotion JNI] HivePromotion getInstance");
        if (instance == null) {
            if (activity == null || glView == null) {
                instance = new PromotionJNI();
            } else {
                instance = new PromotionJNI(activity, glView);
            }
        }
        return instance;
    }

    /**
     * Does nothing unless the two-argument constructor has already supplied an activity.
     */
    public static void nativePromotionInit() {
        LoggerImpl.INSTANCE.i(TAG, "[HivePromotion JNI] HivePromotion nativePromotionInit");
        if (activity != null) {
            Promotion.init(activity);
        }
    }

    public static String nativeHivePromotionGetVersion() {
        LoggerImpl.INSTANCE.i(TAG, "[HivePromotion JNI] HivePromotion nativeHivePromotionGetVersion");
        return Promotion.getVersion();
    }

    public static void nativeUpdatePromotionData() {
        LoggerImpl.INSTANCE.i(TAG, "[HivePromotion JNI] HivePromotion nativeUpdatePromotionData");
        Promotion.updatePromotionData();
    }

    public static int nativeGetOfferwallState() {
        LoggerImpl.INSTANCE.i(TAG, "[HivePromotion JNI] HivePromotion nativeGetOfferwallState");
        Promotion.OfferwallState state = Promotion.getOfferwallState();
        // 0 when enabled, 1 for any other state
        int i = 1;
        switch (state) {
            case ENABLED:
                i = 0;
                break;
            default:
                break;
        }
        // i is logged before it is returned, so the log shows exactly what native code receives.
        LoggerImpl.INSTANCE.i(TAG, "[HivePromotion JNI] HivePromotion nativeGetOfferwallState : " + String.valueOf(i));
        return i;
    }

    /**
     * Promotion.setAdditionalInfo receives data even when it is null; the null check below only
     * guards the log line.
     */
    public static void nativeSetAdditionalInfo(String data) {
        LoggerImpl.INSTANCE.i(TAG, "[HivePromotion JNI] HivePromotion nativeSetAdditionalInfo");
        Promotion.setAdditionalInfo(data);
        String tmp_log;
        if (data != null) {
            tmp_log = "[HivePromotion JNI] HivePromotion nativeSetAdditionalInfo : " + data;
            LoggerImpl.INSTANCE.i(TAG, tmp_log);
        }
    }

    /**
     * Native view codes are -1 BANNERLEGACY, 0 BANNER, 1 NEWS and 2 NOTICE, and the two banner
     * types share BANNER_OPEN as their base result. Only immersive == 1 turns into true; any other
     * integer means false.
     */
    public static void nativeShowPromotion(int promotionViewType, int immersive, String data) {
        LoggerImpl.INSTANCE.i(TAG, "[HivePromotion JNI] HivePromotion nativeShowPromotion");
        Promotion.PromotionViewType vType = null;
        int resultViewTypeNum = 0;

        switch (promotionViewType) {
            case -1:
                vType = Promotion.PromotionViewType.BANNERLEGACY;
                resultViewTypeNum = Promotion.PromotionWebviewNativeResult.BANNER_OPEN.getValue();
                break;
            case 0:
                vType = Promotion.PromotionViewType.BANNER;
                resultViewTypeNum = Promotion.PromotionWebviewNativeResult.BANNER_OPEN.getValue();
                break;
            case 1:
                vType = Promotion.PromotionViewType.NEWS;
                resultViewTypeNum = Promotion.PromotionWebviewNativeResult.NEWS_OPEN.getValue();
                break;
            case 2:
                vType = Promotion.PromotionViewType.NOTICE;
                resultViewTypeNum = Promotion.PromotionWebviewNativeResult.NOTICE_OPEN.getValue();
                break;
            // For any other code vType stays null and the base result stays 0, and both values are
            // still passed on to Promotion.showPromotion.
            default:
                break;
        }

        // vType and resultViewTypeNum are assigned in several branches, so they are not
        // effectively final; the anonymous listener needs these final copies to capture them.
        final Promotion.PromotionViewType vType_ = vType;
        final int resultViewTypeNum_ = resultViewTypeNum;
        Promotion.showPromotion(vType, immersive == 1 ? true : false, data, new Promotion.PromotionViewListener() {
            @Override
            public void onPromotionView(com.galvivo.ResultAPI result, Promotion.PromotionViewResultType resultType) {
                // A single resultType sets the code. OPEN keeps the base, CLOSED gives base + 1 (a
                // news close reports NEWS_OPEN's value plus one), START_PLAYBACK and
                // FINISH_PLAYBACK replace it with fixed values, and GOBACK is replaced only for
                // NEWS and NOTICE.
                int resultNum = resultViewTypeNum_;
                if (resultType == Promotion.PromotionViewResultType.CLOSED) {
                    resultNum += 1;
                }
                if (resultType == Promotion.PromotionViewResultType.START_PLAYBACK) {
                    resultNum = Promotion.PromotionWebviewNativeResult.START_PLAYBACK.getValue();
                } else if (resultType == Promotion.PromotionViewResultType.FINISH_PLAYBACK) {
                    resultNum = Promotion.PromotionWebviewNativeResult.FINISH_PLAYBACK.getValue();
                }
                // GOBACK from BANNER or BANNERLEGACY matches neither branch, so it reports the
                // unchanged BANNER_OPEN base.
                if (resultType == Promotion.PromotionViewResultType.GOBACK && vType_ == Promotion.PromotionViewType.NEWS) {
                    resultNum = Promotion.PromotionWebviewNativeResult.NEWS_GOBACK.getValue();
                } else if (resultType == Promotion.PromotionViewResultType.GOBACK && vType_ == Promotion.PromotionViewType.NOTICE) {
                    resultNum = Promotion.PromotionWebviewNativeResult.NOTICE_GOBACK.getValue();
                }

                // The error code from ResultAPI is forwarded unchanged next to the computed result
                // number. The callback is static, so it does not depend on any PromotionJNI
                // instance.
                nativeHivePromotionViewCallback(result.getErrorCode(), resultNum);
                LoggerImpl.INSTANCE.i(TAG, "[HivePromotion JNI] HivePromotion nativeShowPromotion, errorCode : " + String.valueOf(result.getErrorCode()));
                LoggerImpl.INSTANCE.i(TAG, "[HivePromotion JNI] HivePromotion nativeShowPromotion, result : " + String.valueOf(resultNum));
            }
        });
    }

    /**
     * Follows the same encoding as nativeShowPromotion with OFFERWALL_OPEN as the fixed base:
     * CLOSED adds one, playback results replace it, and every GOBACK becomes OFFERWALL_GOBACK.
     */
    public static void nativeShowOfferwall(String data) {
        LoggerImpl.INSTANCE.i(TAG, "[HivePromotion JNI] HivePromotion nativeShowOfferwall");
        Promotion.showOfferwall(data, new Promotion.PromotionViewListener() {
            @Override
            public void onPromotionView(com.galvivo.ResultAPI result, Promotion.PromotionViewResultType resultType) {
                int resultNum = Promotion.PromotionWebviewNativeResult.OFFERWALL_OPEN.getValue();
                if (resultType == Promotion.PromotionViewResultType.CLOSED) {
                    resultNum = resultNum + 1;
                }
                if (resultType == Promotion.PromotionViewResultType.START_PLAYBACK) {
                    resultNum = Promotion.PromotionWebviewNativeResult.START_PLAYBACK.getValue();
                } else if (resultType == Promotion.PromotionViewResultType.FINISH_PLAYBACK) {
                    resultNum = Promotion.PromotionWebviewNativeResult.FINISH_PLAYBACK.getValue();
                }
                if (resultType == Promotion.PromotionViewResultType.GOBACK) {
                    resultNum = Promotion.PromotionWebviewNativeResult.OFFERWALL_GOBACK.getValue();
                }
                nativeHivePromotionViewCallback(result.getErrorCode(), resultNum);
                LoggerImpl.INSTANCE.i(TAG, "[HivePromotion JNI] HivePromotion nativeShowOfferwall, errorCode : " + String.valueOf(result.getErrorCode()));
                LoggerImpl.INSTANCE.i(TAG, "[HivePromotion JNI] HivePromotion nativeShowOfferwall, result : " + String.valueOf(resultNum));
            }
        });
    }

    /**
     * Reports only two codes: REVIEW_CLOSE for CLOSED, and REVIEW_OPEN for every other result
     * type, playback and go-back included. The close value is looked up directly rather than
     * derived by adding one.
     */
    public static void nativeShowReview(String data) {
        LoggerImpl.INSTANCE.i(TAG, "[HivePromotion JNI] HivePromotion nativeShowReview");
        Promotion.showReview(data, new Promotion.PromotionViewListener() {
            @Override
            public void onPromotionView(com.galvivo.ResultAPI result, Promotion.PromotionViewResultType resultType) {
                int resultNum = Promotion.PromotionWebviewNativeResult.REVIEW_OPEN.getValue();
                if (resultType == Promotion.PromotionViewResultType.CLOSED) {
                    resultNum = Promotion.PromotionWebviewNativeResult.REVIEW_CLOSE.getValue();
                }
                nativeHivePromotionViewCallback(result.getErrorCode(), resultNum);
                LoggerImpl.INSTANCE.i(TAG, "[HivePromotion JNI] HivePromotion nativeShowReview, errorCode : " + String.valueOf(result.getErrorCode()));
                LoggerImpl.INSTANCE.i(TAG, "[HivePromotion JNI] HivePromotion nativeShowReview, result : " + String.valueOf(resultNum));
            }
        });
    }

    public static void nativeShowNativeReview(String data) {
        LoggerImpl.INSTANCE.i(TAG, "[HivePromotion JNI] HivePromotion nativeShowNativeReview");
        Promotion.showNativeReview(data, new Promotion.PromotionViewListener() {
            @Override
            public void onPromotionView(com.galvivo.ResultAPI result, Promotion.PromotionViewResultType resultType) {

            }
        });
    }

    /**
     * The parameters are final so the Runnable and the nested listener can capture them. The
     * Promotion call is posted to the activity's UI thread, so it runs later, not inside this
     * call.
     */
    public static void nativeShowUAShare(final String inviteMessage, final String inviteLink) {
        LoggerImpl.INSTANCE.i(TAG, "[HivePromotion JNI] HivePromotion nativeShowUAShare");
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Promotion.showUAShare(inviteMessage, inviteLink, new Promotion.PromotionShareListener() {
                        @Override
                        public void onPromotionShare(com.galvivo.ResultAPI result) {
                            // Only the error code is reported; the share outcome carries no result
                            // number.
                            nativeHivePromotionUAShareCallback(result.getErrorCode());
                            LoggerImpl.INSTANCE.i(TAG, "[HivePromotion JNI] HivePromotion nativeShowUAShare, errorCode : " + String.valueOf(result.getErrorCode()));
                        }
                    });
                }
            });
        }
    }

    /**
     * MORE_GAMES_OPEN is the base. NEED_TO_EXIT reports base + 2, CLOSED reports base + 1, and
     * every other result type reports the base itself.
     */
    public static void nativeShowExit(String data) {
        LoggerImpl.INSTANCE.i(TAG, "[HivePromotion JNI] HivePromotion nativeShowExit");
        Promotion.showExit(data, new Promotion.PromotionViewListener() {
            @Override
            public void onPromotionView(com.galvivo.ResultAPI result, Promotion.PromotionViewResultType resultType) {
                int resultNum = Promotion.PromotionWebviewNativeResult.MORE_GAMES_OPEN.getValue();

                switch (resultType) {
                    case NEED_TO_EXIT:
                        resultNum = resultNum + 2;
                        break;
                    // This case has no break, but it falls into default, which only breaks, so the
                    // result stays base + 1.
                    case CLOSED:
                        resultNum = resultNum + 1;
                    default:
                        break;
                }

                nativeHivePromotionViewCallback(result.getErrorCode(), resultNum);
                LoggerImpl.INSTANCE.i(TAG, "[HivePromotion JNI] HivePromotion nativeShowExit, errorCode : " + String.valueOf(result.getErrorCode()));
                LoggerImpl.INSTANCE.i(TAG, "[HivePromotion JNI] HivePromotion nativeShowExit, result : " + String.valueOf(resultNum));
            }
        });
    }

    /**
     * Each PromotionBadge is turned into JSON and stored at its list index. A JSONException ends
     * the loop early, and the array built so far is still sent. An empty list sends "[]".
     */
    public static void nativeGetBadgeInfo(String data) {
        LoggerImpl.INSTANCE.i(TAG, "[HivePromotion JNI] HivePromotion nativeGetBadgeInfo");
        Promotion.getBadgeInfo(data, new Promotion.PromotionBadgeInfoListener() {
            @Override
            public void onReceiveInfo(com.galvivo.ResultAPI result, ArrayList<Promotion.PromotionBadge> data) {
                JSONArray array = new JSONArray();
                try {
                    for (int i = 0; i < data.size(); i++) {
                        array.put(i, data.get(i).toJSON());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Fires on every listener call, whatever the error code, after the try block, so
                // native code always gets an answer.
                nativeHivePromotionBadgeCallback(result.getErrorCode(), array.toString());
                LoggerImpl.INSTANCE.i(TAG, "[HivePromotion JNI] HivePromotion nativeGetBadgeInfo, errorCode : " + String.valueOf(result.getErrorCode()));
                String tmp_log;
                if (array.toString() != null) {
                    tmp_log = "[HivePromotion JNI] HivePromotion nativeGetBadgeInfo, result : " + array.toString();
                    LoggerImpl.INSTANCE.i(TAG, tmp_log);
                }
            }
        });
    }

    /**
     * data is a JSON array string. Each element is cast to JSONObject, wrapped in BannerInfoData
     * and turned back into JSON with toJSON, so native code receives the re-encoded list rather
     * than the raw text.
     */
    public static void nativeGetBannerInfo(String gameId, String bucket, String secValue) {
        LoggerImpl.INSTANCE.i(TAG, "[HivePromotion JNI] HivePromotion nativeGetBannerInfo");
        Promotion.getBannerInfo(gameId, bucket, secValue, new Promotion.GetBannerInfoListener() {
            @Override
            public void onGetBannerInfoData(com.galvivo.ResultAPI result, String data) {
                String tmp_log;
                // Any exception in this block skips to the empty-string path below: bad JSON, an
                // element that is not an object, or an error inside BannerInfoData.
                try {
                    if (data != null) {
                        JSONArray array = new JSONArray();
                        JSONArray array2 = new JSONArray(data);
                        for (int i = 0; i < array2.length(); i++) {
                            array.put(new Promotion.BannerInfoData((JSONObject) array2.get(i)).toJSON());
                        }

                        nativeHivePromotionBannerInfoCallback(result.getErrorCode(), array.toString());
                        LoggerImpl.INSTANCE.i(TAG, "[HivePromotion JNI] HivePromotion nativeGetBannerInfo, result : " + array.toString());
                        // Returning here keeps the empty-string callback below from firing a
                        // second time after a success.
                        return;
                    }
                } catch (Exception e) {
                }
                // Both null data and any exception send an empty string, not "[]", together with
                // the listener's error code.
                nativeHivePromotionBannerInfoCallback(result.getErrorCode(), "");
                LoggerImpl.INSTANCE.i(TAG, "[HivePromotion JNI] HivePromotion nativeGetBannerInfo, errorCode : " + String.valueOf(result.getErrorCode()));
                tmp_log = "[HivePromotion JNI] HivePromotion nativeGetBannerInfo, result : ";
                LoggerImpl.INSTANCE.i(TAG, tmp_log);
            }
        });
    }

    /**
     * Native custom codes are 0 VIEW, 1 BOARD, 2 SPOT and 3 DIRECT; any other value passes a null
     * type. The answer is a JSON array through nativeHivePromotionInfoCallback, not a view result
     * code.
     */
    public static void nativeGetViewInfo(int nativePromotionCustomType, String gameId, String bucket) {
        LoggerImpl.INSTANCE.i(TAG, "[HivePromotion JNI] HivePromotion nativeGetViewInfo");
        Promotion.PromotionCustomType pType;
        switch (nativePromotionCustomType) {
            case 0:
                pType = Promotion.PromotionCustomType.VIEW;
                break;
            case 1:
                pType = Promotion.PromotionCustomType.BOARD;
                break;
            case 2:
                pType = Promotion.PromotionCustomType.SPOT;
                break;
            case 3:
                pType = Promotion.PromotionCustomType.DIRECT;
                break;
            default:
                pType = null;
                break;
        }
        Promotion.getViewInfo(pType, gameId, bucket, new Promotion.PromotionViewInfoListener() {
            @Override
            public void onReceiveInfo(com.galvivo.ResultAPI result, ArrayList<Promotion.PromotionViewInfo> data) {
                JSONArray array = new JSONArray();
                // A JSONException ends serialization early, just as in nativeGetBadgeInfo, and the
                // partial array is still delivered.
                try {
                    for (int i = 0; i < data.size(); i++) {
                        array.put(i, data.get(i).toJSON());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                nativeHivePromotionInfoCallback(result.getErrorCode(), array.toString());
                LoggerImpl.INSTANCE.i(TAG, "[HivePromotion JNI] HivePromotion nativeGetViewInfo, errorCode : " + String.valueOf(result.getErrorCode()));
                String tmp_log;
                if (array.toString() != null) {
                    tmp_log = "[HivePromotion JNI] HivePromotion nativeGetViewInfo, result : " + array.toString();
                    LoggerImpl.INSTANCE.i(TAG, tmp_log);
                }
            }
        });
    }

    /**
     * Uses the same custom type codes as nativeGetViewInfo and picks each type's OPEN value as the
     * base. An unknown code leaves the type null and the base 0, so CLOSED reports 1 and GOBACK
     * matches no branch.
     */
    public static void nativeShowCustomContents(int nativePromotionCustomType, String gameId, String bucket) {
        LoggerImpl.INSTANCE.i(TAG, "[HivePromotion JNI] HivePromotion nativeShowCustomContents");
        Promotion.PromotionCustomType pType = null;
        int resultViewTypeNum = 0;

        switch (nativePromotionCustomType) {
            case 0:
                pType = Promotion.PromotionCustomType.VIEW;
                resultViewTypeNum = Promotion.PromotionWebviewNativeResult.CUSTOM_VIEW_OPEN.getValue();
                break;
            case 1:
                pType = Promotion.PromotionCustomType.BOARD;
                resultViewTypeNum = Promotion.PromotionWebviewNativeResult.CUSTOM_BOARD_OPEN.getValue();
                break;
            case 2:
                pType = Promotion.PromotionCustomType.SPOT;
                resultViewTypeNum = Promotion.PromotionWebviewNativeResult.SPOT_OPEN.getValue();
                break;
            case 3:
                pType = Promotion.PromotionCustomType.DIRECT;
                resultViewTypeNum = Promotion.PromotionWebviewNativeResult.DIRECT_OPEN.getValue();
                break;
            default:
                break;
        }
        // These final copies let the listener capture the type and base that the switch assigned
        // in several branches.
        final Promotion.PromotionCustomType vType = pType;
        final int resultViewTypeNum_ = resultViewTypeNum;
        Promotion.showCustomContents(pType, gameId, bucket, new Promotion.PromotionViewListener() {
            @Override
            public void onPromotionView(com.galvivo.ResultAPI result, Promotion.PromotionViewResultType resultType) {
                // Same encoding as the other views: CLOSED gives base + 1 (a SPOT close reports
                // SPOT_OPEN's value plus one), and playback results replace the base.
                int resultNum = resultViewTypeNum_;
                if (resultType == Promotion.PromotionViewResultType.CLOSED) {
                    resultNum += 1;
                }
                if (resultType == Promotion.PromotionViewResultType.START_PLAYBACK) {
                    resultNum = Promotion.PromotionWebviewNativeResult.START_PLAYBACK.getValue();
                } else if (resultType == Promotion.PromotionViewResultType.FINISH_PLAYBACK) {
                    resultNum = Promotion.PromotionWebviewNativeResult.FINISH_PLAYBACK.getValue();
                }
                // Each custom type has its own go-back value, so GOBACK is looked up per type and
                // never derived from the base.
                if (resultType == Promotion.PromotionViewResultType.GOBACK && vType == Promotion.PromotionCustomType.VIEW) {

                    resultNum = Promotion.PromotionWebviewNativeResult.CUSTOM_VIEW_GOBACK.getValue();
                } else if (resultType == Promotion.PromotionViewResultType.GOBACK && vType == Promotion.PromotionCustomType.BOARD) {
                    resultNum = Promotion.PromotionWebviewNativeResult.CUSTOM_BOARD_GOBACK.getValue();
                } else if (resultType == Promotion.PromotionViewResultType.GOBACK && vType == Promotion.PromotionCustomType.SPOT) {
                    resultNum = Promotion.PromotionWebviewNativeResult.SPOT_GOBACK.getValue();
                } else if (resultType == Promotion.PromotionViewResultType.GOBACK && vType == Promotion.PromotionCustomType.DIRECT) {
                    resultNum = Promotion.PromotionWebviewNativeResult.DIRECT_GOBACK.getValue();
                }

                nativeHivePromotionViewCallback(result.getErrorCode(), resultNum);
                LoggerImpl.INSTANCE.i(TAG, "[HivePromotion JNI] HivePromotion nativeShowCustomContents, errorCode : " + String.valueOf(result.getErrorCode()));
                LoggerImpl.INSTANCE.i(TAG, "[HivePromotion JNI] HivePromotion nativeShowCustomContents, result : " + String.valueOf(resultNum));
            }
        });

    }

    /**
     * The mapping and the result encoding are a copy of nativeShowCustomContents; only the
     * Promotion call differs, so a change to either method must be repeated in the other.
     */
    public static void nativeShowCustomContentsOnGameWindow(int nativePromotionCustomType, String gameId, String bucket) {
        LoggerImpl.INSTANCE.i(TAG, "[HivePromotion JNI] HivePromotion nativeShowCustomContentsOnGameWindow");
        Promotion.PromotionCustomType pType = null;
        int resultViewTypeNum = 0;

        switch (nativePromotionCustomType) {
            case 0:
                pType = Promotion.PromotionCustomType.VIEW;
                resultViewTypeNum = Promotion.PromotionWebviewNativeResult.CUSTOM_VIEW_OPEN.getValue();
                break;
            case 1:
                pType = Promotion.PromotionCustomType.BOARD;
                resultViewTypeNum = Promotion.PromotionWebviewNativeResult.CUSTOM_BOARD_OPEN.getValue();
                break;
            case 2:
                pType = Promotion.PromotionCustomType.SPOT;
                resultViewTypeNum = Promotion.PromotionWebviewNativeResult.SPOT_OPEN.getValue();
                break;
            case 3:
                pType = Promotion.PromotionCustomType.DIRECT;
                resultViewTypeNum = Promotion.PromotionWebviewNativeResult.DIRECT_OPEN.getValue();
                break;
            default:
                break;
        }
        final Promotion.PromotionCustomType vType = pType;
        final int resultViewTypeNum_ = resultViewTypeNum;
        // The same listener logic as nativeShowCustomContents sends its codes through the same
        // nativeHivePromotionViewCallback.
        Promotion.showCustomContentsOnGameWindow(pType, gameId, bucket, new Promotion.PromotionViewListener() {
            @Override
            public void onPromotionView(com.galvivo.ResultAPI result, Promotion.PromotionViewResultType resultType) {
                int resultNum = resultViewTypeNum_;
                if (resultType == Promotion.PromotionViewResultType.CLOSED) {
                    resultNum += 1;
                }
                if (resultType == Promotion.PromotionViewResultType.START_PLAYBACK) {
                    resultNum = Promotion.PromotionWebviewNativeResult.START_PLAYBACK.getValue();
                } else if (resultType == Promotion.PromotionViewResultType.FINISH_PLAYBACK) {
                    resultNum = Promotion.PromotionWebviewNativeResult.FINISH_PLAYBACK.getValue();
                }
                if (resultType == Promotion.PromotionViewResultType.GOBACK && vType == Promotion.PromotionCustomType.VIEW) {

                    resultNum = Promotion.PromotionWebviewNativeResult.CUSTOM_VIEW_GOBACK.getValue();
                } else if (resultType == Promotion.PromotionViewResultType.GOBACK && vType == Promotion.PromotionCustomType.BOARD) {
                    resultNum = Promotion.PromotionWebviewNativeResult.CUSTOM_BOARD_GOBACK.getValue();
                } else if (resultType == Promotion.PromotionViewResultType.GOBACK && vType == Promotion.PromotionCustomType.SPOT) {
                    resultNum = Promotion.PromotionWebviewNativeResult.SPOT_GOBACK.getValue();
                } else if (resultType == Promotion.PromotionViewResultType.GOBACK && vType == Promotion.PromotionCustomType.DIRECT) {
                    resultNum = Promotion.PromotionWebviewNativeResult.DIRECT_GOBACK.getValue();
                }

                nativeHivePromotionViewCallback(result.getErrorCode(), resultNum);
                LoggerImpl.INSTANCE.i(TAG, "[HivePromotion JNI] HivePromotion nativeShowCustomContentsOnGameWindow, errorCode : " + String.valueOf(result.getErrorCode()));
                LoggerImpl.INSTANCE.i(TAG, "[HivePromotion JNI] HivePromotion nativeShowCustomContentsOnGameWindow, result : " + String.valueOf(resultNum));
            }
        });
    }

    /**
     * The error code is logged and forwarded whether or not data arrived. A null data sends an
     * empty string instead of JSON.
     */
    public static void nativeGetAppInvitationData(String referrer, String gameId) {
        LoggerImpl.INSTANCE.i(TAG, "[HivePromotion JNI] HivePromotion nativeGetAppInvitationData");
        Promotion.getAppInvitationData(referrer, gameId, new Promotion.AppInvitationDataListener() {
            @Override
            public void onAppInvitationData(com.galvivo.ResultAPI result, Promotion.AppInvitationData data) {
                LoggerImpl.INSTANCE.i(TAG, "[HivePromotion JNI] HivePromotion nativeGetAppInvitationData, errorCode : " + String.valueOf(result.getErrorCode()));
                int errorCode = result.getErrorCode();
                if (data != null) {
                    // toJson() is called twice, once for the callback and once for the log line.
                    nativeHivePromotionUAAppInvitationDataCallback(errorCode, data.toJson().toString());
                    LoggerImpl.INSTANCE.i(TAG, "[HivePromotion JNI] HivePromotion nativeGetAppInvitationData, result : " + data.toJson().toString());
                } else {
                    nativeHivePromotionUAAppInvitationDataCallback(errorCode, "");
                    LoggerImpl.INSTANCE.i(TAG, "[HivePromotion JNI] HivePromotion nativeGetAppInvitationData, result : ");
                }
            }
        });
    }

    // native function
    public static native void nativeHivePromotionInitialize(PromotionJNI promotion);

    /**
     * The show* listeners call this with the error code and their computed result number.
     */
    public static native void nativeHivePromotionViewCallback(int errorCode, int promotionCallbackType);

    /**
     * Receives the JSON array string built by nativeGetViewInfo, whatever this parameter is
     * called.
     */
    public static native void nativeHivePromotionInfoCallback(int errorCode, String errorLog);

    /**
     * Receives the serialized badge array, "[]" when the list is empty.
     */
    public static native void nativeHivePromotionBadgeCallback(int errorCode, String result);

    /**
     * Called only from nativeShowUAShare, and only when activity was set.
     */
    public static native void nativeHivePromotionUAShareCallback(int errorCode);

    /**
     * Receives the invitation data as JSON, or an empty string when the listener gets null data.
     */
    public static native void nativeHivePromotionUAAppInvitationDataCallback(int errorCode, String result);

    /**
     * Receives the re-encoded banner array, or an empty string on null data or any parse failure.
     */
    public static native void nativeHivePromotionBannerInfoCallback(int errorCode, String result);

}
