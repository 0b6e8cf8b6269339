/*
 * Connects a native game layer and Java callers to the platform SDK singletons for auth,
 * configuration, promotion and analytics. Configuration setters write SDK settings directly.
 * start() picks the server zone and runs auth initialization on the main thread. Each jni-prefixed
 * bridge method calls the matching public method with its own callback, then queues the result on
 * viewEx's event queue into a native notifier, passing back the caller's pointer. Results reach
 * native code only as int codes and JSON strings. The static activity, the notifiers and
 * isInitialized are shared by every instance.
 */
package com.daldavel.module.activeuser;

import android.app.Activity;
import android.text.TextUtils;

import com.daldavel.module.activeuser.useragree.UserAgreeManager;
import com.daldavel.module.activeuser.useragree.UserAgreeNotifier;
import com.daldavel.module.manager.ModuleManager;
import com.daldavel.module.view.SurfaceViewWrapper;
import com.prilerex.hivecore.Configuration;
import com.prilerex.hivecore.Logger;
import com.galvivo.Auth;
import com.galvivo.Permission;
import com.galvivo.PlatformHelper;
import com.galvivo.ResultAPI;
import com.galvivo.analytics.AnalyticsImpl;
import com.galvivo.analytics.logger.LoggerImpl;
import com.galvivo.auth.AuthImpl;
import com.galvivo.base.Android;
import com.galvivo.configuration.ConfigurationImpl;
import com.galvivo.promotion.PromotionImpl;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActiveUser {

    private static final String LOG_TAG = "ActiveUser";
    /**
     * Static, so the latest setActiveUserNotifier call on any instance decides who receives the
     * auth initialization result from start().
     */
    private static ActiveUserNotifier activeUserNotifier;
    private static UserAgreeNotifier userAgreeNotifier;
    private static AuthImpl.UserAgreeListener userAgreeListener;

    /**
     * Becomes true only inside start()'s auth callback, and only when a Java notifier or a native
     * pointer is present to receive the result. Once true, setAnalyticsLogSettings stops applying
     * changes.
     */
    private static boolean isInitialized;
    /**
     * Overwritten by every constructor. showNoticePopup finishes whichever activity was stored
     * last.
     */
    private static Activity activity;
    private UserAgreeManager userAgreeManager;
    /**
     * Only the two-argument constructor assigns this. Every native result path posts its notifier
     * call through this view's event queue.
     */
    private SurfaceViewWrapper viewEx;
    public NoticeShowPopupCBWithData nspCBWithData = null;
    public NoticePopupInfoCBWithData npiCBWithData = null;
    public PermissionViewDataCBWithData pvdCBWithData = null;
    public RequestPermissionCBWithData rpCBWithData = null;

    /**
     * setModuleOrientation maps these values to SDK orientations, and any other int becomes
     * UNDEFINED.
     */
    public static final int MODULE_ORIENTATION_ALL = 0;
    public static final int MODULE_ORIENTATION_PORTRAIT = 1;
    public static final int MODULE_ORIENTATION_LANDSCAPE = 2;
    /**
     * Zero means no native listener. setJNIUserAgreeNotifier and setJNIActiveUserNotifier store
     * the native pointers that are later passed back unchanged to the native notifiers.
     */
    private long jniUserAgreeNotifierPointer = 0;
    private long jniActiveUserNotifierPointer = 0;
    /**
     * Set when a user-agree result is queued to native code. onCletResumed consumes it so a
     * follow-up 0 is sent only once per result.
     */
    private boolean isOpenedUserAgreeUI = false;

    /**
     * Skips jniInitialize and leaves viewEx and userAgreeManager null, so this form fits only
     * pure-Java use with no native callbacks.
     */
    public ActiveUser(Activity activity) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser");
        ActiveUser.activity = activity;
    }

    public ActiveUser(Activity activity, SurfaceViewWrapper view) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser");
        ActiveUser.activity = activity;
        /**
         * 유저 약관
         */
        userAgreeManager = UserAgreeManager.getInstance();
        viewEx = view;

        // Hands the UserAgreeManager singleton to native code. viewEx is already assigned before
        // this call, so native results queued from here on have a target.
        jniInitialize(userAgreeManager);

    }

    public String getVersion() {
        LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser getVersion");
        return ConfigurationImpl.INSTANCE.getModuleVersion();
    }

    public static String getDID() {
        LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser getDID");
        return AuthImpl.INSTANCE.getDID();
    }

    /**
     * After a user-agree result has been delivered natively, the next resume sends callbackMsg 0
     * to the same native pointer and clears the flag. Later resumes do nothing until another
     * result arrives.
     */
    public void onCletResumed() {
        if (isOpenedUserAgreeUI) {
            isOpenedUserAgreeUI = false;
            LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser onCletResumed");
            jniUserAgreeNotifier(jniUserAgreeNotifierPointer, 0);
        }
    }


    public void showUserAgreeTerms() {
        LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser showUserAgreeTerms");
        // The listener is empty, so the terms result is discarded and no notifier hears about it.
        AuthImpl.INSTANCE.showTerms(new Auth.AuthShowTermsListener() {
            @Override
            public void onAuthShowTerms(ResultAPI resultAPI) {
            }
        });

    }

    public void showUserAgreeTerms(String URL) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser showUserAgreeTerms(String url)");
        AuthImpl.INSTANCE.showTerms(URL, new Auth.AuthShowTermsListener() {
            @Override
            public void onAuthShowTerms(ResultAPI resultAPI) {
            }
        });
    }

    /**
     * The field is static, so assigning through this replaces the notifier for all instances. The
     * listener installed here fans each result out to the Java notifier and, if registered, to the
     * native pointer.
     */
    public void setUserAgreeNotifier(UserAgreeNotifier userAgreeNotifier) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser setUserAgreeNotifier");
        this.userAgreeNotifier = userAgreeNotifier;
        AuthImpl.INSTANCE.setUserAgreeListener(new AuthImpl.UserAgreeListener() {
            @Override
            public void onUserAgreeResult(final int callbackMsg) {
                if (ActiveUser.this.userAgreeNotifier != null) {
                    LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser setUserAgreeNotifie, onUserAgreeResult");
                    ActiveUser.this.userAgreeNotifier.onUserAgreeResult(callbackMsg);
                }

                // The native call runs on viewEx's queue, not on the SDK callback thread. The flag
                // is raised first so onCletResumed can later send the follow-up 0.
                if (jniUserAgreeNotifierPointer != 0) {
                    isOpenedUserAgreeUI = true;
                    LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser setUserAgreeNotifie, onUserAgreeResult(jniUserAgreeNotifierPointer)");
                    viewEx.queueEvent(new Runnable() {
                        public void run() {
                            jniUserAgreeNotifier(jniUserAgreeNotifierPointer, callbackMsg);
                        }
                    });
                }

            }
        });
    }

    public void setLogged(boolean logged) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser setLogged");
        // Sets the core logger's enable flag to the given value; the LoggerImpl call above it runs
        // before the change takes effect.
        Logger.INSTANCE.setLogEnable(logged);

    }

    public void start() {
        // The no-argument start uses the live server, which start(SERVER_STATE) maps to the REAL
        // zone.
        start(ModuleManager.SERVER_STATE.LIVE_SERVER);
    }

    public void start(ModuleManager.SERVER_STATE server) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser start(SERVER_STATE server)");
        // SANDBOX_SERVER maps to SANDBOX, STAGING_SERVER to TEST and DEV_SERVER to DEV.
        // LIVE_SERVER, null and any other value fall through to REAL.
        if (server == ModuleManager.SERVER_STATE.SANDBOX_SERVER) {
            ConfigurationImpl.INSTANCE.setZone(Configuration.ZoneType.SANDBOX);
        } else if (server == ModuleManager.SERVER_STATE.STAGING_SERVER) {
            ConfigurationImpl.INSTANCE.setZone(Configuration.ZoneType.TEST);
        } else if (server == ModuleManager.SERVER_STATE.DEV_SERVER) {
            ConfigurationImpl.INSTANCE.setZone(Configuration.ZoneType.DEV);
        } else {
            ConfigurationImpl.INSTANCE.setZone(Configuration.ZoneType.REAL);
        }

        Configuration.INSTANCE.setInterfaceType(Configuration.InterfaceType.C2S);

        // Reduces the init result to one int: 0 only when the code is Success and the result
        // carries a non-empty DID, otherwise 1. For example, Success with a null authInitResult
        // yields 1.
        final Auth.AuthInitializeListener listener = new Auth.AuthInitializeListener() {
            @Override
            public void onAuthInitialize(final ResultAPI resultAPI, final Auth.AuthInitResult authInitResult) {
                if (activeUserNotifier != null) {
                    if (resultAPI.getCode() == ResultAPI.Code.Success) {
                        if (authInitResult != null && !TextUtils.isEmpty(authInitResult.getDid())) {
                            LoggerImpl.INSTANCE.i(LOG_TAG, "activeUserNotifier getDID Success");
                            activeUserNotifier.onActiveUserResult(0);
                        } else {
                            LoggerImpl.INSTANCE.i(LOG_TAG, "activeUserNotifier getDID Fail");
                            activeUserNotifier.onActiveUserResult(1);
                        }
                    } else {
                        LoggerImpl.INSTANCE.i(LOG_TAG, "activeUserNotifier resultAPI fail");
                        activeUserNotifier.onActiveUserResult(1);
                    }
                    // With no Java notifier this line is skipped. isInitialized is then set only
                    // by the native branch, on viewEx's thread.
                    isInitialized = true;
                }

                // Repeats the same 0/1 decision for native code. The decision runs inside the
                // queued runnable, so it is evaluated on viewEx's thread rather than on the SDK
                // callback thread.
                if (jniActiveUserNotifierPointer != 0) {
                    viewEx.queueEvent(new Runnable() {
                        public void run() {
                            if (resultAPI.getCode() == ResultAPI.Code.Success) {
                                if (authInitResult != null && !TextUtils.isEmpty(authInitResult.getDid())) {
                                    LoggerImpl.INSTANCE.i(LOG_TAG, "jniActiveUserNotifierPointer getDID Success");
                                    jniActiveUserNotifier(jniActiveUserNotifierPointer, 0);
                                } else {
                                    LoggerImpl.INSTANCE.i(LOG_TAG, "jniActiveUserNotifierPointer getDID Fail");
                                    jniActiveUserNotifier(jniActiveUserNotifierPointer, 1);
                                }
                            } else {
                                LoggerImpl.INSTANCE.i(LOG_TAG, "jniActiveUserNotifierPointer resultAPI fail");
                                jniActiveUserNotifier(jniActiveUserNotifierPointer, 1);
                            }
                            isInitialized = true;
                        }
                    });
                }

            }
        };

        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Reads the zone just written by start(), so the zone mapping must finish before
                // this runnable runs.
                AuthImpl.INSTANCE.initializeV1(ConfigurationImpl.INSTANCE.getZone(),
                        listener,null);
            }
        };

        // start returns at once. The outcome arrives only through the listener above.
        Android.INSTANCE.runOnMainThread(runnable);
    }

    public void start(ModuleManager.SERVER_STATE server, boolean show) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser start(SERVER_STATE server, boolean isShowNotice)");
        // Sets the notice-popup flag before start(server) so it is in place when auth
        // initialization is launched.
        AuthImpl.INSTANCE.setShowsNoticePopup(show);
        start(server);
    }

    /**
     * Unlike setServerId, this also asks PromotionImpl for navigation again after storing the new
     * id.
     */
    public void updateServerId(String serverId) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser updateServerId");
        setServerId(serverId);
        PromotionImpl.INSTANCE.requestNavigation();
    }

    public void setServerId(String serverId) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser setServerId");
        ConfigurationImpl.INSTANCE.setServerId(serverId);
    }

    /**
     * Like updateServerId: stores the language, then requests promotion navigation again.
     */
    public void updateGameLanguage(String language) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser updateGameLanguage");
        setGameLanguage(language);
        PromotionImpl.INSTANCE.requestNavigation();
    }

    public void setGameLanguage(String languageCode) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser setGameLanguage");
        Configuration.INSTANCE.setGameLanguage(languageCode);
    }

    public void setModuleOrientation(int moduleOrientation) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser setModuleOrientation");
        // Example: 1 maps to PORTRAIT, while 5 or -1 map to UNDEFINED. The log line then reads the
        // stored orientation back.
        switch (moduleOrientation) {
            case MODULE_ORIENTATION_ALL:
                ConfigurationImpl.INSTANCE.setHiveOrientation(com.galvivo.ui.Configuration.HiveOrientation.ALL);
                break;
            case MODULE_ORIENTATION_PORTRAIT:
                ConfigurationImpl.INSTANCE.setHiveOrientation(com.galvivo.ui.Configuration.HiveOrientation.PORTRAIT);
                break;
            case MODULE_ORIENTATION_LANDSCAPE:
                ConfigurationImpl.INSTANCE.setHiveOrientation(com.galvivo.ui.Configuration.HiveOrientation.LANDSCAPE);
                break;
            default:
                ConfigurationImpl.INSTANCE.setHiveOrientation(com.galvivo.ui.Configuration.HiveOrientation.UNDEFINED);
                break;
        }
        LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser setModuleOrientation" + ", set : " + ConfigurationImpl.INSTANCE.getHiveOrientation().getValue());
    }

    public void setNetworkTimeoutSeconds(int connectTimeout) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser setNetworkTimeoutSeconds");
        // The value goes through unchanged as the HTTP connect timeout, named in seconds by this
        // method.
        ConfigurationImpl.INSTANCE.setHttpConnectTimeout(connectTimeout);
    }

    public void setIsShowPermissionView(boolean onOff) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser setIsShowPermissionView" + ", isOn : " + onOff);
        AuthImpl.INSTANCE.setPermissionViewState(onOff);
    }

    public void setEnableRequestStoragePermission() {
        LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser setEnableRequestStoragePermission");
        AuthImpl.INSTANCE.setEnableRequestStoragePermission();
    }

    public interface NoticeShowPopupCBWithData {
        void noticeShowPopupCBWithData(POPUP_STATE popup);
    }

    /**
     * Native code receives these through getValue(): CLOSE is 0, UNSHOWN is 1 and errors are -1.
     */
    public enum POPUP_STATE {
        CLOSE(0),
        UNSHOWN(1),
        POPUP_STATE_ERROR(-1);

        private int number;

        private POPUP_STATE(int number) {
            this.setValue(number);
        }

        private void setValue(int number) {
            this.number = number;
        }

        public int getValue() {
            return this.number;
        }
    }

    /**
     * Sent to native code as ints: 0 for success, -1 for error, -2 for an unsupported OS version
     * and -3 for bad input.
     */
    public enum REQUEST_PERMISSION_STATE {
        SUCCESS(0),
        ERROR(-1),
        NOT_SUPPORT_OS_VERSION(-2),
        WRONG_TYPE_DATA(-3);

        private int number;

        private REQUEST_PERMISSION_STATE(int number) {
            this.setValue(number);
        }

        private void setValue(int number) {
            this.number = number;
        }

        public int getValue() {
            return this.number;
        }
    }

    /**
     * getNoticePopupInfo reports SHOW (0) together with JSON, NOT_SHOW (1) with null, and
     * SHOW_POPUP_ERROR (-1) with null.
     */
    public enum SHOW_POPUP {
        SHOW(0),
        NOT_SHOW(1),
        SHOW_POPUP_ERROR(-1);

        private int number;

        private SHOW_POPUP(int number) {
            this.setValue(number);
        }

        private void setValue(int number) {
            this.number = number;
        }

        public int getValue() {
            return this.number;
        }
    }

    public interface NoticePopupInfoCBWithData {
        void noticePopupInfoCBWithData(SHOW_POPUP showPopup, String noticePopupInfo);

    }

    public interface PermissionViewDataCBWithData {
        void permissionViewDataCBWithData(String permissionData);
    }

    /**
     * Success with maintenance info gives SHOW plus the converted JSON, and Success without info
     * gives NOT_SHOW. Every other code, including the two named maintenance failures, gives
     * SHOW_POPUP_ERROR. A null callback means the result is dropped.
     */
    public void getNoticePopupInfo(final NoticePopupInfoCBWithData npCallBack) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser getNoticePopupInfo");

        AuthImpl.INSTANCE.checkMaintenance(false, new Auth.AuthMaintenanceListener() {
            @Override
            public void onAuthMaintenance(final ResultAPI resultAPI, final Auth.AuthMaintenanceInfo authMaintenanceInfo) {
                if (npCallBack != null) {
                    if (resultAPI.getCode() == ResultAPI.Code.Success) {
                        if (authMaintenanceInfo != null) {
                            npCallBack.noticePopupInfoCBWithData(SHOW_POPUP.SHOW, convertAuthMaintenanceInfoToString(authMaintenanceInfo));
                        } else {
                            npCallBack.noticePopupInfoCBWithData(SHOW_POPUP.NOT_SHOW, null);
                        }
                    } else if (resultAPI.getCode() == ResultAPI.Code.AuthResponseFailCheckMaintenance) {
                        npCallBack.noticePopupInfoCBWithData(SHOW_POPUP.SHOW_POPUP_ERROR, null);
                    } else if (resultAPI.getCode() == ResultAPI.Code.AuthNetworkErrorCheckMaintenance) {
                        npCallBack.noticePopupInfoCBWithData(SHOW_POPUP.SHOW_POPUP_ERROR, null);
                    } else {
                        npCallBack.noticePopupInfoCBWithData(SHOW_POPUP.SHOW_POPUP_ERROR, null);
                    }
                }
            }
        });

    }

    /**
     * Rebuilds the raw server reply as {"type":"notice","data":{...},"show":true}. It returns ""
     * when the info is null, when originResponse is absent, or when the outer parse throws.
     */
    private String convertAuthMaintenanceInfoToString(Auth.AuthMaintenanceInfo authMaintenanceInfo) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser convertAuthMaintenanceInfo");
        String resultString = "";

        if (authMaintenanceInfo != null) {
            LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser convertAuthMaintenanceInfo, authMaintenanceInfo is not null");
            try {
                if (authMaintenanceInfo.toJSON().has("originResponse")) {
                    LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser convertAuthMaintenanceInfo, originResponse is not null");
                    JSONObject newData = new JSONObject();
                    JSONObject type = new JSONObject();
                    // originResponse is itself a JSON string, so it is read with optString and
                    // parsed again.
                    JSONObject origin = new JSONObject(authMaintenanceInfo.toJSON().optString("originResponse"));

                    newData.put("type", "notice");
                    type.put("errno", origin.optString("errno"));
                    type.put("error", origin.optString("error"));
                    // notice_show is always written as 1, whatever the server sent.
                    type.put("notice_show", 1);
                    // This inner catch keeps a bad notice from losing the whole result. For
                    // example, if action is "x", Integer.valueOf throws after title, message and
                    // button are set. data then lacks notice_action, notice_url, remaining_time
                    // and button_list.
                    try {
                        if (origin.has("notice")) {
                            LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser convertAuthMaintenanceInfo, notice is not null");
                            type.put("notice_title", origin.optJSONObject("notice").optString("title"));
                            type.put("notice_message", origin.optJSONObject("notice").optString("message"));
                            type.put("notice_button", origin.optJSONObject("notice").optString("button"));
                            type.put("notice_action", Integer.valueOf(origin.optJSONObject("notice").optString("action")));
                            type.put("notice_url", origin.optJSONObject("notice").optString("url"));
                            type.put("remaining_time", origin.optJSONObject("notice").optLong("remaining_time"));
                            type.put("button_list", origin.optJSONObject("notice").optJSONArray("button_list"));
                        }
                    } catch (Exception e) {
                        LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser convertAuthMaintenanceInfo, notice data parsing exception");
                        e.printStackTrace();
                    }
                    newData.put("data", type);
                    newData.put("show", true);
                    resultString = newData.toString();
                } else {
                    LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser convertAuthMaintenanceInfo, originResponse is null");
                }

            } catch (Exception e) {
                LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser convertAuthMaintenanceInfo, authMaintenanceInfo parsing exception");
                e.printStackTrace();
            }
        } else {
            LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser convertAuthMaintenanceInfo, authMaintenanceInfo is null");
        }

        return resultString;
    }


    /**
     * The converted string is forwarded for every result code, since the branches above are empty.
     * The callback is invoked without a null check, so callers must pass one.
     */
    public void requestPermissionViewData(final PermissionViewDataCBWithData pvdCallBack) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser requestPermissionViewData");

        AuthImpl.INSTANCE.requestPermissionViewData(new Permission.PermissionViewDataListener() {
            @Override
            public void onPermissionViewData(ResultAPI resultAPI, Permission.PermissionViewData pvData) {
                if (resultAPI.getCode() == ResultAPI.Code.AuthSkipPermissionView) {

                } else if (resultAPI.getCode() == ResultAPI.Code.AuthInProgressRequestPermissionViewData) {

                } else {

                }
                pvdCallBack.permissionViewDataCBWithData(convertPermissionViewDataToString(pvData));
            }
        });
    }

    /**
     * Produces {"contents":...,"permissions":[...],"commons":[...]}, with each entry holding
     * title, contents, nativePermissionName and the category id. A failing entry is skipped alone.
     * A null pvData or an outer failure returns "".
     */
    private String convertPermissionViewDataToString(Permission.PermissionViewData pvData) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser convertPermissionViewDataToString");
        String resultString = "";
        if (pvData != null) {
            LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser convertPermissionViewDataToString, pvData is not null");
            try {
                JSONObject newData = new JSONObject();

                JSONArray permissionsList = new JSONArray();
                JSONArray commonsList = new JSONArray();


                newData.put("contents", pvData.getContents());


                for (int i = 0; i < pvData.getPermissions().size(); i++) {
                    JSONObject viewObject = new JSONObject();

                    try {
                        viewObject.put("title", pvData.getPermissions().get(i).getTitle());
                        viewObject.put("contents", pvData.getPermissions().get(i).getContents());
                        viewObject.put("nativePermissionName", pvData.getPermissions().get(i).getNativePermissionName());
                        viewObject.put("permissionCategory", pvData.getPermissions().get(i).getPermissionCategory().getId());

                        permissionsList.put(viewObject);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                for (int i = 0; i < pvData.getCommons().size(); i++) {
                    JSONObject viewObject = new JSONObject();

                    try {
                        viewObject.put("title", pvData.getCommons().get(i).getTitle());
                        viewObject.put("contents", pvData.getCommons().get(i).getContents());
                        viewObject.put("nativePermissionName", pvData.getCommons().get(i).getNativePermissionName());
                        viewObject.put("permissionCategory", pvData.getCommons().get(i).getPermissionCategory().getId());

                        commonsList.put(viewObject);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                newData.put("permissions", permissionsList);
                newData.put("commons", commonsList);

                resultString = newData.toString();

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return resultString;
    }

    public interface RequestPermissionCBWithData {
        void requestPermissionCBWithData(REQUEST_PERMISSION_STATE state, String whiteList, String deniedList);
    }

    /**
     * Expects JSON such as {"requests":["perm.A","perm.B"]}. A null callback returns silently, and
     * an empty or null string reports WRONG_TYPE_DATA.
     */
    public void requestUserPermissions(String permissionsList, final RequestPermissionCBWithData rpCallBack) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser requestUserPermissions");

        if (rpCallBack == null) {
            LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser requestUserPermissions, callback is null");
            return;
        }

        if (TextUtils.isEmpty(permissionsList)) {
            LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser requestUserPermissions, requests are empty");
            rpCallBack.requestPermissionCBWithData(REQUEST_PERMISSION_STATE.WRONG_TYPE_DATA, null, null);
            return;
        }

        JSONObject data = new JSONObject();

        List<String> permissions = new ArrayList<>();

        // Parse errors are only logged, and the request still goes out with whatever was
        // collected. For example, {"requests":["a",5]} yields ["a"] because the cast of 5 throws.
        // Input that is not JSON at all yields an empty list.
        try {
            data = new JSONObject(permissionsList);
            JSONArray permissionJson = data.getJSONArray("requests");

            for (int i = 0; i < permissionJson.length(); i++) {
                permissions.add((String) permissionJson.get(i));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        AuthImpl.INSTANCE.requestUserPermissions(permissions, new PlatformHelper.RequestUserPermissionsListener() {
            @Override
            public void onRequestUserPermissions(ResultAPI resultAPI, List<String> grantedList, List<String> deniedList) {

                // Only Success carries the lists. The granted list is wrapped under "grantedList"
                // and the denied list under "deniedList", in separate JSON strings.
                if (resultAPI.getCode() == ResultAPI.Code.Success) {
                    rpCallBack.requestPermissionCBWithData(REQUEST_PERMISSION_STATE.SUCCESS, makePermissionListToString(true, grantedList), makePermissionListToString(false, deniedList));
                } else if (resultAPI.getCode() == ResultAPI.Code.PlatformHelperOSVersionNotSupported) {
                    rpCallBack.requestPermissionCBWithData(REQUEST_PERMISSION_STATE.NOT_SUPPORT_OS_VERSION, null, null);
                } else {
                    rpCallBack.requestPermissionCBWithData(REQUEST_PERMISSION_STATE.ERROR, null, null);
                }

            }
        });

    }


    /**
     * Returns null for a null list; otherwise returns one JSON object keyed by the flag. For
     * example, true with an empty list gives {"grantedList":[]}.
     */
    private String makePermissionListToString(boolean isGranted, List<String> permissionList) {

        JSONObject returnList = new JSONObject();

        if (permissionList != null) {
            JSONArray permissionJson = new JSONArray();
            for (String s : permissionList) {
                try {
                    permissionJson.put(s);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            try {
                if (isGranted) {
                    returnList.put("grantedList", permissionJson);
                } else {
                    returnList.put("deniedList", permissionJson);
                }
            } catch (Exception e) {
                e.printStackTrace();
                returnList = null;
            }
        } else {
            returnList = null;
        }
        if (returnList == null || TextUtils.isEmpty(returnList.toString())) {
            return null;
        } else {
            return returnList.toString();
        }

    }

    /**
     * Passes true to checkMaintenance, unlike getNoticePopupInfo which passes false, and maps the
     * outcome to a POPUP_STATE.
     */
    public void showNoticePopup(final NoticeShowPopupCBWithData nspCallBack) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser showNoticePopup");

        AuthImpl.INSTANCE.checkMaintenance(true, new Auth.AuthMaintenanceListener() {
            @Override
            public void onAuthMaintenance(final ResultAPI resultAPI, final Auth.AuthMaintenanceInfo authMaintenanceInfo) {
                if (nspCallBack != null) {
                    if (resultAPI.getCode() == ResultAPI.Code.Success) {
                        // On Success, a non-empty maintenance action means CLOSE, and no info or
                        // an empty action means UNSHOWN.
                        if (authMaintenanceInfo == null || TextUtils.isEmpty(authMaintenanceInfo.getAction().getStringValue())) {
                            nspCallBack.noticeShowPopupCBWithData(POPUP_STATE.UNSHOWN);
                        } else {
                            nspCallBack.noticeShowPopupCBWithData(POPUP_STATE.CLOSE);
                        }
                    } else if (resultAPI.getCode() == ResultAPI.Code.AuthMaintenanceTimeover_DoExit) {
                        nspCallBack.noticeShowPopupCBWithData(POPUP_STATE.POPUP_STATE_ERROR);
                    } else if (resultAPI.getCode() == ResultAPI.Code.AuthMaintenanceActionOpenURL_DoExit) {
                        activity.finish();
                    } else if (resultAPI.getCode() == ResultAPI.Code.AuthMaintenanceActionExit_DoExit) {
                        nspCallBack.noticeShowPopupCBWithData(POPUP_STATE.CLOSE);
                    } else if (resultAPI.getCode() == ResultAPI.Code.AuthMaintenanceActionDone) {
                        activity.finish();
                    } else if (resultAPI.getCode() == ResultAPI.Code.AuthMaintenanceActionDefault_DoExit) {
                        nspCallBack.noticeShowPopupCBWithData(POPUP_STATE.CLOSE);
                    } else if (resultAPI.getCode() == ResultAPI.Code.AuthResponseFailCheckMaintenance) {
                        nspCallBack.noticeShowPopupCBWithData(POPUP_STATE.POPUP_STATE_ERROR);
                    } else if (resultAPI.getCode() == ResultAPI.Code.AuthNetworkErrorCheckMaintenance) {
                        nspCallBack.noticeShowPopupCBWithData(POPUP_STATE.POPUP_STATE_ERROR);
                    } else {
                        nspCallBack.noticeShowPopupCBWithData(POPUP_STATE.POPUP_STATE_ERROR);
                    }
                }

            }
        });

    }

    /**
     * Replaces the static notifier shared by all instances. It must be set before start()
     * completes to hear the result.
     */
    public void setActiveUserNotifier(ActiveUserNotifier anotifier) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser setActiveUserNotifier");
        activeUserNotifier = anotifier;
    }

    /**
     * Returns 1 only when the payload parses as a JSON object and is handed to analytics. For
     * example, "" or "[1]" return 0, while "{}" is sent and returns 1.
     */
    public int sendAnalyticsLog(String payloadJson) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser sendAnalyticsLog");
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(payloadJson);
        } catch (Exception e) {
            // Ignore
        }


        if (jsonObject == null || TextUtils.isEmpty(payloadJson)) {
            return 0;
        } else {
            AnalyticsImpl.INSTANCE.sendAnalyticsLog(jsonObject);
            return 1;
        }
    }

    public void sendFunnelsLogs(String funnelId, String detail) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser sendFunnelsLogs");
        // A null funnelId is ignored. detail is passed through as given, null included.
        if (funnelId != null) {
            AuthImpl.INSTANCE.sendFunnelsLogs(funnelId, detail);

        }
    }

    public int setEmergencyModeWithUid(String uid) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser setEmergencyModeWithUid");
        // Converts the SDK boolean to 1 for true and 0 for false for native callers.
        return (Auth.INSTANCE.setEmergencyModeWithUid(uid)) ? 1:0;
    }

    /**
     * Synchronized and effective only until isInitialized turns true. Non-positive arguments leave
     * their setting unchanged. For example, (0, 500, 30) keeps the send limit and sets the queue
     * limit to 500 and the cycle to 30 seconds.
     */
    public synchronized void setAnalyticsLogSettings(int countLimit, int maxCountLimit, int timeoutSeconds) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser setAnalyticsLogSettings");
        if (!isInitialized) {
            if (countLimit > 0) {
                ConfigurationImpl.INSTANCE.setAnalyticsSendLimit(countLimit);
            }
            if (maxCountLimit > 0) {
                ConfigurationImpl.INSTANCE.setAnalyticsQueueLimit(maxCountLimit);
            }
            if (timeoutSeconds > 0) {
                try {
                    ConfigurationImpl.INSTANCE.setAnalyticsSendCycleSeconds(timeoutSeconds);
                } catch (Exception e) {
                    // Ignore
                }
            }
        }


    }

    private native void jniInitialize(UserAgreeManager mgr);

    private native void jniUninitialize();

    private native void jniUserAgreeNotifier(long objPointer, int callbackMsg);

    /**
     * Stores the native pointer, then clears the static Java notifier through
     * setUserAgreeNotifier(null). This also installs a listener, so later results go to native
     * code.
     */
    private void setJNIUserAgreeNotifier(long objPointer) {
        jniUserAgreeNotifierPointer = objPointer;
        setUserAgreeNotifier(null);
    }


    private native void jniNoticeShowPopupNotifier(long objPointer, int data);

    /**
     * The popup state is converted by getValue and posted with the same objPointer, so native code
     * can match the reply to its request.
     */
    private void jniShowNoticePopup(final long objPointer) {
        showNoticePopup(new NoticeShowPopupCBWithData() {
            @Override
            public void noticeShowPopupCBWithData(final POPUP_STATE popup) {
                viewEx.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        jniNoticeShowPopupNotifier(objPointer, popup.getValue());
                    }
                });
            }
        });
    }

    private native void jniNoticePopupNotifier(long objPointer, int data, String noticePopup);

    /**
     * Sends the SHOW_POPUP int plus the JSON string, which is null except when SHOW.
     */
    private void jniGetNoticePopupInfo(final long objPointer) {
        getNoticePopupInfo(new NoticePopupInfoCBWithData() {
            @Override
            public void noticePopupInfoCBWithData(final SHOW_POPUP noticePopup, final String data) {
                viewEx.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        jniNoticePopupNotifier(objPointer, noticePopup.getValue(), data);
                    }
                });
            }
        });
    }


    private native void jniPermissionViewDataNotifier(long objPointer, String data);

    /**
     * Forwards the converted permission JSON, which is "" when no data came back, to the native
     * notifier on viewEx's queue.
     */
    private void jniRequestPermissionViewData(final long objPointer) {
        requestPermissionViewData(new PermissionViewDataCBWithData() {
            @Override
            public void permissionViewDataCBWithData(final String data) {
                viewEx.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        jniPermissionViewDataNotifier(objPointer, data);
                    }
                });
            }
        });
    }


    private native void jniRequestUserPermissionsNotifier(long objPointer, int data, String whiteList, String deniedList);

    /**
     * Both list strings may be null, for example on error, on an unsupported OS, or for a null
     * list on success. When requestUserPermissions returns early for a null callback, nothing is
     * sent.
     */
    private void jniRequestUserPermissions(String permissionList, final long objPointer) {
        requestUserPermissions(permissionList, new RequestPermissionCBWithData() {
            @Override
            public void requestPermissionCBWithData(final REQUEST_PERMISSION_STATE state, final String whiteList, final String deniedList) {
                viewEx.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        jniRequestUserPermissionsNotifier(objPointer, state.getValue(), whiteList, deniedList);
                    }
                });
            }
        });
    }

    private native void jniActiveUserNotifier(long objPointer, int data);

    /**
     * Only stores the pointer. start() reads it when initialization finishes, so it must be set
     * before that callback fires.
     */
    private void setJNIActiveUserNotifier(long objPointer) {
        jniActiveUserNotifierPointer = objPointer;
    }


}
