/*
 * Routes every public entry point through two private call methods. The JSON-string form parses
 * with the shared Gson and hands off to the argument form, which fills in a missing argument and
 * handler and then picks the module step by api. The public methods are one-line wrappers, so
 * input checks and result routing live only in call. Each abstract step gets a non-null argument
 * and handler, and its returned error goes back to the caller unchanged. The session token,
 * notification counts and uid/vid maps belong to the one module object held in C2SModule.sns,
 * which the static entry points use.
 */
package com.daldavel.module;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the sns module, the account and social part of the bridge. The static entry points take
 * an argument object or a JSON string, run the matching *Internal step of the module made by
 * C2SModuleSocial.Initialize and return at once; results go to the given handler or, without one,
 * to the common delegate under the matching SnsXxx api.
 */
public abstract class C2SModuleSns extends C2SModule {

    protected static final String TAG = "C2SModuleSns";

    public boolean isShowLog = false;

    /**
     * The session token of the last successful login.
     */
    protected String sessionToken = null;

    /**
     * Counts from the last "user/me/notifications" reply.
     */
    protected int newMessageCount = 0;
    protected int newFriendCount = 0;
    protected int newRequestCount = 0;

    /**
     * Known uid to vid pairs, in both directions; readers and writers lock vid2uid.
     */
    protected final Map<String, String> uid2vid = new HashMap<>();
    protected final Map<String, String> vid2uid = new HashMap<>();

    /**
     * Initialize reports only an error, with no result argument, so it uses this handler rather
     * than C2SModuleCompletionHandler.
     */
    public interface C2SModuleSnsInitCompletionHandler {
        void onComplete(C2SModuleError error);
    }

    /**
     * Called on a module object, unlike the static entry points, which answer NeedInitialize until
     * C2SModule.sns is set.
     */
    public abstract void Initialize(C2SModuleArgument argument, C2SModuleSnsInitCompletionHandler completionHandler);

    /**
     * call keeps no reference to the handler it passes, so a step that finishes later must report
     * through that handler; what the step returns right away is what the public entry point
     * returns.
     */
    protected abstract C2SModuleError ConnectInternal(C2SModuleArgument arg, C2SModuleCompletionHandler handler);
    protected abstract C2SModuleError FriendsInternal(C2SModuleArgument arg, C2SModuleCompletionHandler handler);
    protected abstract C2SModuleError LoadDataInternal(C2SModuleArgument arg, C2SModuleCompletionHandler handler);
    protected abstract C2SModuleError LoginInternal(C2SModuleArgument arg, C2SModuleCompletionHandler handler);
    protected abstract C2SModuleError LogoutInternal(C2SModuleArgument arg, C2SModuleCompletionHandler handler);
    protected abstract C2SModuleError MessageInternal(C2SModuleArgument arg, C2SModuleCompletionHandler handler);
    protected abstract C2SModuleError PGSLoginProcInternal(C2SModuleArgument arg, C2SModuleCompletionHandler handler);
    protected abstract C2SModuleError PostInternal(C2SModuleArgument arg, C2SModuleCompletionHandler handler);
    protected abstract C2SModuleError SaveDataInternal(C2SModuleArgument arg, C2SModuleCompletionHandler handler);
    protected abstract C2SModuleError SessionInternal(C2SModuleArgument arg, C2SModuleCompletionHandler handler);
    protected abstract C2SModuleError ShowInternal(C2SModuleArgument arg, C2SModuleCompletionHandler handler);
    protected abstract C2SModuleError UnregisterInternal(C2SModuleArgument arg, C2SModuleCompletionHandler handler);
    protected abstract C2SModuleError UserInternal(C2SModuleArgument arg, C2SModuleCompletionHandler handler);

    /**
     * A null argument becomes an empty one. Without an sns module (before Initialize) the call
     * returns NeedInitialize and no handler runs.
     */
    private static C2SModuleError call(final C2SModuleApi api, C2SModuleArgument arg, C2SModuleCompletionHandler handler) {
        // With an empty argument a step can read any key directly; the C2SModuleArgument getters
        // then return null, false or 0 for the missing key.
        if (arg == null) {
            arg = new C2SModuleArgument();
        }
        // The fallback reads delegate when the result arrives, not when the call is made, so a
        // delegate set after the call still receives it; if none is set by then, the result is
        // dropped.
        if (handler == null) {
            handler = new C2SModuleCompletionHandler() {
                @Override
                public void onComplete(C2SModuleArgument result, C2SModuleError error) {
                    // Results reach the delegate tagged with the api captured from the call, which
                    // is how one delegate tells the apis apart.
                    if (delegate != null) {
                        delegate.C2SModuleResult(api, result, error);
                    }
                }
            };
        }
        // The fallback handler is built but never run on this path, so a caller without a handler
        // learns of the missing module only from the returned error, not through the delegate.
        if (sns == null) {
            return new C2SModuleError("sns need initialize", C2SModuleError.Code.NeedInitialize);
        }
        // Only the thirteen Sns apis listed here reach a step; any other api falls to default and
        // returns InvalidArg without touching the module.
        switch (api) {
            // Each case passes on the handler it was given, so a step sees the caller's own
            // handler when one was supplied and the delegate fallback otherwise.
            case SnsConnect: return sns.ConnectInternal(arg, handler);
            case SnsFriends: return sns.FriendsInternal(arg, handler);
            case SnsLoadData: return sns.LoadDataInternal(arg, handler);
            case SnsLogin: return sns.LoginInternal(arg, handler);
            case SnsLogout: return sns.LogoutInternal(arg, handler);
            case SnsMessage: return sns.MessageInternal(arg, handler);
            case SnsPGSLoginProc: return sns.PGSLoginProcInternal(arg, handler);
            case SnsPost: return sns.PostInternal(arg, handler);
            case SnsSaveData: return sns.SaveDataInternal(arg, handler);
            case SnsSession: return sns.SessionInternal(arg, handler);
            case SnsShow: return sns.ShowInternal(arg, handler);
            case SnsUnregister: return sns.UnregisterInternal(arg, handler);
            case SnsUser: return sns.UserInternal(arg, handler);
            default: return new C2SModuleError("not an sns api", C2SModuleError.Code.InvalidArg);
        }
    }

