/*
 * Bridges the module's SNS calls to two back ends: a Peppermint instance for hub requests,
 * social-service requests and dialogs, and the AuthImpl and SocialHiveImpl singletons for login,
 * logout, profiles, friends and messages. Each overridden *Internal method checks its argument
 * map, starts an asynchronous request and at once returns a C2SModuleError, where an empty error
 * means the request was started; the real result later reaches the caller's handler through
 * C2SModule.C2SModuleCompletionHandlerList.Run. Peppermint responses are sorted by their "type"
 * field in FnHubCallbackWithJSON, FnHubFacebookCallback or FnHubGoogleplusCallback, which rename
 * hub JSON fields into the module's keys. The progressLogin and progressShow flags keep a second
 * login or dialog from starting while one is running. migrateAccountInfo copies account data from
 * older preference files into Property and the HiveLifecycle account, guarded by the
 * "account.migration" property.
 */
package com.daldavel.module.internal.sns.hub;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.daldavel.module.C2SModule;
import com.daldavel.module.C2SModuleApi;
import com.daldavel.module.C2SModuleAppInfo;
import com.daldavel.module.C2SModuleArgument;
import com.daldavel.module.C2SModuleCompletionHandler;
import com.daldavel.module.C2SModuleError;
import com.daldavel.module.C2SModuleNetwork;
import com.daldavel.module.C2SModuleSns;
import com.daldavel.module.C2SModuleSocial;
import com.daldavel.module.activeuser.ActiveUser;
import com.daldavel.peppermint.Peppermint;
import com.daldavel.peppermint.PeppermintCallback;
import com.prilerex.hivecore.Configuration;
import com.galvivo.Auth;
import com.galvivo.HiveActivity;
import com.galvivo.ResultAPI;
import com.galvivo.SocialHive;
import com.galvivo.analytics.logger.LoggerImpl;
import com.galvivo.auth.AuthImpl;
import com.galvivo.auth.AuthKeys;
import com.galvivo.base.Property;
import com.galvivo.configuration.ConfigurationImpl;
import com.galvivo.social.SocialHiveImpl;
import com.galvivo.standalone.HiveLifecycle;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SNS back end whose public entry points come from C2SModuleSns; results for most requests are
 * delivered asynchronously from Peppermint or SocialHiveImpl callbacks, so the return value of an
 * *Internal method only reports whether the request could be started.
 */
public class C2SModuleSnsHub extends C2SModuleSns {

    /**
     * Tag for the LoggerImpl info lines in this class; LogE writes under TAG instead.
     */
    private static final String LOG_TAG = "C2SModule";

    /**
     * Created in the constructor from the most recent activity; all hub requests, social-service
     * requests and dialogs in this class go through it, and its callbacks feed the Fn* dispatchers
     * below.
     */
    private Peppermint libPeppermint = null;

    /**
     * Name of the named SharedPreferences file that migrateAccountInfo reads as the second source
     * after the activity's own preferences.
     */
    private static final String SDKV1_SHARED_PREFERENCES = "sdkv1SharedPreferences";

    /**
     * The activity-private preferences; set only in migrateAccountInfo and read by the
     * getSharedPreference* helpers, whose catch blocks turn any failure, including a still-null
     * reference, into the default result.
     */
    private static SharedPreferences snsHubPreferences = null;
    /**
     * The named preferences file opened with SDKV1_SHARED_PREFERENCES; consulted only when the
     * first store has no usable value for a key.
     */
    private static SharedPreferences snsHubSharedPreferences = null;

    /**
     * Opaque keys under which older releases stored tokens, vids and the uid; migrateAccountInfo
     * must use exactly these strings to find that data, so they cannot be renamed.
     */
    private static final String LAST_AUTH_SESSION_TOKEN = "awdaskjfllasjfafs";
    private static final String LAST_GUEST_SESSION_TOKEN = "adjsdaflkefjlsdf";
    private static final String LAST_HUB_SESSION_TOKEN = "awdaskjflsdfjkjvcc";
    private static final String LAST_AUTH_VID = "awdaskfjdsalkkl";
    private static final String LAST_GUEST_VID = "adjlkefjlsdf";
    private static final String LAST_HUB_UID = "awdaskjjksasfsiojlf";

    /**
     * Carries the original post argument map and the caller's handler through the
     * "upload/image_with_json" request, so the response branch can swap the image for its uploaded
     * URL and continue posting with PostInternalNext.
     */
    private class C2SModuleSnsImageUploadParameter {
        public Object arg = null;
        public Object completionHandler = null;
    }

    /**
     * Set by LoginInternal before any asynchronous work; while true, another LoginInternal call
     * returns OperationPending. Login listener branches and the "guest/create" and "guest/auth"
     * hub branches reset it when a result arrives.
     */
    private boolean progressLogin = false;
    /**
     * Set by ShowInternal just before opening a dialog and cleared by FnHubDialogCallback or by
     * ShowInternal itself when the dialog call returns a negative code; while true, ShowInternal
     * returns OperationPending.
     */
    private boolean progressShow = false;

    /**
     * Reset to an empty error at the start of every LoginInternal call and returned at its end;
     * selectLoginOnAuthLoginResult stores its failure errors here, so the return value only
     * reflects them when that listener ran before LoginInternal finished.
     */
    private C2SModuleError c2sModuleErrorForLoginInternal = new C2SModuleError();

    /**
     * Renames a hub user record into the module's keys: "id" becomes "nickName", "name" becomes
     * "alias", "picture" becomes "profileImageURL", while "uid", "country" and "comment" are
     * copied even when null. The optional keys are added only when present, so
     * {"uid":"7","id":"abc","email":"e"} yields uid "7", nickName "abc" and "e-mail" "e" with no
     * birthDay, facebookId or gender keys. Callers store the result in a HashMap, which works
     * because C2SModuleArgument is a HashMap type.
     */
    private C2SModuleArgument ConvertUserInfoToDictionary(C2SModuleArgument userInfo) {
        C2SModuleArgument info = new C2SModuleArgument();
        info.put("uid", userInfo.getObject("uid"));
        info.put("nickName", userInfo.getObject("id"));
        info.put("alias", userInfo.getObject("name"));
        info.put("profileImageURL", userInfo.getObject("picture"));
        info.put("country", userInfo.getObject("country"));
        info.put("comment", userInfo.getObject("comment"));

        // birthday, fbid, email and gender are added only when non-null so the caller can tell an
        // absent field from one set to null.
        String birthday = userInfo.getString("birthday");
        if (birthday != null) {
            info.put("birthDay", birthday);
        }

        String fbid = userInfo.getString("fbid");
        if (fbid != null) {
            info.put("facebookId", fbid);
        }

        String email = userInfo.getString("email");
        if (email != null) {
            info.put("e-mail", email);
        }

        String gender = userInfo.getString("gender");
        if (gender != null) {
            info.put("gender", gender);
        }

        return info;
    }

    /**
     * Builds the same user map from a SocialHive.ProfileHive, adding "vid" from the profile; there
     * is no birthDay or facebookId here, and "e-mail" and "gender" appear only when the profile
     * has them.
     */
    private C2SModuleArgument ConvertUserInfoToDictionary(SocialHive.ProfileHive profile) {
        C2SModuleArgument info = new C2SModuleArgument();
        info.put("vid", profile.getVid());
        info.put("uid", profile.getUid());
        info.put("nickName", profile.getIdentifier());
        info.put("alias", profile.getUserName());
        info.put("profileImageURL", profile.getProfileImageUrl());
        info.put("country", profile.getCountry());
        info.put("comment", profile.getComment());

        String email = profile.getEmail();
        if (email != null) {
            info.put("e-mail", email);
        }

        String gender = profile.getGender();
        if (gender != null) {
            info.put("gender", gender);
        }

        return info;
    }

