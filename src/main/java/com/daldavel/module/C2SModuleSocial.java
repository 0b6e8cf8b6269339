/*
 * Exposes static entry points that read a C2SModuleArgument, act through the shared ActiveUser,
 * SNS, push, promotion and in-app modules, and report through a completion handler or, when none
 * is given, through the static delegate. Each entry point has JSON-string overloads that parse
 * with the shared Gson first and return InvalidJsonFormat when parsing throws. Initialize has to
 * come first: it builds the submodules, pushes the caller's handler and starts ActiveUser.
 * ActiveUser's notifier then drives InitNext through SNS, in-app, push and promotion setup, and
 * any failure resets initStatus to None and pops the pending handler with the error.
 */
package com.daldavel.module;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.daldavel.module.activeuser.ActiveUser;
import com.daldavel.module.activeuser.ActiveUserNotifier;
import com.daldavel.module.activeuser.useragree.UserAgreeNotifier;
import com.daldavel.module.internal.sns.C2SModuleSnsFactory;
import com.daldavel.module.internal.sns.hub.C2SModuleSnsHub;
import com.daldavel.module.manager.ModuleManager;
import com.prilerex.hivecore.Configuration;
import com.prilerex.hivecore.Logger;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.galvivo.Auth;
import com.galvivo.HiveActivity;
import com.galvivo.ResultAPI;
import com.galvivo.auth.AuthImpl;
import com.galvivo.auth.AuthKeys;
import com.galvivo.base.Property;
import com.galvivo.configuration.ConfigurationImpl;
import com.galvivo.permission.CheckPermission;
import com.galvivo.standalone.HiveLifecycle;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance, held in the inherited static social field and created lazily by most entry points,
 * owns the ActiveUser wrapper, the init state and the per-section arguments that InitNext reads
 * after ActiveUser reports back.
 */
public class C2SModuleSocial extends C2SModule {

    /**
     * Set by Initialize from the top-level useDevelop flag. The instance initialize reads it to
     * pick the staging server, but only when useSandBox is false.
     */
    public static boolean useDevelop = false;
    /**
     * Set by the instance initialize from the top-level useSandbox flag. When choosing the
     * ActiveUser server it is checked before useDevelop.
     */
    public static boolean useSandBox = false;

    /**
     * Copied from the top-level useStaging flag in the instance initialize. The network staging
     * switch is taken separately, from the Sns section in Initialize.
     */
    public static boolean useStaging = false;

    /**
     * Read at the end of a successful InitNext to build the tracker when Initialize did not
     * already create one from a Tracking section.
     */
    public static C2SModuleArgument argTracking = null;

    /**
     * Built in the constructor, so every instance created here has one before any entry point uses
     * it.
     */
    public ActiveUser libActiveUser = null;
    /**
     * None allows a fresh start, Progress makes a repeat initialize return OperationPending, and
     * Initted lets a repeat initialize start ActiveUser again.
     */
    public enum C2SModuleSocialInitStatus { None, Progress, Initted }
    public C2SModuleSocialInitStatus initStatus = C2SModuleSocialInitStatus.None;
    /**
     * Refreshed from checkAgreement on every initialize pass that starts ActiveUser, in both the
     * None and the Initted case.
     */
    public boolean checkAgreement = false;
    /**
     * isAuthorized and autoLoginType are forwarded to the SNS login step in InitNext together with
     * the device id.
     */
    public boolean isAuthorized = false;
    public String autoLoginType = "";
    public String uid;
    /**
     * Filled by SetGameInfo in emergency mode, first from the stored account property and then
     * from the lifecycle account when the switch succeeds.
     */
    public String vid;
    /**
     * Read only on the first initialize pass from None; an Initted restart keeps the earlier
     * value.
     */
    public int agreementColorType;

    /**
     * Section arguments copied out of the Initialize argument. argSns and argPush fall back to
     * empty arguments, and argPromotion does too on the path that reads it. argInappV4 and
     * argHivePromotion stay null when absent, and that null decides which modules exist and which
     * InitNext steps run.
     */
    public C2SModuleArgument argSns = null;
    public C2SModuleArgument argInapp = null;
    public C2SModuleArgument argInappV4 = null;
    public C2SModuleArgument argHiveIAP = null;
    public C2SModuleArgument argPostBox = null;
    public C2SModuleArgument argPush = null;
    public C2SModuleArgument argPromotion = null;
    public C2SModuleArgument argHivePromotion = null;

    public boolean useHivePromotion = false;

    /**
     * Wraps the most recent activity known to HiveActivity, so that activity has to exist when the
     * first instance is created.
     */
    public C2SModuleSocial() {
        this.libActiveUser = new ActiveUser(HiveActivity.INSTANCE.getRecentActivity());
    }

    /**
     * Returns the placeholder until some entry point has created the shared instance. After that,
     * the country comes from ConfigurationImpl whether or not Initialize has finished.
     */
    public static String GetHiveCountryCode() {
        if (social == null)
            return "UNKNOWN";
        return ConfigurationImpl.INSTANCE.getHiveCountry();
    }

    public static C2SModuleError Info(C2SModuleArgument arg) {
        return C2SModuleSocial.Info(arg, null);
    }