    /**
     * A null or empty string counts as no argument; malformed JSON returns InvalidJsonFormat and
     * no handler runs.
     */
    private static C2SModuleError call(C2SModuleApi api, String json, C2SModuleCompletionHandler handler) {
        // arg stays null for an empty string so the argument form turns it into an empty argument;
        // Login("") and Login((C2SModuleArgument) null) therefore reach LoginInternal alike.
        C2SModuleArgument arg = null;
        if (json != null && !json.isEmpty()) {
            try {
                // Gson fills the map with Double for numbers and with its own maps and lists for
                // nested values, which getObject converts when read; "{\"count\":3}" stores 3.0,
                // which getInteger reads as 3 and getString as "3". The text "null" parses to null
                // and counts as no argument.
                arg = gson.fromJson(json, C2SModuleArgument.class);
            } catch (Exception e) {
                // Any parse failure is caught, including valid JSON whose top level is not an
                // object, such as an array; the exception's message becomes the error message.
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        // Passing the possibly null arg on keeps the null-to-empty rule in one place.
        return call(api, arg, handler);
    }

    /**
     * Each api has four overloads, argument or JSON string, with or without a handler; the forms
     * without a handler send the result to the delegate under the api named here.
     */
    public static C2SModuleError Connect(C2SModuleArgument arg) { return call(C2SModuleApi.SnsConnect, arg, null); }
    public static C2SModuleError Connect(C2SModuleArgument arg, C2SModuleCompletionHandler handler) { return call(C2SModuleApi.SnsConnect, arg, handler); }
    /**
     * The string form parses before the module check, so malformed JSON returns InvalidJsonFormat
     * even when no sns module exists.
     */
    public static C2SModuleError Connect(String json) { return call(C2SModuleApi.SnsConnect, json, null); }
    public static C2SModuleError Connect(String json, C2SModuleCompletionHandler handler) { return call(C2SModuleApi.SnsConnect, json, handler); }

    /**
     * Friends and the groups below repeat the Connect pattern; only the api constant differs
     * between groups.
     */
    public static C2SModuleError Friends(C2SModuleArgument arg) { return call(C2SModuleApi.SnsFriends, arg, null); }
    public static C2SModuleError Friends(C2SModuleArgument arg, C2SModuleCompletionHandler handler) { return call(C2SModuleApi.SnsFriends, arg, handler); }
    public static C2SModuleError Friends(String json) { return call(C2SModuleApi.SnsFriends, json, null); }
    public static C2SModuleError Friends(String json, C2SModuleCompletionHandler handler) { return call(C2SModuleApi.SnsFriends, json, handler); }

    public static C2SModuleError LoadData(C2SModuleArgument arg) { return call(C2SModuleApi.SnsLoadData, arg, null); }
    public static C2SModuleError LoadData(C2SModuleArgument arg, C2SModuleCompletionHandler handler) { return call(C2SModuleApi.SnsLoadData, arg, handler); }
    public static C2SModuleError LoadData(String json) { return call(C2SModuleApi.SnsLoadData, json, null); }
    public static C2SModuleError LoadData(String json, C2SModuleCompletionHandler handler) { return call(C2SModuleApi.SnsLoadData, json, handler); }

    public static C2SModuleError Login(C2SModuleArgument arg) { return call(C2SModuleApi.SnsLogin, arg, null); }
    public static C2SModuleError Login(C2SModuleArgument arg, C2SModuleCompletionHandler handler) { return call(C2SModuleApi.SnsLogin, arg, handler); }
    public static C2SModuleError Login(String json) { return call(C2SModuleApi.SnsLogin, json, null); }
    public static C2SModuleError Login(String json, C2SModuleCompletionHandler handler) { return call(C2SModuleApi.SnsLogin, json, handler); }

    public static C2SModuleError Logout(C2SModuleArgument arg) { return call(C2SModuleApi.SnsLogout, arg, null); }
    public static C2SModuleError Logout(C2SModuleArgument arg, C2SModuleCompletionHandler handler) { return call(C2SModuleApi.SnsLogout, arg, handler); }
    public static C2SModuleError Logout(String json) { return call(C2SModuleApi.SnsLogout, json, null); }
    public static C2SModuleError Logout(String json, C2SModuleCompletionHandler handler) { return call(C2SModuleApi.SnsLogout, json, handler); }

    public static C2SModuleError Message(C2SModuleArgument arg) { return call(C2SModuleApi.SnsMessage, arg, null); }
    public static C2SModuleError Message(C2SModuleArgument arg, C2SModuleCompletionHandler handler) { return call(C2SModuleApi.SnsMessage, arg, handler); }
    public static C2SModuleError Message(String json) { return call(C2SModuleApi.SnsMessage, json, null); }
    public static C2SModuleError Message(String json, C2SModuleCompletionHandler handler) { return call(C2SModuleApi.SnsMessage, json, handler); }

    public static C2SModuleError PGSLoginProc(C2SModuleArgument arg) { return call(C2SModuleApi.SnsPGSLoginProc, arg, null); }
    public static C2SModuleError PGSLoginProc(C2SModuleArgument arg, C2SModuleCompletionHandler handler) { return call(C2SModuleApi.SnsPGSLoginProc, arg, handler); }
    public static C2SModuleError PGSLoginProc(String json) { return call(C2SModuleApi.SnsPGSLoginProc, json, null); }
    public static C2SModuleError PGSLoginProc(String json, C2SModuleCompletionHandler handler) { return call(C2SModuleApi.SnsPGSLoginProc, json, handler); }

    public static C2SModuleError Post(C2SModuleArgument arg) { return call(C2SModuleApi.SnsPost, arg, null); }
    public static C2SModuleError Post(C2SModuleArgument arg, C2SModuleCompletionHandler handler) { return call(C2SModuleApi.SnsPost, arg, handler); }
    public static C2SModuleError Post(String json) { return call(C2SModuleApi.SnsPost, json, null); }
    public static C2SModuleError Post(String json, C2SModuleCompletionHandler handler) { return call(C2SModuleApi.SnsPost, json, handler); }

    public static C2SModuleError SaveData(C2SModuleArgument arg) { return call(C2SModuleApi.SnsSaveData, arg, null); }
    public static C2SModuleError SaveData(C2SModuleArgument arg, C2SModuleCompletionHandler handler) { return call(C2SModuleApi.SnsSaveData, arg, handler); }
    public static C2SModuleError SaveData(String json) { return call(C2SModuleApi.SnsSaveData, json, null); }
    public static C2SModuleError SaveData(String json, C2SModuleCompletionHandler handler) { return call(C2SModuleApi.SnsSaveData, json, handler); }

    public static C2SModuleError Session(C2SModuleArgument arg) { return call(C2SModuleApi.SnsSession, arg, null); }
    public static C2SModuleError Session(C2SModuleArgument arg, C2SModuleCompletionHandler handler) { return call(C2SModuleApi.SnsSession, arg, handler); }
    public static C2SModuleError Session(String json) { return call(C2SModuleApi.SnsSession, json, null); }
    public static C2SModuleError Session(String json, C2SModuleCompletionHandler handler) { return call(C2SModuleApi.SnsSession, json, handler); }

    public static C2SModuleError Show(C2SModuleArgument arg) { return call(C2SModuleApi.SnsShow, arg, null); }
    public static C2SModuleError Show(C2SModuleArgument arg, C2SModuleCompletionHandler handler) { return call(C2SModuleApi.SnsShow, arg, handler); }
    public static C2SModuleError Show(String json) { return call(C2SModuleApi.SnsShow, json, null); }
    public static C2SModuleError Show(String json, C2SModuleCompletionHandler handler) { return call(C2SModuleApi.SnsShow, json, handler); }

    public static C2SModuleError Unregister(C2SModuleArgument arg) { return call(C2SModuleApi.SnsUnregister, arg, null); }
    public static C2SModuleError Unregister(C2SModuleArgument arg, C2SModuleCompletionHandler handler) { return call(C2SModuleApi.SnsUnregister, arg, handler); }
    public static C2SModuleError Unregister(String json) { return call(C2SModuleApi.SnsUnregister, json, null); }
    public static C2SModuleError Unregister(String json, C2SModuleCompletionHandler handler) { return call(C2SModuleApi.SnsUnregister, json, handler); }

    /**
     * Adding an api takes a case in call's switch as well as a wrapper group like this one;
     * without the case every overload returns InvalidArg.
     */
    public static C2SModuleError User(C2SModuleArgument arg) { return call(C2SModuleApi.SnsUser, arg, null); }
    public static C2SModuleError User(C2SModuleArgument arg, C2SModuleCompletionHandler handler) { return call(C2SModuleApi.SnsUser, arg, handler); }
    public static C2SModuleError User(String json) { return call(C2SModuleApi.SnsUser, json, null); }
    public static C2SModuleError User(String json, C2SModuleCompletionHandler handler) { return call(C2SModuleApi.SnsUser, json, handler); }
}
