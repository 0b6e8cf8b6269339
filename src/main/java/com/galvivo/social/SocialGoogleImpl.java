/*
 * Drives Google sign-in for the social layer and serves profile, authorization and social-connect
 * requests from the signed-in account. Each public request first checks that AuthImpl is
 * initialized. If isConnected() is false and Google Play Services is available, it calls
 * connect(), and the StatusCallback it passes re-runs the request once onSuccess fires. connect()
 * gets a retry limit from updateServerFlag and compares it with the RETRY_PGS counter kept in
 * Property; only then does it start a thread that builds or reuses googleApiClient and opens
 * HiveUiActivity helpers for sign-in and failure recovery. State is shared through the static
 * fields googleApiClient, googleSignInAccount and connectCallback, which the failure handlers and
 * disconnect() reset.
 */
package com.galvivo.social;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.prilerex.hiveprotocol.socialapi.DeviceUsePgs;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.f;
import com.google.android.gms.common.b;
import com.google.android.gms.common.i;
import com.galvivo.Configuration;
import com.galvivo.HiveActivity;
import com.galvivo.ResultAPI;
import com.galvivo.SocialGoogle;
import com.galvivo.SocialHive;
import com.galvivo.analytics.logger.LoggerImpl;
import com.galvivo.auth.AuthImpl;
import com.galvivo.base.Android;
import com.galvivo.base.Property;
import com.galvivo.ui.HiveUiActivity;
import com.galvivo.ui.OnActivityLifecycle;

import java.util.ArrayList;

import kotlin.Unit;

import org.json.JSONObject;

import r.d.a.d.b.a.a;

/**
 * Every field this class reads or writes is static, so all callers share one client, one account
 * and one pending connect callback.
 */
public class SocialGoogleImpl {
    /**
     * Written as "service" or "service_type" in the JSON built by isAuthorized,
     * requestSocialConnect and the no-account error object.
     */
    public static final String SERVICE_NAME = "googleplus";

    /**
     * Null until the connect thread builds it. It is reset to null by disconnect() and by each
     * caller's onCancel/onError, so the next connect() builds a fresh client whose listeners are
     * bound to the new callback.
     */
    private static f googleApiClient;
    /**
     * Set from the sign-in helper's result intent and read by getMyProfile and
     * getUserDataFromGoogleSignInApi. It is cleared only inside disconnect()'s a(a.e) branch.
     */
    private static GoogleSignInAccount googleSignInAccount;
    /**
     * Callback of the connect() call that launched the latest sign-in screen; taken once by the
     * next onConnected.
     */
    private static StatusCallback connectCallback;

    private static final SocialGoogleImpl socialGoogleImpl = new SocialGoogleImpl();
    private static final String TAG = SocialGoogleImpl.class.getSimpleName();

    /**
     * Returns the single eagerly created instance; the private constructor blocks any other.
     */
    public static SocialGoogleImpl getInstance() {
        return socialGoogleImpl;
    }

    private SocialGoogleImpl() {

    }

    /**
     * Receives the outcome of getMyProfile and getFriends as a ResultAPI plus a list that is null
     * on every failure path.
     */
    public static interface SocialProfileGoogleListener {
        void onProfile(ResultAPI result, ArrayList<SocialGoogle.ProfileGoogle> token);
    }


    /**
     * Outcome of connect(). onSuccess is called only from the onConnected handler, while onError
     * and onCancel come from the retry check, the sign-in helper and the failure-recovery helpers.
     */
    interface StatusCallback {
        void onError(ResultAPI error);

        void onCancel();

        void onSuccess();
    }


