/*
 * Exposes Facebook login, Graph queries, sharing and app requests through one eagerly built
 * singleton whose constructor runs SDK setup and creates the shared callbackManager. Most public
 * methods follow the same steps: answer NEED_INITIALIZE when the auth layer is not ready, then
 * check isConnected. When connected they either run an n0 request on the main thread or open a
 * HiveUiActivity whose lifecycle hosts a dialog. When not connected they call connect and, after a
 * successful login, call themselves again. Replies usually go back as a JSON string tagged with
 * service "facebook" and a "type", where error_code 0 means success and 2003 a service error.
 */
package com.galvivo.social;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.c0;
import com.facebook.c1;
import com.facebook.e0;
import com.facebook.g0;
import com.facebook.i0;
import com.facebook.internal.v;
import com.facebook.j0;
import com.facebook.k0;
import com.facebook.login.w;
import com.facebook.login.y;
import com.facebook.m0;
import com.facebook.n0;
import com.facebook.q0;
import com.facebook.r0;
import com.facebook.share.a;
import com.facebook.share.c.c;
import com.facebook.share.c.e;
import com.facebook.share.c.g;
import com.facebook.share.d.b;
import com.facebook.u;
import com.galvivo.Configuration;
import com.galvivo.HiveActivity;
import com.galvivo.ResultAPI;
import com.galvivo.SocialFacebook;
import com.galvivo.SocialHive;
import com.galvivo.analytics.logger.LoggerImpl;
import com.galvivo.auth.AuthImpl;
import com.galvivo.authv4.AuthV4Impl;
import com.galvivo.base.Android;
import com.galvivo.configuration.ConfigurationImpl;
import com.galvivo.ui.HiveUiActivity;
import com.galvivo.ui.OnActivityLifecycle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SocialFacebookImpl {
    public static final String SERVICE_NAME = "facebook";
    private static final String TAG = "SocialFacebookImpl";
    /**
     * The only instance, created during class initialization, so the SDK setup in the constructor
     * runs on first use of the class and needs Configuration.INSTANCE.getContext() to be available
     * by then.
     */
    private static final SocialFacebookImpl socialFacebookImpl = new SocialFacebookImpl();
    /**
     * One manager shared by every flow here: connect, the publish_actions login, the share dialog
     * and the request dialogs all register their callbacks on it, and each hosting activity
     * forwards its onActivityResult into it, so replacing it would cut those flows off from their
     * results.
     */
    private c0 callbackManager;
    /**
     * Cache of u.S(), written only by isConnected and getAccessToken; requestReceivedInvite,
     * requestUserProfileImage, getFriends and getMyProfile build their requests from it right
     * after isConnected returned true, so they depend on that call order.
     */
    private u currentAccessToken;

    public static SocialFacebookImpl getInstance() {
        return socialFacebookImpl;
    }

    private SocialFacebookImpl() {
        // Runs once per process because the constructor is private and only the static field calls
        // it.
        facebookSdkInitialize();
    }

    /**
     * Each k0 flag is set only when its getter reports false, so settings already on are left
     * alone. Setup through k0.a(context, ...) runs only when k0.t() is false, while
     * callbackManager is created at the end in every case, so it exists even when setup was
     * skipped.
     */
    private void facebookSdkInitialize() {
        LoggerImpl.INSTANCE.i("SocialFacebookImpl facebookSdkInitialize");
        // k0.a() is called only inside this branch, that is only when k0.f() was false before
        // k0.l(true).
        if (!k0.f()) {
            k0.l(true);
            k0.a();
        }
        if (!k0.g()) {
            k0.m(true);
        }
        if (!k0.b()) {
            k0.k(true);
        }
        if (!k0.t()) {
            LoggerImpl.INSTANCE.i("SocialFacebookImpl facebookSdkInitialize start");
            // Below API level 11 a dedicated executor is supplied: 5 core threads, at most 128,
            // idle threads dropped after 1 second, a queue of 10 tasks, and threads named from the
            // counter as "FacebookSdk #1", "FacebookSdk #2" and so on.
            if (Build.VERSION.SDK_INT < 11) {
                k0.a(new ThreadPoolExecutor(5, 128, 1L, TimeUnit.SECONDS, new LinkedBlockingQueue(10), new ThreadFactory() {
                    private final AtomicInteger counter = new AtomicInteger(0);

                    @Override
                    public Thread newThread(Runnable r) {
                        return new Thread(r, "FacebookSdk #" + this.counter.incrementAndGet());
                    }
                }));
            }
            c1.a(android.R.style.Theme_Black_NoTitleBar);
            // Setup uses the application-wide context from Configuration; its completion listener
            // only logs, so nothing in this class waits for it before later calls.
            k0.a(Configuration.INSTANCE.getContext(), new k0.b() {
                @Override
                public void onInitialized() {
                    LoggerImpl.INSTANCE.i("FacebookSdk-onInitialized!");
                }
            });
        }
        // The guard keeps an existing manager; since this private method is only called from the
        // constructor, the manager is created once.
        if (this.callbackManager == null) {
            this.callbackManager = c0.a.a();
        }
    }

    /**
     * Case-sensitive exact match over the list: "Publish_actions" would not match
     * "publish_actions", and an empty list returns false.
     */
    private boolean hasPermission(List<String> mainPermission, String permission) {
        for (String item : mainPermission) {
            if (item.equals(permission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts an interactive login inside a HiveUiActivity and reports through callback. When
     * isConnected is already true it only calls u.W() and returns without invoking callback; the
     * callers in this class reach connect only after isConnected returned false.
     */
    public void connect(e0<y> callback) {
        if (isConnected()) {
            u.W();
            LoggerImpl.INSTANCE.i("Facebook session is already opened!");
            return;
        }
        // Request code taken from v.c.Login; onActivityResult uses it to pick out the login
        // result, and onDestroy reuses it to feed a cancelled result.
        final int RC_LOGIN = v.c.Login.c();
        // launchForResult starts the host activity from the most recent activity with no extra
        // intent; the login itself starts in the lifecycle's onCreate.
        HiveUiActivity.Companion.launchForResult(HiveActivity.INSTANCE.getRecentActivity(), null, RC_LOGIN, new OnActivityLifecycle() {
            // Stays true until the login result has been forwarded; onDestroy reads it to tell an
            // activity that closed without a result from one that finished normally.
            private boolean isInProgress = true;

            @Override
            public void onCreate(Activity activity, Bundle savedInstanceState) {
                super.onCreate(activity, savedInstanceState);
                List<String> permissionList = SocialFacebookImpl.getInstance().getPermissions();
                // callback is registered on the shared callbackManager before the login starts on
                // the next line, so the result forwarded in onActivityResult has a receiver.
                w.d().a(SocialFacebookImpl.this.callbackManager, callback);
                w.d().a(activity, permissionList);
                LoggerImpl.INSTANCE.i("socialFacebookImpl-conncet-openForRead()");
            }

            @Override
            public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
                // Only the RC_LOGIN result is routed to callbackManager; any other request code
                // gets the default handling.
                if (requestCode != RC_LOGIN) {
                    super.onActivityResult(activity, requestCode, resultCode, data);
                    return;
                }
                // Cleared before forwarding and finishing, so the onDestroy that follows finish
                // does not feed a second, cancelled result.
                this.isInProgress = false;
                SocialFacebookImpl.this.callbackManager.a(requestCode, resultCode, data);
                activity.finish();
            }

            @Override
            public void onDestroy(Activity activity) {
                if (this.isInProgress) {
                    // The host activity was destroyed while the login was still in progress, so a
                    // result with code 0 (Activity.RESULT_CANCELED) and null data is fed for
                    // RC_LOGIN, letting callback still be answered.
                    SocialFacebookImpl.this.callbackManager.a(RC_LOGIN, 0, null);
                }
                super.onDestroy(activity);
            }
        });
    }

    /**
     * Used by logout; currentAccessToken is not cleared here and is refreshed by the next
     * isConnected or getAccessToken call.
     */
    public void disconnect() {
        w.d().a();
    }

    /**
     * Connected means u.S() is non-null and both L() and K() return false. As a side effect the
     * token is stored in currentAccessToken, which the request-building methods read right after
     * this check.
     */
    public boolean isConnected() {
        this.currentAccessToken = u.S();
        u uVar = this.currentAccessToken;
        if (uVar == null || uVar.L() || this.currentAccessToken.K()) {
            return false;
        }
        return true;
    }

    /**
     * Unlike isConnected it does not look at L() or K(), so it can return a value while
     * isConnected is false; it returns null only when u.S() is null.
     */
    public String getAccessToken() {
        this.currentAccessToken = u.S();
        u uVar = this.currentAccessToken;
        if (uVar != null) {
            return uVar.D();
        }
        return null;
    }

    /**
     * requestConnect and requestUserTokenWithResponseCallback send this as "appid" next to the
     * token.
     */
    public String getApplicationId() {
        return k0.d();
    }

    public List<String> getPermissions() {
        ArrayList<String> permissions = new ArrayList<>(Arrays.asList("public_profile", "email"));
        // A null or empty stored list adds nothing; getFacebookPermissions is read again for each
        // check here.
        if (getFacebookPermissions() != null && !getFacebookPermissions().isEmpty()) {
            permissions.addAll(getFacebookPermissions());
        }
        try {
            // "permission" in the hive config may be a single object or an array of objects
            JSONObject jsonPermissions = ConfigurationImpl.INSTANCE.getProviderFromHiveConfig("facebook").optJSONObject("permissions");
            // A provider config without a "permissions" object leaves the list as built so far. If
            // getProviderFromHiveConfig throws or returns null, the catch below swallows the
            // exception with the same outcome.
            if (jsonPermissions != null) {
                JSONArray items = null;
                // Any other shape of "permission", such as a plain string, falls through to the
                // empty array and adds nothing.
                if (jsonPermissions.optJSONArray("permission") != null) {
                    items = jsonPermissions.optJSONArray("permission");
                } else if (jsonPermissions.optJSONObject("permission") != null) {
                    items = new JSONArray().put(jsonPermissions.optJSONObject("permission"));
                }
                if (items == null) {
                    items = new JSONArray();
                }
                if (items.length() > 0) {
                    List<String> item = new ArrayList<>();
                    // Entries without "@name" add "" through optString. A non-object entry makes
                    // getJSONObject throw; because addAll runs only after the loop, every config
                    // name collected so far is then dropped and only the first part of the list is
                    // returned.
                    for (int i = 0; i < items.length(); i++) {
                        item.add(items.getJSONObject(i).optString("@name"));
                    }
                    permissions.addAll(item);
                }
            }
        } catch (Exception e) {
        }
        return permissions;
    }

    /**
     * Looser than isConnected: true whenever u.S() is non-null, whatever L() and K() report, and
     * it leaves currentAccessToken unchanged.
     */
    public static boolean isLogin() {
        u accessToken = u.S();
        return accessToken != null;
    }

    /**
     * Reads the list kept in the core Configuration singleton; setPermissions writes the same
     * list, and getPermissions picks up the new value on its next call.
     */
    private List<String> getFacebookPermissions() {
        return com.prilerex.hivecore.Configuration.INSTANCE.getFacebookPermissionList();
    }

    public void setPermissions(List<String> permissions) {
        com.prilerex.hivecore.Configuration.INSTANCE.setFacebookPermissionList(permissions);
    }

    /**
     * True only for a "method" that upper-cases to "POST" in the default locale, so "post" and
     * "Post" both count. A null params, a missing method, or a JSONException while reading it
     * leaves method as "" and gives false.
     */
    private boolean isPublishQuery(JSONObject params) {
        if (params == null) {
            return false;
        }
        String method = "";
        try {
            if (params.has("method")) {
                method = (String) params.get("method");
            }
            method = method.toUpperCase(Locale.getDefault());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return method.equals("POST");
    }

    /**
     * Turns params into an n0 request: "query" is the path, "method" the verb, and every entry of
     * "params" goes into a Bundle as a string via toString, so {"limit":5} arrives as "5" and a
     * nested object as its JSON text. The reply echoes params and is sent with a Success
     * ResultAPI; only error_code in the JSON string tells failure apart.
     */
    private void runQueryWithParams(JSONObject params, final SocialFacebook.SocialRequestListener callback) {
        JSONObject paramsJObj = null;
        String query = "";
        String method = "";
        Bundle bundle = new Bundle();
        try {
            // A JSONException stops reading at that point: fields read before it are kept, the
            // rest stay at their defaults, and the request is still sent.
            if (params.has("query")) {
                query = (String) params.get("query");
            }
            if (params.has("method")) {
                method = (String) params.get("method");
            }
            if (params.has("params")) {
                paramsJObj = params.getJSONObject("params");
                Iterator keys = paramsJObj.keys();
                while (true) {
                    if (!keys.hasNext()) {
                        break;
                    }
                    String curKey = (String) keys.next();
                    String val = paramsJObj.get(curKey).toString();
                    bundle.putString(curKey, val);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Matching ignores case; anything other than post or delete, including an empty or missing
        // method, ends up as GET, so "Delete" maps to DELETE and "PUT" to GET.
        r0 httpMethod = r0.GET;
        if (!method.equalsIgnoreCase("get")) {
            if (method.equalsIgnoreCase("post")) {
                httpMethod = r0.POST;
            } else if (method.equalsIgnoreCase("delete")) {
                httpMethod = r0.DELETE;
            }
        }
        httpMethod.equals(r0.POST);
        final JSONObject paramsJObjFinal = paramsJObj;
        // Built with a fresh u.S() rather than currentAccessToken. paramsJObjFinal is null when
        // "params" was absent, and JSONObject.put with a null value removes the key, so such a
        // reply has no "params" field.
        final n0 request = new n0(u.S(), query, bundle, httpMethod, new n0.b() {
            @Override
            public void onCompleted(q0 response) {
                JSONObject retval = new JSONObject();
                try {
                    retval.put("service", "facebook");
                    retval.put("type", "social/query");
                    retval.put("params", paramsJObjFinal);
                    // A non-null response.a() yields error_code 2003 with its toString text;
                    // otherwise error_code 0 and response.b() under "result".
                    if (response.a() != null) {
                        retval.put("error_code", 2003);
                        retval.put("error_msg", response.a().toString());
                    } else {
                        retval.put("error_code", 0);
                        retval.put("result", response.b());
                    }
                } catch (JSONException e2) {
                    e2.printStackTrace();
                }
                callback.onComplete(new ResultAPI(ResultAPI.Companion.getSUCCESS(), ResultAPI.Code.Success, ""), retval.toString());
            }
        });
        // The request object is created on the calling thread, but b() is invoked on the main
        // thread.
        Android.INSTANCE.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                request.b();
            }
        });
    }

    /**
     * Runs the query at once when isPublishQuery holds and getPermissions lists "publish_actions".
     * Otherwise it first obtains a login, the publish_actions login when connected or a regular
     * connect when not, and then runs or retries. The AuthImpl initialization check comes first,
     * and a null callback is handled only in the early exits.
     */
    public void queryWithParams(final JSONObject params, final SocialFacebook.SocialRequestListener callback) {
        getPermissions();
        if (!AuthImpl.INSTANCE.isInitialize()) {
            if (callback != null) {
                callback.onComplete(new ResultAPI(ResultAPI.Companion.getNEED_INITIALIZE(), ResultAPI.Code.AuthV4NotInitialized, ""), null);
                return;
            }
            return;
        }
        if (!isPublishQuery(params)) {
            if (callback != null) {
                callback.onComplete(new ResultAPI(ResultAPI.Companion.getNEED_INITIALIZE(), ResultAPI.Code.AuthV4NotInitialized, ""), null);
                return;
            }
            return;
        }
        // Checks the configured list from getPermissions, not the token's grants; a match skips
        // every login step and runs the query directly.
        if (hasPermission(getPermissions(), "publish_actions")) {
            runQueryWithParams(params, callback);
            return;
        }
        // Requested through a separate login dialog that reports on the shared callbackManager.
        final List<String> appPermission = Arrays.asList("publish_actions");
        if (isConnected()) {
            // The host activity here only starts the login; unlike connect, this lifecycle does
            // not override onActivityResult.
            HiveUiActivity.Companion.launch(HiveActivity.INSTANCE.getRecentActivity(), new OnActivityLifecycle() {
                private boolean isInProgress = true;

                @Override
                public void onCreate(Activity activity, Bundle savedInstanceState) {
                    super.onCreate(activity, savedInstanceState);
                    // Each outcome reports and then finishes the host activity. Success runs the
                    // query only when getPermissions now lists publish_actions; otherwise the
                    // caller gets error_code 2003 "Permission denied." with params echoed back.
                    e0<y> loginResultCallback = new e0<y>() {
                        @Override
                        public void onSuccess(y result) {
                            if (SocialFacebookImpl.this.hasPermission(SocialFacebookImpl.this.getPermissions(), "publish_actions")) {
                                SocialFacebookImpl.this.runQueryWithParams(params, callback);
                            } else {
                                JSONObject retval = new JSONObject();
                                try {
                                    retval.put("service", "facebook");
                                    retval.put("type", "social/query");
                                    retval.put("params", params);
                                    retval.put("error_code", 2003);
                                    retval.put("error_msg", "Permission denied.");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // Failures on this path pair a NEED_INITIALIZE ResultAPI carrying
                                // SocialHIVESocialRequestError with error_code 2003 in the JSON
                                // string.
                                callback.onComplete(new ResultAPI(ResultAPI.Companion.getNEED_INITIALIZE(), ResultAPI.Code.SocialHIVESocialRequestError, ""), retval.toString());
                            }
                            activity.finish();
                        }

                        @Override
                        public void onError(g0 error) {
                            JSONObject retval = new JSONObject();
                            try {
                                retval.put("service", "facebook");
                                retval.put("type", "social/query");
                                retval.put("params", params);
                                retval.put("error_code", 2003);
                                retval.put("error_msg", error.toString());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            callback.onComplete(new ResultAPI(ResultAPI.Companion.getNEED_INITIALIZE(), ResultAPI.Code.SocialHIVESocialRequestError, ""), retval.toString());
                            activity.finish();
                        }

                        @Override
                        public void onCancel() {
                            JSONObject retval = new JSONObject();
                            try {
                                retval.put("service", "facebook");
                                retval.put("type", "social/query");
                                retval.put("params", params);
                                retval.put("error_code", 2003);
                                retval.put("error_msg", "user cancelled");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            callback.onComplete(new ResultAPI(ResultAPI.Companion.getNEED_INITIALIZE(), ResultAPI.Code.SocialHIVESocialRequestError, ""), retval.toString());
                            activity.finish();
                        }
                    };
                    // Registered before the login starts, as in connect, so the forwarded result
                    // reaches loginResultCallback.
                    w.d().a(SocialFacebookImpl.this.callbackManager, loginResultCallback);
                    w.d().a(activity, appPermission);
                }

                @Override
                public void onDestroy(Activity activity) {
                    // Only clears the flag and finishes; nothing is reported to callback from
                    // here, so a destroyed activity sends no reply on this path.
                    this.isInProgress = false;
                    activity.finish();
                    super.onDestroy(activity);
                }
            });
        } else {
            // Not connected: log in first. When login succeeds with a non-null result.a(), the
            // whole method runs again from the top, now on the connected path; with a null
            // result.a() callback is not called at all.
            connect(new e0<y>() {
                @Override
                public void onSuccess(y result) {
                    LoggerImpl.INSTANCE.i("Facebook queryWithParams(LoginResult)-onSuccess(result:" + result + ")");
                    if (result.a() != null) {
                        SocialFacebookImpl.this.queryWithParams(params, callback);
                    }
                }

                @Override
                public void onError(g0 error) {
                    LoggerImpl.INSTANCE.i("Facebook queryWithParams(LoginResult)-onError(FacebookException:" + error + ")");
                    callback.onComplete(new ResultAPI(ResultAPI.Companion.getUNKNOWN(), ResultAPI.Code.SocialFacebookResponseFailSendMessage, "Login failed! : " + error.getMessage()), null);
                }

                @Override
                public void onCancel() {
                    LoggerImpl.INSTANCE.i("Facebook queryWithParams(LoginResult)-onCancel");
                    callback.onComplete(new ResultAPI(ResultAPI.Companion.getCANCELED(), ResultAPI.Code.SocialFacebookCancelSendMessage, "Login is canceled!"), null);
                }
            });
        }
    }

    /**
     * Keeps the non-empty strings from params["permissions"] and hands them to
     * AuthImpl.setFacebookPermission: ["email", "", "user_friends"] stores ["email",
     * "user_friends"] with error_code 0, while ["", ""], a missing key or a null params give
     * error_code 1201 "invalid data". The outer ResultAPI is Success and the return value 0
     * whatever the input.
     */
    public int setFacebookPermissions(JSONObject params, SocialFacebook.SocialRequestListener callback) {
        JSONObject res = new JSONObject();
        if (params != null) {
            try {
                if (params.has("permissions")) {
                    // If "permissions" is not an array, getJSONArray throws and the catch only
                    // logs, so the reply is "{}" without error_code.
                    JSONArray jArray = params.getJSONArray("permissions");
                    List<String> permissionsList = new ArrayList<>();
                    for (int i = 0; i < jArray.length(); i++) {
                        if (!TextUtils.isEmpty(jArray.getString(i))) {
                            permissionsList.add(jArray.getString(i));
                        }
                    }
                    if (permissionsList.size() > 0) {
                        LoggerImpl.INSTANCE.i("SocialFacebookImpl setFacebookPermissions, set permissions (" + permissionsList.toString() + ")");
                        AuthImpl.INSTANCE.setFacebookPermission(permissionsList);
                        res.put("error_code", 0);
                    } else {
                        LoggerImpl.INSTANCE.i("SocialFacebookImpl setFacebookPermissions, permissionsList is empty");
                        res.put("error_code", 1201);
                        res.put("error_msg", "invalid data");
                    }
                } else {
                    LoggerImpl.INSTANCE.i("SocialFacebookImpl setFacebookPermissions, invalid json input");
                    res.put("error_code", 1201);
                    res.put("error_msg", "invalid data");
                }
            } catch (Exception e) {
                LoggerImpl.INSTANCE.i("SocialFacebookImpl setFacebookPermissions, exception_1 : " + e.toString());
            }
        } else {
            try {
                LoggerImpl.INSTANCE.i("SocialFacebookImpl setFacebookPermissions, json input is null");
                res.put("error_code", 1201);
                res.put("error_msg", "invalid data");
            } catch (Exception e) {
                LoggerImpl.INSTANCE.i("SocialFacebookImpl setFacebookPermissions, exception_2 : " + e.toString());
            }
        }
        callback.onComplete(new ResultAPI(ResultAPI.Companion.getSUCCESS(), ResultAPI.Code.Success, ""), res.toString());
        return 0;
    }

    /**
     * is_authorized is 1 whenever u.S() is non-null, even when L() or K() would make isConnected
     * false, because the first operand short-circuits; the reply is Success with error_code 0
     * either way.
     */
    public int isAuthorized(SocialFacebook.SocialRequestListener callback) {
        u accessToken = u.S();
        JSONObject retval = new JSONObject();
        try {
            if (accessToken != null || isConnected()) {
                retval.put("is_authorized", 1);
            } else {
                retval.put("is_authorized", 0);
            }
            retval.put("service", "facebook");
            retval.put("type", "social/is_authorized");
            retval.put("error_code", 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        callback.onComplete(new ResultAPI(ResultAPI.Companion.getSUCCESS(), ResultAPI.Code.Success, ""), retval.toString());
        return 0;
    }

    /**
     * Returns -9 when AuthImpl is not initialized or building the request throws, and 0 otherwise,
     * where 0 only means the request was sent or a login was started. Connected: sends token and
     * appid to "social/connect" through SocialHiveImpl. Not connected: logs in and calls itself
     * again.
     */
    public int requestConnect(final SocialFacebook.SocialRequestListener callback) {
        if (!AuthImpl.INSTANCE.isInitialize()) {
            if (callback != null) {
                callback.onComplete(new ResultAPI(ResultAPI.Companion.getNEED_INITIALIZE(), ResultAPI.Code.AuthNotInitialized, ""), null);
                return -9;
            }
            return -9;
        }
        if (isConnected()) {
            final JSONObject requestJObj = new JSONObject();
            try {
                requestJObj.put("service_type", "facebook");
                requestJObj.put("token", getAccessToken());
                requestJObj.put("appid", getApplicationId());
                // The ResultAPI from the server call is passed on unchanged; only mainResult gets
                // "service" added, and a null mainResult is forwarded as null.
                SocialHiveImpl.INSTANCE.asyncRequest("social/connect", requestJObj, new SocialHive.AsyncRequestListener() {
                    @Override
                    public void onComplete(ResultAPI result, JSONObject mainResult) {
                        try {
                            if (mainResult != null) {
                                mainResult.put("service", "facebook");
                                callback.onComplete(result, mainResult.toString());
                            } else {
                                callback.onComplete(result, null);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                return 0;
            } catch (Exception e) {
                e.printStackTrace();
                return -9;
            }
        }
        // Login success calls requestConnect again, which now takes the connected branch;
        // loginResult.a() is not tested here. Cancel and error both carry AuthCanceled and differ
        // only by CANCELED versus UNKNOWN.
        connect(new e0<y>() {
            public void onCancel() {
                callback.onComplete(new ResultAPI(ResultAPI.Companion.getCANCELED(), ResultAPI.Code.AuthCanceled), null);
            }

            public void onError(g0 error) {
                callback.onComplete(new ResultAPI(ResultAPI.Companion.getUNKNOWN(), ResultAPI.Code.AuthCanceled), null);
            }

            public void onSuccess(y loginResult) {
                SocialFacebookImpl.this.requestConnect(callback);
            }
        });
        return 0;
    }

    /**
     * Uses getMyProfile as a check that the session works: only when the "/me" call succeeds are
     * "token" and "appid" added with error_code 0, otherwise error_code is -101. The outer
     * ResultAPI is Success in both cases, and getMyProfile logs in first when not connected.
     */
    public int requestUserTokenWithResponseCallback(final SocialFacebook.SocialRequestListener callback) {
        if (!AuthImpl.INSTANCE.isInitialize()) {
            if (callback != null) {
                callback.onComplete(new ResultAPI(ResultAPI.Companion.getNEED_INITIALIZE(), ResultAPI.Code.AuthV4NotInitialized, ""), null);
                return -9;
            }
            return -9;
        }
        getMyProfile(new SocialFacebook.ProfileListener() {
            @Override
            public void onProfile(ResultAPI result, List<SocialFacebook.ProfileFacebook> profiles) {
                JSONObject retval = new JSONObject();
                try {
                    retval.put("service", "facebook");
                    retval.put("type", "social/request_user_token");
                    if (result.isSuccess()) {
                        retval.put("token", SocialFacebookImpl.this.getAccessToken());
                        retval.put("appid", SocialFacebookImpl.this.getApplicationId());
                        retval.put("error_code", 0);
                    } else {
                        retval.put("error_code", -101);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                callback.onComplete(new ResultAPI(ResultAPI.Companion.getSUCCESS(), ResultAPI.Code.Success, ""), retval.toString());
            }
        });
        return 0;
    }

    /**
     * Runs a GET on "/me/invitable_friends" with the fresh u.S(); building and executing the
     * request both happen on the main thread, and a successful reply carries the converted list
     * under "users".
     */
    public void requestInvitationList(final SocialFacebook.SocialRequestListener callback) {
        Android.INSTANCE.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                new n0(u.S(), "/me/invitable_friends", null, r0.GET, new n0.b() {
                    @Override
                    public void onCompleted(q0 response) {
                        JSONObject retval = new JSONObject();
                        try {
                            if (response.a() != null) {
                                retval.put("error_code", 2003);
                                // Error text here is a().c(), not the toString form used by
                                // runQueryWithParams.
                                retval.put("error_msg", response.a().c());
                            } else {
                                retval.put("error_code", 0);
                                retval.put("users", SocialFacebookImpl.this.usersFromResponse(response));
                            }
                            // Put after the branch in the same try, so an exception inside the
                            // branch leaves "service" and "type" out of the reply.
                            retval.put("service", "facebook");
                            retval.put("type", "social/request_invitation_list");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        callback.onComplete(new ResultAPI(ResultAPI.Companion.getSUCCESS(), ResultAPI.Code.Success, ""), retval.toString());
                    }
                }).b();
            }
        });
    }

    /**
     * Asks the Graph API for the user's ids across the apps of the same business
     * (/me/ids_for_business) and reports them under "data". Like requestInvitationList there is no
     * initialization or connection check, and the outer ResultAPI is always Success.
     */
    public void sendBusinessModel(final SocialFacebook.SocialRequestListener callback) {
        Android.INSTANCE.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                new n0(u.S(), "/me/ids_for_business", null, r0.GET, new n0.b() {
                    @Override
                    public void onCompleted(q0 response) {
                        JSONObject retval = new JSONObject();
                        try {
                            if (response.a() != null) {
                                retval.put("error_code", 2003);
                                retval.put("error_msg", response.a().c());
                            } else {
                                retval.put("error_code", 0);
                                // optJSONArray returns null when "data" is absent, and
                                // JSONObject.put with a null value removes the key, so such a
                                // reply has error_code 0 but no "data" field.
                                retval.put("data", response.b().optJSONArray("data"));
                            }
                            // A null response.b() throws after error_code 0 was already put, so
                            // the reply then holds error_code alone without these two keys.
                            retval.put("service", "facebook");
                            retval.put("type", "social/business_model");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        callback.onComplete(new ResultAPI(ResultAPI.Companion.getSUCCESS(), ResultAPI.Code.Success, ""), retval.toString());
                    }
                }).b();
            }
        });
    }

    /**
     * Connected: GET "me/apprequests" with a limit, sent as a Success ResultAPI plus error_code in
     * the JSON. Not connected: log in, then call itself again. Returns -9 only on the
     * initialization check, otherwise 0.
     */
    public int requestReceivedInvite(JSONObject params, final SocialFacebook.SocialRequestListener callback) {
        if (!AuthImpl.INSTANCE.isInitialize()) {
            if (callback != null) {
                callback.onComplete(new ResultAPI(ResultAPI.Companion.getNEED_INITIALIZE(), ResultAPI.Code.AuthV4NotInitialized, ""), null);
                return -9;
            }
            return -9;
        }
        if (isConnected()) {
            int nLimit = 1;
            if (params != null) {
                try {
                    // limit defaults to 1 and is replaced only by values above 1: 0 or -3 keep 1,
                    // 20 gives 20, and a non-numeric value throws inside the try and also keeps 1.
                    if (params.has("limit") && params.getInt("limit") > 1) {
                        nLimit = params.getInt("limit");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Bundle requestParams = new Bundle();
            requestParams.putInt("limit", nLimit);
            // currentAccessToken was just refreshed by the isConnected call above.
            final n0 request = new n0(this.currentAccessToken, "me/apprequests", requestParams, r0.GET, new n0.b() {
                @Override
                public void onCompleted(q0 response) {
                    // Nothing is reported when callback or response is null. The callback call
                    // sits inside the try, so when "data" is missing getJSONArray throws and the
                    // caller gets no reply, while error replies built from a().c() still arrive.
                    if (callback != null && response != null) {
                        JSONObject retval = new JSONObject();
                        try {
                            retval.put("service", "facebook");
                            retval.put("type", "social/received_invite");
                            if (response.a() != null) {
                                retval.put("error_code", 2003);
                                retval.put("error_msg", response.a().c());
                            } else {
                                retval.put("data", response.b().getJSONArray("data"));
                                retval.put("error_code", 0);
                            }
                            callback.onComplete(new ResultAPI(ResultAPI.Companion.getSUCCESS(), ResultAPI.Code.Success, ""), retval.toString());
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                    }
                }
            });
            Android.INSTANCE.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    request.b();
                }
            });
        } else {
            connect(new e0<y>() {
                @Override
                public void onSuccess(y result) {
                    LoggerImpl.INSTANCE.i("Facebook requestReceivedInvite(LoginResult)-onSuccess(result:" + result + ")");
                    if (result.a() != null) {
                        SocialFacebookImpl.this.requestReceivedInvite(params, callback);
                    }
                }

                @Override
                public void onError(g0 error) {
                    LoggerImpl.INSTANCE.i("Facebook requestReceivedInvite(LoginResult)-onError(FacebookException:" + error + ")");
                    callback.onComplete(new ResultAPI(ResultAPI.Companion.getUNKNOWN(), ResultAPI.Code.SocialFacebookResponseFailSendMessage, "Login failed! : " + error.getMessage()), null);
                }

                @Override
                public void onCancel() {
                    LoggerImpl.INSTANCE.i("Facebook requestReceivedInvite(LoginResult)-onCancel");
                    callback.onComplete(new ResultAPI(ResultAPI.Companion.getCANCELED(), ResultAPI.Code.SocialFacebookCancelSendMessage, "Login is canceled!"), null);
                }
            });
        }
        return 0;
    }

    /**
     * Returns picture data for params["user_id"] once connected. A missing key becomes "", and a
     * null params makes has throw a NullPointerException that the catch swallows, leaving userId
     * null; both end in the 2003 "'user_id' field is null" reply, which is checked only on the
     * connected path, so a login may come first.
     */
    public int requestUserProfileImage(final JSONObject params, final SocialFacebook.SocialRequestListener callback) {
        if (!AuthImpl.INSTANCE.isInitialize()) {
            if (callback != null) {
                callback.onComplete(new ResultAPI(ResultAPI.Companion.getNEED_INITIALIZE(), ResultAPI.Code.AuthV4NotInitialized, ""), null);
                return -9;
            }
            return -9;
        }
        String userId = null;
        try {
            if (params.has("user_id")) {
                userId = params.getString("user_id");
            } else {
                userId = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (isConnected()) {
            try {
                if (userId == null || userId.equalsIgnoreCase("")) {
                    JSONObject retObject = new JSONObject();
                    retObject.put("service", "facebook");
                    retObject.put("type", "social/user_profile_image");
                    retObject.put("error_code", 2003);
                    retObject.put("error_msg", "'user_id' field is null");
                    callback.onComplete(new ResultAPI(ResultAPI.Companion.getNEED_INITIALIZE(), ResultAPI.Code.AuthV4NotInitialized, ""), retObject.toString());
                    return 0;
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            Bundle requestParams = new Bundle();
            // redirect is set to false and the reply's "data" object is copied into the result; a
            // user_id of "1234" gives the path "/1234/picture".
            requestParams.putBoolean("redirect", false);
            final n0 request = new n0(this.currentAccessToken, "/" + userId + "/picture", requestParams, r0.GET, new n0.b() {
                @Override
                public void onCompleted(q0 response) {
                    // Unlike requestReceivedInvite, the callback call is outside the try, so a
                    // missing "data" object still produces a reply, "{}", because error_code,
                    // "service" and "type" are all put after the failing read.
                    if (callback != null && response != null) {
                        JSONObject retval = new JSONObject();
                        try {
                            if (response.a() != null) {
                                retval.put("error_code", 2003);
                                retval.put("error_msg", response.a().c());
                            } else {
                                retval.put("data", response.b().getJSONObject("data"));
                                retval.put("error_code", 0);
                            }
                            retval.put("service", "facebook");
                            retval.put("type", "social/user_profile_image");
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                        callback.onComplete(new ResultAPI(ResultAPI.Companion.getSUCCESS(), ResultAPI.Code.Success, ""), retval.toString());
                    }
                }
            });
            Android.INSTANCE.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    request.b();
                }
            });
        } else {
            connect(new e0<y>() {
                @Override
                public void onSuccess(y result) {
                    LoggerImpl.INSTANCE.i("Facebook requestUserProfileImage(LoginResult)-onSuccess(result:" + result + ")");
                    if (result.a() != null) {
                        SocialFacebookImpl.this.requestUserProfileImage(params, callback);
                    }
                }

                @Override
                public void onError(g0 error) {
                    LoggerImpl.INSTANCE.i("Facebook requestUserProfileImage(LoginResult)-onError(FacebookException:" + error + ")");
                    callback.onComplete(new ResultAPI(ResultAPI.Companion.getUNKNOWN(), ResultAPI.Code.SocialFacebookResponseFailSendMessage, "Login failed! : " + error.getMessage()), null);
                }

                @Override
                public void onCancel() {
                    LoggerImpl.INSTANCE.i("Facebook requestUserProfileImage(LoginResult)-onCancel");
                    callback.onComplete(new ResultAPI(ResultAPI.Companion.getCANCELED(), ResultAPI.Code.SocialFacebookCancelSendMessage, "Login is canceled!"), null);
                }
            });
        }
        return 0;
    }

    /**
     * disconnect runs whenever u.S() is non-null; "result" is 1 when a logout was issued and 0
     * when there was no token. The reply is Success and the return value 0 either way.
     */
    public int logout(SocialFacebook.SocialRequestListener callback) {
        u accessToken = u.S();
        JSONObject retval = new JSONObject();
        try {
            if (accessToken != null || isConnected()) {
                disconnect();
                retval.put("result", 1);
            } else {
                retval.put("result", 0);
            }
            retval.put("service", "facebook");
            retval.put("type", "social/logout");
            retval.put("error_code", 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        callback.onComplete(new ResultAPI(ResultAPI.Companion.getSUCCESS(), ResultAPI.Code.Success, ""), retval.toString());
        return 0;
    }

    /**
     * Rejects only when AuthImpl is not initialized and AuthV4Impl is not set up; either one is
     * enough to continue. Connected: collects friend ids page by page. Not connected: logs in and
     * calls itself again.
     */
    public int getFriends(final SocialFacebook.ProfileListener callback) {
        if (!AuthImpl.INSTANCE.isInitialize() && !AuthV4Impl.INSTANCE.isSetup()) {
            if (callback != null) {
                callback.onProfile(new ResultAPI(ResultAPI.Companion.getNEED_INITIALIZE(), ResultAPI.Code.AuthV4NotInitialized, ""), null);
                return -9;
            }
            return -9;
        }
        if (isConnected()) {
            // Checks u.S().A() for "user_friends", the token's own list rather than
            // getPermissions; without it the listener gets CANCELED with an empty list instead of
            // null.
            if (!u.S().A().contains("user_friends")) {
                LoggerImpl.INSTANCE.i("SocialFacebookImpl getFriends, not included user_friends permission");
                callback.onProfile(new ResultAPI(ResultAPI.Companion.getCANCELED(), ResultAPI.Code.SocialFacebookResponseFailGetFriends, ""), new ArrayList());
                return 0;
            }
            LoggerImpl.INSTANCE.i("SocialFacebookImpl getFriends, included user_friends permission");
            final n0 request = n0.a(this.currentAccessToken, new n0.d() {
                @Override
                public void onCompleted(JSONArray jsonArray, q0 response) {
                    ResultAPI result;
                    List<SocialFacebook.ProfileFacebook> retList = null;
                    // Only the "id" of each entry is kept, as uid. Then response.a(q0.b.NEXT) is
                    // followed: nextPage.a() is called inside this callback, its "data" array is
                    // appended, and the loop stops when there is no next page or a page has no
                    // "data"; pages of 5000 and 1200 ids give one list of 6200.
                    if (response.a() == null) {
                        retList = new ArrayList<>();
                        while (true) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                SocialFacebook.ProfileFacebook pfbItem = new SocialFacebook.ProfileFacebook();
                                pfbItem.uid = jsonArray.optJSONObject(i).optString("id");
                                retList.add(pfbItem);
                            }
                            n0 nextPage = response.a(q0.b.NEXT);
                            if (nextPage == null) {
                                result = new ResultAPI();
                                break;
                            }
                            response = nextPage.a();
                            jsonArray = response.b() != null ? response.b().optJSONArray("data") : null;
                            if (jsonArray == null) {
                                result = new ResultAPI();
                                break;
                            }
                        }
                    } else {
                        // A non-null n() goes through exceptionToResultAPI; otherwise the result
                        // is INVALID_PARAM with response.e() as the message, and retList stays
                        // null.
                        g0 fbe = response.a().n();
                        result = fbe != null ? SocialFacebookImpl.this.exceptionToResultAPI(fbe) : new ResultAPI(ResultAPI.Companion.getINVALID_PARAM(), ResultAPI.Code.SocialFacebookResponseFailGetFriends, response.e());
                    }
                    callback.onProfile(result, retList);
                }
            });
            // Parameters are attached after the request is created and before it runs: only the id
            // field, up to 5000 entries per page.
            Bundle params = new Bundle();
            params.putString("fields", "id");
            params.putString("limit", "5000");
            request.a(params);
            Android.INSTANCE.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    request.b();
                }
            });
        } else {
            connect(new e0<y>() {
                @Override
                public void onSuccess(y loginResult) {
                    LoggerImpl.INSTANCE.i("Facebook getFriends(LoginResult)-onSuccess(result:" + loginResult + ")");
                    if (loginResult.a() != null) {
                        SocialFacebookImpl.this.getFriends(callback);
                    }
                }

                @Override
                public void onError(g0 error) {
                    LoggerImpl.INSTANCE.i("Facebook getFriends(LoginResult)-onError(FacebookException:" + error + ")");
                    callback.onProfile(new ResultAPI(ResultAPI.Companion.getUNKNOWN(), ResultAPI.Code.SocialFacebookResponseFailGetFriends, "Login failed! : " + error.getMessage()), null);
                }

                @Override
                public void onCancel() {
                    LoggerImpl.INSTANCE.i("Facebook getFriends(LoginResult)-onCancel");
                    callback.onProfile(new ResultAPI(ResultAPI.Companion.getCANCELED(), ResultAPI.Code.SocialFacebookCancelGetFriends, "Login is canceled!"), null);
                }
            });
        }
        return 0;
    }

    /**
     * Connected: opens a share dialog for contentURL inside a HiveUiActivity. Not connected: logs
     * in and calls itself again. The empty-URL check, which returns -9, runs only on the connected
     * path and after the initialization check.
     */
    public int postFacebook(final String contentURL, final SocialFacebook.PostFacebookListener callback) {
        if (!AuthImpl.INSTANCE.isInitialize()) {
            if (callback != null) {
                callback.onPostFacebook(new ResultAPI(ResultAPI.Companion.getNEED_INITIALIZE(), ResultAPI.Code.AuthV4NotInitialized, ""));
                return -9;
            }
            return -9;
        }
        if (isConnected()) {
            if (contentURL.isEmpty()) {
                callback.onPostFacebook(new ResultAPI(ResultAPI.Companion.getINVALID_PARAM(), ResultAPI.Code.SocialFacebookInvalidParamPost, "contentURL is empty"));
                return -9;
            }
            HiveUiActivity.Companion.launch(HiveActivity.INSTANCE.getRecentActivity(), new OnActivityLifecycle() {
                private b shareDialog;
                private boolean isInProgress = true;

                // Forwards every request code into callbackManager, unlike connect, which filters
                // on RC_LOGIN; clearing isInProgress first keeps onDestroy from reporting a second
                // result.
                @Override
                public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
                    this.isInProgress = false;
                    SocialFacebookImpl.this.callbackManager.a(requestCode, resultCode, data);
                    activity.finish();
                }

                @Override
                public void onCreate(final Activity activity, Bundle savedInstanceState) {
                    super.onCreate(activity, savedInstanceState);
                    // Builds a link share from contentURL; when b.c(shareContent.getClass()) is
                    // false no dialog is shown and the listener gets NOT_SUPPORTED "client not
                    // supported" below.
                    e.a shareContentBuilder = new g.a();
                    shareContentBuilder.a(Uri.parse(contentURL));
                    g shareContent = ((g.a) shareContentBuilder).g();
                    if (b.c(shareContent.getClass())) {
                        this.shareDialog = new b(activity);
                        this.shareDialog.a(SocialFacebookImpl.this.callbackManager, new e0<a>() {
                            public void onSuccess(a result) {
                                String postId = result.a();
                                ResultAPI resultApi = null;
                                // Success unless the token lists "publish_actions" and no post id
                                // came back: without publish_actions a null id still yields
                                // Success with a null message, and with it a null id is reported
                                // as CANCELED "user canceled".
                                if (!u.S().A().contains("publish_actions") || postId != null) {
                                    resultApi = new ResultAPI(ResultAPI.Companion.getSUCCESS(), ResultAPI.Code.Success, postId);
                                } else {
                                    resultApi = new ResultAPI(ResultAPI.Companion.getCANCELED(), ResultAPI.Code.SocialFacebookCancelPost, "user canceled");
                                }
                                callback.onPostFacebook(resultApi);
                                activity.finish();
                            }

                            public void onCancel() {
                                ResultAPI resultApi = new ResultAPI(ResultAPI.Companion.getCANCELED(), ResultAPI.Code.SocialFacebookCancelPost, "user canceled");
                                callback.onPostFacebook(resultApi);
                                activity.finish();
                            }

                            public void onError(g0 error) {
                                ResultAPI resultApi = SocialFacebookImpl.this.exceptionToResultAPI(error);
                                callback.onPostFacebook(resultApi);
                                activity.finish();
                            }
                        });
                        this.shareDialog.a(shareContent);
                        return;
                    }
                    // Cleared before finish so onDestroy does not add an UNKNOWN failure after
                    // NOT_SUPPORTED was sent.
                    this.isInProgress = false;
                    ResultAPI resultApi = new ResultAPI(ResultAPI.Companion.getNOT_SUPPORTED(), ResultAPI.Code.SocialFacebookResponseFailPost, "client not supported");
                    callback.onPostFacebook(resultApi);
                    activity.finish();
                }

                @Override
                public void onDestroy(Activity activity) {
                    // Reached while in progress when the activity is destroyed before
                    // onActivityResult; the listener gets UNKNOWN "ShareDialog destroy" directly,
                    // and nothing is fed to callbackManager.
                    if (this.isInProgress) {
                        ResultAPI resultApi = new ResultAPI(ResultAPI.Companion.getUNKNOWN(), ResultAPI.Code.SocialFacebookResponseFailPost, "ShareDialog destroy");
                        callback.onPostFacebook(resultApi);
                    }
                    super.onDestroy(activity);
                }
            });
        } else {
            connect(new e0<y>() {
                @Override
                public void onSuccess(y result) {
                    LoggerImpl.INSTANCE.i("Facebook postFacebook(LoginResult)-onSuccess(result:" + result + ")");
                    if (result.a() != null) {
                        SocialFacebookImpl.this.postFacebook(contentURL, callback);
                    }
                }

                public void onCancel() {
                    LoggerImpl.INSTANCE.i("Facebook postFacebook(LoginResult)-onCancel");
                    callback.onPostFacebook(new ResultAPI(ResultAPI.Companion.getCANCELED(), ResultAPI.Code.SocialFacebookCancelPost, "Login is canceled!"));
                }

                public void onError(g0 error) {
                    LoggerImpl.INSTANCE.i("Facebook postFacebook(LoginResult)-onError(FacebookException:" + error + ")");
                    callback.onPostFacebook(new ResultAPI(ResultAPI.Companion.getUNKNOWN(), ResultAPI.Code.SocialFacebookResponseFailPost, "Login failed! : " + error.getMessage()));
                }
            });
        }
        return 0;
    }

    /**
     * Connected: opens a request dialog built from content's message, dialogTitle and data. Not
     * connected: logs in and calls itself again. A null listener is handled only in the
     * initialization check.
     */
    public void sendMessageFacebook(final SocialFacebook.SocialFacebookMessage content, final SocialFacebook.SendMessageFacebookListener listener) {
        if (!AuthImpl.INSTANCE.isInitialize()) {
            if (listener != null) {
                listener.onSendMessageFacebook(new ResultAPI(ResultAPI.Companion.getNEED_INITIALIZE(), ResultAPI.Code.AuthV4NotInitialized, ""));
                return;
            }
            return;
        }
        if (isConnected()) {
            HiveUiActivity.Companion.launch(HiveActivity.INSTANCE.getRecentActivity(), new OnActivityLifecycle() {
                private com.facebook.share.d.a requestDialog;
                private boolean isInProgress = true;

                @Override
                public void onCreate(final Activity activity, Bundle savedInstanceState) {
                    super.onCreate(activity, savedInstanceState);
                    this.requestDialog = new com.facebook.share.d.a(activity);
                    c.d recipientType = c.d.APP_USERS;
                    c.c_2 builder = new c.c_2();
                    builder.b(content.message);
                    builder.c(content.dialogTitle);
                    builder.a(content.data);
                    // A non-empty recipients array is passed as a list; null or empty instead sets
                    // the APP_USERS filter.
                    if (content.recipients != null && content.recipients.length > 0) {
                        builder.a(Arrays.asList(content.recipients));
                    } else {
                        builder.a(recipientType);
                    }
                    c requestContent = builder.a();
                    this.requestDialog.a(SocialFacebookImpl.this.callbackManager, new e0<com.facebook.share.d.a.d>() {
                        public void onSuccess(com.facebook.share.d.a.d result) {
                            // result.a() and result.b() are read but not forwarded; the listener
                            // only gets Success with an empty message.
                            result.a();
                            result.b();
                            ResultAPI resultApi = new ResultAPI(ResultAPI.Companion.getSUCCESS(), ResultAPI.Code.Success, "");
                            listener.onSendMessageFacebook(resultApi);
                            activity.finish();
                        }

                        public void onCancel() {
                            ResultAPI resultApi = new ResultAPI(ResultAPI.Companion.getCANCELED(), ResultAPI.Code.SocialFacebookCancelSendMessage, "user canceled");
                            listener.onSendMessageFacebook(resultApi);
                            activity.finish();
                        }

                        public void onError(g0 error) {
                            ResultAPI resultApi = SocialFacebookImpl.this.exceptionToResultAPI(error);
                            listener.onSendMessageFacebook(resultApi);
                            activity.finish();
                        }
                    });
                    this.requestDialog.a(requestContent);
                }

                @Override
                public void onActivityResult(Activity activity, int requestCode, int responseCode, Intent data) {
                    // Forwards every request code into callbackManager; clearing the flag first
                    // keeps onDestroy from feeding a second result.
                    this.isInProgress = false;
                    SocialFacebookImpl.this.callbackManager.a(requestCode, responseCode, data);
                    activity.finish();
                }

                @Override
                public void onDestroy(Activity activity) {
                    // When destroyed before a result arrived, requestDialog.d() is fed with code 0
                    // (Activity.RESULT_CANCELED) and null data, as for a cancelled activity
                    // result; the null test covers the case where no dialog was created.
                    if (this.isInProgress && this.requestDialog != null) {
                        SocialFacebookImpl.this.callbackManager.a(this.requestDialog.d(), 0, null);
                    }
                    super.onDestroy(activity);
                }
            });
        } else {
            connect(new e0<y>() {
                @Override
                public void onSuccess(y result) {
                    LoggerImpl.INSTANCE.i("Facebook sendMessageFacebook(LoginResult)-onSuccess(result:" + result + ")");
                    if (result.a() != null) {
                        SocialFacebookImpl.this.sendMessageFacebook(content, listener);
                    }
                }

                @Override
                public void onError(g0 error) {
                    LoggerImpl.INSTANCE.i("Facebook sendMessageFacebook(LoginResult)-onError(FacebookException:" + error + ")");
                    listener.onSendMessageFacebook(new ResultAPI(ResultAPI.Companion.getUNKNOWN(), ResultAPI.Code.SocialFacebookResponseFailSendMessage, "Login failed! : " + error.getMessage()));
                }

                @Override
                public void onCancel() {
                    LoggerImpl.INSTANCE.i("Facebook sendMessageFacebook(LoginResult)-onCancel");
                    listener.onSendMessageFacebook(new ResultAPI(ResultAPI.Companion.getCANCELED(), ResultAPI.Code.SocialFacebookCancelSendMessage, "Login is canceled!"));
                }
            });
        }
    }

    /**
     * Sends an invitation to APP_NON_USERS built from data's "message", "title" and "data",
     * answering with a JSON reply that lists result.b() under "receivers" on success. Not
     * connected: logs in and calls itself again.
     */
    public void sendAppInvitation(final JSONObject data, final SocialFacebook.SocialRequestListener callback) {
        if (!AuthImpl.INSTANCE.isInitialize()) {
            if (callback != null) {
                callback.onComplete(new ResultAPI(ResultAPI.Companion.getNEED_INITIALIZE(), ResultAPI.Code.AuthV4NotInitialized, ""), null);
                return;
            }
            return;
        }
        if (isConnected()) {
            HiveUiActivity.Companion.launch(HiveActivity.INSTANCE.getRecentActivity(), new OnActivityLifecycle() {
                private boolean isInProgress = true;
                private com.facebook.share.d.a requestDialog;

                @Override
                public void onCreate(final Activity activity, Bundle savedInstanceState) {
                    super.onCreate(activity, savedInstanceState);
                    e0<com.facebook.share.d.a.d> callbackrequest = new e0<com.facebook.share.d.a.d>() {
                        public void onSuccess(com.facebook.share.d.a.d result) {
                            JSONObject retval = new JSONObject();
                            try {
                                retval.put("service", "facebook");
                                retval.put("type", "social/send_app_invitation");
                                retval.put("error_code", 0);
                                // A null list from result.b() gives an empty "receivers" array.
                                List<String> receiverLists = result.b();
                                JSONArray jar = new JSONArray();
                                if (receiverLists != null) {
                                    for (String item : receiverLists) {
                                        jar.put(item);
                                    }
                                }
                                retval.put("receivers", jar);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            callback.onComplete(new ResultAPI(ResultAPI.Companion.getSUCCESS(), ResultAPI.Code.Success, ""), retval.toString());
                            activity.finish();
                        }

                        public void onCancel() {
                            JSONObject retval = new JSONObject();
                            try {
                                retval.put("service", "facebook");
                                retval.put("type", "social/send_app_invitation");
                                retval.put("error_code", 2001);
                                retval.put("error_msg", "user cancelled");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Cancel and error both use CANCELED with Code.Success; the JSON
                            // error_code separates them, 2001 for cancel and 2003 for error.
                            callback.onComplete(new ResultAPI(ResultAPI.Companion.getCANCELED(), ResultAPI.Code.Success, ""), retval.toString());
                            activity.finish();
                        }

                        public void onError(g0 error) {
                            JSONObject retval = new JSONObject();
                            try {
                                retval.put("service", "facebook");
                                retval.put("type", "social/send_app_invitation");
                                retval.put("error_code", 2003);
                                retval.put("error_msg", error.toString());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            callback.onComplete(new ResultAPI(ResultAPI.Companion.getCANCELED(), ResultAPI.Code.Success, ""), retval.toString());
                            activity.finish();
                        }
                    };
                    this.requestDialog = new com.facebook.share.d.a(activity);
                    c.c_2 builder = null;
                    // getString throws on a missing key and jumps to the catch: data
                    // {"message":"hi"} sets the message, fails on "title", and never applies the
                    // APP_NON_USERS filter, while the request is still built below.
                    try {
                        builder = new c.c_2();
                        if (data.getString("message") != null) {
                            builder.b(data.getString("message"));
                        }
                        if (data.getString("title") != null) {
                            builder.c(data.getString("title"));
                        }
                        if (data.getString("data") != null) {
                            builder.a(data.getString("data"));
                        }
                        builder.a(c.d.APP_NON_USERS);
                        builder.a();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    c requestContent = builder.a();
                    this.requestDialog.a(SocialFacebookImpl.this.callbackManager, callbackrequest);
                    this.requestDialog.a(requestContent);
                }

                @Override
                public void onActivityResult(Activity activity, int requestCode, int responseCode, Intent data) {
                    this.isInProgress = false;
                    SocialFacebookImpl.this.callbackManager.a(requestCode, responseCode, data);
                    activity.finish();
                }

                @Override
                public void onDestroy(Activity activity) {
                    if (this.isInProgress && this.requestDialog != null) {
                        SocialFacebookImpl.this.callbackManager.a(this.requestDialog.d(), 0, null);
                    }
                    super.onDestroy(activity);
                }
            });
        } else {
            connect(new e0<y>() {
                @Override
                public void onSuccess(y result) {
                    LoggerImpl.INSTANCE.i("Facebook sendAppInvitation(LoginResult)-onSuccess(result:" + result + ")");
                    if (result.a() != null) {
                        SocialFacebookImpl.this.sendAppInvitation(data, callback);
                    }
                }

                @Override
                public void onError(g0 error) {
                    LoggerImpl.INSTANCE.i("Facebook sendAppInvitation(LoginResult)-onError(FacebookException:" + error + ")");
                    callback.onComplete(new ResultAPI(ResultAPI.Companion.getUNKNOWN(), ResultAPI.Code.SocialFacebookResponseFailSendMessage, "Login failed! : " + error.getMessage()), null);
                }

                @Override
                public void onCancel() {
                    LoggerImpl.INSTANCE.i("Facebook sendAppInvitation(LoginResult)-onCancel");
                    callback.onComplete(new ResultAPI(ResultAPI.Companion.getCANCELED(), ResultAPI.Code.SocialFacebookCancelSendMessage, "Login is canceled!"), null);
                }
            });
        }
    }

    /**
     * Works like sendMessageFacebook but always targets APP_NON_USERS, ignores content.recipients
     * and hands the list from result.b() to the listener on success. Returns -9 only on the
     * initialization check.
     */
    public int showInvitationDialog(final SocialFacebook.SocialFacebookMessage content, final SocialFacebook.ShowInvitationDialogListener listener) {
        if (!AuthImpl.INSTANCE.isInitialize()) {
            if (listener != null) {
                listener.onShowInvitationDialog(new ResultAPI(ResultAPI.Companion.getNEED_INITIALIZE(), ResultAPI.Code.AuthV4NotInitialized, ""), null);
                return -9;
            }
            return -9;
        }
        if (isConnected()) {
            HiveUiActivity.Companion.launch(HiveActivity.INSTANCE.getRecentActivity(), new OnActivityLifecycle() {
                private com.facebook.share.d.a requestDialog;
                private boolean isInProgress = true;

                @Override
                public void onCreate(final Activity activity, Bundle savedInstanceState) {
                    super.onCreate(activity, savedInstanceState);
                    this.requestDialog = new com.facebook.share.d.a(activity);
                    c.c_2 builder = new c.c_2();
                    builder.b(content.message);
                    builder.c(content.dialogTitle);
                    builder.a(content.data);
                    builder.a(c.d.APP_NON_USERS);
                    c requestContent = builder.a();
                    this.requestDialog.a(SocialFacebookImpl.this.callbackManager, new e0<com.facebook.share.d.a.d>() {
                        public void onSuccess(com.facebook.share.d.a.d result) {
                            List<String> ll = result.b();
                            ResultAPI resultApi = new ResultAPI(ResultAPI.Companion.getSUCCESS(), ResultAPI.Code.Success, "");
                            listener.onShowInvitationDialog(resultApi, ll);
                            activity.finish();
                        }

                        public void onCancel() {
                            ResultAPI resultApi = new ResultAPI(ResultAPI.Companion.getCANCELED(), ResultAPI.Code.SocialFacebookCancelShowInvitation, "user canceled");
                            listener.onShowInvitationDialog(resultApi, null);
                            activity.finish();
                        }

                        public void onError(g0 error) {
                            ResultAPI resultApi = SocialFacebookImpl.this.exceptionToResultAPI(error);
                            listener.onShowInvitationDialog(resultApi, null);
                            activity.finish();
                        }
                    });
                    this.requestDialog.a(requestContent);
                }

                @Override
                public void onActivityResult(Activity activity, int requestCode, int responseCode, Intent data) {
                    this.isInProgress = false;
                    SocialFacebookImpl.this.callbackManager.a(requestCode, responseCode, data);
                    activity.finish();
                }

                @Override
                public void onDestroy(Activity activity) {
                    if (this.isInProgress && this.requestDialog != null) {
                        SocialFacebookImpl.this.callbackManager.a(this.requestDialog.d(), 0, null);
                    }
                    super.onDestroy(activity);
                }
            });
        } else {
            connect(new e0<y>() {
                @Override
                public void onSuccess(y result) {
                    LoggerImpl.INSTANCE.i("Facebook showInvitationDialog(LoginResult)-onSuccess(result:" + result + ")");
                    if (result.a() != null) {
                        SocialFacebookImpl.this.showInvitationDialog(content, listener);
                    }
                }

                @Override
                public void onError(g0 error) {
                    LoggerImpl.INSTANCE.i("Facebook showInvitationDialog(LoginResult)-onError(FacebookException:" + error + ")");
                    listener.onShowInvitationDialog(new ResultAPI(ResultAPI.Companion.getUNKNOWN(), ResultAPI.Code.SocialFacebookResponseFailShowInvitation, "Login failed! : " + error.getMessage()), null);
                }

                @Override
                public void onCancel() {
                    LoggerImpl.INSTANCE.i("Facebook showInvitationDialog(LoginResult)-onCancel");
                    listener.onShowInvitationDialog(new ResultAPI(ResultAPI.Companion.getCANCELED(), ResultAPI.Code.SocialFacebookCancelShowInvitation, "Login is canceled!"), null);
                }
            });
        }
        return 0;
    }

    /**
     * Accepts either AuthImpl initialization or AuthV4Impl setup. Connected: GET "/me" for id,
     * email, name and picture url, returned as a one-element list. Not connected: logs in and
     * retries without testing result.a(), unlike most methods here.
     */
    public int getMyProfile(final SocialFacebook.ProfileListener callback) {
        if (!AuthImpl.INSTANCE.isInitialize() && !AuthV4Impl.INSTANCE.isSetup()) {
            LoggerImpl.INSTANCE.i("SocialFacebookImpl getMyProfile, not initialized");
            if (callback != null) {
                callback.onProfile(new ResultAPI(ResultAPI.Companion.getNEED_INITIALIZE(), ResultAPI.Code.AuthV4NotInitialized, ""), null);
                return -9;
            }
            return -9;
        }
        if (isConnected()) {
            LoggerImpl.INSTANCE.i("SocialFacebookImpl getMyProfile, isConnected true");
            Bundle parameters = new Bundle();
            parameters.putString("fields", "id,email,name,picture{url}");
            final n0 request = new n0(this.currentAccessToken, "/me", parameters, r0.GET, new n0.b() {
                @Override
                public void onCompleted(q0 response) {
                    ResultAPI result;
                    List<SocialFacebook.ProfileFacebook> profileList = null;
                    // Missing id, email or name become "" through optString; a missing picture
                    // path is caught and sets profileImageUrl to "", so the profile is still
                    // returned, with a default-constructed ResultAPI.
                    if (response.a() == null) {
                        SocialFacebook.ProfileFacebook profile = new SocialFacebook.ProfileFacebook();
                        JSONObject responseObject = response.b();
                        profile.uid = responseObject.optString("id");
                        profile.email = responseObject.optString("email");
                        profile.username = responseObject.optString("name");
                        try {
                            profile.profileImageUrl = responseObject.getJSONObject("picture").getJSONObject("data").getString("url");
                        } catch (JSONException je) {
                            je.printStackTrace();
                            profile.profileImageUrl = "";
                        }
                        profileList = new ArrayList<>();
                        profileList.add(profile);
                        result = new ResultAPI();
                    } else {
                        // Same error mapping as getFriends: exceptionToResultAPI when n() is
                        // non-null, else INVALID_PARAM with response.e(), and profileList stays
                        // null.
                        g0 fbe = response.a().n();
                        if (fbe != null) {
                            result = SocialFacebookImpl.this.exceptionToResultAPI(fbe);
                        } else {
                            result = new ResultAPI(ResultAPI.Companion.getINVALID_PARAM(), ResultAPI.Code.AuthV4FacebookInvalidResponseData, response.e());
                        }
                    }
                    callback.onProfile(result, profileList);
                }
            });
            Android.INSTANCE.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    request.b();
                }
            });
        } else {
            LoggerImpl.INSTANCE.i("SocialFacebookImpl getMyProfile, isConnected false");
            connect(new e0<y>() {
                @Override
                public void onSuccess(y result) {
                    LoggerImpl.INSTANCE.i("Facebook getMyProfile(LoginResult)-onSuccess(result:" + result + ")");
                    result.a();
                    SocialFacebookImpl.this.getMyProfile(callback);
                }

                @Override
                public void onError(g0 error) {
                    LoggerImpl.INSTANCE.i("Facebook getMyProfile(LoginResult)-onError(FacebookException:" + error + ")");
                    callback.onProfile(new ResultAPI(ResultAPI.Companion.getUNKNOWN(), ResultAPI.Code.SocialFacebookResponseFailGetProfile, "Login failed! : " + error.getMessage()), null);
                }

                @Override
                public void onCancel() {
                    LoggerImpl.INSTANCE.i("Facebook getMyProfile(LoginResult)-onCancel");
                    callback.onProfile(new ResultAPI(ResultAPI.Companion.getCANCELED(), ResultAPI.Code.SocialFacebookCancelGetProfile, "Login is canceled!"), null);
                }
            });
        }
        return 0;
    }

    /**
     * Converts each entry of the reply's "data" array with userFromResult; if an entry is not an
     * object the loop stops there and the users converted so far are kept.
     */
    private JSONArray usersFromResponse(q0 response) {
        List<JSONObject> users = null;
        try {
            JSONObject graphResponse = response.b();
            JSONArray data = graphResponse.getJSONArray("data");
            int n = data.length();
            users = new ArrayList<>(n);
            for (int i = 0; i < n; i++) {
                JSONObject object = data.getJSONObject(i);
                users.add(userFromResult(object));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new JSONArray(users);
    }

    /**
     * Fields are copied in order and the first missing one skips all later ones: no "uid" gives
     * {}, and no picture keeps uid, id and name but drops picture and country.
     */
    private JSONObject userFromResult(JSONObject result) {
        JSONObject ret = new JSONObject();
        try {
            ret.put("uid", result.get("uid"));
            ret.put("id", result.get("id"));
            ret.put("name", result.get("name"));
            ret.put("picture", result.getJSONObject("picture").getJSONObject("data").getString("url"));
            // Present as JSON null whenever this line is reached.
            ret.put("country", JSONObject.NULL);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * i0 maps to CANCELED "user canceled", m0 to INVALID_PARAM with the text from c() of its j0,
     * and anything else to CANCELED with the exception's localized message.
     */
    private ResultAPI exceptionToResultAPI(g0 fbe) {
        if (fbe instanceof i0) {
            return new ResultAPI(ResultAPI.Companion.getCANCELED(), ResultAPI.Code.SocialFacebookOperationException, "user canceled");
        }
        if (fbe instanceof m0) {
            j0 fre = ((m0) fbe).a();
            return new ResultAPI(ResultAPI.Companion.getINVALID_PARAM(), ResultAPI.Code.SocialFacebookServiceException, fre.c());
        }
        return new ResultAPI(ResultAPI.Companion.getCANCELED(), ResultAPI.Code.SocialFacebookException, fbe.getLocalizedMessage());
    }
}