    /**
     * Central dispatcher for Peppermint asyncRequest responses, chosen by the response's "type".
     * The param object depends on that type: a completion handler for most types, a
     * C2SModuleSnsImageUploadParameter for "upload/image_with_json", and a
     * C2SModuleSnsInitCompletionHandler for "device/registered", so a request must pass the
     * matching kind of object. Types with no branch, and the branches that only log, return
     * without running any handler.
     */
    private void FnHubCallbackWithJSON(JSONObject json, Object param) {
        // LogE writes the raw response only when isShowLog is on.
        LogE(json.toString());

        C2SModuleArgument retValue = null;
        C2SModuleError error = null;
        try {
            retValue = new C2SModuleArgument(json);
        } catch (JSONException e) {
            e.printStackTrace();
            error = new C2SModuleError("JSONException", C2SModuleError.Code.InvalidJsonFormat);
        }

        String type = retValue.getString("type");

        // Any nonzero error_code replaces a JSON parse error with FailOperation, e.g. error_code
        // 12 gives the message "hub error(12)"; each branch below then decides whether to send
        // data, the error or both.
        int error_code = retValue.getInteger("error_code");
        if (error_code != 0) {
            error = new C2SModuleError("hub error(" + error_code + ")", C2SModuleError.Code.FailOperation);
        }

        if ("guest/create".equals(type)) {
            // First step of the hub guest login: a successful "guest/create" is followed at once
            // by "guest/auth" with the returned guest_uid, and progressLogin stays set until that
            // second answer arrives.
            C2SModuleCompletionHandler comp = (C2SModuleCompletionHandler) param;
            if (error != null) {
                progressLogin = false;

                C2SModuleArgument ret = new C2SModuleArgument();
                ret.put("type", "guest");

                C2SModule.C2SModuleCompletionHandlerList.Run(comp, ret, error);
            } else {
                String guest_uid = retValue.getString("guest_uid");

                JSONObject arg = new JSONObject();
                try {
                    arg.put("guest_uid", guest_uid);
                } catch (JSONException e) {
                    e.printStackTrace();

                    progressLogin = false;

                    C2SModuleArgument ret = new C2SModuleArgument();
                    ret.put("type", "guest");

                    error = new C2SModuleError("JSONException", C2SModuleError.Code.FailConvertToJsonFormat);
                    C2SModule.C2SModuleCompletionHandlerList.Run(comp, ret, error);
                    return;
                }
                // The callback re-enters this dispatcher with type "guest/auth" and the same
                // handler; a negative return means the request was not queued, so the flag is
                // cleared and the handler gets FailOperation here instead.
                int errCode = libPeppermint.asyncRequest("guest/auth", arg, new PeppermintCallback() {
                    public void run(JSONObject data) {
                        FnHubCallbackWithJSON(data, param);
                    }
                });
                if (errCode < 0) {
                    progressLogin = false;

                    C2SModuleArgument ret = new C2SModuleArgument();
                    ret.put("type", "guest");

                    error = new C2SModuleError("fail guest auth", C2SModuleError.Code.FailOperation);
                    C2SModule.C2SModuleCompletionHandlerList.Run(comp, ret, error);
                }
            }
        } else if ("guest/auth".equals(type)) {
            // Second step of the guest login; progressLogin is cleared first so a new login may
            // start even when this one failed.
            C2SModuleCompletionHandler comp = (C2SModuleCompletionHandler) param;

            progressLogin = false;

            C2SModuleArgument ret;
            if (error != null) {
                ret = new C2SModuleArgument();
                ret.put("type", "guest");
            } else {
                // A false "is_auth" adds an Unknown error, but the result map is still filled, so
                // the handler receives both the type/vid data and the error.
                boolean is_auth = retValue.getBoolean("is_auth");
                if (!is_auth) {
                    error = new C2SModuleError("is auth:false", C2SModuleError.Code.Unknown);
                }

                ret = new C2SModuleArgument();
                ret.put("type", "guest");

                // The vid is read from a newly constructed Auth.Account rather than from the hub
                // response.
                Auth.Account currentGuest = new Auth.Account();
                String currentGuestVid = currentGuest.getVid();
                ret.put("vid", currentGuestVid);
            }

            C2SModule.C2SModuleCompletionHandlerList.Run(comp, ret, error);

        } else if ("auth".equals(type)) {

            // The "auth" type is only logged; the handler is not run for it.
            LoggerImpl.INSTANCE.i(LOG_TAG, "not support (auth)");

        } else if ("user/me/notifications".equals(type)) {
            // Stores the three counters in fields and then asks SocialHiveImpl for the user's own
            // profile, attaching the counters to that first profile; a null profile list runs the
            // handler with no data and no error, and a failed call reports "hub error( code)" as
            // FailOperation.
            final C2SModuleCompletionHandler comp = (C2SModuleCompletionHandler) param;
            if (error != null) {
                C2SModule.C2SModuleCompletionHandlerList.Run(comp, null, error);
            } else {
                // The counters are kept in fields because a later "user/me" response also attaches
                // them to its single user.
                newMessageCount = retValue.getInteger("new_messages");
                newFriendCount = retValue.getInteger("new_friend_count");
                newRequestCount = retValue.getInteger("new_friend_request");

                SocialHiveImpl.INSTANCE.getMyProfileEx(new SocialHive.ProfileListener() {
                    @Override
                    public void onProfile(ResultAPI resultAPI, ArrayList<SocialHive.ProfileHive> profileHives) {

                        if (resultAPI.getErrorCode() == ResultAPI.Companion.getSUCCESS()) {
                            if (profileHives != null && profileHives.get(0) != null) {
                                C2SModuleArgument ret = new C2SModuleArgument();
                                HashMap userInfo = ConvertUserInfoToDictionary(profileHives.get(0));
                                userInfo.put("newMessageCount", newMessageCount);
                                userInfo.put("newFriendCount", newFriendCount);
                                userInfo.put("newRequestCount", newRequestCount);

                                Object[] list = new Object[1];
                                list[0] = userInfo;
                                ret.put("list", list);

                                C2SModule.C2SModuleCompletionHandlerList.Run(comp, ret, null);
                            } else {
                                C2SModule.C2SModuleCompletionHandlerList.Run(comp, null, null);
                            }
                        } else {
                            C2SModuleError ret = new C2SModuleError("hub error( " + resultAPI.getErrorCode() + ")", C2SModuleError.Code.FailOperation);
                            C2SModule.C2SModuleCompletionHandlerList.Run(comp, null, ret);
                        }
                    }
                });
            }

        } else if ("user/me".equals(type) || "users".equals(type) || "user".equals(type) || (!TextUtils.isEmpty(type) &&  type.startsWith("user/"))) {
            // This branch must stay after "user/me/notifications", since that type also starts
            // with "user/" and would otherwise be handled here.
            final C2SModuleCompletionHandler comp = (C2SModuleCompletionHandler) param;
            if (error != null) {
                C2SModule.C2SModuleCompletionHandlerList.Run(comp, null, error);
            } else {
                // A "user_list" array means several users; without it the response object itself
                // is treated as one user record.
                Object[] user = (Object[]) retValue.getObject("user_list");

                C2SModuleArgument ret = new C2SModuleArgument();

                // Locks vid2uid while reading uid2vid, matching the lock the "friends/facebook"
                // callback holds when it writes both maps.
                synchronized (vid2uid) {
                    if (user != null) {
                        // With three users where only the second uid has no mapped vid, the list
                        // becomes {info0, null, info2}, so positions still line up with
                        // "user_list".
                        Object[] list = new Object[user.length];

                        // users without a known vid leave their slot empty
                        int count = 0;
                        for (Object to : user) {
                            HashMap userInfo = ConvertUserInfoToDictionary((C2SModuleArgument) to);
                            String vid = uid2vid.get(userInfo.get("uid"));
                            if (!TextUtils.isEmpty(vid)) {
                                userInfo.put("vid", vid);
                                list[count] = userInfo;
                            }
                            count++;
                        }

                        ret.put("list", list);
                    } else {
                        // Single-user case: the vid may be null when the uid has no mapping, and
                        // the counters from the last notifications call are added only for
                        // "user/me".
                        Object[] list = new Object[1];
                        HashMap userInfo = ConvertUserInfoToDictionary(retValue);
                        if ("user/me".equals(type)) {
                            userInfo.put("newMessageCount", newMessageCount);
                            userInfo.put("newFriendCount", newFriendCount);
                            userInfo.put("newRequestCount", newRequestCount);
                        }

                        String vid = uid2vid.get(userInfo.get("uid"));
                        userInfo.put("vid", vid);
                        list[0] = userInfo;
                        ret.put("list", list);
                    }
                }

                C2SModule.C2SModuleCompletionHandlerList.Run(comp, ret, error);

            }
        } else if ("friends".equals(type) || "friends/other".equals(type) || "friends/game".equals(type)) {

            // Friends lists are fetched through SocialHiveImpl in FriendsInternal, so these hub
            // types are only logged and no handler is run.
            LoggerImpl.INSTANCE.i(LOG_TAG, "not support (friends, friends/other, friends/game)");

        } else if ("logout".equals(type)) {

            // Only logged; LogoutInternal does the logout through AuthImpl or the social service.
            LoggerImpl.INSTANCE.i(LOG_TAG, "not support (logout)");

        } else if ("guest/acquire_uid".equals(type)) {

            // Only logged; no handler is run.
            LoggerImpl.INSTANCE.i(LOG_TAG, "not support (guest/acquire_uid)");

        } else if ("guest/bind".equals(type)) {

            // Only logged; no handler is run.
            LoggerImpl.INSTANCE.i(LOG_TAG, "not support (guest/bind)");

        } else if ("message/write".equals(type)) {

            // Splits the comma-separated "uid" string and looks up a vid for each part; uids
            // without a mapping get no vid, so "11,12,13" with a mapping only for 12 returns uid
            // {11,12,13} and vid {v12}.
            final C2SModuleCompletionHandler comp = (C2SModuleCompletionHandler) param;
            if (error != null) {
                C2SModule.C2SModuleCompletionHandlerList.Run(comp, null, error);
            } else {
                Object uidObject = retValue.getObject("uid");

                if (uidObject == null) {
                    error = new C2SModuleError("vid or uid is missing", C2SModuleError.Code.FailOperation);
                    C2SModule.C2SModuleCompletionHandlerList.Run(comp, null, error);
                } else {
                    StringTokenizer uidToken = new StringTokenizer((String) uidObject, ",");
                    int uidTokenCnt = uidToken.countTokens();

                    String uid[] = new String[uidTokenCnt];
                    List<String> vidList = new ArrayList<String>();
                    String vid[];

                    int cnt = 0;
                    while (uidToken.hasMoreElements()) {
                        String uidInfo = uidToken.nextToken();
                        uid[cnt++] = uidInfo;

                        String vidInfo = uid2vid.get(uidInfo);
                        if (!TextUtils.isEmpty(vidInfo)) {
                            vidList.add(vidInfo);
                        }
                    }

                    int counter = vidList.size();
                    vid = new String[counter];
                    for (int i = 0; i < counter; i++)
                        vid[i] = vidList.get(i);

                    if (uidObject instanceof Object[]) {
                    }
                    C2SModuleArgument info = new C2SModuleArgument();
                    info.put("uid", uid);
                    info.put("vid", vid);

                    C2SModule.C2SModuleCompletionHandlerList.Run(comp, info, null);
                }
            }
        } else if ("wall/write".equals(type) || "wall/write_by_user".equals(type)) {

            // Wall posts return no data; the handler only gets the error state, null on success.
            final C2SModuleCompletionHandler comp = (C2SModuleCompletionHandler) param;
            C2SModule.C2SModuleCompletionHandlerList.Run(comp, null, error);
        } else if ("upload/image_with_json".equals(type)) {

            // Image upload for a post: the original argument map is rebuilt with "imageURL" set to
            // the returned "img_url" in place of "image", then PostInternalNext sends the post
            // itself with the same handler.
            final C2SModuleSnsImageUploadParameter param2 = (C2SModuleSnsImageUploadParameter) param;
            final C2SModuleCompletionHandler comp = (C2SModuleCompletionHandler) param2.completionHandler;
            if (error != null) {
                C2SModule.C2SModuleCompletionHandlerList.Run(comp, null, error);
            } else {
                String image_url = retValue.getString("img_url");
                C2SModuleArgument arg = new C2SModuleArgument((C2SModuleArgument) param2.arg);
                arg.remove("image");
                arg.put("imageURL", image_url);

                // PostInternalNext puts "imageURL" into the "picture" field of the share request.
                PostInternalNext(arg, comp);
            }
        } else if ("device/registered".equals(type)) {

            // Sets C2SModule.social.isAuthorized from "is_registered"; any error forces it to
            // false before the init handler runs.
            C2SModuleSocial social = C2SModule.social;

            if (error != null) {
                social.isAuthorized = false;// error
            } else {
                boolean is_registered = retValue.getBoolean("is_registered");
                social.isAuthorized = is_registered;
            }

            // The init handler is called directly rather than through
            // C2SModuleCompletionHandlerList.Run.
            C2SModuleSnsInitCompletionHandler comp = (C2SModuleSnsInitCompletionHandler) param;
            comp.onComplete(error);

        } else if ("savedata/upload".equals(type)) {

            // Upload results carry no data; the handler only learns whether the save succeeded.
            final C2SModuleCompletionHandler comp = (C2SModuleCompletionHandler) param;
            C2SModule.C2SModuleCompletionHandlerList.Run(comp, null, error);
        } else if ("savedata/download".equals(type)) {

            // Download result: "retry_required" turns into OperationPending with message "retry"
            // so the caller can call again; otherwise missing "data" or "hash" become "" so a
            // successful handler always finds both keys.
            final C2SModuleCompletionHandler comp = (C2SModuleCompletionHandler) param;
            if (error != null) {
                C2SModule.C2SModuleCompletionHandlerList.Run(comp, null, error);
            } else {
                boolean retryRequired = retValue.getBoolean("retry_required");
                if (retryRequired) {
                    error = new C2SModuleError("retry", C2SModuleError.Code.OperationPending);
                    C2SModule.C2SModuleCompletionHandlerList.Run(comp, null, error);
                } else {
                    String data = retValue.getString("data");
                    String checksum = retValue.getString("hash");

                    if (data == null) {
                        data = "";
                    }
                    if (checksum == null) {
                        checksum = "";
                    }

                    C2SModuleArgument argument = new C2SModuleArgument();
                    argument.putData("data", data);
                    argument.putData("hash", checksum);

                    C2SModule.C2SModuleCompletionHandlerList.Run(comp, argument, null);
                }
            }
        } else if ("message/get_invitations".equals(type)) {

            // A value under "messages" that is not an Object[] throws, is caught and leaves the
            // empty array, so the handler still gets a "messages" key with type "getInvitations".
            final C2SModuleCompletionHandler comp = (C2SModuleCompletionHandler) param;
            if (error != null) {

                C2SModuleArgument ret = new C2SModuleArgument();
                ret.put("type", "getInvitations");
                C2SModule.C2SModuleCompletionHandlerList.Run(comp, ret, error);

            } else {

                Object[] messages_list = new Object[0];
                try {
                    C2SModuleArgument result = retValue;
                    messages_list = (Object[]) result.getObject("messages");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                C2SModuleArgument ret = new C2SModuleArgument();
                ret.put("type", "getInvitations");
                ret.put("messages", messages_list);
                C2SModule.C2SModuleCompletionHandlerList.Run(comp, ret, error);
            }
        } else if ("message/noticount".equals(type)) {

            // Reads "messages_count" from the nested "data" object; a missing object, a missing
            // count or any other exception is reported as FailOperation with no data.
            final C2SModuleCompletionHandler comp = (C2SModuleCompletionHandler) param;
            if (error != null) {

                C2SModuleArgument ret = new C2SModuleArgument();
                ret.put("type", "message");
                C2SModule.C2SModuleCompletionHandlerList.Run(comp, ret, error);

            } else {

                try {
                    C2SModuleArgument result = retValue;
                    C2SModuleArgument data = (C2SModuleArgument) result.getObject("data");
                    JSONObject messages = data.toJSONObject();
                    if(messages != null) {
                        int messages_count = messages.getInt("messages_count");
                        C2SModuleArgument ret = new C2SModuleArgument();
                        ret.put("type", "message");
                        ret.put("messageCount", messages_count);
                        C2SModule.C2SModuleCompletionHandlerList.Run(comp, ret, error);
                    } else {
                        error = new C2SModuleError("messages data is null.", C2SModuleError.Code.FailOperation);
                        C2SModule.C2SModuleCompletionHandlerList.Run(comp, null, error);
                    }
                } catch (Exception e) {
                    error = new C2SModuleError("messages data is null.", C2SModuleError.Code.FailOperation);
                    C2SModule.C2SModuleCompletionHandlerList.Run(comp, null, error);
                }
            }
        } else if ("friends/facebook".equals(type)) {

            // Last step of the friendsList flow started by "social/request_user_token": the uids
            // in "data" are passed to SocialHiveImpl.getUidFromVid, and the listener's vids list
            // is matched to them by index to fill both maps and build the friend list.
            final C2SModuleCompletionHandler comp = (C2SModuleCompletionHandler) param;
            if (error != null) {

                C2SModuleArgument ret = new C2SModuleArgument();
                ret.put("service", "facebook");
                ret.put("type", "friendsList");
                C2SModule.C2SModuleCompletionHandlerList.Run(comp, ret, error);

            } else {

            ArrayList<String> uidList = new ArrayList<String>();
            final Object[] friendList = (Object[]) retValue.getObject("data");

            for (Object to : friendList) {
                C2SModuleArgument obj = (C2SModuleArgument) to;
                String uid = obj.getString("uid");
                uidList.add(uid);
            }

            SocialHiveImpl.INSTANCE.getUidFromVid(uidList, new SocialHive.GetVidListener() {
                @Override
                public void onComplete(ResultAPI resultAPI, ArrayList<String> vids) {
                    if (resultAPI.getErrorCode() == ResultAPI.Companion.getSUCCESS()) {
                        List<Object> logincenterFriendsData = new LinkedList<Object>();
                        synchronized (vid2uid) {
                            try {
                                //update vid & uid in map
                                for(int i=0;i<uidList.size();i++) {
                                    // Pairs uid i with vids i, so both lists must be in the same
                                    // order; a shorter vids list throws, and the catch below
                                    // reports FailOperation with the listener's error code.
                                    String uid = uidList.get(i);
                                    String vid = vids.get(i);
                                    uid2vid.put(uid, vid);
                                    vid2uid.put(vid, uid);
                                }

                                for (Object to : friendList) {
                                    C2SModuleArgument obj = (C2SModuleArgument) to;
                                    String uid = obj.getString("uid");
                                    // Read from uid2vid after the update above, so friends mapped
                                    // in an earlier call also get their vid.
                                    String vid = uid2vid.get(uid);

                                    String name = obj.getString("name");
                                    String picture = obj.getString("picture");
                                    if (TextUtils.isEmpty(vid))
                                        vid = "0";
                                    String appScopedId = obj.getString("app_scoped_id");

                                    C2SModuleArgument userInfo = new C2SModuleArgument();
                                    userInfo.put("vid", vid);
                                    userInfo.put("uid", uid);
                                    // Empty names and pictures become "" so every entry has string
                                    // values for "fbUserName" and "fbProfileImageURL".
                                    if (TextUtils.isEmpty(name))
                                        name = "";
                                    if (TextUtils.isEmpty(picture))
                                        picture = "";
                                    userInfo.put("fbUserName", name);
                                    userInfo.put("fbProfileImageURL", picture);
                                    userInfo.put("appScopedId", appScopedId);
                                    logincenterFriendsData.add(userInfo);
                                }

                            } catch (Exception e) {
                                C2SModuleError c2sErr = new C2SModuleError("logincenter friends getvid error(" + resultAPI.getErrorCode() + ")", C2SModuleError.Code.FailOperation);
                                C2SModule.C2SModuleCompletionHandlerList.Run(comp, null, c2sErr);
                                return;
                            }
                        }

                        C2SModuleArgument ret = new C2SModuleArgument();
                        ret.put("service", "facebook");
                        ret.put("type", "friendsList");
                        ret.put("list", logincenterFriendsData.toArray(new Object[logincenterFriendsData.size()]));
                        C2SModule.C2SModuleCompletionHandlerList.Run(comp, ret, null);
                    } else {
                        C2SModuleError c2sErr = new C2SModuleError("logincenter friends getvid error(" + resultAPI.getErrorCode() + ")", C2SModuleError.Code.FailOperation);
                        C2SModule.C2SModuleCompletionHandlerList.Run(comp, null, c2sErr);
                    }
                }
            });

            }

        } else {
            // Types with no branch are dropped; no handler is run for them.
            return;
        }
    }

    /**
     * Dialog close callback: the response is not read, progressShow is cleared so ShowInternal can
     * open another dialog, and the handler gets neither data nor error.
     */
    private void FnHubDialogCallback(JSONObject data, Object param) {
        progressShow = false;
        final C2SModuleCompletionHandler comp = (C2SModuleCompletionHandler) param;
        C2SModule.C2SModuleCompletionHandlerList.Run(comp, null, null);
    }

    /**
     * Dispatcher for socialRequest responses. error_code 3000 becomes CancelOperation and any
     * other nonzero code FailOperation, with error_msg appended: code 3000 and message "x" give
     * "hub error(3000), x". Branches echo "service" back so the caller knows which social service
     * answered.
     */
    private void FnHubFacebookCallback(JSONObject json, Object param) {
        LogE(json.toString());

        C2SModuleArgument retValue = null;
        C2SModuleError error = null;

        try {
            retValue = new C2SModuleArgument(json);
        } catch (JSONException e) {
            e.printStackTrace();
            error = new C2SModuleError("JSONException", C2SModuleError.Code.InvalidJsonFormat);
        }

        String service = retValue.getString("service");
        String type = retValue.getString("type");

        int error_code = retValue.getInteger("error_code");
        String error_msg = retValue.getString("error_msg");

        if (error_code != 0) {
            if (3000 == error_code) {
                error = new C2SModuleError("hub error(" + error_code + "), " + error_msg, C2SModuleError.Code.CancelOperation);
            } else {
                error = new C2SModuleError("hub error(" + error_code + "), " + error_msg, C2SModuleError.Code.FailOperation);
            }
        }

        if ("social/request_invitation_list".equals(type)) {

            // Maps each entry of "users": "uid" to "facebookId", "name" to "nickName", "picture"
            // to "profileImageURL", and "country" only when present; "game" is always an empty
            // argument and "other" holds the converted array. On error both keys are empty
            // arguments.
            final C2SModuleCompletionHandler comp = (C2SModuleCompletionHandler) param;
            C2SModuleArgument info = null;

            if (error != null) {
                info = new C2SModuleArgument();
                info.put("service", service);
                info.put("other", new C2SModuleArgument());
                info.put("game", new C2SModuleArgument());
            } else {
                Object[] fFriendsList = (Object[]) retValue.getObject("users");
                List<Object> facebookFriendsData = new LinkedList<Object>();

                for (Object to : fFriendsList) {
                    C2SModuleArgument result = (C2SModuleArgument) to;
                    C2SModuleArgument obj = new C2SModuleArgument();
                    obj.put("facebookId", result.getString("uid"));
                    obj.put("nickName", result.getString("name"));
                    if (result.getString("country") != null) {
                        obj.put("country", result.getString("country"));
                    }
                    obj.put("profileImageURL", result.getString("picture"));
                    facebookFriendsData.add(obj);
                }

                info = new C2SModuleArgument();
                info.put("game", new C2SModuleArgument());
                info.put("other", facebookFriendsData.toArray(new Object[facebookFriendsData.size()]));
                info.put("service", service);
            }

            C2SModule.C2SModuleCompletionHandlerList.Run(comp, info, error);
        } else if ("social/send_app_invitation".equals(type) || "social/invite_dialog".equals(type)) {

            // The "receivers" array is returned under "facebookId"; if it cannot be read as
            // Object[], the empty array set above is kept.
            final C2SModuleCompletionHandler comp = (C2SModuleCompletionHandler) param;
            C2SModuleArgument ret = null;

            if (error != null) {
                ret = new C2SModuleArgument();
                ret.put("service", service);
            } else {
                Object[] receivers = new Object[0];
                try {
                    C2SModuleArgument result = retValue;
                    receivers = (Object[]) result.getObject("receivers");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                ret = new C2SModuleArgument();
                ret.put("service", service);
                ret.put("facebookId", receivers);
            }

            C2SModule.C2SModuleCompletionHandlerList.Run(comp, ret, error);
        } else if ("social/received_invite".equals(type)) {

            // The raw "data" value is passed through as "receivedInvite"; "service" and "type" are
            // set on both the success and error paths.
            final C2SModuleCompletionHandler comp = (C2SModuleCompletionHandler) param;
            C2SModuleArgument info = null;

            if (error != null) {
                info = new C2SModuleArgument();
            } else {
                info = new C2SModuleArgument();
                info.put("receivedInvite", retValue.getObject("data"));
            }

            info.put("service", service);
            info.put("type", "receivedInvite");

            C2SModule.C2SModuleCompletionHandlerList.Run(comp, info, error);
        } else if ("social/user_profile_image".equals(type)) {

            // Returns the image "url" from the response, plus "service" on both paths.
            final C2SModuleCompletionHandler comp = (C2SModuleCompletionHandler) param;
            C2SModuleArgument info = null;

            if (error != null) {
                info = new C2SModuleArgument();
            } else {
                info = new C2SModuleArgument();
                info.put("url", retValue.getObject("url"));
            }
            info.put("service", service);

            C2SModule.C2SModuleCompletionHandlerList.Run(comp, info, error);
        } else if ("social/request_user_profile".equals(type)) {

            // Builds the profile from the raw json: "email" becomes "e-mail" and "username"
            // becomes "screen_name", each "" when missing or empty, while gender, language and
            // country are set to JSONObject.NULL. A missing "uid" throws, and the handler then
            // gets a partly filled map together with FailOperation.
            final C2SModuleCompletionHandler comp = (C2SModuleCompletionHandler) param;
            C2SModuleArgument info = null;

            if (error != null) {
                info = new C2SModuleArgument();
                info.put("service", service);
                C2SModule.C2SModuleCompletionHandlerList.Run(comp, info, error);
            } else {
                info = new C2SModuleArgument();

                try {
                    info.put("uid", json.get("uid"));

                    if (json.has("email") && !TextUtils.isEmpty(json.getString("email"))) {
                        info.put("e-mail", json.getString("email"));
                    } else {
                        info.put("e-mail", "");
                    }

                    if (json.has("username") && !TextUtils.isEmpty(json.getString("username"))) {
                        info.put("screen_name", json.getString("username"));
                    } else {
                        info.put("screen_name", "");
                    }
                    info.put("gender", JSONObject.NULL);
                    info.put("language", JSONObject.NULL);
                    info.put("country", JSONObject.NULL);
                    info.put("username", "");
                    info.put("second_email", "");
                    info.put("about", "");
                    info.put("service", service);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                    error = new C2SModuleError("request user profile error", C2SModuleError.Code.FailOperation);
                }

                C2SModule.C2SModuleCompletionHandlerList.Run(comp, info, error);
            }
        } else if ("social/logout".equals(type)) {

            // "result" equal to 1 maps to true and any other number to false; a missing "result"
            // raises JSONException and is reported as FailOperation with the service still set.
            final C2SModuleCompletionHandler comp = (C2SModuleCompletionHandler) param;
            C2SModuleArgument info = null;

            if (error != null) {
                info = new C2SModuleArgument();
                info.put("service", service);
                C2SModule.C2SModuleCompletionHandlerList.Run(comp, info, error);
            } else {
                info = new C2SModuleArgument();
                info.put("service", service);

                try {
                    if (json.getInt("result") == 1) {
                        info.putData("result", true);
                    } else {
                        info.putData("result", false);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    error = new C2SModuleError("facebook request error. (logout)", C2SModuleError.Code.FailOperation);
                }

                C2SModule.C2SModuleCompletionHandlerList.Run(comp, info, error);
            }
        } else if ("social/is_authorized".equals(type)) {

            // Same pattern as logout: "is_authorized" 1 gives true, other numbers false, and a
            // missing key gives FailOperation.
            final C2SModuleCompletionHandler comp = (C2SModuleCompletionHandler) param;
            C2SModuleArgument info = null;
            if (error != null) {
                info = new C2SModuleArgument();
                info.put("service", service);
                C2SModule.C2SModuleCompletionHandlerList.Run(comp, info, error);
            } else {
                info = new C2SModuleArgument();
                info.put("service", service);

                try {
                    if (json.getInt("is_authorized") == 1) {
                        info.putData("isAuthorized", true);
                    } else {
                        info.putData("isAuthorized", false);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    error = new C2SModuleError("facebook request error. (authorized)", C2SModuleError.Code.FailOperation);
                }

                C2SModule.C2SModuleCompletionHandlerList.Run(comp, info, error);
            }
        } else if ("social/share_app_activity".equals(type)) {

            // Sharing returns only "service"; success or failure is carried by the error argument
            // alone.
            final C2SModuleCompletionHandler comp = (C2SModuleCompletionHandler) param;
            C2SModuleArgument info = null;
            if (error != null) {
                info = new C2SModuleArgument();
                info.put("service", service);
            } else {
                info = new C2SModuleArgument();
                info.put("service", service);
            }

            C2SModule.C2SModuleCompletionHandlerList.Run(comp, info, error);
        } else if ("social/request_user_token".equals(type)) {
            final C2SModuleCompletionHandler comp = (C2SModuleCompletionHandler) param;
            if (error != null) {
                C2SModuleArgument ret = new C2SModuleArgument();
                ret.put("service", service);
                ret.put("type", "friendsList");
                C2SModule.C2SModuleCompletionHandlerList.Run(comp, ret, error);

            } else {
                int retCode = libPeppermint.asyncRequest("friends/facebook", json, new PeppermintCallback() {
                    public void run(JSONObject data) {
                        FnHubCallbackWithJSON(data, comp);
                    }
                });
                // A negative code means the hub request was not queued, so the handler gets the
                // "friendsList" map with FailOperation here.
                if (retCode < 0) {
                    error = new C2SModuleError("friends/facebook asyncRequest error(" + retCode + ")", C2SModuleError.Code.FailOperation);
                    C2SModuleArgument ret = new C2SModuleArgument();
                    ret.put("service", service);
                    ret.put("type", "friendsList");
                    C2SModule.C2SModuleCompletionHandlerList.Run(comp, ret, error);

                }
            }
        } else {
            return;
        }
    }

    /**
     * Dispatcher for responses to the "googleplus" social requests; error_code 2004 becomes
     * CancelOperation and other nonzero codes FailOperation.
     */
    private void FnHubGoogleplusCallback(JSONObject json, Object param) {

        LogE(json.toString());

        C2SModuleArgument retValue = null;
        C2SModuleError error = null;

        try {
            retValue = new C2SModuleArgument(json);
        } catch (JSONException e) {
            e.printStackTrace();
            error = new C2SModuleError("JSONException", C2SModuleError.Code.InvalidJsonFormat);
        }

        String service = retValue.getString("service");
        String type = retValue.getString("type");

        int error_code = retValue.getInteger("error_code");
        String error_msg = retValue.getString("error_msg");

        if (error_code != 0) {
            if (2004 == error_code) {
                error = new C2SModuleError("hub error(" + error_code + "), " + error_msg, C2SModuleError.Code.CancelOperation);
            } else {
                error = new C2SModuleError("hub error(" + error_code + "), " + error_msg, C2SModuleError.Code.FailOperation);
            }
        }

        if ("social/connect".equals(type)) {

            // error_code 1300 sends control to C2SModuleSns.PGSLoginProc with a null argument
            // instead of running the handler; any other outcome returns service and type
            // "connect", with success or failure carried by the error.
            final C2SModuleCompletionHandler comp = (C2SModuleCompletionHandler) param;
            C2SModuleArgument info = null;

            if (error_code == 1300) {
                C2SModuleArgument args = null;
                C2SModuleSns.PGSLoginProc(args);
            } else {

                // Both branches create the same empty map; only the error argument differs between
                // success and failure.
                if (error != null) {
                    info = new C2SModuleArgument();
                } else {
                    info = new C2SModuleArgument();
                }

                info.put("service", service);
                info.put("type", "connect");

                C2SModule.C2SModuleCompletionHandlerList.Run(comp, info, error);
            }
        } else {
            return;
        }
    }

    /**
     * Resolves the pending SocialInitialize handler in C2SModule.completionHandlerList with
     * "isPGSLogin" set to false in the given argument; the handler passed as param is not the one
     * completed.
     */
    private void FnPGSCallbackWithJSON(C2SModuleArgument arg, JSONObject json, Object param) {
        final C2SModuleCompletionHandler comp = (C2SModuleCompletionHandler) param;

        arg.put("isPGSLogin", false);

        C2SModule.completionHandlerList.Pop(C2SModuleApi.SocialInitialize, arg, null);
    }

    /**
     * Writes at error level under TAG, and only when isShowLog is on.
     */
    private void LogE(String message) {
        if (isShowLog) {
            Log.e(TAG, message);
        }
    }

    /**
     * Sends a post. For "googleplus", "facebook" and "sinaweibo" it issues a
     * "social/share_app_activity" request: googleplus sends only "text", facebook only "link" from
     * "appLinkURL", and sinaweibo name, description, picture and link. Any other service,
     * including none, becomes a hub "wall/write" with "text" plus optional "video_link" and
     * "picture". The returned error only tells whether the request was queued; the result reaches
     * the handler through the matching dispatcher.
     */
    private C2SModuleError PostInternalNext(C2SModuleArgument arg, C2SModuleCompletionHandler param) {
        final Object handler = param;
        String message = arg.getString("message");
        String service = arg.getString("service");

        if ("facebook".equals(service) || "googleplus".equals(service) || "sinaweibo".equals(service)) {
            String title;
            JSONObject arg2 = new JSONObject();
            try {
                if ("googleplus".equals(service)) {
                    arg2.put("text", message);
                } else {
                    if ("facebook".equals(service)) {
                        arg2.put("link", arg.getString("appLinkURL"));
                    } else {
                        title = arg.getString("title");
                        arg2.put("name", title);
                        arg2.put("description", message);
                        arg2.put("picture", arg.getString("imageURL"));
                        arg2.put("link", arg.getString("appLinkURL"));
                    }
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
                return new C2SModuleError("JSONException", C2SModuleError.Code.FailConvertToJsonFormat);
            }

            int errCode = libPeppermint.socialRequest(service, "social/share_app_activity", arg2, new PeppermintCallback() {
                public void run(JSONObject data) {
                    FnHubFacebookCallback(data, handler);
                }
            });
            if (errCode < 0) {
                return new C2SModuleError("post error(" + errCode + ")", C2SModuleError.Code.FailOperation);
            }
        } else {
            String videoURL;
            String imageURL;
            JSONObject arg3 = new JSONObject();
            try {
                arg3.put("text", message);
                // The optional fields are added only when present, so the hub request omits them
                // instead of sending nulls.
                if ((videoURL = arg.getString("videoURL")) != null) {
                    arg3.put("video_link", videoURL);
                }
                if ((imageURL = arg.getString("imageURL")) != null) {
                    arg3.put("picture", imageURL);
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
                return new C2SModuleError("JSONException", C2SModuleError.Code.FailConvertToJsonFormat);
            }

            int errCode = libPeppermint.asyncRequest("wall/write", arg3, new PeppermintCallback() {
                public void run(JSONObject data) {
                    FnHubCallbackWithJSON(data, handler);
                }
            });
            if (errCode < 0) {
                return new C2SModuleError("post error(" + errCode + ")", C2SModuleError.Code.FailOperation);
            }
        }

        // An empty error here means the request was queued, not that the post succeeded.
        return new C2SModuleError();
    }

    /**
     * Splits profiles by getGameFriend into game and other lists, marking each entry with exactly
     * one of isHive, isFacebook, isGame or isContact according to its relation route, or none for
     * any other route. The type picks which lists are returned: "friends" both, "friends/other"
     * only "other", "friends/game" only "game", anything else an empty map. For example three
     * profiles with two game friends under "friends" give game of size 2 and other of size 1.
     */
    private C2SModuleArgument convertFriendsDataToDictionary(String type, ArrayList<SocialHive.ProfileHive> receiver) {
        List<Object> gameFriendsData = new LinkedList<Object>();
        List<Object> notGameFriendsData = new LinkedList<Object>();

        for (int i = 0; i < receiver.size(); i++) {

            List<Object> list = null;

            if (receiver.get(i).getGameFriend()) {
                list = gameFriendsData;
            } else {
                list = notGameFriendsData;
            }

            C2SModuleArgument obj = new C2SModuleArgument();
            obj.put("vid", receiver.get(i).getVid());
            obj.put("uid", receiver.get(i).getUid());
            obj.put("nickName", receiver.get(i).getIdentifier());

            obj.put("alias", receiver.get(i).getUserName());
            obj.put("facebookId", receiver.get(i).getFacebookId());
            obj.put("profileImageURL", receiver.get(i).getProfileImageUrl());
            obj.put("country", receiver.get(i).getCountry());
            // All flags start false so every entry carries every key; messageBlocked is never set
            // to true here.
            obj.put("messageBlocked", false);
            obj.put("isFacebook", false);
            obj.put("isHive", false);
            obj.put("isGame", false);
            obj.put("isContact", false);

            if (receiver.get(i).getRelationRoute() == SocialHive.HiveRelationRoute.HIVE) {
                obj.put("isHive", true);
            } else if (receiver.get(i).getRelationRoute() == SocialHive.HiveRelationRoute.FACEBOOK) {
                obj.put("isFacebook", true);
            } else if (receiver.get(i).getRelationRoute() == SocialHive.HiveRelationRoute.GAME) {
                obj.put("isGame", true);
            } else if (receiver.get(i).getRelationRoute() == SocialHive.HiveRelationRoute.CONTACT) {
                obj.put("isContact", true);
            }

            list.add(obj);
        }

        C2SModuleArgument friendsInfo = new C2SModuleArgument();

        if (type.equals("friends")) {
            friendsInfo.put("game", gameFriendsData.toArray(new Object[gameFriendsData.size()]));
            friendsInfo.put("other", notGameFriendsData.toArray(new Object[notGameFriendsData.size()]));
        } else if (type.equals("friends/other")) {
            friendsInfo.put("other", notGameFriendsData.toArray(new Object[notGameFriendsData.size()]));
        } else if (type.equals("friends/game")) {
            friendsInfo.put("game", gameFriendsData.toArray(new Object[gameFriendsData.size()]));
        }

        return friendsInfo;
    }

    /**
     * Copies errno, vid, sessionkey and the six block_* fields from an update response into a new
     * login response object; no other fields are carried over.
     */
    private C2SModuleNetwork.ResponseLoginData convertResponseUpdateDataToResponseLoginData(C2SModuleNetwork.ResponseUpdateData responseUpdateData) {
        C2SModuleNetwork.ResponseLoginData responseLoginData = new C2SModuleNetwork.ResponseLoginData();
        responseLoginData.errno = responseUpdateData.errno;
        responseLoginData.vid = responseUpdateData.vid;
        responseLoginData.sessionkey = responseUpdateData.sessionkey;
        responseLoginData.block_title = responseUpdateData.block_title;
        responseLoginData.block_message = responseUpdateData.block_message;
        responseLoginData.block_button = responseUpdateData.block_button;
        responseLoginData.block_action = responseUpdateData.block_action;
        responseLoginData.block_customerLink = responseUpdateData.block_customerLink;
        responseLoginData.block_customerButton = responseUpdateData.block_customerButton;
        return responseLoginData;
    }

    /**
     * Public access to the opaque key for the guest vid stored by older releases, so code outside
     * this class can read the same entry.
     */
    public static String getGuestVidKey() {
        return LAST_GUEST_VID;
    }


    /**
     * Public access to the opaque key for the guest session token stored by older releases.
     */
    public static String getGuestVidSessionKey() {
        return LAST_GUEST_SESSION_TOKEN;
    }

    /**
     * Returns true only when the two preference stores disagree for the key, each read with
     * default false: true in one and absent in the other gives true, true in both gives false. An
     * empty key or any exception gives false.
     */
    private static boolean getSharedPreferenceBooleanData(final String options) {
        boolean value = false;
        if (TextUtils.isEmpty(options))
            return false;

        try {
            if (snsHubPreferences.getBoolean(options, false) != snsHubSharedPreferences.getBoolean(options, false)) {
                value = true;
            }
        } catch (Exception e) {

        }
        return value;

    }

    /**
     * Returns the first store's value unless it is -1, then the second store's, else -1; a stored
     * -1 therefore looks the same as a missing key.
     */
    private static int getSharedPreferenceIntData(final String options) {
        int value = -1;
        if (TextUtils.isEmpty(options))
            return -1;

        try {
            if (snsHubPreferences.getInt(options, -1) != -1) {
                value = snsHubPreferences.getInt(options, -1);
            } else if (snsHubSharedPreferences.getInt(options, -1) != -1) {
                value = snsHubSharedPreferences.getInt(options, -1);
            }

        } catch (Exception e) {

        }
        return value;

    }

    /**
     * Returns the first non-empty string for the key, trying the activity preferences before the
     * named file, or null when neither has one or a read throws; the key is logged only when a
     * value was found.
     */
    private static String getSharedPreferenceStringData(final String options) {

        String value = null;
        LoggerImpl.INSTANCE.i(LOG_TAG, "getSharedPreferenceStringData");

        if (TextUtils.isEmpty(options)) {
            LoggerImpl.INSTANCE.i(LOG_TAG, "getSharedPreferenceStringData, key is empty");
            return null;
        }

        try {
            if (!TextUtils.isEmpty(snsHubPreferences.getString(options, null))) {
                value = snsHubPreferences.getString(options, null);
            } else if (!TextUtils.isEmpty(snsHubSharedPreferences.getString(options, null))) {
                value = snsHubSharedPreferences.getString(options, null);
            }

        } catch (Exception e) {
            LoggerImpl.INSTANCE.i(LOG_TAG, "getSharedPreferenceStringData, exception : " + e.toString());
        }
        if (!TextUtils.isEmpty(value)) {
            LoggerImpl.INSTANCE.i(LOG_TAG, "getSharedPreferenceStringData, key : " + options);
        }
        return value;

    }

    /**
     * One-time migration gated by the Property "account.migration": while it is empty, both older
     * preference stores are opened from the most recent activity, six values are read, and each
     * non-empty one is written both to its Property key and to the HiveLifecycle account. The flag
     * is then set to "true", so later calls only log "already done". An activity must exist when
     * this runs, since both stores are opened from it.
     */
    public static void migrateAccountInfo(){
        LoggerImpl.INSTANCE.i(LOG_TAG, "migrateAccountInfo");
        if(TextUtils.isEmpty(Property.Companion.getINSTANCE().getValue("account.migration", ""))){
            LoggerImpl.INSTANCE.i(LOG_TAG, "migrateAccountInfo, load data");
            snsHubPreferences = HiveActivity.INSTANCE.getRecentActivity().getPreferences(Context.MODE_PRIVATE);
            snsHubSharedPreferences = HiveActivity.INSTANCE.getRecentActivity().getSharedPreferences(SDKV1_SHARED_PREFERENCES, Context.MODE_PRIVATE);
            String hiveAccessToken = getSharedPreferenceStringData(LAST_AUTH_SESSION_TOKEN);
            String guestAccessToken = getSharedPreferenceStringData(LAST_GUEST_SESSION_TOKEN);
            getSharedPreferenceBooleanData("akfiekslfkeifjalgr");
            String hiveVid = getSharedPreferenceStringData(LAST_AUTH_VID);
            String guestVid = getSharedPreferenceStringData(LAST_GUEST_VID);
            String uid = getSharedPreferenceStringData(LAST_HUB_UID);
            String sessionToken = getSharedPreferenceStringData(LAST_HUB_SESSION_TOKEN);

            // The guest token and guest vid are applied after the account token and vid, so when
            // both kinds exist the HiveLifecycle account ends with the guest values while Property
            // keeps both.
            if(!TextUtils.isEmpty(hiveAccessToken)){
                Property.Companion.getINSTANCE().setValue("auth.account_session_key", hiveAccessToken, Property.PropertySaveOption.SaveEmptyString);
                HiveLifecycle.INSTANCE.getAccount().setAccessToken(hiveAccessToken);
                LoggerImpl.INSTANCE.i(LOG_TAG, "migrateAccountInfo, check Hive vid session");
            }
            if(!TextUtils.isEmpty(guestAccessToken)){
                Property.Companion.getINSTANCE().setValue("auth.guest_session_key", guestAccessToken, Property.PropertySaveOption.SaveEmptyString);
                HiveLifecycle.INSTANCE.getAccount().setAccessToken(guestAccessToken);
                LoggerImpl.INSTANCE.i(LOG_TAG, "migrateAccountInfo, check Guest vid session");
            }
            if(!TextUtils.isEmpty(hiveVid)){
                Property.Companion.getINSTANCE().setValue("auth.auth_vid", hiveVid, Property.PropertySaveOption.SaveEmptyString);
                HiveLifecycle.INSTANCE.getAccount().setVid(hiveVid);
                LoggerImpl.INSTANCE.i(LOG_TAG, "migrateAccountInfo, check Hive vid");
            }
            if(!TextUtils.isEmpty(guestVid)){
                Property.Companion.getINSTANCE().setValue("auth.guest_vid", guestVid, Property.PropertySaveOption.SaveEmptyString);
                HiveLifecycle.INSTANCE.getAccount().setVid(guestVid);
                LoggerImpl.INSTANCE.i(LOG_TAG, "migrateAccountInfo, check Guest vid");
            }
            if(!TextUtils.isEmpty(uid)){
                Property.Companion.getINSTANCE().setValue("social.uid", uid, Property.PropertySaveOption.SaveEmptyString);
                HiveLifecycle.INSTANCE.getAccount().setUid(uid);
                LoggerImpl.INSTANCE.i(LOG_TAG, "migrateAccountInfo, check uid");
            }
            if(!TextUtils.isEmpty(sessionToken)){
                Property.Companion.getINSTANCE().setValue("social.session_token", sessionToken, Property.PropertySaveOption.SaveEmptyString);
                HiveLifecycle.INSTANCE.getAccount().setUidSession(sessionToken);
                LoggerImpl.INSTANCE.i(LOG_TAG, "migrateAccountInfo, check uid session");
            }
            // Set even when nothing was found, so the stores are never read again.
            Property.Companion.getINSTANCE().setValue("account.migration", "true", Property.PropertySaveOption.SaveEmptyString);
            LoggerImpl.INSTANCE.i(LOG_TAG, "migrateAccountInfo, done");
        } else {
            LoggerImpl.INSTANCE.i(LOG_TAG, "migrateAccountInfo, already done");
        }
    }

    /**
     * Maps the listener result of a "select" or "customSelect" login. INVALID_SESSION, UNDEFINED
     * and CANCELED run the handler with the error and also store it in
     * c2sModuleErrorForLoginInternal.
     */
    private void selectLoginOnAuthLoginResult(ResultAPI resultAPI, Auth.LoginType loginType, Auth.Account account, Auth.Account usedAccount, C2SModuleCompletionHandler complete) {

        // Not-ready, in-progress and invalid-parameter results clear the flag, report
        // FailOperation and also store the error for LoginInternal's return value.
        if ((resultAPI.getErrorCode() == ResultAPI.Companion.getNEED_INITIALIZE()) || (resultAPI.getErrorCode() == ResultAPI.Companion.getIN_PROGRESS()) || (resultAPI.getErrorCode() == ResultAPI.Companion.getINVALID_PARAM())) {
            progressLogin = false;
            C2SModuleError c2sErr = new C2SModuleError("select error(" + resultAPI.getErrorCode() + ")", C2SModuleError.Code.FailOperation);
            C2SModule.C2SModuleCompletionHandlerList.Run(complete, null, c2sErr);

            c2sModuleErrorForLoginInternal = c2sErr;

        } else if (resultAPI.getErrorCode() == ResultAPI.Companion.getINVALID_SESSION()) {
             // The first error is replaced at once, so the handler sees "invalid arg" with
             // InvalidArg rather than the select error code.
             progressLogin = false;
             C2SModuleError c2sErr = new C2SModuleError("select error(" + resultAPI.getErrorCode() + ")", C2SModuleError.Code.FailOperation);
             c2sErr = new C2SModuleError("invalid arg", C2SModuleError.Code.InvalidArg);
             C2SModule.C2SModuleCompletionHandlerList.Run(complete, null, c2sErr);

            c2sModuleErrorForLoginInternal = c2sErr;

         } else if (resultAPI.getErrorCode() == ResultAPI.Companion.getUNDEFINED()) {
            // Handled like INVALID_SESSION: the handler and the stored error both carry "invalid
            // arg" with InvalidArg.
            progressLogin = false;
            C2SModuleError c2sErr = new C2SModuleError("select error(" + resultAPI.getErrorCode() + ")", C2SModuleError.Code.FailOperation);
            c2sErr = new C2SModuleError("invalid arg", C2SModuleError.Code.InvalidArg);
            C2SModule.C2SModuleCompletionHandlerList.Run(complete, null, c2sErr);

            c2sModuleErrorForLoginInternal = c2sErr;

        } else if (resultAPI.getErrorCode() == ResultAPI.Companion.getCANCELED()) {
            // A cancelled selection is reported as InvalidArg and stored for the return value.
            progressLogin = false;
            C2SModuleError c2sErr = new C2SModuleError("webView select error(cancel)", C2SModuleError.Code.InvalidArg);
            C2SModule.C2SModuleCompletionHandlerList.Run(complete, null, c2sErr);
            c2sModuleErrorForLoginInternal = c2sErr;

        } else if (resultAPI.getErrorCode() == ResultAPI.Companion.getSUCCESS()) {
            // On success the vid goes to C2SModule.social.vid and the token to the sessionToken
            // field, which SessionInternal later returns; the delegate is told about the new
            // session on the UI thread, and the handler gets vid, uid and sessionToken.
            progressLogin = false;

            String vid = account.getVid();
            C2SModule.social.vid = vid;
            String uid = account.getUid();
            sessionToken = account.getAccessToken();

            // The runnable reads the sessionToken field when it runs on the UI thread, so it
            // reports whatever the field holds at that moment.
            HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    C2SModuleArgument arg = new C2SModuleArgument();

                    arg.put("sessionToken", sessionToken);
                    if (C2SModule.delegate != null) C2SModule.delegate.C2SModuleResult(C2SModuleApi.SnsSession, arg, null);
                }
            });


            C2SModuleArgument ret = new C2SModuleArgument();
            ret.put("vid", vid);
            ret.put("uid", uid);
            ret.put("sessionToken", sessionToken);


            C2SModule.C2SModuleCompletionHandlerList.Run(complete, ret, null);

        } else if (resultAPI.getErrorCode() == ResultAPI.Companion.getRESPONSE_FAIL() && resultAPI.getCode() == ResultAPI.Code.AuthUserInBlacklist) {
            // A blacklisted user is reported as FailOperation; unlike the branches above, this
            // error is not stored for the return value.
            progressLogin = false;
            C2SModuleError c2sErr = new C2SModuleError("logincenter TryAuthLogin error(auth 2000)", C2SModuleError.Code.FailOperation);
            C2SModule.C2SModuleCompletionHandlerList.Run(complete, null, c2sErr);

        } else if (resultAPI.getCode() == ResultAPI.Code.AuthUserInBlacklistActionDefault_DoExit) {
            // Matched on the result code alone, whatever the error code is.
            progressLogin = false;

            C2SModuleError c2sErr = new C2SModuleError("logincenter TryAuthLogin error(auth 2000)", C2SModuleError.Code.FailOperation);
            C2SModule.C2SModuleCompletionHandlerList.Run(complete, null, c2sErr);

        } else if (resultAPI.getErrorCode() == ResultAPI.Companion.getRESPONSE_FAIL() && resultAPI.getCode() == ResultAPI.Code.AuthServerResponseNotSuccessful) {
            // Server responses that were not successful report the numeric error code in the
            // message.
            progressLogin = false;
            C2SModuleError c2sErr = new C2SModuleError("logincenter UpdateUser error(auth " + resultAPI.getErrorCode() + ")", C2SModuleError.Code.FailOperation);
            C2SModule.C2SModuleCompletionHandlerList.Run(complete, null, c2sErr);

        } else if (resultAPI.getErrorCode() == ResultAPI.Companion.getNETWORK() && resultAPI.getCode() == ResultAPI.Code.AuthNetworkErrorRequestUpdate) {
                // A network failure during the update request is reported as "response nothing".
                progressLogin = false;
                C2SModuleError c2sErr = new C2SModuleError("logincenter UpdateUser error(response nothing)", C2SModuleError.Code.FailOperation);
                C2SModule.C2SModuleCompletionHandlerList.Run(complete, null, c2sErr);
        } else {
            // Any other result clears the flag and reports the numeric error code.
            progressLogin = false;
            C2SModuleError c2sErr = new C2SModuleError("logincenter UpdateUser error(auth " + resultAPI.getErrorCode() + ")", C2SModuleError.Code.FailOperation);
            C2SModule.C2SModuleCompletionHandlerList.Run(complete, null, c2sErr);
        }
    }


    /**
     * Only "googleplus" starts a request ("social/connect", answered by FnHubGoogleplusCallback);
     * for any other service an empty error is returned and no handler runs.
     */
    @Override
    protected C2SModuleError ConnectInternal(C2SModuleArgument connectArg, C2SModuleCompletionHandler connectComp) {
        final C2SModuleCompletionHandler comp = connectComp;
        String service = connectArg.getString("service");

        if ("googleplus".equals(service)) {
            libPeppermint.socialRequest("googleplus", "social/connect", null, new PeppermintCallback() {
                public void run(JSONObject data) {
                    FnHubGoogleplusCallback(data, comp);
                }
            });
        }
        return new C2SModuleError();
    }

    /**
     * Without a service, friends come from SocialHiveImpl: a null type or "all" asks for ALL_GAME,
     * "other" for OUT_GAME, "game" for IN_GAME, each converted by convertFriendsDataToDictionary,
     * while "getInvitations" asks for INVITED and any other type is InvalidArg. With "facebook",
     * "googleplus" or "sinaweibo", type "receivedInvite", "friendsList" or anything else picks the
     * social request; an unknown service returns an empty error without running the handler.
     */
    @Override
    protected C2SModuleError FriendsInternal(C2SModuleArgument connectArg, C2SModuleCompletionHandler connectComp) {
        final C2SModuleCompletionHandler comp = connectComp;
        String service = connectArg.getString("service");
        String type = connectArg.getString("type");

        if (service == null) {
            if (type == null || "all".equals(type)) {
                SocialHiveImpl.INSTANCE.getFriendsEx(SocialHive.FriendType.ALL_GAME, new SocialHive.ProfileListener() {
                    @Override
                    public void onProfile(ResultAPI resultAPI, ArrayList<SocialHive.ProfileHive> profileHives) {

                        if (resultAPI.getErrorCode() == ResultAPI.Companion.getSUCCESS()) {
                            if (profileHives != null) {
                                // The type string given here decides which of "game" and "other"
                                // appear in the result.
                                C2SModuleArgument retValue = convertFriendsDataToDictionary("friends", profileHives);
                                C2SModule.C2SModuleCompletionHandlerList.Run(comp, retValue, null);

                            } else {
                                // A null profile list on success runs the handler with neither
                                // data nor error.
                                C2SModule.C2SModuleCompletionHandlerList.Run(comp, null, null);
                            }
                        } else {
                            C2SModuleError ret = new C2SModuleError("sns friends error( " + resultAPI.getErrorCode() + ")", C2SModuleError.Code.FailOperation);
                            C2SModule.C2SModuleCompletionHandlerList.Run(comp, null, ret);
                        }
                    }
                });

            } else if ("other".equals(type)) {
                SocialHiveImpl.INSTANCE.getFriendsEx(SocialHive.FriendType.OUT_GAME, new SocialHive.ProfileListener() {
                    @Override
                    public void onProfile(ResultAPI resultAPI, ArrayList<SocialHive.ProfileHive> profileHives) {

                        if (resultAPI.getErrorCode() == ResultAPI.Companion.getSUCCESS()) {
                            if (profileHives != null) {
                                C2SModuleArgument retValue = convertFriendsDataToDictionary("friends/other", profileHives);
                                C2SModule.C2SModuleCompletionHandlerList.Run(comp, retValue, null);

                            } else {
                                C2SModule.C2SModuleCompletionHandlerList.Run(comp, null, null);
                            }
                        } else {
                            C2SModuleError ret = new C2SModuleError("sns friends error( " + resultAPI.getErrorCode() + ")", C2SModuleError.Code.FailOperation);
                            C2SModule.C2SModuleCompletionHandlerList.Run(comp, null, ret);
                        }
                    }
                });

            } else if ("game".equals(type)) {
                SocialHiveImpl.INSTANCE.getFriendsEx(SocialHive.FriendType.IN_GAME, new SocialHive.ProfileListener() {
                    @Override
                    public void onProfile(ResultAPI resultAPI, ArrayList<SocialHive.ProfileHive> profileHives) {

                        if (resultAPI.getErrorCode() == ResultAPI.Companion.getSUCCESS()) {
                            if (profileHives != null) {
                                C2SModuleArgument retValue = convertFriendsDataToDictionary("friends/game", profileHives);
                                C2SModule.C2SModuleCompletionHandlerList.Run(comp, retValue, null);

                            } else {
                                C2SModule.C2SModuleCompletionHandlerList.Run(comp, null, null);
                            }
                        } else {
                            C2SModuleError ret = new C2SModuleError("sns friends error( " + resultAPI.getErrorCode() + ")", C2SModuleError.Code.FailOperation);
                            C2SModule.C2SModuleCompletionHandlerList.Run(comp, null, ret);
                        }
                    }
                });

            } else if ("getInvitations".equals(type)) {
                // A limit of zero or less becomes 50.
                int limit = connectArg.getInteger("limit");
                if(limit <= 0){
                    limit = 50;
                }
                SocialHive.GetFriendsParam param = new SocialHive.GetFriendsParam();
                param.setLimit(limit);
                SocialHiveImpl.INSTANCE.getFriends(SocialHive.FriendType.INVITED, new SocialHive.ProfileListener() {
                    @Override
                    public void onProfile(ResultAPI resultAPI, ArrayList<SocialHive.ProfileHive> profileHives) {
                        if(resultAPI.getErrorCode() == ResultAPI.Companion.getSUCCESS()){
                            // the invited list is not passed on to the caller
                        }
                    }
                });
            }
            else {
                return new C2SModuleError("invalid type", C2SModuleError.Code.InvalidArg);
            }

        } else {
            // using social
            if ("facebook".equals(service) || "googleplus".equals(service) || "sinaweibo".equals(service)) {
                // Requests for "facebook" need API level ICE_CREAM_SANDWICH_MR1 or higher; lower
                // levels get NotSupported before anything is sent.
                if ("facebook".equals(service) && Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    return new C2SModuleError("Not Supported API.", C2SModuleError.Code.NotSupported);
                }

                if ("receivedInvite".equals(type)) {
                    int limit = connectArg.getInteger("limit");

                    // A limit of zero or less becomes 1 for received invites.
                    if (limit <= 0) {
                        limit = 1;
                    }

                    JSONObject arg2 = new JSONObject();
                    try {
                        arg2.put("limit", limit);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                        return new C2SModuleError("JSONException", C2SModuleError.Code.FailConvertToJsonFormat);
                    }

                    int errCode = libPeppermint.socialRequest(service, "social/received_invite", arg2, new PeppermintCallback() {
                        public void run(JSONObject data) {
                            FnHubFacebookCallback(data, comp);
                        }
                    });
                    if (errCode < 0) {
                        return new C2SModuleError("received invite error(" + errCode + ")", C2SModuleError.Code.FailOperation);
                    }
                } else if ("friendsList".equals(type)) {

                    // First step of the friendsList flow: a user token is requested with the
                    // "friends" permission, and FnHubFacebookCallback then forwards it to the hub
                    // "friends/facebook" request.
                    JSONObject arg2 = new JSONObject();

                    JSONArray requestPerm = new JSONArray();
                    try {
                        requestPerm.put("friends");
                        arg2.put("service", "facebook");
                        arg2.put("requestPermission", requestPerm);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return new C2SModuleError("JSONException", C2SModuleError.Code.FailConvertToJsonFormat);
                    }

                    int errCode = libPeppermint.socialRequest(service, "social/request_user_token", arg2, new PeppermintCallback() {
                        public void run(JSONObject data) {
                            FnHubFacebookCallback(data, comp);
                        }
                    });

                    if (errCode < 0) {
                        return new C2SModuleError("facebook get friends list error(" + errCode + ")", C2SModuleError.Code.FailOperation);
                    }
                } else {
                    // Any other type with a social service fetches the invitation list, answered
                    // by the "social/request_invitation_list" branch.
                    int errCode = libPeppermint.socialRequest(service, "social/request_invitation_list", null, new PeppermintCallback() {
                        public void run(JSONObject data) {
                            FnHubFacebookCallback(data, comp);
                        }
                    });
                    if (errCode < 0) {
                        return new C2SModuleError("friends error(" + errCode + ")", C2SModuleError.Code.FailOperation);
                    }
                }
            }
        }

        return new C2SModuleError();
    }

    /**
     * Starts Peppermint for the configured zone and then settles the authorization state. A
     * sandbox configuration gives zone 1, otherwise useStaging gives 2, else 0; a nonzero result
     * from initializeEx ends with FailInitialization. If Property says the user is already
     * authorized the state is read from stored tokens; otherwise a background prelogin decides it.
     * Every outcome runs completionHandler on the UI thread.
     */
    @Override
    public void Initialize(C2SModuleArgument argument, final C2SModuleSnsInitCompletionHandler completionHandler) {
        final String appId = C2SModuleAppInfo.getInstance().getAppId();
        final boolean useStaging = argument.getBoolean("useStaging");

        final int zone;
        if (ConfigurationImpl.INSTANCE.getZone() == Configuration.ZoneType.SANDBOX)
            zone = 1;
        else if (useStaging)
            zone = 2;
        else
            zone = 0;

        // Any nonzero return is treated as failure and its value is put in the error message.
        final int ret = libPeppermint.initializeEx(appId, zone);

        if (ret != 0) {
            HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    completionHandler.onComplete(new C2SModuleError("initialize error(" + ret + ")", C2SModuleError.Code.FailInitialization));
                }
            });

        } else {
            JSONObject preLoginData = new JSONObject();
            String appid = ConfigurationImpl.INSTANCE.getAppId();
            String did = ActiveUser.getDID();
            // A JSONException while filling appid and did reports FailConvertToJsonFormat on the
            // UI thread and stops initialization.
            try {
                preLoginData.put("appid", appid);
                preLoginData.put("did", did);
            } catch (JSONException je) {
                je.printStackTrace();

                HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        C2SModuleError err = new C2SModuleError("logincenter prelogin error(prelogin sendData JSONException)", C2SModuleError.Code.FailConvertToJsonFormat);
                        completionHandler.onComplete(err);
                    }
                });
                return;
            }

            // The stored authorization flag is the string "true" or "false"; a missing value
            // counts as "false" and leads to the prelogin path.
            if (Boolean.parseBoolean(Property.Companion.getINSTANCE().getValue(AuthKeys.IS_AUTHORIZED, "false"))) {
                C2SModule.social.isAuthorized = true;
                String granttype = "";
                String guestToken = Property.Companion.getINSTANCE().getValue(AuthKeys.GUEST_SESSION_KEY);
                String authToken = Property.Companion.getINSTANCE().getValue(AuthKeys.ACCOUNT_SESSION_KEY);
                // Token precedence decides autoLoginType: a guest session gives "guest" even if an
                // account session also exists, an account session alone gives "platform", and with
                // no token the type falls to "authorized".
                if (!TextUtils.isEmpty(guestToken)) {
                    granttype = "guest";
                    C2SModule.social.autoLoginType = granttype;
                } else if (!TextUtils.isEmpty(authToken)) {
                    granttype = "platform";
                    C2SModule.social.autoLoginType = granttype;
                } else if (C2SModule.social.isAuthorized) {
                    granttype = "authorized";
                    C2SModule.social.autoLoginType = granttype;
                } else {
                    C2SModule.social.autoLoginType = granttype;
                }


                HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        completionHandler.onComplete(new C2SModuleError());
                    }
                });
            } else {
                // Prelogin runs on a new thread so the caller is not blocked; its listener posts
                // the final result back to the UI thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        AuthImpl.INSTANCE.processLoginTypeForV1(false, null, null, new AuthImpl.PreLoginListener() {
                            @Override
                            public void onPreLoginFinish(ResultAPI resultAPI, JSONObject jsonObject) {
                                if (resultAPI.getCode() == ResultAPI.Code.Success) {
                                    try {
                                        String uid = jsonObject.optString("uid");
                                        String vid = jsonObject.optString("vid");
                                        String platform = jsonObject.optString("platform");

                                        // Authorized only when uid, vid and platform are all
                                        // non-empty, e.g. a response with vid and uid but no
                                        // platform sets isAuthorized to false.
                                        if ((!TextUtils.isEmpty(vid)) && (!TextUtils.isEmpty(platform)) && (!TextUtils.isEmpty(uid))) {
                                            C2SModule.social.isAuthorized = true;
                                        } else {
                                            C2SModule.social.isAuthorized = false;
                                        }

                                        String granttype = "";
                                        // Same precedence as the stored-token path above, but read
                                        // from the prelogin response's "guestSession" and
                                        // "authSession".
                                        String guestToken = jsonObject.optString("guestSession");
                                        String authToken = jsonObject.optString("authSession");
                                        if (!TextUtils.isEmpty(guestToken)) {
                                            granttype = "guest";
                                            C2SModule.social.autoLoginType = granttype;
                                        } else if (!TextUtils.isEmpty(authToken)) {
                                            granttype = "platform";
                                            C2SModule.social.autoLoginType = granttype;
                                        } else if (C2SModule.social.isAuthorized) {
                                            granttype = "authorized";
                                            C2SModule.social.autoLoginType = granttype;
                                        } else {
                                            C2SModule.social.autoLoginType = granttype;
                                        }

                                        HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                completionHandler.onComplete(new C2SModuleError());
                                            }
                                        });
                                    } catch (Exception e) {
                                        // An exception while reading the response is only printed,
                                        // and completionHandler is not called from this path.
                                        e.printStackTrace();
                                    }
                                } else {
                                    HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // A prelogin that did not succeed reports its numeric
                                            // error code as FailOperation.
                                            C2SModuleError err = new C2SModuleError("logincenter prelogin error(" + resultAPI.getErrorCode() + ")", C2SModuleError.Code.FailOperation);
                                            completionHandler.onComplete(err);
                                        }
                                    });
                                }
                            }
                        });

                    }
                }).start();
            }
        }
    }

    /**
     * Starts a "savedata/download" request; the result, including the retry case, is produced by
     * the matching branch of FnHubCallbackWithJSON.
     */
    @Override
    protected C2SModuleError LoadDataInternal(C2SModuleArgument arg, C2SModuleCompletionHandler param) {
        final C2SModuleCompletionHandler comp = param;

        int errCode = libPeppermint.asyncRequest("savedata/download", null, new PeppermintCallback() {
            public void run(JSONObject data) {
                FnHubCallbackWithJSON(data, comp);
            }
        });
        if (errCode < 0) {
            return new C2SModuleError("load data error(" + errCode + ")", C2SModuleError.Code.FailOperation);
        }

        return new C2SModuleError();
    }

    /**
     * Kept as a field because the guest-login Runnable reads it on its own thread; it is GUEST or,
     * when a stored guest session exists, AUTO.
     */
    Auth.LoginType requestLoginType = null;

    /**
     * Dispatches on "type": "guest" for a guest login, "select" to show the account selection,
     * "customSelect" to choose a given vid, and any other value for an account login. Only one
     * login may run at a time; progressLogin is set here and cleared when a result arrives or a
     * check fails. The return value is c2sModuleErrorForLoginInternal, which stays empty unless
     * the select listener stored an error in time or a check below returns its own error.
     */
    @Override
    protected C2SModuleError LoginInternal(C2SModuleArgument arg, C2SModuleCompletionHandler comp) {
        c2sModuleErrorForLoginInternal = new C2SModuleError();
        if (progressLogin) {
            return new C2SModuleError("login proceed", C2SModuleError.Code.OperationPending);
        }

        final C2SModuleCompletionHandler completionHandler = comp;
        progressLogin = true;

        String type = arg.getString("type");

        if ("guest".equals(type)) {
            JSONObject arg2 = new JSONObject();

            requestLoginType = Auth.LoginType.GUEST;

            // A guest login is only allowed when no account vid is stored; otherwise the handler
            // and the return value both carry NeedLogin.
            if(TextUtils.isEmpty(Property.Companion.getINSTANCE().getValue(AuthKeys.ACCOUNT_VID))){
                try {
                    String guestVid = Property.Companion.getINSTANCE().getValue(AuthKeys.GUEST_VID);
                    String guestSession = Property.Companion.getINSTANCE().getValue(AuthKeys.GUEST_SESSION_KEY);

                    String appid = C2SModuleAppInfo.getInstance().getAppId();

                    String did = ActiveUser.getDID();
                    arg2.put("appid", appid);
                    arg2.put("did", did);

                    if (!TextUtils.isEmpty(guestVid)) {
                        arg2.put("vid", guestVid);
                    }
                    if (!TextUtils.isEmpty(guestSession)) {
                        arg2.put("sessionkey", guestSession);
                    }

                    // With both a stored guest vid and a guest session the login type becomes
                    // AUTO, e.g. vid "5" with a non-empty session resumes that guest instead of
                    // creating a new one.
                    if (!TextUtils.isEmpty(guestVid) && !TextUtils.isEmpty(guestSession)) {
                        LoggerImpl.INSTANCE.i(LOG_TAG, "C2SModuleSnsHub Loninternal, guest vid and sessions exist");
                        requestLoginType = Auth.LoginType.AUTO;
                    }
                } catch (JSONException je) {
                    je.printStackTrace();

                    progressLogin = false;

                    C2SModuleArgument ret = new C2SModuleArgument();
                    ret.put("type", "guest");

                    C2SModuleError c2sErr = new C2SModuleError("logincenter error(guestlogin sendData JSONException)", C2SModuleError.Code.FailOperation);
                    C2SModule.C2SModuleCompletionHandlerList.Run(comp, ret, c2sErr);

                    return c2sErr;
                }

                // The auth login runs on a new thread; each listener branch clears progressLogin
                // and returns type "guest" with its error, or on success the guest vid and session
                // token.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        AuthImpl.INSTANCE.login(requestLoginType, new Auth.AuthLoginListener() {

                            @Override
                            public void onAuthLogin(ResultAPI resultAPI, Auth.LoginType loginType, Auth.Account account, Auth.Account usedAccount) {
                                C2SModuleError c2sErr;
                                if ((resultAPI.getErrorCode() == ResultAPI.Companion.getNEED_INITIALIZE()) || (resultAPI.getErrorCode() == ResultAPI.Companion.getIN_PROGRESS()) || (resultAPI.getErrorCode() == ResultAPI.Companion.getINVALID_PARAM())) {
                                    LoggerImpl.INSTANCE.i(LOG_TAG, "C2SModuleSnsHub LoginInternal, guest login error response");
                                    progressLogin = false;

                                    C2SModuleArgument ret = new C2SModuleArgument();
                                    ret.put("type", "guest");

                                    c2sErr = new C2SModuleError("logincenter error(guestlogin not ready)", C2SModuleError.Code.FailOperation);
                                    C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, ret, c2sErr);
                                } else if (resultAPI.getErrorCode() == ResultAPI.Companion.getINVALID_SESSION()) {
                                    LoggerImpl.INSTANCE.i(LOG_TAG, "C2SModuleSnsHub LoginInternal, guest login invalid session");
                                    progressLogin = false;

                                    C2SModuleArgument ret = new C2SModuleArgument();
                                    ret.put("type", "guest");

                                    c2sErr = new C2SModuleError("logincenter error(guestlogin " + resultAPI.getErrorMessage() + ")", C2SModuleError.Code.FailOperation);
                                    C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, ret, c2sErr);


                                } else if (resultAPI.getErrorCode() == ResultAPI.Companion.getRESPONSE_FAIL()) {
                                    LoggerImpl.INSTANCE.i(LOG_TAG, "C2SModuleSnsHub LoginInternal, guest login response fail");
                                    progressLogin = false;

                                    C2SModuleArgument ret = null;
                                    ret = new C2SModuleArgument();
                                    ret.put("type", "guest");

                                    c2sErr = new C2SModuleError("logincenter error(guestlogin "+resultAPI.getErrorMessage()+")", C2SModuleError.Code.FailOperation);
                                    C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, ret, c2sErr);


                                } else if (resultAPI.getErrorCode() == ResultAPI.Companion.getNETWORK()) {
                                    LoggerImpl.INSTANCE.i(LOG_TAG, "C2SModuleSnsHub LoginInternal, guest login network error");

                                    progressLogin = false;

                                    C2SModuleArgument ret = null;
                                    ret = new C2SModuleArgument();
                                    ret.put("type", "guest");

                                    c2sErr = new C2SModuleError("logincenter error(guestlogin network error)", C2SModuleError.Code.FailOperation);
                                    C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, ret, c2sErr);


                                } else if (resultAPI.getErrorCode() == ResultAPI.Companion.getSUCCESS()) {
                                    // Success stores the vid in C2SModule.social.vid and the token
                                    // in the sessionToken field, and tells the delegate about the
                                    // session on the UI thread.
                                    LoggerImpl.INSTANCE.i(LOG_TAG, "C2SModuleSnsHub LoginInternal, guest login success");
                                    progressLogin = false;

                                    String vid = account.getVid();
                                    C2SModule.social.vid = vid;
                                    sessionToken = account.getAccessToken();

                                    HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            C2SModuleArgument arg = new C2SModuleArgument();

                                            arg.put("sessionToken", sessionToken);
                                            if (C2SModule.delegate != null) C2SModule.delegate.C2SModuleResult(C2SModuleApi.SnsSession, arg, null);
                                        }
                                    });

                                    C2SModuleArgument ret = new C2SModuleArgument();
                                    ret.put("type", "guest");
                                    ret.put("vid", vid);
                                    ret.put("sessionToken", sessionToken);

                                    C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, ret, null);

                                } else {
                                    LoggerImpl.INSTANCE.i(LOG_TAG, "C2SModuleSnsHub LoginInternal, guest login other error");
                                    progressLogin = false;

                                    C2SModuleArgument ret = new C2SModuleArgument();
                                    ret.put("type", "guest");

                                    c2sErr = new C2SModuleError("logincenter error(guestlogin response nothing)", C2SModuleError.Code.FailOperation);
                                    C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, ret, c2sErr);
                                }
                            }

                        });
                    }
                }).start();


            } else {
                progressLogin = false;

                C2SModuleArgument ret = new C2SModuleArgument();
                ret.put("type", "guest");

                C2SModuleError c2sErr = new C2SModuleError("logincenter error(need auth login)", C2SModuleError.Code.NeedLogin);
                C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, ret, c2sErr);

                return c2sErr;
            }
        } else if ("select".equals(type)) {

            // The two vid data arguments are converted to JSON and then to maps for
            // showLoginSelection; the listener hands its result to selectLoginOnAuthLoginResult.
            C2SModuleArgument carg = (C2SModuleArgument) arg.getObject("currentVidData");
            C2SModuleArgument uarg = (C2SModuleArgument) arg.getObject("usedVidData");

            final JSONObject currentVidData = carg.toJSONObject();
            final JSONObject usedVidData = uarg.toJSONObject();

                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            AuthImpl.INSTANCE.showLoginSelection(AuthImpl.INSTANCE.convertJsonToMap(currentVidData), AuthImpl.INSTANCE.convertJsonToMap(usedVidData), new Auth.AuthLoginListener() {

                                @Override
                                public void onAuthLogin(ResultAPI resultAPI, Auth.LoginType loginType, Auth.Account account, Auth.Account usedAccount) {

                                    selectLoginOnAuthLoginResult(resultAPI, loginType, account, usedAccount, completionHandler);
                                }
                            });
                        }
                    });

                    // Joining the thread makes LoginInternal wait until showLoginSelection has
                    // returned, so an error the listener stored on that thread is included in the
                    // return value.
                    thread.start();
                    try {
                        thread.join();
                    } catch (Exception e){
                        e.printStackTrace();
                    }
        } else if ("customSelect".equals(type)) {

            // A custom selection needs a live selection session and a non-empty "selectVid";
            // failing either check clears the flag and returns InvalidArg without running the
            // handler.
            boolean useCustomAddFake = AuthImpl.INSTANCE.selectionSessionCheck();
            if (useCustomAddFake == false) {
                progressLogin = false;

                C2SModuleError c2sErr = new C2SModuleError("invalid arg", C2SModuleError.Code.InvalidArg);

                return c2sErr;
            }

            String selectVid = arg.getString("selectVid");

            if (TextUtils.isEmpty(selectVid)) {
                progressLogin = false;

                C2SModuleError c2sErr = new C2SModuleError("invalid arg", C2SModuleError.Code.InvalidArg);

                return c2sErr;
            }

            Auth.AuthLoginListener listener = new Auth.AuthLoginListener() {

                @Override
                public void onAuthLogin(ResultAPI resultAPI, Auth.LoginType loginType, Auth.Account account, Auth.Account usedAccount) {

                    selectLoginOnAuthLoginResult(resultAPI, loginType, account, usedAccount, completionHandler);
                }
            };

            // Passes the name of the calling method two frames up along with the update request
            // for logging.
            String log = LoggerImpl.getCallMethodName(2);

            AuthImpl.INSTANCE.requestUpdate(selectVid, listener, log);
        } else {

            // Account login, started on the calling thread; every failure branch clears the flag
            // and reports type "guest" with FailOperation and a message naming the cause.
            AuthImpl.INSTANCE.login(Auth.LoginType.ACCOUNT, new Auth.AuthLoginListener() {

                @Override
                public void onAuthLogin(ResultAPI resultAPI, Auth.LoginType loginType, Auth.Account account, Auth.Account usedAccount) {
                    C2SModuleError c2sErr;

                    if ((resultAPI.getErrorCode() == ResultAPI.Companion.getNEED_INITIALIZE()) || (resultAPI.getErrorCode() == ResultAPI.Companion.getIN_PROGRESS()) || (resultAPI.getErrorCode() == ResultAPI.Companion.getINVALID_PARAM())) {
                        progressLogin = false;

                        C2SModuleArgument ret = new C2SModuleArgument();
                        ret.put("type", "guest");

                        c2sErr = new C2SModuleError("logincenter error(auth not ready)", C2SModuleError.Code.FailOperation);
                        C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, ret, c2sErr);
                    } else if (resultAPI.getErrorCode() == ResultAPI.Companion.getINVALID_SESSION()) {
                        progressLogin = false;

                        C2SModuleArgument ret = new C2SModuleArgument();
                        ret.put("type", "guest");

                        c2sErr = new C2SModuleError("logincenter error(auth " + resultAPI.getErrorMessage() + ")", C2SModuleError.Code.FailOperation);
                        C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, ret, c2sErr);
                    } else if (resultAPI.getErrorCode() == ResultAPI.Companion.getRESPONSE_FAIL()) {
                        progressLogin = false;

                        C2SModuleArgument ret = new C2SModuleArgument();
                        ret.put("type", "guest");

                        c2sErr = new C2SModuleError("logincenter error(auth " + resultAPI.getErrorMessage() + ")", C2SModuleError.Code.FailOperation);
                        C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, ret, c2sErr);
                    } else if (resultAPI.getErrorCode() == ResultAPI.Companion.getNETWORK()) {
                        progressLogin = false;

                        C2SModuleArgument ret = null;
                        ret = new C2SModuleArgument();
                        ret.put("type", "guest");

                        c2sErr = new C2SModuleError("logincenter error(auth network error)", C2SModuleError.Code.FailOperation);
                        C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, ret, c2sErr);

                    } else if (resultAPI.getErrorCode() == ResultAPI.Companion.getSUCCESS()) {

                        // Success without an access token means the login produced two accounts to
                        // choose between: the handler gets type "select" with currentVid and
                        // usedVid, and neither vid nor token is stored.
                        if (TextUtils.isEmpty(account.getAccessToken())) {
                            progressLogin = false;

                            String currentVid = account.getVid();
                            String usedVid = usedAccount.getVid();

                            C2SModuleArgument ret = new C2SModuleArgument();
                            ret.put("type", "select");
                            ret.put("currentVid", currentVid);
                            ret.put("usedVid", usedVid);

                            C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, ret, null);
                        } else {
                            progressLogin = false;

                            // With a token the login is complete: vid and token are stored as in
                            // the guest path, and the result also carries "uidSession" from the
                            // "social.session_token" property.
                            String vid = account.getVid();
                            C2SModule.social.vid = vid;
                            String uid = account.getUid();
                            sessionToken = account.getAccessToken();

                            HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    C2SModuleArgument arg = new C2SModuleArgument();

                                    arg.put("sessionToken", sessionToken);
                                    if (C2SModule.delegate != null) C2SModule.delegate.C2SModuleResult(C2SModuleApi.SnsSession, arg, null);
                                }
                            });

                            C2SModuleArgument ret = new C2SModuleArgument();
                            ret.put("vid", vid);
                            ret.put("uid", uid);
                            ret.put("sessionToken", sessionToken);

                            String tokenForLogincenterSession = Property.Companion.getINSTANCE().getValue("social.session_token");
                            ret.put("uidSession", tokenForLogincenterSession);

                            C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, ret, null);
                        }

                    } else {
                        progressLogin = false;

                        C2SModuleArgument ret = new C2SModuleArgument();
                        ret.put("type", "guest");

                        c2sErr = new C2SModuleError("logincenter error(auth response nothing)", C2SModuleError.Code.FailOperation);
                        C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, ret, c2sErr);
                    }
                }

            });
        }
        // Returns the error stored by selectLoginOnAuthLoginResult, or the empty error set at the
        // top.
        return c2sModuleErrorForLoginInternal;
    }

    /**
     * "facebook" logs out of that service through a social request; any other service logs out
     * through AuthImpl. There, not-ready and in-progress results return the caller's own argument
     * with FailOperation, success clears C2SModule.social.vid and returns the argument, and other
     * result codes run no handler.
     */
    @Override
    protected C2SModuleError LogoutInternal(C2SModuleArgument arg, C2SModuleCompletionHandler param) {
        final C2SModuleCompletionHandler comp = param;
        String service = arg.getString("service");

        if ("facebook".equals(service)) {
            libPeppermint.socialRequest("facebook", "social/logout", null, new PeppermintCallback() {
                public void run(JSONObject data) {
                    FnHubFacebookCallback(data, comp);
                }
            });

        } else {

            AuthImpl.INSTANCE.logout(new Auth.AuthLogoutListener() {

                @Override
                public void onAuthLogout(ResultAPI resultAPI) {
                    C2SModuleError c2sErr = null;
                    if (resultAPI.getErrorCode() == ResultAPI.Companion.getNEED_INITIALIZE()) {
                        c2sErr = new C2SModuleError("logincenter logout error(not ready : " + resultAPI.getCode() + ")", C2SModuleError.Code.FailOperation);
                        C2SModule.C2SModuleCompletionHandlerList.Run(comp, arg, c2sErr);

                    } else if (resultAPI.getErrorCode() == ResultAPI.Companion.getIN_PROGRESS()) {

                        c2sErr = new C2SModuleError("logincenter logout error(already in progress : " + resultAPI.getCode() + ")", C2SModuleError.Code.FailOperation);
                        C2SModule.C2SModuleCompletionHandlerList.Run(comp, arg, c2sErr);

                    } else if (resultAPI.getErrorCode() == ResultAPI.Companion.getSUCCESS()) {

                        C2SModule.social.vid = null;
                        C2SModule.C2SModuleCompletionHandlerList.Run(comp, arg, null);
                    }
                }

            });
        }

        return new C2SModuleError();
    }

    /**
     * Three ways to send: a vid or uid goes through SocialHiveImpl.sendMessageEx, social ids
     * through a "social/send_app_invitation" request, and "facebook" with type "inviteDialog"
     * through the invite dialog. Recipient fields may be a single String or an Object[] of
     * strings; any other combination returns InvalidArg.
     */
    @Override
    protected C2SModuleError MessageInternal(C2SModuleArgument arg, C2SModuleCompletionHandler param) {
        final C2SModuleCompletionHandler comp = param;

        Object vid = arg.getObject("vid");
        Object uid = arg.getObject("uid");
        // Each social id is read as an array when it is one, otherwise as a string, so the sending
        // code below can tell the two forms apart.
        Object facebookId = arg.getObject("facebookId") instanceof Object[] ? arg.getObject("facebookId") : arg.getString("facebookId");
        Object googleplusId = arg.getObject("googleplusId") instanceof Object[] ? arg.getObject("googleplusId") : arg.getString("googleplusId");
        Object sinaweiboId = arg.getObject("sinaweiboId") instanceof Object[] ? arg.getObject("sinaweiboId") : arg.getString("sinaweiboId");
        String service = arg.getString("service");
        String type = arg.getString("type");
        boolean isInvite = arg.getBoolean("invite");
        boolean isLinkShare = arg.getBoolean("linkShare");
        String linkShareURL = arg.getString("linkShareURL");

        if (!((vid == null) && (uid == null))) {
            String message = arg.getString("message");

            // Only both ids equal to "0" is rejected; one "0" alongside a real id is passed on.
            if (vid != null && uid != null && vid.equals("0") && uid.equals("0")) {
                return new C2SModuleError("invalid argument", C2SModuleError.Code.InvalidArg);
            }

            if (message == null) {
                return new C2SModuleError("invalid argument", C2SModuleError.Code.InvalidArg);
            }

            if (isLinkShare && TextUtils.isEmpty(linkShareURL)) {
                return new C2SModuleError("invalid argument", C2SModuleError.Code.InvalidArg);
            }

            SocialHive.MessageContent messageContent = new SocialHive.MessageContent();

            if (isLinkShare && !isInvite) {
                message = message + "\n<a href='c2shub://openbrowser?url=" + linkShareURL + "'>" + linkShareURL + "</a>";
            }

            messageContent.setMessage(message);

            if (vid != null) {
                try {
                    if (vid instanceof Object[]) {
                        String vidStr = "";

                        // Joins the ids with commas and drops the last comma, so {"1","2"} becomes
                        // "1,2"; an empty array makes substring throw, and the catch reports
                        // InvalidArg.
                        for (Object v : (Object[]) vid) {
                            vidStr += (String) v + ",";


                        }
                        vidStr = vidStr.substring(0, vidStr.length() - 1);
                        messageContent.setVid(vidStr);
                    } else {
                        messageContent.setVid((String) vid);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    C2SModuleError c2sErr = new C2SModuleError("logincenter message error(InvalidArg Exception 1)", C2SModuleError.Code.InvalidArg);

                    return c2sErr;
                }
            }

            if (uid != null) {
                try {
                    if (uid instanceof Object[]) {
                        String uidStr = "";

                        // Same join as for vids; a non-String element fails the cast and is
                        // reported as InvalidArg.
                        for (Object u : (Object[]) uid) {
                            uidStr += (String) u + ",";


                        }
                        uidStr = uidStr.substring(0, uidStr.length() - 1);
                        messageContent.setUid(uidStr);
                    } else {
                        messageContent.setUid((String) uid);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    C2SModuleError c2sErr = new C2SModuleError("logincenter message error(InvalidArg Exception 2)", C2SModuleError.Code.InvalidArg);

                    return c2sErr;
                }
            }

            String imageUrl = arg.getString("imageURL");
            if (!TextUtils.isEmpty(imageUrl))
                messageContent.setImageUrl(imageUrl);

            String thumbnailUrl = arg.getString("thumbnailURL");
            if (!TextUtils.isEmpty(thumbnailUrl))
                messageContent.setThumbnailUrl(thumbnailUrl);

            // The push and invite flags are passed to the message as read, without checks.
            Boolean usePush = arg.getBoolean("usePush");
            messageContent.setUsePush(usePush);
            Boolean isInvite2 = arg.getBoolean("invite");
            messageContent.setInvite(isInvite2);

            int returnCode = SocialHiveImpl.INSTANCE.sendMessageEx(messageContent, new SocialHive.SendMessageListenerEx() {
                @Override
                public void onSendMessage(ResultAPI resultAPI, JSONObject resultObj) {
                    if (resultAPI.getErrorCode() == ResultAPI.Companion.getSUCCESS()) {
                        C2SModuleError c2sErr;
                        if (resultObj != null) {

                            // The response must carry a non-empty "uid", otherwise the handler
                            // gets FailOperation.
                            if ((!resultObj.has("uid")) || (TextUtils.isEmpty(resultObj.optString("uid")))) {
                                c2sErr = new C2SModuleError("uid is empty in response", C2SModuleError.Code.FailOperation);
                                C2SModule.C2SModuleCompletionHandlerList.Run(comp, null, c2sErr);
                                return;
                            }
                            // The comma-separated uids are mapped back to vids, and uids whose
                            // mapped vid is "0" are skipped: "11,12" with only 12 mapped gives uid
                            // {11,12} and vid {v12}.
                            String[] uidTmp = resultObj.optString("uid").split(",");

                            List<String> vidList = new ArrayList<String>();

                            for (int i = 0; i < uidTmp.length; i++) {
                                if (!SocialHiveImpl.INSTANCE.getVidFromUidWithMap(uidTmp[i]).equals("0")) {
                                    vidList.add(SocialHiveImpl.INSTANCE.getVidFromUidWithMap(uidTmp[i]));
                                }
                            }

                            String vidTmp[] = null;

                            if (vidList.size() > 0) {

                                vidTmp = vidList.toArray(new String[vidList.size()]);

                            } else {
                                vidTmp = new String[0];
                            }

                            C2SModuleArgument args = new C2SModuleArgument();
                            args.put("uid", uidTmp);
                            args.put("vid", vidTmp);

                            C2SModule.C2SModuleCompletionHandlerList.Run(comp, args, null);

                        } else {

                            c2sErr = new C2SModuleError("response is empty", C2SModuleError.Code.FailOperation);
                            C2SModule.C2SModuleCompletionHandlerList.Run(comp, null, c2sErr);
                        }

                    } else {
                        C2SModuleError c2sErr = new C2SModuleError("message write error(" + resultAPI.getErrorCode() + ")", C2SModuleError.Code.FailOperation);
                        C2SModule.C2SModuleCompletionHandlerList.Run(comp, null, c2sErr);
                    }
                }
            });

            // A negative return code runs the handler at once with FailOperation, while the method
            // still returns an empty error.
            if (returnCode < 0) {
                C2SModuleError c2sErr = new C2SModuleError("message write error(" + returnCode + ")", C2SModuleError.Code.FailOperation);
                C2SModule.C2SModuleCompletionHandlerList.Run(comp, null, c2sErr);
            }
        } else if ((facebookId != null) || (googleplusId != null) || (sinaweiboId != null)) {
            // The service is derived from which id kinds are present and the "service" argument is
            // ignored; more than one kind returns InvalidArg "service detection".
            int count = 0;
            service = null;

            if (facebookId != null) {
                count++;
                service = "facebook";
            }
            if (googleplusId != null) {
                count++;
                service = "googleplus";
            }
            if (sinaweiboId != null) {
                count++;
                service = "sinaweibo";
            }
            if (1 < count) {
                return new C2SModuleError("service detection", C2SModuleError.Code.InvalidArg);
            }

            String message = arg.getString("message");
            if (message == null) {
                return new C2SModuleError("invalid argument", C2SModuleError.Code.InvalidArg);
            }

            JSONObject arg5 = new JSONObject();

            String receiverIds;

            Object obj = facebookId;
            if (facebookId != null) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    return new C2SModuleError("Not Supported API.", C2SModuleError.Code.NotSupported);
                }
                service = "facebook";
            } else {
                if (googleplusId != null) {
                    obj = googleplusId;
                    service = "googleplus";
                } else {
                    obj = sinaweiboId;
                    service = "sinaweibo";
                }
            }

            // An array becomes a comma list with no trailing comma, e.g. {"a","b","c"} gives
            // "a,b,c"; elements are joined by string concatenation, so a null element appears as
            // "null".
            if (obj instanceof Object[]) {
                receiverIds = "";
                boolean hasUid = false;

                Object[] uids = (Object[]) obj;
                for (Object fId : uids) {
                    if (hasUid) {
                        receiverIds += ",";
                    }
                    receiverIds += fId;

                    if (!hasUid) {
                        hasUid = true;
                    }
                }
            } else {
                receiverIds = (String) obj;
            }

            try {
                arg5.put("message", message);
                arg5.put("to", receiverIds);
            } catch (JSONException e2) {
                e2.printStackTrace();
                return new C2SModuleError("JSONException", C2SModuleError.Code.FailConvertToJsonFormat);
            }
            // The answer arrives in FnHubFacebookCallback, which returns the "receivers" list
            // under "facebookId".
            int errCode = libPeppermint.socialRequest(service, "social/send_app_invitation", arg5, new PeppermintCallback() {
                public void run(JSONObject data) {
                    FnHubFacebookCallback(data, comp);
                }
            });
            if (errCode < 0) {
                return new C2SModuleError("message write error(" + errCode + ")", C2SModuleError.Code.FailOperation);
            }
        } else if ("facebook".equals(service)) {

            // The invite dialog is only for "facebook" with type "inviteDialog" and a non-null
            // message; any other type with that service returns InvalidArg.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                return new C2SModuleError("Not Supported API.", C2SModuleError.Code.NotSupported);
            }

            if ("inviteDialog".equals(type)) {

                String message = arg.getString("message");

                if (message == null) {
                    return new C2SModuleError("invalid argument", C2SModuleError.Code.InvalidArg);
                }

                JSONObject arg5 = new JSONObject();
                try {
                    arg5.put("message", message);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return new C2SModuleError("JSONException", C2SModuleError.Code.FailConvertToJsonFormat);
                }
                int errCode = libPeppermint.socialRequest("facebook", "social/invite_dialog", arg5, new PeppermintCallback() {
                    public void run(JSONObject data) {
                        FnHubFacebookCallback(data, comp);
                    }
                });
                if (errCode < 0) {
                    return new C2SModuleError("invite dialog call error(" + errCode + ")", C2SModuleError.Code.FailOperation);
                }
            } else {
                return new C2SModuleError("invalid argument (service:facebook)", C2SModuleError.Code.InvalidArg);
            }
        } else {
            return new C2SModuleError("invalid argument", C2SModuleError.Code.InvalidArg);
        }

        return new C2SModuleError();
    }

    /**
     * Completes the pending SocialInitialize handler through FnPGSCallbackWithJSON; the handler
     * given here is not run.
     */
    @Override
    protected C2SModuleError PGSLoginProcInternal(C2SModuleArgument argument, C2SModuleCompletionHandler comp) {
        FnPGSCallbackWithJSON(argument, null, comp);
        return new C2SModuleError();

    }

    /**
     * Checks the required fields per service: "googleplus" needs message; "sinaweibo" needs title,
     * image, appLinkURL and message; "facebook" needs appLinkURL and API level
     * ICE_CREAM_SANDWICH_MR1 or higher; other services are not checked. A sinaweibo post with an
     * image first uploads it and finishes in the upload callback; every other post goes straight
     * to PostInternalNext.
     */
    @Override
    protected C2SModuleError PostInternal(C2SModuleArgument arg, C2SModuleCompletionHandler param) {
        final C2SModuleCompletionHandler comp = param;

        String message = arg.getString("message");
        String service = arg.getString("service");
        String title = arg.getString("title");
        String image = arg.getString("image");
        String appLinkURL = arg.getString("appLinkURL");

        if ("googleplus".equals(service)) {
            if (message == null) {
                return new C2SModuleError("invalid argument", C2SModuleError.Code.InvalidArg);
            }
        } else {
            if ("sinaweibo".equals(service)) {
                if (!((title == null) || (image == null) || (appLinkURL == null) || (message == null))) {

                } else {
                    return new C2SModuleError("invalid argument", C2SModuleError.Code.InvalidArg);
                }
            } else {
                if ("facebook".equals(service)) {
                    if (appLinkURL == null) {
                        return new C2SModuleError("invalid argument", C2SModuleError.Code.InvalidArg);
                    } else {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                            return new C2SModuleError("Not Supported API.", C2SModuleError.Code.NotSupported);
                        }
                    }
                }
            }
        }

        if ("sinaweibo".equals(service)) {
            Object imageObj = arg.getObject("image");
            String imageData = null;
            if (imageObj != null) {
                // A Bitmap is PNG-encoded and then Base64-encoded, where the quality argument 0 is
                // ignored because PNG is lossless; byte arrays are Base64-encoded and strings are
                // sent as given; any other type returns InvalidArg.
                if (imageObj instanceof Bitmap) {
                    Bitmap bitmap = (Bitmap) imageObj;
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.PNG, 0, stream);
                    imageData = Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
                } else if (imageObj instanceof byte[]) {
                    imageData = Base64.encodeToString((byte[]) imageObj, Base64.DEFAULT);
                } else if (imageObj instanceof String) {
                    imageData = (String) imageObj;
                } else {
                    return new C2SModuleError("invalid argument", C2SModuleError.Code.InvalidArg);
                }
            }

            if (imageData != null) {
                JSONObject arg4 = new JSONObject();
                try {
                    arg4.put("image", imageData);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return new C2SModuleError("JSONException", C2SModuleError.Code.FailConvertToJsonFormat);
                }

                // Both the argument map and the handler travel with the upload so the
                // "upload/image_with_json" branch can continue the post after the upload.
                C2SModuleSnsImageUploadParameter param2 = new C2SModuleSnsImageUploadParameter();
                param2.arg = arg;
                param2.completionHandler = comp;

                int errCode = libPeppermint.asyncRequest("upload/image_with_json", arg4, new PeppermintCallback() {
                    public void run(JSONObject data) {
                        FnHubCallbackWithJSON(data, param2);
                    }
                });
                if (errCode < 0) {
                    return new C2SModuleError("post error(" + errCode + ")", C2SModuleError.Code.FailOperation);
                }
                // Returns here so PostInternalNext runs only after the upload response, not now.
                return new C2SModuleError();
            }
        }
        return PostInternalNext(arg, comp);
    }

    /**
     * Both "data" and "hash" are required; they are sent as-is in a "savedata/upload" request,
     * whose handler receives only the error state.
     */
    @Override
    protected C2SModuleError SaveDataInternal(C2SModuleArgument argument, C2SModuleCompletionHandler comp) {
        final C2SModuleCompletionHandler completionHandler = comp;
        String data = argument.getString("data");
        String checksum = argument.getString("hash");

        if (data == null || checksum == null) {
            return new C2SModuleError("invalid arg", C2SModuleError.Code.InvalidArg);
        }

        JSONObject arg = new JSONObject();
        try {
            arg.put("data", data);
            arg.put("hash", checksum);
        } catch (JSONException e) {
            e.printStackTrace();
            return new C2SModuleError("JSONException", C2SModuleError.Code.FailConvertToJsonFormat);
        }

        int errCode = libPeppermint.asyncRequest("savedata/upload", arg, new PeppermintCallback() {
            public void run(JSONObject data) {
                FnHubCallbackWithJSON(data, completionHandler);
            }
        });
        if (errCode < 0) {
            return new C2SModuleError("save data error(" + errCode + ")", C2SModuleError.Code.FailOperation);
        }

        return new C2SModuleError();
    }

    /**
     * "facebook" asks the service whether it is authorized; any other service returns the session
     * token kept by the last successful login right away through the handler, or NeedLogin when no
     * login has stored one.
     */
    @Override
    protected C2SModuleError SessionInternal(C2SModuleArgument arg, C2SModuleCompletionHandler param) {

        final C2SModuleCompletionHandler comp = param;
        String service = arg.getString("service");

        if ("facebook".equals(service)) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                return new C2SModuleError("Not Supported API.", C2SModuleError.Code.NotSupported);
            }

            libPeppermint.socialRequest("facebook", "social/is_authorized", null, new PeppermintCallback() {
                public void run(JSONObject data) {
                    FnHubFacebookCallback(data, comp);
                }
            });

        } else {
            if (sessionToken == null) {
                return new C2SModuleError("session token is missing", C2SModuleError.Code.NeedLogin);
            }

            C2SModuleArgument retValue = new C2SModuleArgument();
            retValue.put("sessionToken", sessionToken);
            C2SModule.C2SModuleCompletionHandlerList.Run(comp, retValue, null);
        }

        return new C2SModuleError();
    }

    /**
     * Opens a hub dialog for "type". A "message" type with a uid becomes "message/view/<uid>",
     * e.g. uid "42" gives "message/view/42"; "chatbot" uses "additionalInfo", defaulting to "";
     * every other type passes "queryData". progressShow is set only after the argument and pending
     * checks, so a rejected call leaves it clear.
     */
    @Override
    protected C2SModuleError ShowInternal(C2SModuleArgument arg, C2SModuleCompletionHandler param) {

        final C2SModuleCompletionHandler comp = param;
        String type = arg.getString("type");
        String uid = arg.getString("uid");

        if (type == null) {
            return new C2SModuleError("invalid type", C2SModuleError.Code.InvalidArg);
        }

        if (progressShow) {
            return new C2SModuleError("show proceed", C2SModuleError.Code.OperationPending);
        }

        if ("message".equals(type) && !TextUtils.isEmpty(uid)) {
            type = "message/view/" + uid;
        }

        progressShow = true;

        String queryData = "";
        try {
            queryData = arg.getString("queryData");
        } catch (Exception e) {
            e.printStackTrace();
        }


        int errCode = 0;

        if (type.equals("chatbot")) {
            String addInfo = arg.getString("additionalInfo");
            if (addInfo == null) {
                addInfo = "";
            }

            errCode = libPeppermint.showDialogForChatbot(addInfo, new PeppermintCallback() {
                public void run(JSONObject data) {
                    FnHubDialogCallback(data, comp);
                }
            });
        } else {

            errCode = libPeppermint.showDialog(type, queryData, new PeppermintCallback() {
                public void run(JSONObject data) {
                    FnHubDialogCallback(data, comp);
                }
            });
        }


        // A failed dialog call clears the flag at once, since no dialog callback will arrive to
        // clear it.
        if (errCode < 0) {
            progressShow = false;

            return new C2SModuleError("show dialog error(" + errCode + ")", C2SModuleError.Code.FailOperation);
        }

        return new C2SModuleError();
    }

    /**
     * Always returns NotSupported with message "deprecated".
     */
    @Override
    protected C2SModuleError UnregisterInternal(C2SModuleArgument argument, C2SModuleCompletionHandler comp) {
        return new C2SModuleError("deprecated", C2SModuleError.Code.NotSupported);
    }

    /**
     * The first matching input wins: "vid" (a string or array) requests profiles from
     * SocialHiveImpl, then "facebookId" requests that user's profile image, then type "facebook"
     * the user's own profile, then type "message" the message count, and otherwise the hub
     * "user/me/notifications" request. Each hub or social request returns its result through the
     * matching dispatcher branch.
     */
    @Override
    protected C2SModuleError UserInternal(C2SModuleArgument arg, final C2SModuleCompletionHandler param) {
        final C2SModuleCompletionHandler comp = param;
        Object vid = arg.getObject("vid");
        Object fId = arg.getObject("facebookId");
        String type = arg.getString("type");
        JSONArray logincenterUsersData = new JSONArray();

        List<String> vidList = new ArrayList<String>();

        if (vid != null) {
            if (vid instanceof Object[]) {
                try {
                    for (Object s : (Object[]) vid) {
                        // A non-String element fails the cast and returns InvalidArg before
                        // anything is sent.
                        vidList.add((String) s);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    C2SModuleError c2sErr = new C2SModuleError("InvalidArg Exception", C2SModuleError.Code.InvalidArg);
                    return c2sErr;
                }
            } else {
                try {
                    vidList.add((String) vid);
                } catch (Exception e) {
                    e.printStackTrace();
                    C2SModuleError c2sErr = new C2SModuleError("InvalidArg Exception", C2SModuleError.Code.InvalidArg);
                    return c2sErr;
                }
            }

            String vidTmp[] = new String[vidList.size()];

            int cnt = 0;
            for (String s : vidList) {
                vidTmp[cnt++] = s;
            }

            SocialHiveImpl.INSTANCE.requestUsersInfo(vidTmp, new SocialHive.ProfileListener() {
                @Override
                public void onProfile(ResultAPI resultAPI, ArrayList<SocialHive.ProfileHive> profileHives) {

                    if (resultAPI.getErrorCode() == ResultAPI.Companion.getSUCCESS()) {
                        C2SModuleArgument ret = new C2SModuleArgument();

                        if (profileHives != null) {
                            // Profiles are converted in the order SocialHiveImpl returns them.
                            Object[] list = new Object[profileHives.size()];

                            int i = 0;
                            for (SocialHive.ProfileHive ph : profileHives) {
                                HashMap userInfo = ConvertUserInfoToDictionary(ph);
                                list[i] = userInfo;
                                i++;
                            }
                            ret.put("list", list);

                            C2SModule.C2SModuleCompletionHandlerList.Run(comp, ret, null);
                        } else {
                            C2SModule.C2SModuleCompletionHandlerList.Run(comp, null, null);
                        }

                    } else {
                        C2SModuleError c2sErr = new C2SModuleError("hub error( " + resultAPI.getErrorCode() + ")", C2SModuleError.Code.FailOperation);
                        C2SModule.C2SModuleCompletionHandlerList.Run(comp, null, c2sErr);
                    }
                }
            });
        } else if (fId != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                return new C2SModuleError("Not Supported API.", C2SModuleError.Code.NotSupported);
            }

            JSONObject arg2 = new JSONObject();
            try {
                // The id is passed to the request as given, whether a String or another type.
                arg2.put("user_id", fId);
            } catch (JSONException e) {
                e.printStackTrace();
                return new C2SModuleError("JSONException", C2SModuleError.Code.FailConvertToJsonFormat);
            }
            int errCode = libPeppermint.socialRequest("facebook", "social/user_profile_image", arg2, new PeppermintCallback() {
                public void run(JSONObject data) {
                    FnHubFacebookCallback(data, comp);
                }
            });
            if (errCode < 0) {
                return new C2SModuleError("user profile image error(" + errCode + ")", C2SModuleError.Code.FailOperation);
            }
        } else if ("facebook".equals(type)) {

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                return new C2SModuleError("Not Supported API.", C2SModuleError.Code.NotSupported);
            }

            int errCode = libPeppermint.socialRequest("facebook", "social/request_user_profile", null, new PeppermintCallback() {
                public void run(JSONObject data) {
                    FnHubFacebookCallback(data, comp);
                }
            });
            if (errCode < 0) {
                return new C2SModuleError("user profile image error(" + errCode + ")", C2SModuleError.Code.FailOperation);
            }
        } else if ("message".equals(type)) {

            int errCode = libPeppermint.asyncRequest("message/noticount", null, new PeppermintCallback() {
                public void run(JSONObject data) {
                    FnHubCallbackWithJSON(data, comp);
                }
            });
            if (errCode < 0) {
                return new C2SModuleError("notification error(" + errCode + ")", C2SModuleError.Code.FailOperation);
            }
        }
        else {

            if(TextUtils.isEmpty(C2SModule.social.vid) || C2SModule.social.autoLoginType != "platform") { // no login or no platform login
                return new C2SModuleError("User need HIVE Login.", C2SModuleError.Code.NeedLogin);
            }

            int errCode = libPeppermint.asyncRequest("user/me/notifications", null, new PeppermintCallback() {
                public void run(JSONObject data) {
                    FnHubCallbackWithJSON(data, comp);
                }
            });
            if (errCode < 0) {
                return new C2SModuleError("user error(" + errCode + ")", C2SModuleError.Code.FailOperation);
            }
        }

        return new C2SModuleError();
    }

    /**
     * Lifecycle, activity-result, focus and permission hooks from the base class; this class does
     * no work in any of them.
     */
    @Override
    public void onNewIntentInternal(Intent arg0) {

    }

    @Override
    public void onRestartInternal() {

    }

    @Override
    public void onResumeInternal() {

    }

    @Override
    public void onPauseInternal() {

    }

    @Override
    public void onStartInternal() {

    }

    @Override
    public void onStopInternal() {

    }

    @Override
    public void onDestroyInternal() {

    }

    @Override
    public void onActivityResultInternal(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onWindowFocusChangedInternal(boolean hasFocus) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    /**
     * Binds Peppermint to the most recent activity when the object is built, so an activity must
     * exist before construction.
     */
    public C2SModuleSnsHub() {

        libPeppermint = new Peppermint(HiveActivity.INSTANCE.getRecentActivity());
    }

}
