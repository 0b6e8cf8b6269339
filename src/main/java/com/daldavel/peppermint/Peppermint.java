package com.daldavel.peppermint;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.daldavel.peppermint.util.PeppermintUtilManager;
import com.galvivo.ResultAPI;
import com.galvivo.SocialHive;
import com.galvivo.analytics.logger.LoggerImpl;
import com.galvivo.social.SocialHiveImpl;

import org.json.JSONObject;

/**
 * Wraps Hive calls in a callback API. Each handler logs the result, then passes the JSON to the
 * caller's callback. The synchronized methods hold the lock only while issuing a call; callbacks
 * that arrive after a method returns run without it.
 */
public class Peppermint {

    private static final String LOG_TAG = "Peppermint";

    /**
     * Static, so shared by all instances; initializeEx overwrites both.
     */
    private static String appId,  gameIndex;
    public boolean isAuthDialogClear = false;

    private static boolean callEngagementReady = false;

    private static Activity activity;


    /**
     * Instantiates a new peppermint.
     */
    public Peppermint() {
    }

    public Peppermint(Activity activity) {

        // activity is static, so the most recently constructed instance replaces it for all
        // instances.
        Peppermint.activity = activity;
    }


    private void checkServerPGSOn(JSONObject jobj) {

    }


    public static void setLogged(boolean logged) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "setLogged");
    }


    /**
     * Initializes Hive with the given app id. The game index is always "0000";
     * the zone argument is not used.
     **/
    public synchronized int initializeEx(String appid, int zone) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "initializeEx");
        appId = appid;

        gameIndex = "0000";

        SocialHiveImpl.INSTANCE.peppermintInitialize(appId, gameIndex, 0);
        return 0;
    }


    /**
     * Call Asynchronous Request
     *
     * This function is to communicate with the server in one procedure.
     *
     * @param type is the request name; it is also set as "type" in the response if missing.
     * @param body is parameters which pass to the server and it can be null.
     * @param cb is callback for response data from server.
     * @return : the result of the Hive request call
     */
    public synchronized int asyncRequest(String type, JSONObject body, final PeppermintCallback cb) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "asyncRequest");
        final String requestType = type;
        return SocialHive.INSTANCE.asyncRequest(type, body, new SocialHive.AsyncRequestListener() {
            @Override
            public void onComplete(ResultAPI result, JSONObject response) {
                PeppermintUtilManager.getInstance().showLogWithJsonData(result, "asyncRequest", response);
                // Missing "type" and "error_code" keys are added to the response in place, so
                // callers can rely on both. Keys the server already sent are never overwritten.
                if (response != null) {
                    if (!response.has("type")) {
                        try {

                            response.put("type", requestType);
                        } catch (Exception e) {
                            LoggerImpl.INSTANCE.i(LOG_TAG, "asyncRequest, set type exception : " + e.toString());
                        }
                    }

                    if (!response.has("error_code")) {
                        try {
                            response.put("error_code", 0);
                        } catch (Exception e) {
                            LoggerImpl.INSTANCE.i(LOG_TAG, "asyncRequest, set error_code exception : " + e.toString());
                        }
                    }
                }

                // The callback runs before the engagement check and gets the same object, with
                // defaults already added. It receives null when Hive returns no response, so cb
                // must be non-null.
                cb.run(response);

                // Engagement is set only when the Hive call succeeded, the server error_code is 0
                // and the type is "guest/auth". Because type was filled in above,
                // asyncRequest("guest/auth", null, cb) answered with {} becomes
                // {"type":"guest/auth","error_code":0} and still triggers it.
                if (result.getCode() == ResultAPI.Code.Success) {
                    if (response != null && response.has("error_code") && response.has("type")) {
                        try {
                            int error_code = response.getInt("error_code");
                            // This type comes from the response. It equals requestType whenever
                            // the server left it out.
                            String type = response.getString("type");
                            if (error_code == 0 && type.equals("guest/auth")) {
                                PeppermintUtilManager.getInstance().setEngagementForHiveScheme();
                            }
                        } catch (Exception e) {

                        }
                    }

                }

            }
        });
    }

    /**
     * Acquire a guest uid
     *
     * @param listener : listener.run(JsonObject data) callback with response data
     * @return : the result of the Hive call
     */
    public synchronized int guestAcquireUid(final PeppermintCallback listener) {

        LoggerImpl.INSTANCE.i(LOG_TAG, "guestAcquireUid");
        return SocialHiveImpl.INSTANCE.guestAcquireUid(new SocialHive.ShowPeppermintDialogListener() {

            @Override
            public void onPeppermintDialog(ResultAPI resultAPI, JSONObject jsonObject) {
                PeppermintUtilManager.getInstance().showLogWithJsonData(resultAPI, "guestAcquireUid", jsonObject);

                listener.run(jsonObject);
            }
        });
    }


    /**
     * Bind guest account to new id
     *
     * @param id : account id
     * @param password : user password
     * @param listener : listener.run(JsonObject data) callback with response data
     * @return : the result of the Hive call
     */
    public synchronized int guestBind(String id, String password, final PeppermintCallback listener) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "guestBind");
        return SocialHiveImpl.INSTANCE.guestBind(id, password, new SocialHive.ShowPeppermintDialogListener() {

            @Override
            public void onPeppermintDialog(ResultAPI resultAPI, JSONObject jsonObject) {
                PeppermintUtilManager.getInstance().showLogWithJsonData(resultAPI, "guestBind", jsonObject);
                listener.run(jsonObject);

                // The PGS player id is updated only after a successful bind, and after the
                // listener has run.
                if (resultAPI.getCode() == ResultAPI.Code.Success) {
                    PeppermintUtilManager.getInstance().pgsPlayerIdUpdate();
                }
            }
        });
    }



    /**
     * [HIVE] Logout.
     *
     * @param listener : listener.run(JsonObject data) callback with response data
     * @return : the result of the Hive call
     */
    public synchronized int logout(final PeppermintCallback listener) {

        LoggerImpl.INSTANCE.i(LOG_TAG, "logout");
        return SocialHiveImpl.INSTANCE.logoutHub(new SocialHive.ShowPeppermintDialogListener() {

            @Override
            public void onPeppermintDialog(ResultAPI resultAPI, JSONObject jsonObject) {
                PeppermintUtilManager.getInstance().showLogWithJsonData(resultAPI, "logout", jsonObject);
                listener.run(jsonObject);
            }
        });
    }


    /**
     * [HIVE]
     * Show dialog based on chatbot service by passing message id
     *
     * @param messageId : message id for chatbot service
     * @param listener : is called with the dialog result
     * @return : always 0
     */
    public synchronized int showDialogForChatbot(String messageId, final PeppermintCallback listener) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "showDialogForChatbot");
        SocialHiveImpl.INSTANCE.showHiveDialog(SocialHive.HiveDialogType.CHATBOT, "", messageId, new SocialHive.ShowHiveDialogDataListener() {
            @Override
            public void onShowHiveDialogWithData(ResultAPI result, JSONObject jsonObject) {
                PeppermintUtilManager.getInstance().showLogWithJsonData(result, "showDialogForChatbot", jsonObject);
                // Null data becomes an empty object, so the listener never gets null.
                if (jsonObject == null) jsonObject = new JSONObject();

                // A closed dialog is reported as type "dialog" with error_code 2001. These keys
                // replace any the dialog returned.
                if (result.getCode() == ResultAPI.Code.SocialHIVESocialDialogClosed) {
                    try {
                        LoggerImpl.INSTANCE.i(LOG_TAG, "showDialogForChatbot onShowDialog, dialog closed");
                        jsonObject.put("type", "dialog");
                        jsonObject.put("error_code", 2001);
                        jsonObject.put("error_msg", result.toString());

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                listener.run(jsonObject);

            }
        });

        // Returns 0 whatever Hive reports; the outcome arrives only through the listener.
        return 0;
    }


    /**
     * Login with PGS and set user engaged
     *
     * @return : the result of the Hive call, or 0 if a session already exists
     */
    public synchronized int authByPGS(final PeppermintCallback cb) {

        LoggerImpl.INSTANCE.i(LOG_TAG, "authByPGS");
        String sessionType = PeppermintUtilManager.getInstance().getPeppermintSessionType();
        // An existing session of any type blocks PGS login. No Hive call is made; cb gets a
        // "pgs/signup" failure with code 2402, for example "Session is already exist.(X)" for
        // session type X.
        if (sessionType != null) {
            LoggerImpl.INSTANCE.i(LOG_TAG, sessionType + " key is already exist");
            String sessionMsg = "Session is already exist.(" + sessionType + ")";
            PeppermintUtilManager.getInstance().failResponseForPGS("pgs/signup", 2402, sessionMsg, cb);
            return 0;
        }

        return SocialHiveImpl.INSTANCE.authHub(SocialHiveImpl.AuthLoginWebviewType.PGS, null, new SocialHive.ShowPeppermintDialogListener() {
            @Override
            public void onPeppermintDialog(@NonNull ResultAPI result, @Nullable JSONObject jsonObject) {
                PeppermintUtilManager.getInstance().showLogWithJsonData(result, "pgs/signup", jsonObject);
                cb.run(jsonObject);

                // The callback runs first. Engagement and the PGS player id are updated only on
                // success.
                if (result.getCode() == ResultAPI.Code.Success) {
                    PeppermintUtilManager.getInstance().setEngagementForHiveScheme();
                    PeppermintUtilManager.getInstance().pgsPlayerIdUpdate();
                }
            }
        });
    }


    /**
     * Login and set user engaged
     *
     * @param jsonObject : login parameters; "showGuestLogin" defaults to false
     * @param cb         : result data
     * @return : the result of the Hive call
     */
    public synchronized int authWithParam(final JSONObject jsonObject, final PeppermintCallback cb) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "authWithParam");

        if (jsonObject != null) {
            try {
                // The caller's object is changed in place, and only when the key is absent, so an
                // explicit true is kept. A null jsonObject is passed to Hive as null.
                if (!jsonObject.has("showGuestLogin")) {
                    jsonObject.put("showGuestLogin", false);
                }
            } catch (Exception e) {
                LoggerImpl.INSTANCE.i(LOG_TAG, "authWithParam json exception : " + e.toString());
            }
        }

        return SocialHiveImpl.INSTANCE.authHub(SocialHiveImpl.AuthLoginWebviewType.HIVE, jsonObject, new SocialHive.ShowPeppermintDialogListener() {

            @Override
            public void onPeppermintDialog(ResultAPI resultAPI, JSONObject jsn) {
                PeppermintUtilManager.getInstance().showLogWithJsonData(resultAPI, "auth", jsn);
                cb.run(jsn);

                if (resultAPI.getCode() == ResultAPI.Code.Success) {
                    PeppermintUtilManager.getInstance().setEngagementForHiveScheme();
                    PeppermintUtilManager.getInstance().pgsPlayerIdUpdate();
                }
            }
        });
    }


    /**
     * Does nothing.
     *
     * @return : always 0
     */
    public synchronized int auth(String loginType, final PeppermintCallback cb) {

        return 0;
    }


    /**
     * Login and set user engaged
     *
     * @param cb         : result data
     * @return : the result of the Hive call
     */
    public synchronized int auth(final PeppermintCallback cb) {

        LoggerImpl.INSTANCE.i(LOG_TAG, "auth");
        return SocialHiveImpl.INSTANCE.authHub(SocialHiveImpl.AuthLoginWebviewType.HIVE, null, new SocialHive.ShowPeppermintDialogListener() {

            @Override
            public void onPeppermintDialog(ResultAPI resultAPI, JSONObject jsonObject) {
                PeppermintUtilManager.getInstance().showLogWithJsonData(resultAPI, "auth", jsonObject);
                cb.run(jsonObject);

                if (resultAPI.getCode() == ResultAPI.Code.Success) {
                    PeppermintUtilManager.getInstance().setEngagementForHiveScheme();
                    PeppermintUtilManager.getInstance().pgsPlayerIdUpdate();
                }
            }
        });

    }



    /**
     * Marks the auth dialog as cleared, locally and in Hive.
     *
     * @return : always 0
     */
    public int setAuthDialogClear() {
        LoggerImpl.INSTANCE.i(LOG_TAG, "setAuthDialogClear");

        // The flag belongs to this instance, while the Hive-side state is shared.
        isAuthDialogClear = true;
        SocialHiveImpl.INSTANCE.setAuthDialogClear();
        return 0;
    }



    /**
     * Set ON for PGS auto login and prepare it without a callback.
     */
    public int setPGSAutoLogin() {
        LoggerImpl.INSTANCE.i(LOG_TAG, "setPGSAutoLogin on");
        // Auto login is enabled before it is prepared. No callback is passed here, so no result is
        // reported back.
        PeppermintUtilManager.getInstance().setEnablePGSAutoLogin(true);
        PeppermintUtilManager.getInstance().prepareAutoLoginForPGS(null);
        return 0;
    }


    /**
     * Set ON for PGS auto login and prepare it with the given callback.
     *
     * @return : 0, or -9 if the callback is null
     */
    public synchronized int setPGSAutoLoginWithCB(final PeppermintCallback cb) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "setPGSAutoLoginWithCB on");
        // A null callback is rejected before auto login is enabled, so the setting stays
        // unchanged.
        if (cb == null)
            return -9;

        PeppermintUtilManager.getInstance().setEnablePGSAutoLogin(true);
        PeppermintUtilManager.getInstance().prepareAutoLoginForPGS(cb);

        return 0;
    }


    /**
     * Get is PGS Usable
     *
     * @return : 1 if PGS can be used, 0 otherwise
     */
    public int isPGSAvailable() {
        // Maps the boolean to 1 or 0 for callers that expect an int.
        if (!PeppermintUtilManager.getInstance().isPGSAvailable()) {
            return 0;
        }
        return 1;
    }


    public synchronized int pgsLoginProc(final PeppermintCallback cb) {

        LoggerImpl.INSTANCE.i(LOG_TAG, "pgsLoginProc");
        asyncRequest("device/use_gps", null, new PeppermintCallback() {
            @Override
            public void run(JSONObject data) {
                if (data != null) {
                    // err stays -1 when error_code is missing or unreadable, so the flags below
                    // are read only on an explicit 0.
                    int err = -1;
                    try {
                        if (data.has("error_code")) {
                            err = data.getInt("error_code");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The PGS flags are read from the response but not acted upon.
                    boolean bUsePGS = false;
                    int nMaxPGSRetry = 0;
                    if (err == 0) {
                        try {
                            if (data.has("use_pgs")) {
                                bUsePGS = data.getBoolean("use_pgs");
                            }
                            if (data.has("maxretrypgs")) {
                                nMaxPGSRetry = data.getInt("maxretrypgs");
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

        });
        // Returns 0 at once; the server response is handled later in the inner callback.
        return 0;
    }

    /**
     * Call peppermint dialogs for user/programmers
     *
     * @param action : dialog to show
     * @param cb     : result data
     * @return : the result of the Hive call
     */
    public synchronized int showDialog(String action, final PeppermintCallback cb) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "showDialog");

        return SocialHiveImpl.INSTANCE.showHiveDialog(action, new SocialHive.ShowHiveDialogDataListener() {
            @Override
            public void onShowHiveDialogWithData(ResultAPI result, JSONObject jsonObject) {
                PeppermintUtilManager.getInstance().showLogWithJsonData(result, "showDialog", jsonObject);
                // Null data becomes an empty object, so cb never gets null.
                if (jsonObject == null) jsonObject = new JSONObject();

                // Same mapping as the chatbot dialog: a closed dialog becomes type "dialog",
                // error_code 2001.
                if (result.getCode() == ResultAPI.Code.SocialHIVESocialDialogClosed) {
                    try {
                        LoggerImpl.INSTANCE.i(LOG_TAG, "showDialog onShowDialog, dialog closed");
                        jsonObject.put("type", "dialog");
                        jsonObject.put("error_code", 2001);
                        jsonObject.put("error_msg", result.toString());

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                cb.run(jsonObject);
            }
        });

    }


    /**
     * Same as showDialog(action, cb); uids is not used.
     *
     * @return : always 0
     */
    public synchronized int showDialog(String action, String uids, final PeppermintCallback cb) {
        // The inner call's result is discarded; this overload always returns 0.
        showDialog(action, cb);
        return 0;
    }


    /**
     * Request social api to the Server
     *
     * @param service service
     *
     * @param targetSN target social network
     *
     * @param body      Json Data for the request
     *
     * @param cb        Callback Interface
     *
     * @return : the result of the Hive request call
     */
    public synchronized int socialRequest(final String service, final String targetSN, JSONObject body, final PeppermintCallback cb) {

        LoggerImpl.INSTANCE.i(LOG_TAG, "socialRequest");
        return SocialHive.INSTANCE.socialRequest(service, targetSN, body, new SocialHive.SocialRequestListener() {

            @Override
            public void onComplete(ResultAPI resultAPI, JSONObject jsonObject) {
                PeppermintUtilManager.getInstance().showLogWithJsonData(resultAPI, "socialRequest", jsonObject);

                cb.run(jsonObject);
                if (resultAPI.getCode() == ResultAPI.Code.Success) {
                    // callEngagementReady is static, so engagement is set only on the first
                    // successful socialRequest across all instances. Nothing here resets it.
                    if (!callEngagementReady) {
                        PeppermintUtilManager.getInstance().setEngagementForHiveScheme();
                        callEngagementReady = true;
                    }
                }
            }
        });
    }


}