    /**
     * For a known type this starts an asynchronous query and returns success at once, and the real
     * answer reaches the handler later on the UI thread of the most recent activity. An absent or
     * unknown type returns InvalidArg and the handler is never called.
     */
    public static C2SModuleError Info(C2SModuleArgument arg, C2SModuleCompletionHandler completion_handler) {
        if (social == null)
            social = new C2SModuleSocial();
        if (arg == null)
            arg = new C2SModuleArgument();
        // Without a caller handler, results go to the delegate tagged SocialInfo.
        C2SModuleCompletionHandler handlerForCompletion = completion_handler;
        if (handlerForCompletion == null) {
            handlerForCompletion = new C2SModuleCompletionHandler() {
                @Override
                public void onComplete(C2SModuleArgument result, C2SModuleError error) {
                    delegate.C2SModuleResult(C2SModuleApi.SocialInfo, result, error);
                }
            };
        }

        String type = arg.getString("type");
        if ("notice".equals(type)) {
            final C2SModuleCompletionHandler finalHandler = handlerForCompletion;
            ActiveUser.NoticePopupInfoCBWithData fn = new ActiveUser.NoticePopupInfoCBWithData() {
                @Override
                public void noticePopupInfoCBWithData(final ActiveUser.SHOW_POPUP show, final String jsonParcedData) {
                    // Hops to the UI thread so this branch's handler always runs there, whichever
                    // thread ActiveUser answers on.
                    HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(
                            new Runnable() {
                                @Override
                                public void run() {

                                    C2SModuleArgument args = new C2SModuleArgument();
                                    args.put("type", "notice");

                                    // SHOW carries the notice as JSON text that is parsed into a
                                    // Gson object. A parse failure reports FailOperation with only
                                    // the type set in the result.
                                    if (show.getValue() == ActiveUser.SHOW_POPUP.SHOW.getValue()) {
                                        JsonObject jsonNoticeObject = new JsonObject();
                                        try {
                                            jsonNoticeObject = new Gson().fromJson(jsonParcedData, JsonElement.class).getAsJsonObject();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            finalHandler.onComplete(args, new C2SModuleError("C2SSocialInfo notice jsonParcedData error", C2SModuleError.Code.FailOperation));
                                            return;
                                        }
                                        args.put("show", true);
                                        args.put("data", jsonNoticeObject);
                                    } else if (show.getValue() == ActiveUser.SHOW_POPUP.NOT_SHOW.getValue()) {
                                        args.put("show", false);
                                        args.put("data", null);
                                    } else {
                                        finalHandler.onComplete(args, new C2SModuleError("C2SSocialInfo notice error", C2SModuleError.Code.FailOperation));
                                        return;
                                    }

                                    finalHandler.onComplete(args, null);
                                }
                            });

                }
            };
            // The handler is not pushed onto completionHandlerList here; the callback holds it
            // directly and calls it once per answer.
            social.libActiveUser.getNoticePopupInfo(fn);
            return new C2SModuleError();
        } else if ("permission".equals(type)) {
            final C2SModuleCompletionHandler finalHandler = handlerForCompletion;
            ActiveUser.PermissionViewDataCBWithData fn = new ActiveUser.PermissionViewDataCBWithData() {
                @Override
                public void permissionViewDataCBWithData(final String jsonData) {
                    HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(
                            new Runnable() {
                                @Override
                                public void run() {

                                    // key and value start as type and permission, so empty
                                    // jsonData yields just the type entry. Non-empty jsonData
                                    // switches the pair to data. Example: jsonData "{}" gives type
                                    // permission plus data "{}".
                                    C2SModuleArgument args = new C2SModuleArgument();
                                    args.put("type", "permission");
                                    String key = "type";
                                    String value = "permission";

                                    if (!TextUtils.isEmpty(jsonData)) {
                                        if (TextUtils.isEmpty(jsonData)) {
                                            finalHandler.onComplete(args, new C2SModuleError("C2SSocialInfo permission error", C2SModuleError.Code.FailOperation));
                                            return;
                                        }
                                        args.put("type", "permission");
                                        key = "data";
                                        value = jsonData;
                                    }

                                    args.put(key, value);
                                    finalHandler.onComplete(args, null);
                                }
                            });

                }
            };
            social.libActiveUser.requestPermissionViewData(fn);
            return new C2SModuleError();
        }

        return new C2SModuleError("type is missing", C2SModuleError.Code.InvalidArg);
    }