    /**
     * updateServerFlag first decides synchronously whether the retry budget allows an attempt, and
     * only then is the prepared thread started. The thread builds googleApiClient once, or refuses
     * with IN_PROGRESS when the existing client's h() is true. It then stores the callback in
     * connectCallback and opens a helper activity that runs the sign-in intent under request code
     * 24535.
     */
    private void connect(final StatusCallback callback) {
        LoggerImpl.INSTANCE.i(TAG, "connect()");
        // Created here but started only from allow(). When the retry limit is hit or disallow
        // fires, it never runs.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The client is built only when absent. The failure listener below captures the
                // callback of the call that built the client, so failure paths report to that
                // callback even when a later connect() reuses the client, while onConnected reads
                // connectCallback.
                if (null == googleApiClient) {
                    Context ctx = Configuration.INSTANCE.getContext();
                    GoogleSignInOptions gso = new GoogleSignInOptions.a(GoogleSignInOptions.p)
                            .b()
                            .a();
                    f.a builder = new f.a(ctx)
                            .a(a.e, gso)
                            .a(new f.b() {
                                @Override
                                public void onConnected(Bundle bundle) {
                                    LoggerImpl.INSTANCE.i(TAG, "onConnected( " + bundle + " )");
                                    // A completed connection resets RETRY_PGS to 0 and persists
                                    // it, so only cancellations since the last connection or
                                    // disconnect() count against the limit.
                                    Property.Companion.getINSTANCE().setValue(SocialKeys.INSTANCE.getRETRY_PGS(), "0", Property.PropertySaveOption.SaveEmptyString);
                                    Property.Companion.getINSTANCE().writeProperties();
                                    // Take-and-clear keeps onSuccess to one call per stored
                                    // callback; a second onConnected with nothing stored does
                                    // nothing.
                                    StatusCallback current = connectCallback;
                                    connectCallback = null;
                                    if (current != null) {
                                        current.onSuccess();
                                    }
                                }

                                @Override
                                public void onConnectionSuspended(int i) {
                                    LoggerImpl.INSTANCE.i(TAG, "onConnectionSuspended( " + i + " )");
                                    // Makes the same googleApiClient.a(2) call used after a
                                    // sign-in result, on the existing client rather than a new
                                    // one.
                                    googleApiClient.a(2);
                                }
                            })
                            .a(new f.c() {
                                // Per-listener flag that is true while a resolution helper for
                                // paramConnectionResult is open. A failure report arriving in that
                                // window is only logged, so two resolution helpers are never
                                // stacked.
                                private boolean isIntentInProgress = false;

                                @Override
                                public void onConnectionFailed(b paramConnectionResult) {
                                    LoggerImpl.INSTANCE.i(TAG, "onConnectionFailed : " + paramConnectionResult.toString());
                                    if (isIntentInProgress) {
                                        LoggerImpl.INSTANCE.i(TAG, "onConnectionFailed : IntentInProgrssing");

                                    } else {
                                        // When paramConnectionResult.Y() is true, the failure goes
                                        // to a helper under request code 19000. Otherwise V()
                                        // gives an error code that chooses between the 19001
                                        // dialog and an immediate NOT_SUPPORTED error.
                                        if (!isIntentInProgress && paramConnectionResult.Y()) {
                                            HiveUiActivity.Companion.launchForResult(HiveActivity.INSTANCE.getRecentActivity(), null, 19000, new OnActivityLifecycle() {
                                                                @Override
                                                                public void onCreate(Activity activity, Bundle savedInstanceState) {
                                                                    super.onCreate(activity, savedInstanceState);
                                                                    try {
                                                                        // The flag is set before the a(activity, 19000)
                                                                        // call, so a failure report that arrives while the
                                                                        // helper is up is ignored. If the call throws, the
                                                                        // flag is cleared and the client is retried with
                                                                        // a(2); no error is reported.
                                                                        isIntentInProgress = true;
                                                                        paramConnectionResult.a(activity, 19000);
                                                                    } catch (Exception e) {
                                                                        isIntentInProgress = false;
                                                                        googleApiClient.a(2);
                                                                    }
                                                                }

                                                                @Override
                                                                public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
                                                                    // Results for other request codes go to the default
                                                                    // lifecycle handling and leave the flag untouched.
                                                                    if (requestCode != 19000) {
                                                                        super.onActivityResult(activity, requestCode, resultCode, data);
                                                                        return;
                                                                    }
                                                                    isIntentInProgress = false;
                                                                    // On RESULT_OK, a(2) is called only when g() is
                                                                    // false. onSuccess is never sent from here; it can
                                                                    // come only from the onConnected handler.
                                                                    if (resultCode == Activity.RESULT_OK) {
                                                                        try {
                                                                            if (googleApiClient == null) {
                                                                                throw new NullPointerException("googleApiClient is null");
                                                                            }
                                                                            if (!googleApiClient.g()) {
                                                                                googleApiClient.a(2);
                                                                            }
                                                                        } catch (Exception e) {
                                                                            e.printStackTrace();
                                                                            callback.onError(new ResultAPI(ResultAPI.Companion.getUNKNOWN(), ResultAPI.Code.SocialGoogleResponseFailConnect, e.getMessage()));
                                                                        }
                                                                    } else if (resultCode == Activity.RESULT_CANCELED) {
                                                                        // Each cancelled resolution bumps RETRY_PGS, and the
                                                                        // cap stops it at 256: a stored 255 becomes 256, and
                                                                        // 256 stays 256. A non-numeric stored value makes
                                                                        // parseInt throw here.
                                                                        int trying = Integer.parseInt(Property.Companion.getINSTANCE().getValue(SocialKeys.INSTANCE.getRETRY_PGS(), "0"));
                                                                        trying = trying <= 255 ? trying + 1 : trying;
                                                                        Property.Companion.getINSTANCE().setValue(SocialKeys.INSTANCE.getRETRY_PGS(), String.valueOf(trying), Property.PropertySaveOption.SaveEmptyString);
                                                                        Property.Companion.getINSTANCE().writeProperties();
                                                                        callback.onCancel();
                                                                    } else {
                                                                        // Any other result code becomes an error whose
                                                                        // message carries the raw code.
                                                                        callback.onError(new ResultAPI(ResultAPI.Companion.getUNKNOWN(), ResultAPI.Code.SocialGoogleResponseFailConnect, "resultCode : " + String.valueOf(resultCode)));
                                                                    }
                                                                    // Every path for request code 19000 finishes the
                                                                    // helper. The flag is already false by then, so
                                                                    // onDestroy adds no onCancel.
                                                                    activity.finish();
                                                                }

                                                                @Override
                                                                public void onDestroy(Activity activity) {
                                                                    // The flag is still true only if the helper is
                                                                    // destroyed before a 19000 result arrives, and that
                                                                    // case is reported as a cancel.
                                                                    if (isIntentInProgress) {
                                                                        callback.onCancel();
                                                                    }
                                                                    super.onDestroy(activity);
                                                                }
                                                            }
                                            );
                                        } else {
                                            // Only the three codes listed below get a recovery
                                            // dialog; any other code ends at once in a
                                            // NOT_SUPPORTED error.
                                            final int errorCode = paramConnectionResult.V();
                                            // SERVICE_MISSING(1), SERVICE_VERSION_UPDATE_REQUIRED(2), SERVICE_DISABLED(3)
                                            if (errorCode == 1
                                                    || errorCode == 2
                                                    || errorCode == 3) {
                                                HiveUiActivity.Companion.launchForResult(HiveActivity.INSTANCE.getRecentActivity(), null, 19001, new OnActivityLifecycle() {
                                                                    // Starts true, so destroying the helper before the
                                                                    // dialog is cancelled or returns a result counts as
                                                                    // a cancel in onDestroy.
                                                                    private boolean isInProgress = true;

                                                                    @Override
                                                                    public void onCreate(final Activity activity, Bundle savedInstanceState) {
                                                                        super.onCreate(activity, savedInstanceState);
                                                                        // The dialog's cancel listener reports a
                                                                        // NOT_SUPPORTED error and closes the helper. It
                                                                        // clears the flag first, so onDestroy does not add
                                                                        // an onCancel.
                                                                        i.a(errorCode, activity, 19001, new DialogInterface.OnCancelListener() {
                                                                            @Override
                                                                            public void onCancel(DialogInterface dialog) {
                                                                                isInProgress = false;
                                                                                callback.onError(new ResultAPI(ResultAPI.Companion.getNOT_SUPPORTED(), ResultAPI.Code.SocialGoogleCancelConnect, paramConnectionResult.toString()));
                                                                                activity.finish();
                                                                            }
                                                                        }).show();
                                                                    }

                                                                    @Override
                                                                    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
                                                                        LoggerImpl.INSTANCE.i(TAG, "GooglePlayService - errorDialog recover result :" + resultCode + "Intent data" + data);
                                                                        if (requestCode != 19001) {
                                                                            super.onActivityResult(activity, requestCode, resultCode, data);
                                                                            return;
                                                                        }
                                                                        isInProgress = false;
                                                                        // As with 19000, RESULT_OK calls a(2) only when g()
                                                                        // is false. Any other result, including a cancel,
                                                                        // ends in a NOT_SUPPORTED error with
                                                                        // paramConnectionResult's text and, unlike 19000,
                                                                        // leaves RETRY_PGS unchanged.
                                                                        if (resultCode == Activity.RESULT_OK) {
                                                                            try {
                                                                                if (googleApiClient == null) {
                                                                                    throw new NullPointerException("googleApiClient is null");
                                                                                }
                                                                                if (!googleApiClient.g()) {
                                                                                    googleApiClient.a(2);
                                                                                }
                                                                            } catch (Exception e) {
                                                                                e.printStackTrace();
                                                                                callback.onError(new ResultAPI(ResultAPI.Companion.getUNKNOWN(), ResultAPI.Code.SocialGoogleResponseFailConnect, e.getMessage()));
                                                                            }
                                                                        } else {
                                                                            callback.onError(new ResultAPI(ResultAPI.Companion.getNOT_SUPPORTED(), ResultAPI.Code.SocialGoogleResponseFailConnect, paramConnectionResult.toString()));
                                                                        }
                                                                        activity.finish();
                                                                    }

                                                                    @Override
                                                                    public void onDestroy(Activity activity) {
                                                                        if (isInProgress) {
                                                                            callback.onCancel();
                                                                        }
                                                                        super.onDestroy(activity);
                                                                    }
                                                                }
                                                );
                                            } else {
                                                callback.onError(new ResultAPI(ResultAPI.Companion.getNOT_SUPPORTED(), ResultAPI.Code.SocialGoogleResponseFailConnect, paramConnectionResult.toString()));
                                            }

                                        }
                                    }
                                }
                            });
                    // Assigned before the sign-in helper opens, so that helper's onCreate reads
                    // this same client.
                    googleApiClient = builder.a();
                } else {
                    // When a reused client's h() is true, the request is refused on the connect
                    // thread before connectCallback changes or any helper opens.
                    if (googleApiClient.h()) {
                        callback.onError(new ResultAPI(ResultAPI.Companion.getIN_PROGRESS(), ResultAPI.Code.SocialGoogleInProgressConnect, ""));
                        return;
                    }
                }
                // Overwrites any callback left by an earlier connect() that never reached
                // onConnected; that earlier callback then never gets onSuccess.
                connectCallback = callback;
                HiveUiActivity.Companion.launchForResult(HiveActivity.INSTANCE.getRecentActivity(), null, 24535, new OnActivityLifecycle() {
                                    // Stays true until a 24535 result comes back; if the helper is
                                    // destroyed first, the caller gets onCancel.
                                    private boolean isInProgress = true;

                                    @Override
                                    public void onCreate(Activity activity, Bundle savedInstanceState) {
                                        super.onCreate(activity, savedInstanceState);
                                        // Only startActivityForResult sits inside the try. A
                                        // failure there reports an error and finishes the helper.
                                        Intent signInIntent = a.f.a(googleApiClient);
                                        try {
                                            activity.startActivityForResult(signInIntent, 24535);
                                        }
                                        catch (Exception e) {
                                            callback.onError(new ResultAPI(ResultAPI.Companion.getUNKNOWN(), ResultAPI.Code.SocialGoogleResponseFailConnect,
                                                    e.getMessage()));
                                            activity.finish();
                                        }
                                    }

                                    @Override
                                    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
                                        if (requestCode != 24535) {
                                            super.onActivityResult(activity, requestCode, resultCode, data);
                                            return;
                                        }
                                        isInProgress = false;

                                        try {
                                            // googleSignInAccount is assigned before the client
                                            // null check, so it is kept even when that check
                                            // throws. Any exception from reading the result or
                                            // from the check becomes onError with its message.
                                            googleSignInAccount = a.f.a(data).a();

                                            if (null == googleApiClient) {
                                                throw new NullPointerException("googleApiClient is null");
                                            }
                                            googleApiClient.a(2);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            callback.onError(new ResultAPI(ResultAPI.Companion.getUNKNOWN(), ResultAPI.Code.SocialGoogleResponseFailConnect,
                                                    e.getMessage()));
                                        }

                                        // Finishing with the flag already false means onDestroy
                                        // adds no onCancel after this result.
                                        activity.finish();
                                    }

                                    @Override
                                    public void onDestroy(Activity activity) {
                                        if (isInProgress) {
                                            callback.onCancel();
                                        }
                                        super.onDestroy(activity);
                                    }
                                }
                );
            }
        }, "connect");

        // allow() runs on the caller's thread inside this call. Example: with maxRetry 3 and a
        // stored RETRY_PGS of 3, the caller gets "Over retry 3time" and disconnect() resets the
        // counter to 0, so the following connect() is attempted again.
        updateServerFlag(new ServerAllowCallback() {
            @Override
            public void allow(int maxRetry) {
                int trying = Integer.parseInt(Property.Companion.getINSTANCE().getValue(SocialKeys.INSTANCE.getRETRY_PGS(), "0"));
                if (trying >= maxRetry) {
                    String desc = "Over retry " + String.valueOf(maxRetry) + "time";
                    callback.onError(new ResultAPI(ResultAPI.Companion.getNOT_SUPPORTED(), ResultAPI.Code.SocialGoogleResponseFailConnect, desc));
                    // Also nulls googleApiClient and persists RETRY_PGS as 0.
                    disconnect();
                }
                else {
                    LoggerImpl.INSTANCE.i(TAG, "PGS Login Try " + trying + " / " + maxRetry);
                    thread.start();
                }
            }

            @Override
            public void disallow(ResultAPI result) {
                // The refusal goes straight to the caller and the thread is never started.
                callback.onError(result);
            }
        });
    }

    // 구글 로그인 계정에서 사용자 정보를 가져온다.
    private JSONObject getUserDataFromGoogleSignInApi() {
        // Fills in the account fields, or an error object with code 2003 when no account is
        // stored. A JSON failure partway is printed and the partly filled object is still
        // returned.
        JSONObject jsonObject = new JSONObject();
        GoogleSignInAccount currentPerson = googleSignInAccount;
        try {
            if (currentPerson != null) {

                jsonObject.put("uid", currentPerson.Z());
                jsonObject.put("email", googleSignInAccount.V());
                jsonObject.put("screen_name", currentPerson.getDisplayName());
                jsonObject.put("picture", currentPerson.b0());
            } else {
                jsonObject.put("service", SERVICE_NAME);
                jsonObject.put("type", "social/request_user_profile");
                jsonObject.put("error_code", 2003);
                jsonObject.put("error_msg", "Can not get current Person.");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        return jsonObject;
    }

    /**
     * 친구 정보 가져오기
     *
     * @param listener
     * @return ResultAPI Code
     */
    public int getFriends(final SocialProfileGoogleListener listener) {
        // When Auth is not initialized this returns -9 and reports NEED_INITIALIZE only if a
        // listener is given. All other paths return 0, including those whose result arrives later
        // through connect().
        boolean checkInit = AuthImpl.INSTANCE.isInitialize();

        if (!checkInit) {
            if (listener != null) {
                listener.onProfile(new ResultAPI(ResultAPI.Companion.getNEED_INITIALIZE(), ResultAPI.Code.SocialGoogleNotInitialized, ""), null);
            }
            return -9;
        }

        if (!isConnected()) {
            // When Play Services is unavailable the listener is told and connect() is not run. A
            // null listener throws here, unlike in the initialize check above.
            boolean googleServiceAvailable = Android.INSTANCE.isGooglePlayServicesAvailable(HiveActivity.INSTANCE.getRecentActivity(), false);
            if (!googleServiceAvailable) {
                listener.onProfile(new ResultAPI(ResultAPI.Companion.getCANCELED(), ResultAPI.Code.SocialGoogleCancelGetFriends, "GooglePlayServices is not available"), null);
                return 0;
            }
            // On cancel or error the shared client is dropped, so the next attempt rebuilds it
            // with listeners bound to the new callback.
            connect(new StatusCallback() {
                @Override
                public void onSuccess() {
                    getMyProfile(listener);
                }

                @Override
                public void onCancel() {
                    listener.onProfile(new ResultAPI(ResultAPI.Companion.getCANCELED(), ResultAPI.Code.SocialGoogleCancelGetFriends, ""), null);
                    googleApiClient = null;
                }

                @Override
                public void onError(ResultAPI error) {
                    listener.onProfile(error, null);
                    googleApiClient = null;
                }
            });
        } else {
            ArrayList<SocialGoogle.ProfileGoogle> profile_items = new ArrayList<SocialGoogle.ProfileGoogle>();

            ResultAPI _result = new ResultAPI();
            listener.onProfile(_result, profile_items);
        }

        return 0;
    }


    /**
     * 내 정보 가져오기
     *
     * @param listener
     * @return ResultAPI Code
     */
    public int getMyProfile(final SocialProfileGoogleListener listener) {
        // Same initialization check and -9 return as getFriends.
        boolean checkInit = AuthImpl.INSTANCE.isInitialize();

        if (!checkInit) {
            if (listener != null) {
                listener.onProfile(new ResultAPI(ResultAPI.Companion.getNEED_INITIALIZE(), ResultAPI.Code.SocialGoogleNotInitialized, ""), null);
            }
            return -9;
        }

        if (!isConnected()) {
            boolean googleServiceAvailable = Android.INSTANCE.isGooglePlayServicesAvailable(HiveActivity.INSTANCE.getRecentActivity(), false);
            if (!googleServiceAvailable) {
                listener.onProfile(new ResultAPI(ResultAPI.Companion.getCANCELED(), ResultAPI.Code.SocialGoogleCancelGetProfile, "GooglePlayServices is not available"), null);
                return 0;
            }
            // onSuccess calls getMyProfile again. If the client now reports connected, that call
            // takes the else branch and reads googleSignInAccount; if it still does not, it calls
            // connect() again.
            connect(new StatusCallback() {
                @Override
                public void onSuccess() {
                    getMyProfile(listener);
                }

                @Override
                public void onCancel() {
                    listener.onProfile(new ResultAPI(ResultAPI.Companion.getCANCELED(), ResultAPI.Code.SocialGoogleCancelGetProfile, ""), null);
                    googleApiClient = null;
                }

                @Override
                public void onError(ResultAPI error) {
                    listener.onProfile(error, null);
                    googleApiClient = null;
                }
            });

        } else {
            ArrayList<SocialGoogle.ProfileGoogle> profile_items = new ArrayList<SocialGoogle.ProfileGoogle>();
            SocialGoogle.ProfileGoogle profile_item = new SocialGoogle.ProfileGoogle();

            GoogleSignInAccount currentPerson = googleSignInAccount;

            if (currentPerson != null) {
                profile_item.userId = currentPerson.Z();
                profile_item.email = googleSignInAccount.V();
                profile_item.displayName = currentPerson.getDisplayName();
                // b0() is read twice, and a null value becomes an empty URL string rather than a
                // null field.
                if (currentPerson.b0() != null) {
                    profile_item.profileImageUrl = currentPerson.b0().toString();
                } else {
                    profile_item.profileImageUrl = "";
                }
                // The success list holds exactly one entry, the signed-in user.
                profile_items.add(profile_item);

                ResultAPI _result = new ResultAPI();
                listener.onProfile(_result, profile_items);
            } else {
                // A connected client with no stored account is treated as a cancelled sign-in:
                // disconnect() resets the client and counter, and then the listener gets CANCELED.
                disconnect();
                listener.onProfile(new ResultAPI(ResultAPI.Companion.getCANCELED(), ResultAPI.Code.SocialGoogleResponseFailGetProfile, "User Canceled"), null);
            }
        }

        return 0;
    }

    /**
     * PlayerId return
     *
     * @return playerId
     */
    public String getPlayerId() {
        return null;
    }

    /**
     * playerName return
     *
     * @return playerName
     */
    public String getPlayerName() {
        return null;
    }

    /**
     * google is_authorized interface.
     *
     * @return ResultAPI Code
     */
    public int isAuthorized(final SocialGoogle.SocialRequestListener listener) {
        // Always reports SUCCESS with error_code 0. Whether the user is connected travels only in
        // is_authorized as 1 or 0, taken from isConnected(). A null listener throws at the final
        // call.
        JSONObject jsonObject = new JSONObject();
        try {
            if (!isConnected()) {
                jsonObject.put("is_authorized", 0);
            } else {
                jsonObject.put("is_authorized", 1);
            }
            jsonObject.put("service", SERVICE_NAME);
            jsonObject.put("type", "social/is_authorized");
            jsonObject.put("error_code", 0);

        } catch (Exception e) {
            e.printStackTrace();
        }
        listener.onComplete(new ResultAPI(ResultAPI.Companion.getSUCCESS(), ResultAPI.Code.Success, ""), jsonObject.toString());
        return 0;
    }

    /**
     * Returns false whenever no client exists; otherwise returns googleApiClient.g() and does not
     * look at googleSignInAccount.
     */
    public boolean isConnected() {
        if (null == googleApiClient) {
            return false;
        } else {
            return googleApiClient.g();
        }
    }

    public int requestSocialConnect(final SocialGoogle.SocialRequestListener listener) {
        // Same initialization, Play Services and connect pattern as getMyProfile, but each failure
        // goes to onComplete with a null data string.
        boolean checkInit = AuthImpl.INSTANCE.isInitialize();

        if (!checkInit) {
            if (listener != null) {
                listener.onComplete(new ResultAPI(ResultAPI.Companion.getNEED_INITIALIZE(), ResultAPI.Code.SocialGoogleNotInitialized, ""), null);
            }
            return -9;
        }

        if (!isConnected()) {
            boolean googleServiceAvailable = Android.INSTANCE.isGooglePlayServicesAvailable(HiveActivity.INSTANCE.getRecentActivity(), false);
            if (!googleServiceAvailable) {
                listener.onComplete(new ResultAPI(ResultAPI.Companion.getCANCELED(), ResultAPI.Code.SocialGoogleCancelGetProfile, "GooglePlayServices is not available"), null);
                return 0;
            }
            connect(new StatusCallback() {
                @Override
                public void onSuccess() {
                    // Re-enters after connecting, so the else branch sends the request when the
                    // client now reports connected.
                    requestSocialConnect(listener);
                }

                @Override
                public void onCancel() {
                    listener.onComplete(new ResultAPI(ResultAPI.Companion.getCANCELED(), ResultAPI.Code.SocialGoogleCancelGetProfile, ""), null);
                    googleApiClient = null;
                }

                @Override
                public void onError(ResultAPI error) {
                    listener.onComplete(error, null);
                    googleApiClient = null;
                }
            });

        } else {
            JSONObject jsonObject = new JSONObject();

            try {
                // The request body is {"service_type":"googleplus","user_data":{...}}, where
                // user_data is the account object or the 2003 error object from
                // getUserDataFromGoogleSignInApi.
                jsonObject.put("service_type", SERVICE_NAME);
                JSONObject userObject = new JSONObject();

                userObject = getUserDataFromGoogleSignInApi();

                jsonObject.put("user_data", userObject);

                // The request is asynchronous and this method returns 0 at once. The response JSON
                // reaches the listener as a string, or as null when no data came back.
                SocialHiveImpl.INSTANCE.asyncRequest("social/connect", jsonObject, new SocialHive.AsyncRequestListener() {
                    @Override
                    public void onComplete(ResultAPI result, JSONObject data) {
                        if( data != null ) {
                            listener.onComplete(result, data.toString());
                        }
                        else {
                            listener.onComplete(result, null);
                        }
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
                // If building the request JSON throws, this returns -9 without calling the
                // listener.
                return -9;
            }
        }

        return 0;
    }

    public void disconnect() {
        // The client is torn down only when it reports connected. Exceptions from the sign-out
        // step are printed, and d() still runs.
        if (isConnected()) {
            try {

                // googleSignInAccount is cleared only when a(a.e) returns true, so the account can
                // outlive a disconnect.
                if (googleApiClient.a(a.e)) {
                    a.f.c(googleApiClient);
                    googleSignInAccount = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            googleApiClient.d();
        }
        // Runs on every call, connected or not, so disconnect() also resets the client and the
        // RETRY_PGS counter.
        googleApiClient = null;
        Property.Companion.getINSTANCE().setValue(SocialKeys.INSTANCE.getRETRY_PGS(), String.valueOf(0), Property.PropertySaveOption.SaveEmptyString);
        Property.Companion.getINSTANCE().writeProperties();
    }

    /**
     * Result of the check connect() runs before starting its thread: allow carries the maximum
     * number of attempts, and disallow carries the error to hand to the caller.
     */
    interface ServerAllowCallback {
        void allow(int maxTry);
        void disallow(ResultAPI result);
    }

    // deviceUsePgs 응답에 따라 PGS 사용 여부와 최대 재시도 횟수를 저장하고 결과를 전달한다.
    private static Unit onDeviceUsePgs(ServerAllowCallback callback, ResultAPI result, DeviceUsePgs response,
            Boolean enabled, Integer maxRetry) {
        LoggerImpl.INSTANCE.i(TAG, "onHttpRequest deviceUsePgs");
        // The fallback limit is the last stored MAX_RETRY_PGS, or 1 when none is stored. It is
        // used only when the server request failed.
        int localMaxRetry = Integer.parseInt(Property.Companion.getINSTANCE().getValue(SocialKeys.INSTANCE.getMAX_RETRY_PGS(), "1"));
        Boolean.valueOf(Property.Companion.getINSTANCE().getValue(SocialKeys.INSTANCE.getENABLE_PGS())).booleanValue();

        // A successful response stores the enabled flag and max retry before the caller is told.
        // Example: enabled true with maxRetry 5 stores both and calls allow(5), and a later failed
        // request with enabled true also gets allow(5), read back from storage.
        if (result.isSuccess()) {
            Property.Companion.getINSTANCE().setValue(SocialKeys.INSTANCE.getENABLE_PGS(), String.valueOf(enabled), Property.PropertySaveOption.SaveEmptyString);
            Property.Companion.getINSTANCE().setValue(SocialKeys.INSTANCE.getMAX_RETRY_PGS(), String.valueOf(maxRetry), Property.PropertySaveOption.SaveEmptyString);
            Property.Companion.getINSTANCE().writeProperties();

            String desc = !enabled ? "UsePGS Off(from Server)" : null;
            if (enabled) {
                callback.allow(maxRetry);
            }
            else {
                callback.disallow(new ResultAPI(ResultAPI.Companion.getNOT_SUPPORTED(), ResultAPI.Code.SocialGoogleResponseFailUpdateServerFlag, desc));
            }
        }
        else if (enabled) {
            // On a failed request, enabled still decides between allow and disallow, but the limit
            // comes from storage.
            callback.allow(localMaxRetry);
        }
        else {
            callback.disallow(new ResultAPI(ResultAPI.Companion.getNOT_SUPPORTED(), ResultAPI.Code.SocialGoogleNetworkErrorUpdateServerFlag, "UsePGS Off(from Local)"));
        }
        return Unit.INSTANCE;
    }

    /**
     * Answers synchronously, so connect() has started or skipped its thread before it returns.
     */
    private void updateServerFlag(final ServerAllowCallback callback) {
        // 서버 플래그를 조회하지 않고 최대 3회까지 허용한다.
        callback.allow(3);
    }

}
