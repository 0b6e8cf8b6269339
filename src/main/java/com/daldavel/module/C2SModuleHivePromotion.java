package com.daldavel.module;

import android.content.Intent;
import android.text.TextUtils;

import com.daldavel.module.C2SModuleError.Code;
import com.daldavel.module.hivepromotion.Promotion;
import com.galvivo.HiveActivity;
import com.galvivo.Promotion.OfferwallState;
import com.galvivo.Promotion.PromotionBadge;
import com.galvivo.Promotion.PromotionBadgeInfoListener;
import com.galvivo.Promotion.PromotionCustomType;
import com.galvivo.Promotion.PromotionViewInfo;
import com.galvivo.Promotion.PromotionViewInfoListener;
import com.galvivo.Promotion.PromotionViewListener;
import com.galvivo.Promotion.PromotionViewResultType;
import com.galvivo.Promotion.PromotionViewType;
import com.galvivo.ResultAPI;
import com.galvivo.promotion.PromotionImpl;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Bridges the module API to the Hive promotion SDK. Every call returns a C2SModuleError at once,
 * for validation. Asynchronous results go to the given handler, or to the delegate when no handler
 * is given.
 */
public class C2SModuleHivePromotion extends C2SModule {

    /**
     * Maps an SDK failure to a module error. TIMEOUT and RESPONSE_FAIL both become FailOperation.
     * The SDK's own UNKNOWN becomes Code.Unknown, but any unlisted code is reported as "UNKNOWN"
     * with FailOperation. Callers that branch on the code therefore cannot tell the latter case
     * from a timeout.
     */
    private static C2SModuleError getHiveError(ResultAPI resultAPI) {

        int errorCode = resultAPI.getErrorCode();
        if (errorCode == ResultAPI.Companion.getINVALID_PARAM()) {
            return new C2SModuleError("INVALID_PARAM", Code.InvalidArg);
        } else if (errorCode == ResultAPI.Companion.getCANCELED()) {
            return new C2SModuleError("CANCELED", Code.CancelOperation);
        } else if (errorCode == ResultAPI.Companion.getIN_PROGRESS()) {
            return new C2SModuleError("IN_PROGRESS", Code.OperationPending);
        } else if (errorCode == ResultAPI.Companion.getNOT_SUPPORTED()) {
            return new C2SModuleError("NOT_SUPPORTED", Code.NotSupported);
        } else if (errorCode == ResultAPI.Companion.getTIMEOUT()) {
            return new C2SModuleError("TIMEOUT", Code.FailOperation);
        } else if (errorCode == ResultAPI.Companion.getRESPONSE_FAIL()) {
            return new C2SModuleError("RESPONSE_FAIL", Code.FailOperation);
        } else if (errorCode == ResultAPI.Companion.getUNKNOWN()) {
            return new C2SModuleError("UNKNOWN", Code.Unknown);
        }

        // Reached for any error code not matched above.
        return new C2SModuleError("UNKNOWN", Code.FailOperation);
    }

    public C2SModuleError initialize(C2SModuleArgument arg) {
        arg.getBoolean("showLog");
        return new C2SModuleError();
    }

    /**
     * Each String overload parses JSON into an argument. A null or empty string gives a null
     * argument, which the main overload turns into an empty one. A parse failure returns
     * InvalidJsonFormat at once, without calling any handler.
     */
    public static C2SModuleError Show(String arg) {
        C2SModuleArgument moduleArgument = null;

        if (arg != null && !arg.isEmpty()) {
            try {
                moduleArgument = gson.fromJson(arg, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), Code.InvalidJsonFormat);
            }
        }