    /**
     * A null or empty string skips parsing and leaves arg null. The main overload replaces it with
     * an empty argument, so the call ends in the type-missing error.
     */
    public static C2SModuleError Info(String argJsonString) {
        C2SModuleArgument arg = null;
        if (argJsonString != null && !argJsonString.isEmpty()) {
            try {
                Gson gson = C2SModule.gson;
                arg = gson.fromJson(argJsonString, C2SModuleArgument.class);
            } catch (Exception e)
            {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return C2SModuleSocial.Info(arg, null);
    }

    /**
     * Same parsing as the one-argument form, but passes the caller's handler on so the notice or
     * permission answer reaches it instead of the delegate.
     */
    public static C2SModuleError Info(String argJsonString, C2SModuleCompletionHandler completion_handler) {
        C2SModuleArgument arg = null;
        if (argJsonString != null && !argJsonString.isEmpty()) {
            try {
                Gson gson = C2SModule.gson;
                arg = gson.fromJson(argJsonString, C2SModuleArgument.class);
            } catch (Exception e)
            {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return C2SModuleSocial.Info(arg, completion_handler);
    }

    public static C2SModuleError Initialize(C2SModuleArgument arg) {
        return C2SModuleSocial.Initialize(arg, null);
    }

    /**
     * Order matters here. Configuration is parsed and account info migrated before the app id,
     * zone and submodules are set, and the handler is pushed before ActiveUser starts, so the
     * later notifier callbacks have a pending handler to pop.
     */
    public static C2SModuleError Initialize(C2SModuleArgument arg, C2SModuleCompletionHandler completion_handler) {
        if (arg == null)
            arg = new C2SModuleArgument();

        // Without a caller handler, results go to the delegate tagged SocialInitialize.
        C2SModuleCompletionHandler handlerForCompletion = completion_handler;
        if (handlerForCompletion == null) {
            handlerForCompletion = new C2SModuleCompletionHandler() {
                @Override
                public void onComplete(C2SModuleArgument arg, C2SModuleError error) {
                    delegate.C2SModuleResult(C2SModuleApi.SocialInitialize, arg, error);
                }
            };
        }

        // The whole argument goes to ConfigurationImpl as JSON first; the explicit setters below,
        // such as setAppId, setHttpConnectTimeout and setZone, run after it.
        ConfigurationImpl.INSTANCE.parseArgConfigurationData(HiveActivity.INSTANCE.getRecentActivity(), arg.toJSONObject());

        C2SModuleSnsHub.migrateAccountInfo();

        // Marks the lifecycle as not standalone and selects the V1 interface type before any
        // submodule is created.
        HiveLifecycle.INSTANCE.setStandAlone(false);
        Configuration.INSTANCE.setInterfaceType(Configuration.InterfaceType.V1);

        String appId = arg.getString("appId");
        // Without appId, the package name is recorded in C2SModuleAppInfo only, and
        // ConfigurationImpl keeps whatever the parse above gave it.
        if (appId == null) {
            C2SModuleAppInfo.getInstance().setAppId(HiveActivity.INSTANCE.getRecentActivity().getApplicationContext().getPackageName());
        } else {
            ConfigurationImpl.INSTANCE.setAppId(appId);
            C2SModuleAppInfo.getInstance().setAppId(appId);
        }

        // Zero or a negative value leaves the connect timeout unchanged.
        int timeoutSeconds = arg.getInteger("timeoutSeconds");
        if (timeoutSeconds > 0) {
            ConfigurationImpl.INSTANCE.setHttpConnectTimeout(timeoutSeconds);
        }

        // A new SNS module is created on every call. When the factory returns null the method
        // returns Broken before the handler is pushed, so that handler is never called.
        sns = C2SModuleSnsFactory.create();
        if (sns == null)
            return new C2SModuleError("sns lib is missing", C2SModuleError.Code.Broken);
        if (social == null){
            social = new C2SModuleSocial();
        }

        // serverId and gameLanguage are applied only when non-empty, and each is also guarded
        // against a missing ActiveUser.
        String id = arg.getString("serverId");
        String language= arg.getString("gameLanguage");
        if(TextUtils.isEmpty(id) == false) {
            if(social.libActiveUser != null) {
                social.libActiveUser.setServerId(id);
            }
        }

        if(TextUtils.isEmpty(language) == false) {
            if(social.libActiveUser != null) {
                social.libActiveUser.setGameLanguage(language);
            }
        }

        // Accepted values are all, portrait and landscape; any other non-empty string is ignored
        // by setHiveOrientation.
        String hiveOrientation = arg.getString("hiveOrientation");
        if(TextUtils.isEmpty(hiveOrientation) == false) {
            setHiveOrientation(hiveOrientation);
        }

        // Pushed under SocialInitialize. FnActiveUserCB and InitNext pop it with an error when a
        // step fails.
        C2SModule.completionHandlerList.Push(C2SModuleApi.SocialInitialize, handlerForCompletion);

		// A missing Sns section becomes an empty argument, so the reads below and the later
		// sns.Initialize never receive null.
		social.argSns = (C2SModuleArgument)arg.getObject("Sns");
        if (social.argSns == null)
            social.argSns = new C2SModuleArgument();

        sns.isShowLog = social.argSns.getBoolean("showLog");
        // The network staging switch comes from the Sns section, not from the top-level useStaging
        // that the instance initialize copies into this class.
        C2SModuleNetwork.useStaging = social.argSns.getBoolean("useStaging");

        // Empty strings in facebookPermissions are dropped, and nothing is set when none remain.
        // Any JSON error is only logged and the rest of Initialize continues. Example: ["a", "",
        // "b"] sets a list of two entries.
        try {
            JSONObject jsonObjectArgSns = social.argSns.toJSONObject();
            if (jsonObjectArgSns != null && jsonObjectArgSns.has("facebookPermissions")) {

                Logger.INSTANCE.d("[C2SModuleSocial] Initialize, argSns : " + jsonObjectArgSns.toString());
                JSONArray jsonArray = jsonObjectArgSns.getJSONArray("facebookPermissions");
                ArrayList<String> permissionList = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    if (!TextUtils.isEmpty(jsonArray.getString(i))) {
                        permissionList.add(jsonArray.getString(i));
                    }
                }

                if (permissionList.size() > 0) {
                    Logger.INSTANCE.d("[C2SModuleSocial] Initialize, setFacebookPermissions with argSns");
                    AuthImpl.INSTANCE.setFacebookPermission(permissionList);
                }
            }
        } catch (Exception e) {
            Logger.INSTANCE.d("[C2SModuleSocial] Initialize, setFacebookPermissions exception");
        }

        // Sandbox is checked first. useSandbox and useDevelop both true gives the SANDBOX zone,
        // useDevelop alone gives TEST, and neither gives REAL.
        boolean isSandbox = arg.getBoolean("useSandbox");
        boolean isDevelop = arg.getBoolean("useDevelop");

        useDevelop = isDevelop;

        //Configuration
        if (isSandbox) {
            ConfigurationImpl.INSTANCE.setZone(Configuration.ZoneType.SANDBOX);
        } else {
            if (isDevelop) {
                ConfigurationImpl.INSTANCE.setZone(Configuration.ZoneType.TEST);
            } else {
                ConfigurationImpl.INSTANCE.setZone(Configuration.ZoneType.REAL);
            }
        }


        // The presence of an InappV4 section alone decides whether the in-app module is created;
        // an instance left from an earlier call is kept.
        C2SModuleArgument inappV4Arg = (C2SModuleArgument)arg.getObject("InappV4");
        social.argInappV4 = inappV4Arg;


        // activate inapp
        if(social.argInappV4 != null) {
            if(inappV4 == null)
                inappV4 = new C2SModuleInappV4();
        }

        // Push always gets a module, built with the Push section or an empty argument, and
        // InitNext calls it without a null check.
        social.argPush = (C2SModuleArgument)arg.getObject("Push");
        if(social.argPush == null)
            social.argPush = new C2SModuleArgument();
        if(push == null) {
            push = new C2SModulePush(social.argPush);
        }

        // HivePromotion and Promotion exclude each other within one call. With HivePromotion
        // present, the Promotion section is not read and argPromotion keeps its earlier value.
        social.argHivePromotion = (C2SModuleArgument)arg.getObject("HivePromotion");
        if(social.argHivePromotion != null) {
            if(hivePromotion == null)
                hivePromotion = new C2SModuleHivePromotion();
        } else { // else activate promotion
            social.argPromotion = (C2SModuleArgument)arg.getObject("Promotion");
            if(social.argPromotion == null)
                social.argPromotion = new C2SModuleArgument();

            if (promotion == null)
                promotion = new C2SModulePromotion();
        }

        // A Tracking section creates the tracker now; without one, InitNext may still build it
        // later from argTracking.
        C2SModuleArgument trackingArg = (C2SModuleArgument)arg.getObject("Tracking");
        if(trackingArg != null) {
            if (tracking == null)
                tracking = new C2SModuleTracker(trackingArg);
        }

        // Engagement logging follows the top-level showLog, not the one in the Sns section.
        C2SModuleEngagement.setLogged(arg.getBoolean("showLog"));
        if(engagement == null)
            engagement = new C2SModuleEngagement();

        // The returned error is the instance initialize's, so a call made while an earlier one is
        // still in Progress reports OperationPending.
        return social.initialize(arg, handlerForCompletion);
    }

    public static C2SModuleError Initialize(String argJsonString) {
        C2SModuleArgument arg = null;
        if (argJsonString != null && !argJsonString.isEmpty()) {
            try {
                Gson gson = C2SModule.gson;
                arg = gson.fromJson(argJsonString, C2SModuleArgument.class);
            } catch (Exception e)
            {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }

        return C2SModuleSocial.Initialize(arg, null);
    }

    public static C2SModuleError Initialize(String argJsonString, C2SModuleCompletionHandler completion_handler) {
        C2SModuleArgument arg = null;
        if (argJsonString != null && !argJsonString.isEmpty()) {
            try {
                Gson gson = C2SModule.gson;
                arg = gson.fromJson(argJsonString, C2SModuleArgument.class);
            } catch (Exception e)
            {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }

        return C2SModuleSocial.Initialize(arg, completion_handler);
    }

    public static C2SModuleError SendData(C2SModuleArgument arg) {
        return C2SModuleSocial.SendData(arg, null);
    }

    /**
     * Both known types are handled synchronously and report only through the returned error. Any
     * other type, including none, returns InvalidArg.
     */
    public static C2SModuleError SendData(C2SModuleArgument arg, C2SModuleCompletionHandler completion_handler) {
        if (social == null)
            social = new C2SModuleSocial();
        if (arg == null)
            arg = new C2SModuleArgument();

        String type = arg.getString("type");

        boolean isFunnelsLogs = "funnelsLogs".equals(type);
        if(isFunnelsLogs == true) {

            // An empty or missing optionTag is sent as an empty string, and funnelsId is passed on
            // as read.
            String funnelsId = arg.getString("funnelsId");

            String optionTag;
            if(TextUtils.isEmpty(arg.getString("optionTag")) == false){
                optionTag = arg.getString("optionTag");
            }else{
                optionTag = "";
            }

            social.libActiveUser.sendFunnelsLogs(funnelsId,optionTag);
            return new C2SModuleError();

        } else {

            boolean isAnalyticsLog = "analyticsLog".equals(type);

            if(isAnalyticsLog) {

                String logData;

                // A missing analyticsLogData is sent as an empty string. Only a return value of 1
                // from ActiveUser counts as success; any other value becomes InvalidArg.
                if (arg.containsKey("analyticsLogData")) {
                    logData = arg.getString("analyticsLogData");
                } else {
                    logData = "";
                }

                if (social.libActiveUser.sendAnalyticsLog(logData) == 1) {
                    return new C2SModuleError();
                } else {
                    return new C2SModuleError("invalid logData", C2SModuleError.Code.InvalidArg);
                }
            }
        }
        return new C2SModuleError("type is missing", C2SModuleError.Code.InvalidArg);
    }

    public static C2SModuleError SendData(String argJsonString) {
        C2SModuleArgument arg = null;
        if (argJsonString != null && !argJsonString.isEmpty()) {
            try {
                Gson gson = C2SModule.gson;
                arg = gson.fromJson(argJsonString, C2SModuleArgument.class);
            } catch (Exception e)
            {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return C2SModuleSocial.SendData(arg, null);
    }

    public static C2SModuleError SendData(String argJsonString, C2SModuleCompletionHandler completion_handler) {
        C2SModuleArgument arg = null;
        if (argJsonString != null && !argJsonString.isEmpty()) {
            try {
                Gson gson = C2SModule.gson;
                arg = gson.fromJson(argJsonString, C2SModuleArgument.class);
            } catch (Exception e)
            {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return C2SModuleSocial.SendData(arg, completion_handler);
    }

    public static C2SModuleError SetGameInfo(C2SModuleArgument arg) {
        return C2SModuleSocial.SetGameInfo(arg, null);
    }

    /**
     * Returns success synchronously once the argument passes validation. The handler is called,
     * before the return, only when emergencyMode is true.
     */
    public static C2SModuleError SetGameInfo(C2SModuleArgument arg, C2SModuleCompletionHandler completion_handler) {

        if (arg == null)
            arg = new C2SModuleArgument();


        if (social == null)
            social = new C2SModuleSocial();

        C2SModuleCompletionHandler handlerForCompletion = completion_handler;
        // Without a caller handler, results go to the delegate tagged SocialSetGameInfo.
        if (handlerForCompletion == null) {
            handlerForCompletion = new C2SModuleCompletionHandler() {
                @Override
                public void onComplete(C2SModuleArgument result, C2SModuleError error) {
                    delegate.C2SModuleResult(C2SModuleApi.SocialSetGameInfo, result, error);
                }
            };
        }

        // parse
        String serverId = arg.getString("serverId");
        String gameLanguage = arg.getString("gameLanguage");

        boolean emergencyMode = arg.getBoolean("emergencyMode");

        // At least one of a non-empty serverId, a non-empty gameLanguage or an emergencyMode key
        // is required. Example: {"emergencyMode": false} passes because only the key's presence is
        // tested, and the call returns success having changed nothing.
        if (TextUtils.isEmpty(serverId) && TextUtils.isEmpty(gameLanguage) && !arg.containsKey("emergencyMode")) {
            return new C2SModuleError("Invalid argument.", C2SModuleError.Code.InvalidArg);
        }

        if(TextUtils.isEmpty(serverId) == false) {
            if(social.libActiveUser != null) {
                social.libActiveUser.setServerId(serverId);
            }
        }

        if(TextUtils.isEmpty(gameLanguage) == false) {
            if(social.libActiveUser != null) {
                social.libActiveUser.setGameLanguage(gameLanguage);
            }
        }

        if(emergencyMode == true) {

            Logger.INSTANCE.d("[C2SModuleSocial] SetGameInfo, emergencyMode");

            // setEmergencyMode's boolean chooses between reporting the lifecycle account and
            // reporting a Fail error.
            boolean isAuth = AuthImpl.INSTANCE.setEmergencyMode();
            // vid is first taken from stored properties, so it is filled even when the switch
            // fails. On success it is overwritten with the account's vid.
            social.vid = Property.Companion.getINSTANCE().getValue(AuthKeys.ACCOUNT_VID);

            if(isAuth) {

                Logger.INSTANCE.d("[C2SModuleSocial] SetGameInfo, emergencyMode(true)");

                HiveLifecycle.HiveAccount account = HiveLifecycle.INSTANCE.getAccount();
                social.vid = account.getVid();
                try {
                    // If the account cannot be turned into an argument, the exception is only
                    // printed and the handler is not called.
                    C2SModuleArgument result = new C2SModuleArgument(account.toJSON());
                    handlerForCompletion.onComplete(result, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {

                Logger.INSTANCE.d("[C2SModuleSocial] SetGameInfo, emergencyMode(false)");

                // The failure result carries a null argument, so the handler must not read fields
                // from it.
                handlerForCompletion.onComplete(null, new C2SModuleError("Account Info is Null", C2SModuleError.Code.Fail));
            }
        }

        return new C2SModuleError();
    }

    public static C2SModuleError SetGameInfo(String argJsonString) {
        C2SModuleArgument arg = null;
        if (argJsonString != null && !argJsonString.isEmpty()) {
            try {
                Gson gson = C2SModule.gson;
                arg = gson.fromJson(argJsonString, C2SModuleArgument.class);
            } catch (Exception e)
            {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }

        // Uses the handler-less overload, so results go to the delegate tagged SocialSetGameInfo.
        return C2SModuleSocial.SetGameInfo(arg);
    }

    public static C2SModuleError SetGameInfo(String argJsonString, C2SModuleCompletionHandler completion_handler) {
        C2SModuleArgument arg = null;
        if (argJsonString != null && !argJsonString.isEmpty()) {
            try {
                Gson gson = C2SModule.gson;
                arg = gson.fromJson(argJsonString, C2SModuleArgument.class);
            } catch (Exception e)
            {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }

        return C2SModuleSocial.SetGameInfo(arg, completion_handler);
    }

    /**
     * The default handlers report through this delegate. Calls made without a handler before it is
     * set throw NullPointerException when they complete; sns calls drop the result instead.
     */
    public static void SetCommonResultDelegate(C2SModuleResultDelegate delegate) {
        C2SModule.delegate = delegate;
    }

    public static void SetMainActivity(Activity activity) {
        // Held weakly, so this static field does not keep a finished activity alive.
        weakActivity = new WeakReference<Activity>(activity);
    }

    public static C2SModuleError Show(C2SModuleArgument arg) {
        return C2SModuleSocial.Show(arg, null);
    }

    /**
     * Dispatches on type. terms, notice, requestPermission and requestPermissionList push the
     * handler under SocialShow before starting, while adultAuth calls the handler directly. Every
     * known type returns success at once and answers later; an unknown type returns InvalidArg.
     */
    public static C2SModuleError Show(C2SModuleArgument arg, C2SModuleCompletionHandler completion_handler) {
        if (arg == null)
            arg = new C2SModuleArgument();

        C2SModuleCompletionHandler handlerForCompletion = completion_handler;
        if (handlerForCompletion == null) {
            handlerForCompletion = new C2SModuleCompletionHandler() {
                @Override
                public void onComplete(C2SModuleArgument arg, C2SModuleError error) {
                    delegate.C2SModuleResult(C2SModuleApi.SocialShow, arg, error);
                }
            };
        }

        String type = arg.getString("type");
        if ("terms".equals(type)) {
            String url = arg.getString("redirectURL");

            C2SModule.completionHandlerList.Push(C2SModuleApi.SocialShow, handlerForCompletion);

            // A null or empty redirectURL uses ActiveUser's own terms view; otherwise the given
            // URL is opened.
            if (url == null || url.length() == 0) {
                social.libActiveUser.showUserAgreeTerms();
            }
            else {
                social.libActiveUser.showUserAgreeTerms(url);
            }

            return new C2SModuleError();
        } else if ("adultAuth".equals(type)) {

            // Needs at least one of uid or vid from the lifecycle account; only both being null is
            // rejected.
            String uid = HiveLifecycle.INSTANCE.getAccount().getUid();
            String vid = HiveLifecycle.INSTANCE.getAccount().getVid();
            if(uid == null && vid == null)
                return new C2SModuleError("Invalid argument.(uid is null, vid is null.)", C2SModuleError.Code.InvalidArg);

            final C2SModuleCompletionHandler hundlerForCompletion = handlerForCompletion;
            AuthImpl.INSTANCE.showAdultConfirm(new Auth.AuthAdultConfirmListener() {
                @Override
                public void onAuthAdultConfirm(final ResultAPI result) {
                    // isAdult is true only for Success. Every outcome, failures included, reaches
                    // the handler on the UI thread with a null error and the result code's key as
                    // description.
                    if(result.getCode() == ResultAPI.Code.Success){
                        HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        C2SModuleArgument a = new C2SModuleArgument();
                                        a.put("type", "adultAuth");
                                        a.put("isAdult", true);
                                        a.put("description", result.getCode().getKey());
                                        hundlerForCompletion.onComplete(a, null);
                                    }
                                });

                    }else{
                        HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        C2SModuleArgument a = new C2SModuleArgument();
                                        a.put("type", "adultAuth");
                                        a.put("isAdult", false);
                                        a.put("description", result.getCode().getKey());
                                        hundlerForCompletion.onComplete(a, null);
                                    }
                                });
                    }
                }
            });


            return new C2SModuleError();

        } else if ("notice".equals(type)) {

            // The notice result is built on the UI thread, with state close or unshown when
            // ActiveUser reports that the popup finished.
            C2SModule.completionHandlerList.Push(C2SModuleApi.SocialShow, handlerForCompletion);
            final C2SModuleCompletionHandler hundlerForCompletion = handlerForCompletion;
            ActiveUser.NoticeShowPopupCBWithData fn = new ActiveUser.NoticeShowPopupCBWithData() {
                @Override
                public void noticeShowPopupCBWithData(final ActiveUser.POPUP_STATE state) {

                    HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(
                            new Runnable() {
                                @Override
                                public void run() {

                                    C2SModuleArgument args = new C2SModuleArgument();
                                    args.put("type", "notice");

                                    String popupState;

                                    // CLOSE maps to close and UNSHOWN to unshown; any other state
                                    // yields FailOperation with only the type set.
                                    if (state.getValue() == ActiveUser.POPUP_STATE.CLOSE.getValue()) {
                                        popupState = "close";
                                    } else if (state.getValue() == ActiveUser.POPUP_STATE.UNSHOWN.getValue()) {
                                        popupState = "unshown";
                                    } else {
                                        hundlerForCompletion.onComplete(args, new C2SModuleError("C2SSocialShow notice error", C2SModuleError.Code.FailOperation));
                                        return;
                                    }

                                    args.put("state", popupState);
                                    hundlerForCompletion.onComplete(args, null);
                                }
                            });

                }
            };
            social.libActiveUser.showNoticePopup(fn);
            return new C2SModuleError();
        } else if ("requestPermission".equals(type)) {

            // The answer for this type is a SocialShow pop carrying type and isChecked.
            C2SModule.completionHandlerList.Push(C2SModuleApi.SocialShow, handlerForCompletion);

            // 퍼미션 요청에 대한 결과를 cb로 알려주는 api
            boolean isRequestStoragePermission = arg.getBoolean("permissionWriteExternalStorage");


            C2SModuleArgument delegateArg = new C2SModuleArgument();
            delegateArg.put("type", "requestPermission");


            // Before Android M (API 23) runtime permissions do not exist, so the answer is
            // isChecked true at once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // When the check has already been done, the answer is given immediately without
                // prompting.
                if (CheckPermission.INSTANCE.isChecked()) {
                    delegateArg.put("isChecked", CheckPermission.INSTANCE.isChecked());
                    C2SModule.completionHandlerList.Pop(C2SModuleApi.SocialShow, delegateArg, null);
                }
                else {
                    Logger.INSTANCE.d("[C2SModuleSocial] requestPermission() lang=" + ConfigurationImpl.INSTANCE.getHiveLanguage());
                    if(isRequestStoragePermission){
                        CheckPermission.INSTANCE.setEnableRequestStoragePermission();
                    }
                    // The listener calls checked() before reading isChecked, so the reported value
                    // is read after the prompt has finished.
                    CheckPermission.INSTANCE.setListener(() -> {
                        CheckPermission.INSTANCE.checked();

                        C2SModuleArgument delegateArg1 = new C2SModuleArgument();
                        delegateArg1.put("type", "requestPermission");
                        delegateArg1.put("isChecked", CheckPermission.INSTANCE.isChecked());

                        C2SModule.completionHandlerList.Pop(C2SModuleApi.SocialShow, delegateArg1, null);
                    });
                    // The listener is set before requestPermission so the prompt's completion
                    // reaches it.
                    CheckPermission.INSTANCE.requestPermission(com.galvivo.Configuration.INSTANCE.getContext());
                }
            }
            else {
                delegateArg.put("isChecked", true);
                C2SModule.completionHandlerList.Pop(C2SModuleApi.SocialShow, delegateArg, null);
            }

            return new C2SModuleError();

        } else if ("requestPermissionList".equals(type)) { // C2SSocialShow : 권한 요청 (with json)

            C2SModule.completionHandlerList.Push(C2SModuleApi.SocialShow, handlerForCompletion);

            // delegateArg is shared by the callback and the early error paths below, and each path
            // fills state and pops it once.
            final C2SModuleArgument delegateArg = new C2SModuleArgument();
            delegateArg.put("type", "requestPermissionList");

            ActiveUser.RequestPermissionCBWithData fn = new ActiveUser.RequestPermissionCBWithData() {
                @Override
                public void requestPermissionCBWithData(final ActiveUser.REQUEST_PERMISSION_STATE state,
                                                        final String grantedJson, final String deniedJson) {

                    JSONObject granted = null;
                    JSONObject denied = null;

                    // On SUCCESS both JSON strings are parsed, and a parse error leaves that side
                    // null, which becomes a null list. Example: grantedJson
                    // {"grantedList":["P1","P2"]} yields grantedList ["P1","P2"], and a missing
                    // deniedList key yields deniedList null.
                    if (state == ActiveUser.REQUEST_PERMISSION_STATE.SUCCESS) {

                        try {
                            granted = new JSONObject(grantedJson);
                            denied = new JSONObject(deniedJson);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        delegateArg.put("state", ActiveUser.REQUEST_PERMISSION_STATE.SUCCESS);

                        // grantedList parsing
                        if (granted != null && granted.has("grantedList")) {
                            try {
                                // An empty JSON array gives an empty String array, not null; only
                                // a missing key or a parse error gives null.
                                String[] list = new String[granted.getJSONArray("grantedList").length()];
                                if (granted.getJSONArray("grantedList").length() >= 1) {
                                    for (int i = 0; i < granted.getJSONArray("grantedList").length(); i++) {
                                        list[i] = granted.getJSONArray("grantedList").getString(i);
                                    }
                                }
                                delegateArg.put("grantedList", list);
                            } catch (Exception e) {
                                e.printStackTrace();
                                delegateArg.put("grantedList", null);
                            }
                        } else {
                            delegateArg.put("grantedList", null);
                        }

                        // deniedList parsing
                        if (denied != null && denied.has("deniedList")) {
                            try {
                                // Same conversion as for grantedList: an empty array stays empty,
                                // and an element read error replaces the whole list with null.
                                String[] list = new String[denied.getJSONArray("deniedList").length()];
                                if (denied.getJSONArray("deniedList").length() >= 1) {
                                    for (int i = 0; i < denied.getJSONArray("deniedList").length(); i++) {
                                        list[i] = denied.getJSONArray("deniedList").getString(i);
                                    }
                                }
                                delegateArg.put("deniedList", list);
                            } catch (Exception e) {
                                e.printStackTrace();
                                delegateArg.put("deniedList", null);
                            }
                        } else {
                            delegateArg.put("deniedList", null);
                        }
                    } else {
                        // Any non-SUCCESS state is reported as ERROR with both lists null.
                        delegateArg.put("state", ActiveUser.REQUEST_PERMISSION_STATE.ERROR);
                        delegateArg.put("grantedList", null);
                        delegateArg.put("deniedList", null);
                    }

                    C2SModule.completionHandlerList.Pop(C2SModuleApi.SocialShow, delegateArg, null);
                }
            };

            // Json Parse
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // requests must be an array whose every element is a String. One non-String
                // element rejects the whole request as WRONG_TYPE_DATA. Example: ["A", 5] stops at
                // 5 and nothing is requested.
                Object[] values = (Object[])arg.getObject("requests");
                if(values != null) {
                    JSONArray permissionArray = new JSONArray();
                    boolean bValid = true;
                    for (Object o : values) {
                        if (o instanceof String) {
                            String requestType = (String) o;
                            permissionArray.put(requestType);
                        } else {
                            bValid = false;
                            break;
                        }
                    }
                    if (!bValid)
                        values = null;
                    if (values != null) {

                        // ActiveUser receives the list as JSON text of the form
                        // {"requests":[...]}, and its callback fn then pops the result.
                        JSONObject paramPermission = new JSONObject();
                        try {
                            paramPermission.put("requests", permissionArray);
                        } catch (Exception e) {
                            e.printStackTrace();
                            paramPermission = null;
                        }

                        if (paramPermission != null) {
                            social.libActiveUser.requestUserPermissions(paramPermission.toString(), fn);
                        }

                        // if permissionData Json parse Fail
                        else {
                            // wrong type data
                            delegateArg.put("state", ActiveUser.REQUEST_PERMISSION_STATE.WRONG_TYPE_DATA);
                            C2SModule.completionHandlerList.Pop(C2SModuleApi.SocialShow, delegateArg, null);
                        }
                    }
                    else {
                        // wrong type data
                        delegateArg.put("state", ActiveUser.REQUEST_PERMISSION_STATE.WRONG_TYPE_DATA);
                        C2SModule.completionHandlerList.Pop(C2SModuleApi.SocialShow, delegateArg, null);
                    }
                }
                else {
                    // request Data 가 없어서 권한 요청할 권한 데이터 없음
                    // wrong type data
                    delegateArg.put("state", ActiveUser.REQUEST_PERMISSION_STATE.WRONG_TYPE_DATA);
                    C2SModule.completionHandlerList.Pop(C2SModuleApi.SocialShow, delegateArg, null);
                }
            }
            // sdk ver low
            else {
                // 롤리팝 이하면 에러 발생
                delegateArg.put("state", ActiveUser.REQUEST_PERMISSION_STATE.NOT_SUPPORT_OS_VERSION);
                C2SModule.completionHandlerList.Pop(C2SModuleApi.SocialShow, delegateArg, null);
            }

            return new C2SModuleError();
        }

        return new C2SModuleError("type is missing", C2SModuleError.Code.InvalidArg);
    }

    public static C2SModuleError Show(String argJsonString) {
        C2SModuleArgument arg = null;
        if (argJsonString != null && !argJsonString.isEmpty()) {
            try {
                Gson gson = C2SModule.gson;
                arg = gson.fromJson(argJsonString, C2SModuleArgument.class);
            } catch (Exception e)
            {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }

        return C2SModuleSocial.Show(arg, null);
    }

    public static C2SModuleError Show(String argJsonString, C2SModuleCompletionHandler completion_handler) {
        C2SModuleArgument arg = null;
        if (argJsonString != null && !argJsonString.isEmpty()) {
            try {
                Gson gson = C2SModule.gson;
                arg = gson.fromJson(argJsonString, C2SModuleArgument.class);
            } catch (Exception e)
            {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }

        return C2SModuleSocial.Show(arg, completion_handler);
    }

    public static C2SModuleError UpdateGameLanguage(C2SModuleArgument args) {
        return UpdateGameLanguage(args, null);
    }

    /**
     * Rejects an empty or missing gameLanguage with InvalidArg; otherwise forwards it to
     * ActiveUser and returns success synchronously.
     */
    public static C2SModuleError UpdateGameLanguage(C2SModuleArgument args, C2SModuleCompletionHandler handler) {
        if (args == null)
            args = new C2SModuleArgument();

        if (social == null)
            social = new C2SModuleSocial();

        String language = args.getString("gameLanguage");
        if (TextUtils.isEmpty(language)) {
            return new C2SModuleError("Invalid argument." , C2SModuleError.Code.InvalidArg);
        }

        if(social.libActiveUser != null) {
            social.libActiveUser.updateGameLanguage(language);
            return new C2SModuleError();
        } else return new C2SModuleError("ActiveUser need initialize.", C2SModuleError.Code.FailOperation);
    }

    public static C2SModuleError UpdateGameLanguage(String argsJsonString){
        C2SModuleArgument args = null;
        if (argsJsonString != null && !argsJsonString.isEmpty()) {
            try {
                Gson gson = C2SModule.gson;
                args = gson.fromJson(argsJsonString, C2SModuleArgument.class);
            } catch (Exception e)
            {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return C2SModuleSocial.UpdateGameLanguage(args);
    }

    public static C2SModuleError UpdateGameLanguage(String argsJsonString, C2SModuleCompletionHandler handler){
        C2SModuleArgument args = null;
        if (argsJsonString != null && !argsJsonString.isEmpty()) {
            try {
                Gson gson = C2SModule.gson;
                args = gson.fromJson(argsJsonString, C2SModuleArgument.class);
            } catch (Exception e)
            {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return C2SModuleSocial.UpdateGameLanguage(args, handler);
    }

    public static C2SModuleError UpdateServerId(C2SModuleArgument args) {
        return UpdateServerId(args, null);
    }

    /**
     * Rejects an empty or missing serverId with InvalidArg; otherwise forwards it to ActiveUser
     * and returns success synchronously.
     */
    public static C2SModuleError UpdateServerId(C2SModuleArgument args, C2SModuleCompletionHandler handler) {
        if (args == null)
            args = new C2SModuleArgument();

        if (social == null)
            social = new C2SModuleSocial();


        String serverId = args.getString("serverId");
        if (TextUtils.isEmpty(serverId)) {
            return new C2SModuleError("Invalid argument." , C2SModuleError.Code.InvalidArg);
        }

        if(social.libActiveUser != null) {
            social.libActiveUser.updateServerId(serverId);
            return new C2SModuleError();
        } else return new C2SModuleError("ActiveUser need initialize.",C2SModuleError.Code.FailOperation);
    }

    public static C2SModuleError UpdateServerId(String argsJsonString){
        C2SModuleArgument args = null;

        if (argsJsonString != null && !argsJsonString.isEmpty()) {
            try {
                Gson gson = C2SModule.gson;
                args = gson.fromJson(argsJsonString, C2SModuleArgument.class);
            } catch (Exception e)
            {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }

        return C2SModuleSocial.UpdateServerId(args);
    }

    public static C2SModuleError UpdateServerId(String argsJsonString, C2SModuleCompletionHandler handler){
        C2SModuleArgument args = null;
        if (argsJsonString != null && !argsJsonString.isEmpty()) {
            try {
                Gson gson = C2SModule.gson;
                args = gson.fromJson(argsJsonString, C2SModuleArgument.class);
            } catch (Exception e)
            {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return C2SModuleSocial.UpdateServerId(args, handler);
    }

    /**
     * Builds a 32-bit ARGB bitmap from packed pixel values. colors must hold at least width times
     * height entries, and width and height must be positive, or Android throws.
     */
    public static Bitmap createBitmap(int[] colors, int width, int height){
        return Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Applies logging, notifiers and analytics settings on every call, then lets initStatus decide
     * whether ActiveUser is started. ActiveUser's notifier continues the chain through
     * FnActiveUserCB and InitNext.
     */
    public C2SModuleError initialize(C2SModuleArgument arg, C2SModuleCompletionHandler completion_handler) {

        boolean showLog = arg.getBoolean("showLog");
        boolean bUseStaging = arg.getBoolean("useStaging");
        useStaging = bUseStaging;
        boolean useSandbox = arg.getBoolean("useSandbox");
        useSandBox = useSandbox;
        boolean isRequestStoragePermission = arg.getBoolean("permissionWriteExternalStorage");

        C2SModuleNetwork.isShowLog = showLog;
        // The notifiers are installed before start, so ActiveUser's result reaches FnActiveUserCB.
        libActiveUser.setLogged(showLog);
        libActiveUser.setActiveUserNotifier(new FnActiveUserCB());
        libActiveUser.setUserAgreeNotifier(new FnUserAgreeCB());

        if(isRequestStoragePermission){
            libActiveUser.setEnableRequestStoragePermission();
        }

        // a missing setting is passed as 0
        int sendLimit = arg.containsKey("analyticsSendLimit") ? arg.getInteger("analyticsSendLimit") : 0;
        int queueLimit = arg.containsKey("analyticsQueueLimit") ? arg.getInteger("analyticsQueueLimit") : 0;
        // Example: only analyticsSendLimit=50 is given, so queueLimit and sendCycleSecond
        // stay 0. All three values reach ActiveUser.
        int sendCycleSecond = arg.containsKey("analyticsSendCycleSecond") ? arg.getInteger("analyticsSendCycleSecond") : 0;

        libActiveUser.setAnalyticsLogSettings(sendLimit, queueLimit, sendCycleSecond);

        // Progress returns OperationPending without starting ActiveUser again, although the
        // settings above have already been applied. None and Initted both start it, but only None
        // moves to Progress and reads agreementColorType and showHivePermissionView.
        switch (this.initStatus) {
            case None: {
                this.initStatus = C2SModuleSocialInitStatus.Progress;

                checkAgreement = arg.getBoolean("checkAgreement");
                agreementColorType = arg.getInteger("agreementColorType");

                // Only an explicit false is forwarded; a true or absent value leaves ActiveUser's
                // own default.
                if (arg.containsKey("showHivePermissionView")) {
                    boolean isShowPermissionView = arg.getBoolean("showHivePermissionView");

                    if (!isShowPermissionView)
                        this.libActiveUser.setIsShowPermissionView(isShowPermissionView);
                }

                // Server choice follows the zone order in Initialize: sandbox first, then develop
                // for staging, otherwise live. showNotice false passes false as the second start
                // argument, while true or absent uses the one-argument form.
                if (useSandBox) {

                    if (arg.containsKey("showNotice")) {
                        if (arg.getBoolean("showNotice")) {
                            this.libActiveUser.start(ModuleManager.SERVER_STATE.SANDBOX_SERVER);
                        } else {
                            this.libActiveUser.start(ModuleManager.SERVER_STATE.SANDBOX_SERVER, false);
                        }
                    } else {
                        this.libActiveUser.start(ModuleManager.SERVER_STATE.SANDBOX_SERVER);
                    }


                } else if (useDevelop) {
                    if (arg.containsKey("showNotice")) {
                        if (arg.getBoolean("showNotice")) {
                            this.libActiveUser.start(ModuleManager.SERVER_STATE.STAGING_SERVER);
                        } else {
                            this.libActiveUser.start(ModuleManager.SERVER_STATE.STAGING_SERVER, false);
                        }
                    } else {
                        this.libActiveUser.start(ModuleManager.SERVER_STATE.STAGING_SERVER);
                    }

                } else if (!useDevelop) {

                    if (arg.containsKey("showNotice")) {
                        if (arg.getBoolean("showNotice")) {
                            // Live with notice uses the no-argument start, while live without
                            // notice names LIVE_SERVER explicitly.
                            this.libActiveUser.start();
                        } else {
                            this.libActiveUser.start(ModuleManager.SERVER_STATE.LIVE_SERVER, false);
                        }
                    } else {
                        this.libActiveUser.start();
                    }

                }
            }
            break;

            case Progress:
                return new C2SModuleError("init progress", C2SModuleError.Code.OperationPending);

            // A restart after success refreshes only checkAgreement and repeats the same server
            // choice.
            case Initted: {

                checkAgreement = arg.getBoolean("checkAgreement");

                if (useSandBox) {

                    if (arg.containsKey("showNotice")) {
                        if (arg.getBoolean("showNotice")) {
                            this.libActiveUser.start(ModuleManager.SERVER_STATE.SANDBOX_SERVER);
                        } else {
                            this.libActiveUser.start(ModuleManager.SERVER_STATE.SANDBOX_SERVER, false);
                        }
                    } else {
                        this.libActiveUser.start(ModuleManager.SERVER_STATE.SANDBOX_SERVER);
                    }


                } else if (useDevelop) {
                    if (arg.containsKey("showNotice")) {
                        if (arg.getBoolean("showNotice")) {
                            this.libActiveUser.start(ModuleManager.SERVER_STATE.STAGING_SERVER);
                        } else {
                            this.libActiveUser.start(ModuleManager.SERVER_STATE.STAGING_SERVER, false);
                        }
                    } else {
                        this.libActiveUser.start(ModuleManager.SERVER_STATE.STAGING_SERVER);
                    }

                } else if (!useDevelop) {

                    if (arg.containsKey("showNotice")) {
                        if (arg.getBoolean("showNotice")) {
                            this.libActiveUser.start();
                        } else {
                            this.libActiveUser.start(ModuleManager.SERVER_STATE.LIVE_SERVER, false);
                        }
                    } else {
                        this.libActiveUser.start();
                    }

                }
            }
            break;
        }
        return new C2SModuleError();
    }

    /**
     * Zero from ActiveUser continues initialization with InitNext. Any other code resets
     * initStatus to None so Initialize can be retried, and pops the pending SocialInitialize
     * handler with ACTIVE_USER_GETDID_FAIL.
     */
    private class FnActiveUserCB implements ActiveUserNotifier {

        public void onActiveUserResult(int statusCode)
        {
            Log.e("ActiveUserNotifier", "onActiveUserResult");

            if (statusCode != 0)
            {
                social.initStatus = C2SModuleSocialInitStatus.None;
                C2SModule.completionHandlerList.Pop(C2SModuleApi.SocialInitialize, null,
                        new C2SModuleError("ACTIVE_USER_GETDID_FAIL", C2SModuleError.Code.FailOperation));
            }
            else
            {
                InitNext();
            }
        }
    }

    /**
     * Runs after ActiveUser succeeds and chains SNS, in-app, push and promotion setup inside the
     * SNS completion callback. It reads the sns, push and promotion modules that Initialize
     * creates, so it has to run after Initialize.
     */
    public void InitNext() {

        // Captured because inside the anonymous handler this refers to the handler, not to this
        // instance.
        final C2SModuleSocial current = this;
        sns.Initialize(this.argSns, new C2SModuleSns.C2SModuleSnsInitCompletionHandler() {
            @Override
            public void onComplete(C2SModuleError error) {
                // A null error counts as success, as does any error whose code is Success.
                if (error != null && error.getCode() != C2SModuleError.Code.Success) {
                    current.initStatus = C2SModuleSocialInitStatus.None;
                    C2SModule.completionHandlerList.Pop(C2SModuleApi.SocialInitialize, null, error);
                }
                else {

                    // inapp init
                    if (inappV4 != null) {
                        C2SModuleError error2 = inappV4.initialize(argInappV4);
                        if (error2.getCode() != C2SModuleError.Code.Success) {
                            C2SModule.completionHandlerList.Pop(C2SModuleApi.SocialInitialize, null, error2);
                        }
                    }

                    C2SModuleError pushError = push.initialize(argPush);


                    if(pushError.getCode() == C2SModuleError.Code.Success) {
                        C2SModuleError promoError = null;
                        // promotion is used when present. Otherwise hivePromotion is used, which
                        // Initialize creates when a HivePromotion section was given.
                        if(promotion != null) {
                            promoError = promotion.initialize(argPromotion);
                        } else {
                            promoError = hivePromotion.initialize(argHivePromotion);
                        }

                        if(promoError.getCode() == C2SModuleError.Code.Success) {
                            // Only this branch moves initStatus to Initted and starts the SNS
                            // login with the authorization flag, auto-login type and device id.
                            // Without InappV4 the status is left unchanged.
                            if (argInappV4 != null) {
                                current.initStatus = C2SModuleSocialInitStatus.Initted;
                                C2SModuleArgument authArg = new C2SModuleArgument();
                                authArg.put("isAuthorized", social.isAuthorized);
                                authArg.put("autoLoginType", social.autoLoginType);
                                authArg.put("did", ActiveUser.getDID());
                                sns.PGSLoginProcInternal(authArg, null);
                            }

                            // Builds the tracker from argTracking only when Initialize did not
                            // already create one.
                            if(argTracking != null) {
                                if (tracking == null)
                                    tracking = new C2SModuleTracker(argTracking);
                            }
                            return;
                        }

                        // A push failure or a promotion failure both end here: the status goes
                        // back to None and the handler is popped with that error.
                        error = promoError;
                    }
                    else
                        error = pushError;

                    current.initStatus = C2SModuleSocialInitStatus.None;
                    C2SModule.completionHandlerList.Pop(C2SModuleApi.SocialInitialize, null, error);
                }

            }
        });
    }

    /**
     * These lifecycle hooks do no work in this class.
     */
    public void onRestartInternal() {}
    public void onStartInternal() {}
    public void onResumeInternal() {}
    public void onPauseInternal() {}
    public void onStopInternal() {}
    public void onDestroyInternal() {   }
    public void onActivityResultInternal(int requestCode, int resultCode, Intent data) {}
    public void onNewIntentInternal(Intent intent) {}
    public void onWindowFocusChangedInternal(boolean hasFocus) {}
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {}

    /**
     * Maps all, portrait and landscape to 0, 1 and 2 for ActiveUser; any other string leaves the
     * orientation unchanged. Example: portrait sets 1.
     */
    private static void setHiveOrientation(String orientation) {
        switch(orientation)
        {
            case "all":
                social.libActiveUser.setModuleOrientation(0);
                break;
            case "portrait":
                social.libActiveUser.setModuleOrientation(1);
                break;
            case "landscape":
                social.libActiveUser.setModuleOrientation(2);
                break;

        }
    }

    /**
     * Only logs the callback; the status code is not used.
     */
    private class FnUserAgreeCB implements UserAgreeNotifier {

		public void onUserAgreeResult(int statusCode) {
      			Log.e("UserAgreeNotifier", "onUserAgreeResult");
   		}
   
    }
}