        return Show(moduleArgument, null);
    }

    public static C2SModuleError Show(String arg, final C2SModuleCompletionHandler handler) {
        C2SModuleArgument moduleArgument = null;

        if (arg != null && !arg.isEmpty()) {
            try {
                moduleArgument = gson.fromJson(arg, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), Code.InvalidJsonFormat);
            }
        }

        return Show(moduleArgument, handler);
    }

    public static C2SModuleError Show(final C2SModuleArgument arg) {
        return Show(arg, null);

    }

    /**
     * Entry point for all promotion views, selected by "type". A null argument is treated as
     * empty, and so fails the type check. A null handler falls back to forwarding results to the
     * delegate under HivePromotionShow. The returned error only covers validation; view events
     * arrive later through the handler.
     */
    public static C2SModuleError Show(final C2SModuleArgument arg, final C2SModuleCompletionHandler completionHandler) {
        C2SModuleArgument argument = (arg != null)? arg : new C2SModuleArgument();
        C2SModuleCompletionHandler handler =
                (completionHandler != null)? completionHandler : new C2SModuleCompletionHandler() {
                    @Override
                    public void onComplete(C2SModuleArgument arg, C2SModuleError error) {
                        delegate.C2SModuleResult(C2SModuleApi.HivePromotionShow, arg, error);
                    }
                };
        // Show and Info need a virtual id. This check runs before "type" is read, so a missing
        // login wins over a missing type. Error returns here and below never call the handler; the
        // caller gets the error only as the return value.
        if (social.vid == null) {
            return new C2SModuleError("virtual id is missing", Code.NeedLogin);
        }

        final String callType = argument.getString("type");
        // onGameWindow is read for every type but is only used by the custom-content branch.
        final boolean onGameWindow = argument.getBoolean("onGameWindow");

        if (TextUtils.isEmpty(callType)) {
            return new C2SModuleError("type is missing.", Code.InvalidArg);
        }

        try {
            argument.getString("queryData");
        } catch (Exception e) {
            e.printStackTrace();
        }

        if ("news".equals(callType) ||
                "notice".equals(callType) ||
                "banner".equals(callType)) {
            PromotionViewType promotionViewType = null;
            if (callType.equals("news")) {
                promotionViewType = PromotionViewType.NEWS;
            } else if (callType.equals("notice")) {
                promotionViewType = PromotionViewType.NOTICE;
            } else if (callType.equals("banner")) {
                promotionViewType = PromotionViewType.BANNER;
            }

            if (promotionViewType == null) {
                return new C2SModuleError("promotionViewType is null.", Code.InvalidArg);
            }

            // forced is ignored for NEWS when a menu is given; see below.
            final boolean forced = argument.getBoolean("forced");

            final C2SModuleCompletionHandler handlerForCompletion = handler;
            PromotionViewListener promotionViewListener = new PromotionViewListener() {
                @Override
                public void onPromotionView(ResultAPI resultAPI, PromotionViewResultType promotionViewResultType) {
                    if (resultAPI.isSuccess()) {
                            if (promotionViewResultType.equals(PromotionViewResultType.START_PLAYBACK)) {
                            final C2SModuleArgument delegateArgVideoStart = new C2SModuleArgument();
                            delegateArgVideoStart.put("state", "start");
                            // Playback start and finish bypass the caller's handler. They are
                            // posted to the most recent activity's UI thread and sent to the
                            // delegate under HivePromotionPlayback, so the handler only ever sees
                            // open, close or goback.
                            HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    delegate.C2SModuleResult(C2SModuleApi.HivePromotionPlayback, delegateArgVideoStart, null);
                                }
                            });
                        } else if (promotionViewResultType.equals(PromotionViewResultType.FINISH_PLAYBACK)) {
                            final C2SModuleArgument delegateArgVideoFinish = new C2SModuleArgument();
                            delegateArgVideoFinish.put("state", "finish");
                            HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    delegate.C2SModuleResult(C2SModuleApi.HivePromotionPlayback, delegateArgVideoFinish, null);
                                }
                            });
                        } else {
                            C2SModuleArgument delegateArg = new C2SModuleArgument();
                            delegateArg.put("type", callType);
                            if (promotionViewResultType.equals(PromotionViewResultType.OPENED)) {
                                delegateArg.put("state", "open");
                            } else if (promotionViewResultType.equals(PromotionViewResultType.CLOSED)) {
                                delegateArg.put("state", "close");
                            } else if (promotionViewResultType.equals(PromotionViewResultType.GOBACK)) {
                                delegateArg.put("state", "goback");
                            }

                            // Unlike the playback events, this handler call is not posted to the
                            // UI thread; it runs on whatever thread the SDK listener runs on. A
                            // result type other than OPENED, CLOSED or GOBACK still reaches here,
                            // with "type" set and no "state".
                            handlerForCompletion.onComplete(delegateArg, null);
                        }
                    } else {
                        C2SModuleError error = getHiveError(resultAPI);
                        handlerForCompletion.onComplete(null, error);
                    }
                }
            };

            String promotionArg = argument.getString("menu");
            // Only NEWS uses "menu". A non-empty menu always forces the view (forced is passed as
            // true regardless of the argument). Otherwise the caller's forced flag is used and no
            // menu is sent. NOTICE and BANNER ignore "menu" entirely.
            if (promotionViewType == PromotionViewType.NEWS && !TextUtils.isEmpty(promotionArg)) {
                PromotionImpl.showPromotion(promotionViewType, true, promotionArg, promotionViewListener);
            } else {
                PromotionImpl.showPromotion(promotionViewType, forced, null, promotionViewListener);
            }
        } else if ("customView".equals(callType) ||
                "customBoard".equals(callType) ||
                "spot".equals(callType) ||
                "direct".equals(callType)) {

            String contentKey = argument.getString("contentKey");
            // contentKey is checked before the type mapping, so a missing key is reported even
            // when the type is valid.
            if (TextUtils.isEmpty(contentKey)) {
                return new C2SModuleError("no content key.", Code.InvalidArg);
            }

            PromotionCustomType promotionCustomType = null;
            if ("customView".equals(callType)) {
                promotionCustomType = PromotionCustomType.VIEW;
            } else if ("customBoard".equals(callType )) {
                promotionCustomType = PromotionCustomType.BOARD;
            } else if("direct".equals(callType)) {
                promotionCustomType = PromotionCustomType.DIRECT;
            } else if ("spot".equals(callType)) {
                promotionCustomType = PromotionCustomType.SPOT;
            }

            if (promotionCustomType == null) {
                return new C2SModuleError("no view type.", Code.InvalidArg);
            }

            final C2SModuleCompletionHandler handlerForCompletion = handler;

            // The window flag is inverted on purpose: onGameWindow true passes false to
            // showCustomContents, and an absent key (false) passes true.
            PromotionImpl.showCustomContents(promotionCustomType, contentKey, !onGameWindow, new PromotionViewListener() {
                @Override
                public void onPromotionView(ResultAPI resultAPI, PromotionViewResultType promotionViewResultType) {
                    if (resultAPI.isSuccess()) {
                        if (promotionViewResultType.equals(PromotionViewResultType.START_PLAYBACK)) {
                            final C2SModuleArgument delegateArgVideoStart = new C2SModuleArgument();
                            delegateArgVideoStart.put("state", "start");
                            HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    delegate.C2SModuleResult(C2SModuleApi.HivePromotionPlayback, delegateArgVideoStart, null);
                                }
                            });
                        } else if (promotionViewResultType.equals(PromotionViewResultType.FINISH_PLAYBACK)) {
                            final C2SModuleArgument delegateArgVideoFinish = new C2SModuleArgument();
                            delegateArgVideoFinish.put("state", "finish");
                            HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    delegate.C2SModuleResult(C2SModuleApi.HivePromotionPlayback, delegateArgVideoFinish, null);
                                }
                            });
                        } else {
                            C2SModuleArgument delegateArg = new C2SModuleArgument();
                            delegateArg.put("type", callType);

                            if (promotionViewResultType.equals(PromotionViewResultType.OPENED)) {
                                delegateArg.put("state", "open");
                            } else if (promotionViewResultType.equals(PromotionViewResultType.CLOSED)) {
                                delegateArg.put("state", "close");
                            } else if (promotionViewResultType.equals(PromotionViewResultType.GOBACK)) {
                                delegateArg.put("state", "goback");
                            }
                            handlerForCompletion.onComplete(delegateArg, null);
                        }
                    } else {
                        C2SModuleError error = getHiveError(resultAPI);
                        handlerForCompletion.onComplete(null, error);
                    }
                }
            });

        } else if ("review".equals(callType)) {

            final C2SModuleCompletionHandler handlerForCompletion = handler;
            PromotionImpl.showReview(new PromotionViewListener() {
                @Override
                public void onPromotionView(ResultAPI resultAPI, PromotionViewResultType promotionViewResultType) {
                    if (resultAPI.isSuccess()) {
                        C2SModuleArgument delegateArg = new C2SModuleArgument();
                        delegateArg.put("type", callType);
                        // Review reports only two states: anything other than OPENED, including
                        // GOBACK, is sent as "close".
                        delegateArg.put("state", promotionViewResultType.equals(PromotionViewResultType.OPENED) ? "open" : "close");
                        handlerForCompletion.onComplete(delegateArg, null);
                    } else {
                        C2SModuleError error = getHiveError(resultAPI);
                        handlerForCompletion.onComplete(null, error);
                    }
                }
            });
        } else if ("reviewEx".equals(callType)) {
            // reviewEx registers no listener, so the completion handler is never called for it.
            // The synchronous success return is the only result.
            PromotionImpl.showNativeReview();
        } else if ("moreGames".equals(callType)) {

            final C2SModuleCompletionHandler handlerForCompletion = handler;
            PromotionImpl.showExit(new PromotionViewListener() {
                @Override
                public void onPromotionView(ResultAPI resultAPI, PromotionViewResultType promotionViewResultType) {
                    if (resultAPI.isSuccess()) {
                        C2SModuleArgument delegateArg = new C2SModuleArgument();
                        delegateArg.put("type", callType);

                        // Result types other than OPENED, CLOSED and NEED_TO_EXIT leave
                        // resultState null, and that null is still put under "state" and delivered
                        // as a success.
                        String resultState = null;
                        switch (promotionViewResultType) {
                            case OPENED:
                                resultState = "open";
                                break;

                            case CLOSED:
                                resultState = "close";
                                break;

                            case NEED_TO_EXIT:
                                resultState = "exit";
                                break;

                            default:
                                break;
                        }
                        delegateArg.put("state", resultState);
                        handlerForCompletion.onComplete(delegateArg, null);
                    } else {
                        C2SModuleError error = getHiveError(resultAPI);
                        handlerForCompletion.onComplete(null, error);
                    }
                }
            });
        } else if ("offerwall".equals(callType)) {
            final C2SModuleCompletionHandler handlerForCompletion = handler;

            PromotionImpl.showOfferwall(new PromotionViewListener() {
                @Override
                public void onPromotionView(ResultAPI resultAPI, PromotionViewResultType promotionViewResultType) {
                    if (resultAPI.isSuccess()) {
                        C2SModuleArgument delegateArg = new C2SModuleArgument();
                        delegateArg.put("type", callType);

                        // Same two-state rule as review: every non-OPENED result is reported as
                        // "close".
                        String state = (promotionViewResultType.equals(PromotionViewResultType.OPENED)) ? "open" : "close";
                        delegateArg.put("state", state);
                        handlerForCompletion.onComplete(delegateArg, null);
                    } else {
                        C2SModuleError error = getHiveError(resultAPI);
                        handlerForCompletion.onComplete(null, error);
                    }
                }
            });
        } else {
            // An unrecognised type is rejected synchronously, and no SDK call is made.
            return new C2SModuleError("no view type.", Code.InvalidArg);
        }

        // Success here means the request was dispatched, not that a view opened.
        return new C2SModuleError();
    }

    /**
     * Same parsing rule as the Show overloads; the real work is in the overload taking an argument
     * and a handler.
     */
    public static C2SModuleError GetOfferwallState(String arg) {
        C2SModuleArgument moduleArgument = null;

        if (arg != null && !arg.isEmpty()) {
            try {
                moduleArgument = gson.fromJson(arg, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), Code.InvalidJsonFormat);
            }
        }

        return GetOfferwallState(moduleArgument, null);
    }

    public static C2SModuleError GetOfferwallState(String arg, C2SModuleCompletionHandler completionHandler) {
        C2SModuleArgument moduleArgument = null;

        if (arg != null && !arg.isEmpty()) {
            try {
                moduleArgument = gson.fromJson(arg, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), Code.InvalidJsonFormat);
            }
        }

        return GetOfferwallState(moduleArgument, completionHandler);
    }

    public static C2SModuleError GetOfferwallState(C2SModuleArgument argument) {
        return GetOfferwallState(argument, null);
    }

    /**
     * Fully synchronous: the handler (or the delegate under HivePromotionGetOfferwallState) is
     * called before this returns. No login check is made here, unlike Show and Info.
     */
    public static C2SModuleError GetOfferwallState(C2SModuleArgument argument, C2SModuleCompletionHandler completionHandler) {
        C2SModuleArgument arg = (argument != null)? argument : new C2SModuleArgument();
        C2SModuleCompletionHandler handler = (completionHandler != null)? completionHandler : new C2SModuleCompletionHandler() {
            @Override
            public void onComplete(C2SModuleArgument arg, C2SModuleError error) {
                delegate.C2SModuleResult(C2SModuleApi.HivePromotionGetOfferwallState, arg, error);
            }
        };

        // Offerwall state is reported as a module code: enabled -14, disabled -15, otherwise -1.
        int state = -1;
        // A null state, or any value other than the three listed, leaves state at -1.
        OfferwallState offerwallState = PromotionImpl.INSTANCE.getOfferwallState();
        if (offerwallState == OfferwallState.ENABLED) {
            state = -14;
        } else if (offerwallState == OfferwallState.DISABLED) {
            state = -15;
        }
        else if (offerwallState == OfferwallState.UNKNOWN) {
            state = -1;
        }

        C2SModuleArgument delegateArg = new C2SModuleArgument();
        delegateArg.put("offerwallState", state);
        handler.onComplete(delegateArg, null);

        return new C2SModuleError();
    }

    /**
     * Same parsing rule as the Show overloads.
     */
    public static C2SModuleError Info(String arg) {
        C2SModuleArgument moduleArgument = null;

        if (arg != null && !arg.isEmpty()) {
            try {
                moduleArgument = gson.fromJson(arg, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), Code.InvalidJsonFormat);
            }
        }

        return Info(moduleArgument, null);
    }

    public static C2SModuleError Info(String arg, C2SModuleCompletionHandler completionHandler) {
        C2SModuleArgument moduleArgument = null;

        if (arg != null && !arg.isEmpty()) {
            try {
                moduleArgument = gson.fromJson(arg, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), Code.InvalidJsonFormat);
            }
        }

        return Info(moduleArgument, completionHandler);
    }

    public static C2SModuleError Info(C2SModuleArgument argument) {
        return Info(argument, null);
    }

    /**
     * Fetches badge or custom-content info. A null handler falls back to the delegate under
     * HivePromotionInfo. A missing login, a missing type or an unknown type returns at once
     * without calling the handler.
     */
    public static C2SModuleError Info(C2SModuleArgument argument, C2SModuleCompletionHandler completionHandler) {
        C2SModuleArgument arg = (argument != null)? argument : new C2SModuleArgument();
        C2SModuleCompletionHandler handler =
                (completionHandler != null)? completionHandler : new C2SModuleCompletionHandler() {
                    @Override
                    public void onComplete(C2SModuleArgument arg, C2SModuleError error) {
                        delegate.C2SModuleResult(C2SModuleApi.HivePromotionInfo, arg, error);
                    }

                };

        if (social.vid == null) {
            return new C2SModuleError("virtual id is missing", Code.NeedLogin);
        }

        final String callViewType = arg.getString("type");
        if (TextUtils.isEmpty(callViewType)) {
            return new C2SModuleError("type is missing.", Code.InvalidArg);
        }

        if ("badge".equals(callViewType)) {
            // Info results travel through completionHandlerList, keyed by HivePromotionInfo,
            // rather than through the captured handler. The push happens only after validation, so
            // early error returns leave nothing pushed, and it happens before the request so the
            // callback's Pop finds it.
            completionHandlerList.Push(C2SModuleApi.HivePromotionInfo, handler);
            PromotionImpl.INSTANCE.getBadgeInfo(new PromotionBadgeInfoListener() {
                @Override
                public void onReceiveInfo(ResultAPI resultAPI, ArrayList<PromotionBadge> arrayList) {

                    if (resultAPI.isSuccess()) {
                        C2SModuleArgument delegateArg = new C2SModuleArgument();
                        delegateArg.put("type", "badge");
                        JSONArray jsonArray = new JSONArray();
                        try {
                            // A JSONException ends the loop early. The entries already added are
                            // still sent as "data", so a failure yields a shorter array, not an
                            // error.
                            for (int i = 0; i < arrayList.size(); ++i) {
                                jsonArray.put(i, arrayList.get(i).toJSON());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // "data" is the array serialised to a string, not a nested value. An empty
                        // list gives "[]".
                        delegateArg.put("data", jsonArray.toString());
                        completionHandlerList.Pop(C2SModuleApi.HivePromotionInfo, delegateArg, null);
                    } else {
                        C2SModuleError error = getHiveError(resultAPI);
                        completionHandlerList.Pop(C2SModuleApi.HivePromotionInfo, null, error);
                    }
                }
            });
        } else if ("customView".equals(callViewType) ||
                "customBoard".equals(callViewType) ||
                "spot".equals(callViewType) ||
                "direct".equals(callViewType)) {

            String contentKey = arg.getString("contentKey");
            if (TextUtils.isEmpty(contentKey)) {
                return new C2SModuleError("no content key.", Code.InvalidArg);
            }

            PromotionCustomType promotionCustomType = null;

            if ("customView".equals(callViewType)) {
                promotionCustomType = PromotionCustomType.VIEW;
            } else if ("customBoard".equals(callViewType )) {
                promotionCustomType = PromotionCustomType.BOARD;
            } else if("direct".equals(callViewType)) {
                promotionCustomType = PromotionCustomType.DIRECT;
            } else if ("spot".equals(callViewType)) {
                promotionCustomType = PromotionCustomType.SPOT;
            }

            if (promotionCustomType == null) {
                return new C2SModuleError("no view type.", Code.InvalidArg);
            }

            // Same rule as the badge branch: push after contentKey and the type mapping pass, and
            // before getViewInfo starts.
            completionHandlerList.Push(C2SModuleApi.HivePromotionInfo, handler);
            PromotionImpl.INSTANCE.getViewInfo(promotionCustomType, contentKey, new PromotionViewInfoListener() {
                @Override
                public void onReceiveInfo(ResultAPI resultAPI, ArrayList<PromotionViewInfo> arrayList) {
                    if (resultAPI.isSuccess()) {
                        C2SModuleArgument delegateArg = new C2SModuleArgument();
                        delegateArg.put("type", callViewType);
                        JSONArray jsonArray = new JSONArray();
                        try {
                            for (int i = 0; i < arrayList.size(); ++i) {
                                jsonArray.put(i, arrayList.get(i).toJSON());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        delegateArg.put("data", jsonArray.toString());
                        completionHandlerList.Pop(C2SModuleApi.HivePromotionInfo, delegateArg, null);
                    } else {
                        C2SModuleError error = getHiveError(resultAPI);
                        completionHandlerList.Pop(C2SModuleApi.HivePromotionInfo, null, error);
                    }
                }
            });
        } else {
            return new C2SModuleError("no info type.", Code.InvalidArg);
        }
        return new C2SModuleError();
    }

    /**
     * Same parsing rule as the Show overloads.
     */
    public static C2SModuleError GetBannerInfo(String arg) {
        C2SModuleArgument moduleArgument = null;

        if (arg != null && !arg.isEmpty()) {
            try {
                moduleArgument = gson.fromJson(arg, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), Code.InvalidJsonFormat);
            }
        }

        return GetBannerInfo(moduleArgument, null);
    }

    public static C2SModuleError GetBannerInfo(String arg, C2SModuleCompletionHandler completionHandler) {
        C2SModuleArgument  moduleArgument = null;

        if (arg != null && !arg.isEmpty()) {
            try {
                moduleArgument = gson.fromJson(arg, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), Code.InvalidJsonFormat);
            }
        }

        return GetBannerInfo(moduleArgument, completionHandler);
    }

    public static C2SModuleError GetBannerInfo(C2SModuleArgument argument) {
        return GetBannerInfo(argument, null);
    }

    public static C2SModuleError GetBannerInfo(C2SModuleArgument argument, C2SModuleCompletionHandler completionHandler) {
        C2SModuleArgument arg = (argument != null)? argument : new C2SModuleArgument();
        C2SModuleCompletionHandler handler =
                (completionHandler != null)? completionHandler : new C2SModuleCompletionHandler(){
                    @Override
                    public void onComplete(C2SModuleArgument arg, C2SModuleError error) {
                        delegate.C2SModuleResult(C2SModuleApi.HivePromotionGetBannerInfo, arg, error);
                    }

                };

        // Both values are required, and campaignType is checked first. There is no login check
        // here, yet social.uid is passed to the request.
        final String campaignType = arg.getString("campaignType");
        final String bannerType = arg.getString("bannerType");

        if (TextUtils.isEmpty(campaignType)) {
            return new C2SModuleError("CampaignType is missing", Code.InvalidArg);
        }
        if (TextUtils.isEmpty(bannerType)) {
            return new C2SModuleError("bannerType is missing", Code.InvalidArg);
        }

        // Pushed only after validation and before the request starts, so the listener's Pop always
        // has an entry to resolve.
        completionHandlerList.Push(C2SModuleApi.HivePromotionGetBannerInfo, handler);
        Promotion.getBannerInfo(campaignType, bannerType, social.uid, new Promotion.GetBannerInfoListener() {
            @Override
            public void onGetBannerInfoData(ResultAPI resultAPI, String s) {
                if (resultAPI.isSuccess()) {
                    C2SModuleArgument delegateArg = new C2SModuleArgument();
                    delegateArg.put("campaignType", campaignType);
                    delegateArg.put("bannerType", bannerType);
                    // "data" is the SDK's string, passed through as is.
                    delegateArg.put("data", s);

                    completionHandlerList.Pop(C2SModuleApi.HivePromotionGetBannerInfo, delegateArg, null);
                } else {
                    C2SModuleError error = getHiveError(resultAPI);
                    // The failure result still carries campaignType and bannerType, so a caller
                    // can match the error to its request.
                    C2SModuleArgument delegateArg = new C2SModuleArgument();
                    delegateArg.put("campaignType", campaignType);
                    delegateArg.put("bannerType", bannerType);

                    completionHandlerList.Pop(C2SModuleApi.HivePromotionGetBannerInfo, delegateArg, error);
                }
            }
        });

        return new C2SModuleError();
    }

    /**
     * Same parsing rule as the Show overloads.
     */
    public static C2SModuleError UpdatePromotionData(String arg) {
        C2SModuleArgument moduleArgument = null;

        if (arg != null && !arg.isEmpty()) {
            try {
                moduleArgument = gson.fromJson(arg, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), Code.InvalidJsonFormat);
            }
        }

        return UpdatePromotionData(moduleArgument, null);
    }

    public static C2SModuleError UpdatePromotionData(String arg, C2SModuleCompletionHandler completionHandler) {
        C2SModuleArgument moduleArgument = null;

        if (arg != null && !arg.isEmpty()) {
            try {
                moduleArgument = gson.fromJson(arg, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), Code.InvalidJsonFormat);
            }
        }

        return UpdatePromotionData(moduleArgument, completionHandler);
    }

    public static C2SModuleError UpdatePromotionData(C2SModuleArgument argument) {
        return UpdatePromotionData(argument, null);
    }

    /**
     * Only triggers requestNavigation. The argument and handler are not used, so no completion is
     * ever reported.
     */
    public static C2SModuleError UpdatePromotionData(C2SModuleArgument argument, C2SModuleCompletionHandler completionHandler) {
        C2SModuleArgument arg = (argument != null)? argument : new C2SModuleArgument();
        PromotionImpl.INSTANCE.requestNavigation();
        return new C2SModuleError();
    }

    /**
     * Same parsing rule as the Show overloads.
     */
    public static C2SModuleError SetAdditionalInfo(String arg) {
        C2SModuleArgument moduleArgument = null;

        if (arg != null && !arg.isEmpty()) {
            try {
                moduleArgument = gson.fromJson(arg, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), Code.InvalidJsonFormat);
            }
        }

        return SetAdditionalInfo(moduleArgument, null);
    }

    public static C2SModuleError SetAdditionalInfo(String arg, C2SModuleCompletionHandler completionHandler) {
        C2SModuleArgument moduleArgument = null;

        if (arg != null && !arg.isEmpty()) {
            try {
                moduleArgument = gson.fromJson(arg, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), Code.InvalidJsonFormat);
            }
        }

        return SetAdditionalInfo(moduleArgument, completionHandler);
    }

    public static C2SModuleError SetAdditionalInfo(C2SModuleArgument argument) {
        return SetAdditionalInfo(argument, null);
    }

    /**
     * Synchronous. The handler is never called; the return value is the only result.
     */
    public static C2SModuleError SetAdditionalInfo(C2SModuleArgument argument, C2SModuleCompletionHandler completionHandler) {
        C2SModuleArgument arg = (argument != null)? argument : new C2SModuleArgument();

        String additionalInfo = arg.getString("additionalInfo");

        // An empty or missing additionalInfo is rejected without calling the SDK.
        if (TextUtils.isEmpty(additionalInfo)) {
            return new C2SModuleError("no addtionalInfo", Code.InvalidArg);
        }
        PromotionImpl.INSTANCE.setAdditionalInfo(additionalInfo);

        return new C2SModuleError();
    }

    /**
     * Lifecycle hooks are intentionally empty; this module keeps no per-activity state.
     */
    @Override
    public void onActivityResultInternal(int requestCode, int resultCode, Intent intent) {}

    @Override
    public void onDestroyInternal() {}

    @Override
    public void onNewIntentInternal(Intent intent) {}

    @Override
    public void onPauseInternal() {}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {}

    @Override
    public void onRestartInternal() {}

    @Override
    public void onResumeInternal() {}

    @Override
    public void onStartInternal() {}

    @Override
    public void onStopInternal() {}

    @Override
    public void onWindowFocusChangedInternal(boolean hasFocus) {}
}
