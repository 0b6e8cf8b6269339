/*
 * Wraps PushImpl.INSTANCE to read and set remote-push consent (notice and night), the push mode,
 * the run-time handling flags and the registration id. It also turns local-push requests, given as
 * positional arguments, a Bundle or a JSONObject, into LocalPush objects. Incoming push events
 * reach either a Java PushCallback, a native callback reference registered over JNI, or a Unity
 * game object through PushUnityPlugin. Static state is shared by every caller: isStarted is set by
 * the constructor, pushCallback and pushCallbackRef are cleared against each other, and glView is
 * set by setUseCLibrary. Native events are delivered only after setUseCLibrary has supplied a view
 * and a nonzero reference is registered.
 */
package com.daldavel.module.push;

import android.content.Context;
import android.os.Bundle;

import com.daldavel.module.push.unityPlugin.PushUnityPlugin;
import com.daldavel.module.view.SurfaceViewWrapper;
import com.galvivo.HiveActivity;
import com.galvivo.ResultAPI;
import com.galvivo.analytics.logger.LoggerImpl;
import com.galvivo.configuration.ConfigurationImpl;
import com.galvivo.push.PushImpl;

import org.json.JSONObject;

/**
 * Process-wide singleton; callback state lives in static fields, so every instance and thread sees
 * the same registration.
 */
public class Push {

    /**
     * The consent getters return these values, and setAgree and the registerLocalpush overloads
     * compare against PUSH_TRUE, so any other int, including USER_TRUE, counts as "no".
     */
    public static final int PUSH_FALSE = 0;
    public static final int PUSH_TRUE = 1;

    public static final int USER_FALSE = 2;
    public static final int USER_TRUE = 3;

    private static final String LOG_TAG = "Push";
    private static Push mPush;
    /**
     * Written only by setExtendsSenderIDs, and only while isStarted is false.
     */
    private String[] senderIDsArr = null;
    /**
     * Set to true in the constructor and never reset in this class; it gates callback installation
     * and sender-id storage.
     */
    private static boolean isStarted;

    /**
     * Passed as the mode argument of jniPushCallback so native code can tell a remote event (1)
     * from a local one (2).
     */
    public static final int GCMPush = 1;
    public static final int LocalPush = 2;

    /**
     * Cache of the last value fetched by getAgreeNotice; it is overwritten on every call and not
     * read anywhere else here.
     */
    private static Boolean pushNotice = false;

    @Deprecated
    public static final int DEFAULT_TRUE = 1;
    @Deprecated
    public static final int DEFAULT_FALSE = 0;

    /**
     * Cache of the last value fetched by getAgreeNight, refreshed on every call.
     */
    private static Boolean pushNight = false;

    /**
     * Native callback handle; 0 means "no native listener", and the dispatch code and queued
     * runnables test for exactly that value.
     */
    private static long pushCallbackRef = 0;
    /**
     * Java listener; when non-null, sendCallback's handler delivers events here and skips the
     * native path entirely.
     */
    private static PushCallback pushCallback = null;

    /**
     * Render-thread queue for native callbacks; while it is null, events meant for a native
     * reference are dropped.
     */
    private static SurfaceViewWrapper glView = null;

    /**
     * The context argument is not stored; the only side effect besides logging is marking the
     * module as started.
     */
    private Push(Context context) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "Push(context)");

        isStarted = true;
    }

    /**
     * Lazy creation with the lock held only around construction; after the first call the context
     * argument has no effect.
     */
    public static Push getInstance(Context context) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "getInstance");
        if(null==mPush)
        {
            synchronized(Push.class){
                mPush = new Push(context);
            }
        }

        return mPush;
    }

    public int getAgreeNight() {
        LoggerImpl.INSTANCE.i(LOG_TAG, "getAgreeNight");

        // Reads PushImpl on every call rather than trusting the cached field, so the result tracks
        // the latest remote setting.
        pushNight = PushImpl.INSTANCE.getRemotePush(PushImpl.RemotePushInfoType.Night);
        LoggerImpl.INSTANCE.i(LOG_TAG, "getAgreeNight, pushNight : " + pushNight);

        return pushNight ? PUSH_TRUE : PUSH_FALSE;

    }

    public int getAgreeNotice() {
        LoggerImpl.INSTANCE.i(LOG_TAG, "getAgreeNotice");

        pushNotice = PushImpl.INSTANCE.getRemotePush(PushImpl.RemotePushInfoType.Notice);
        LoggerImpl.INSTANCE.i(LOG_TAG, "getAgreeNotice, pushNotice : " + pushNotice);

        // Literals 1 and 0 equal PUSH_TRUE and PUSH_FALSE, so both consent getters share one
        // encoding.
        return pushNotice ? 1 : 0;

    }

    public String getVersion() {
        LoggerImpl.INSTANCE.i(LOG_TAG, "getVersion");

        return ConfigurationImpl.INSTANCE.getModuleVersion();
    }

    /**
     * Registering a Java listener zeroes the native reference, so later events go to this listener
     * and not to JNI.
     */
    public synchronized void registerCallbackHandler(PushCallback pushCallback) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "registerCallbackHandler");

        Push.pushCallback = pushCallback;
        Push.pushCallbackRef = 0;


        // The private constructor sets isStarted, so an instance obtained through getInstance
        // passes this check and goes on to install the PushImpl handler.
        if (!isStarted) {
            LoggerImpl.INSTANCE.i(LOG_TAG, "registerCallbackHandler, Push is not started");
            return;
        }
        LoggerImpl.INSTANCE.i(LOG_TAG, "registerCallbackHandler, call sendCallback");
        // Installs a fresh PushImpl handler that replaces any earlier one.
        sendCallback();
    }

    /**
     * Clears both targets and detaches the PushImpl handler; receiving events again requires a new
     * register call, which reinstalls it through sendCallback.
     */
    public synchronized void unRegisterCallbackHandler() {
        LoggerImpl.INSTANCE.i(LOG_TAG, "unRegisterCallbackHandler");
        pushCallback = null;
        pushCallbackRef = 0;
        PushImpl.INSTANCE.setC2SPushCallback(null);

        if (!isStarted) {
            LoggerImpl.INSTANCE.i(LOG_TAG, "unRegisterCallbackHandler, Push is not started");
            return;
        }
    }

    /**
     * The Unity path leaves pushCallback and pushCallbackRef untouched; it hands the application
     * context of the most recent activity and the game-object name to PushUnityPlugin.
     */
    public synchronized void registerUnityCallbackHandler(String gameObject) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "registerUnityCallbackHandler");
        PushUnityPlugin.getInstance()
                .registerUnityCallbackHandler(HiveActivity.INSTANCE.getRecentActivity().getApplicationContext(), gameObject);
    }

    /**
     * Undoing Unity registration goes through the generic unregister, so it also clears any Java
     * or native listener.
     */
    public synchronized void unRegisterUnityCallbackHandler() {
        LoggerImpl.INSTANCE.i(LOG_TAG, "unRegisterUnityCallbackHandler");
        unRegisterCallbackHandler();
    }

    /**
     * The mode is passed through unchanged; every registerLocalpush overload later requires
     * getPush() to return PUSH_TRUE.
     */
    public synchronized void setPush(int mode) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "setPush");
        PushImpl.INSTANCE.setPush(mode);
    }

    public int getPush() {
        LoggerImpl.INSTANCE.i(LOG_TAG, "getPush");

        return PushImpl.INSTANCE.getPush();
    }

    /**
     * Maps each int to a boolean where only PUSH_TRUE (1) means agree; e.g. setAgree(1, 0) sends
     * notice=true and night=false.
     */
    public synchronized void setAgree(int notice, int night) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "setAgree");

        com.galvivo.Push.RemotePush remotePush = new com.galvivo.Push.RemotePush();
        remotePush.setAgreeNotice((notice == PUSH_TRUE) ? true : false);
        remotePush.setAgreeNight((night == PUSH_TRUE) ? true : false);

        // The listener only logs, so the result of the remote update is not reported to the
        // caller.
        PushImpl.INSTANCE.setRemotePush(remotePush, new com.galvivo.Push.RemotePushListener() {
            @Override
            public void onPushToken(ResultAPI resultAPI, com.galvivo.Push.RemotePush remotePush) {
                LoggerImpl.INSTANCE.i(LOG_TAG, "setAgree, onPushToken");
            }
        });
    }

    /**
     * Returns true in every case; the ids are kept only if the module is not yet started and the
     * array is non-null.
     */
    public boolean setExtendsSenderIDs(String... senderIDs) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "setExtendsSenderIDs");
        if (!isStarted && senderIDs != null) {
            this.senderIDsArr = senderIDs;
        }

        return true;
    }

    /**
     * Receives this Push so native code can call back into it, for example through
     * registerCallbackHandler(long).
     */
    private static native void jniPushInitialize(Push _listener);
    private static native void jniPushUninitialize();

    /**
     * The view must be stored before native initialization so that native events have a thread to
     * run on once a reference is registered.
     */
    public void setUseCLibrary(SurfaceViewWrapper _glView){
        glView = _glView;
        jniPushInitialize(this);
    }

    /**
     * Native counterpart of the Java registration: it drops the Java listener so a nonzero
     * reference selects the JNI dispatch path.
     */
    public synchronized void registerCallbackHandler(long callbackRef) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "registerCallbackHandler(jni)");

        Push.pushCallback = null;
        Push.pushCallbackRef = callbackRef;

        if (!isStarted) {
            LoggerImpl.INSTANCE.i(LOG_TAG, "registerCallbackHandler(jni), is not started");
            return;
        }
        LoggerImpl.INSTANCE.i(LOG_TAG, "registerCallbackHandler(jni), call sendCallback");
        sendCallback();
    }

    /**
     * Arguments are the native handle, GCMPush or LocalPush as the mode, then the notification and
     * push id from PushImpl.
     */
    private static native void jniPushCallback(long callbackRef, int mode, int notification, int remain);

    /**
     * Shared sink for every registerLocalpush overload; the listener only logs, so callers get no
     * success or failure result.
     */
    private void registerLocalPush(com.galvivo.Push.LocalPush localPush) {

        PushImpl.INSTANCE.registerLocalPush(localPush, new com.galvivo.Push.LocalPushListener() {
            @Override
            public void onRegisterLocalPush(ResultAPI resultAPI, com.galvivo.Push.LocalPush localPush) {
                LoggerImpl.INSTANCE.i(LOG_TAG, "registerLocalPush, onRegisterLocalPush");
            }
        });
    }

    /**
     * Cancels a single scheduled local push by the same id used as noticeID when it was
     * registered.
     */
    public void unRegisterLocalpush(int id) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "unRegisterLocalpush()");
        PushImpl.INSTANCE.unregisterLocalPush(id);
    }

    /**
     * Removes every scheduled local push through PushImpl.
     */
    public void unRegisterAllLocalpush() {
        LoggerImpl.INSTANCE.i(LOG_TAG, "unRegisterAllLocalpush()");
        PushImpl.INSTANCE.unregisterAllLocalPush();
    }


    @Deprecated
    public synchronized void setOperationOnRunning(boolean on) {
            LoggerImpl.INSTANCE.i(LOG_TAG, "setOperationOnRunning");
            PushImpl.INSTANCE.setOperationOnRunning(on);
    }

    /**
     * Converts PushImpl's int flag: 1 becomes true, any other value false.
     */
    @Deprecated
    public synchronized boolean getOperationGCMPushOnRunning() {
        LoggerImpl.INSTANCE.i(LOG_TAG, "getOperationGCMPushOnRunning");
        int result = PushImpl.INSTANCE.getOperationRemotePushOnRunning();

        return (result == 1) ? true : false;
    }

    @Deprecated
    public synchronized void setOperationGCMPushOnRunning(boolean on) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "setOperationGCMPushOnRunning");
        PushImpl.INSTANCE.setOperationRemotePushOnRunning(on);
    }

    /**
     * Same PushImpl call as the deprecated setOperationGCMPushOnRunning.
     */
    public synchronized void setOperationRemotePushOnRunning(boolean on) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "setOperationGCMPushOnRunning");
        PushImpl.INSTANCE.setOperationRemotePushOnRunning(on);
    }

    /**
     * Reads the same flag as getOperationGCMPushOnRunning, with 1 meaning true.
     */
    public synchronized boolean getOperationRemotePushOnRunning() {
        LoggerImpl.INSTANCE.i(LOG_TAG, "getOperationGCMPushOnRunning");
        int result = PushImpl.INSTANCE.getOperationRemotePushOnRunning();
        return (result == 1) ? true : false;
    }

    public synchronized void setOperationLocalPushOnRunning(boolean on) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "setOperationLocalPushOnRunning");
        PushImpl.INSTANCE.setOperationLocalPushOnRunning(on);
    }

    /**
     * Local-push counterpart of the flag reader: 1 means true, anything else false.
     */
    public synchronized boolean getOperationLocalPushOnRunning() {
        LoggerImpl.INSTANCE.i(LOG_TAG, "setOperationGCMPushOnRunning");
        int result = PushImpl.INSTANCE.getOperationLocalPushOnRunning();
        return (result == 1) ? true : false;
    }

    /**
     * Pass-through to PushImpl.
     */
    public String getRegistrationId() {
        LoggerImpl.INSTANCE.i(LOG_TAG, "getRegistrationId()");
        return PushImpl.INSTANCE.getRegistrationId();
    }


    /**
     * Non-static inner holder used to carry positional arguments into a LocalPush. The members
     * named RegisterLocalPushData are void methods, not constructors, so "new" yields the default
     * field values and one of these methods must be called to fill them.
     */
    private class RegisterLocalPushData{
        int noticeID = 0;
        String title = "";
        String msg = "";
        String bigmsg = "";
        String ticker = "";
        String type = "";
        String icon = "";
        String sound = "";
        String active = "";
        long after = 0;
        String broadcastAction = "";
        /**
         * Defaults here are 0 for both bucket fields, whereas the Bundle and JSON paths default
         * bucketsize to 1.
         */
        int buckettype = 0;
        int bucketsize = 0;
        String bigpicture = "";

        void RegisterLocalPushData(int noticeID, String title, String msg, String ticker,
                                   String type, String icon, String sound, String active, long after){

            this.noticeID = noticeID;
            this.title = title;
            this.msg = msg;
            this.ticker = ticker;
            this.type = type;
            this.icon = icon;
            this.sound = sound;
            this.active = active;
            this.after = after;
        }

        /**
         * Each wider overload calls a narrower one and then sets only its extra fields, so the
         * nine-argument method is the base of the chain.
         */
        void RegisterLocalPushData(int noticeID, String title, String msg, String ticker,
                                   String type, String icon, String sound, String active, long after,
                                   String broadcastAction)
        {
            // Chain example: the fourteen-argument form calls the ten-argument form with
            // broadcastAction, which calls the nine-argument base, then adds bigmsg, buckettype,
            // bucketsize and bigpicture.
            RegisterLocalPushData(noticeID, title, msg, ticker,
                    type, icon, sound, active, after);

            this.broadcastAction = broadcastAction;
        }

        void RegisterLocalPushData(int noticeID, String title, String msg, String bigmsg, String ticker,
                                   String type, String icon, String sound, String active, long after)
        {
            // bigmsg is set after the base call because the nine-argument base has no bigmsg
            // parameter.
            RegisterLocalPushData(noticeID, title, msg, ticker,
                    type, icon, sound, active, after);

            this.bigmsg = bigmsg;
        }

        void RegisterLocalPushData(int noticeID, String title, String msg, String bigmsg, String ticker,
                                   String type, String icon, String sound, String active, long after,
                                   String broadcastAction) {

            RegisterLocalPushData(noticeID, title, msg, ticker,
                    type, icon, sound, active, after, broadcastAction);

            this.bigmsg = bigmsg;
        }

        void RegisterLocalPushData(int noticeID, String title, String msg, String bigmsg, String ticker,
                                   String type, String icon, String sound, String active, long after,
                                   String broadcastAction,
                                   int buckettype, int bucketsize) {

            // Goes through the broadcastAction variant, then adds the text and bucket fields that
            // the chain lacks.
            RegisterLocalPushData(noticeID, title, msg, ticker,
                    type, icon, sound, active, after, broadcastAction);

            this.bigmsg = bigmsg;

            this.buckettype = buckettype;
            this.bucketsize = bucketsize;
        }

        void RegisterLocalPushData(int noticeID, String title, String msg, String bigmsg, String ticker,
                                   String type, String icon, String sound, String active, long after,
                                   String broadcastAction,
                                   int buckettype, int bucketsize,
                                   String bigpicture
        ) {

            // Same chain as the bucket variant, with bigpicture added last.
            RegisterLocalPushData(noticeID, title, msg, ticker,
                    type, icon, sound, active, after, broadcastAction);

            this.bigmsg = bigmsg;
            this.buckettype = buckettype;
            this.bucketsize = bucketsize;
            this.bigpicture = bigpicture;
        }

        /**
         * Copies every holder field into a new LocalPush, so fields the caller's overload omitted
         * go out as "" or 0; icon_color is not in the holder and is never set here.
         */
        com.galvivo.Push.LocalPush getLocalPushData(){
            com.galvivo.Push.LocalPush localPush = new com.galvivo.Push.LocalPush();

            localPush.setNoticeID(noticeID);
            localPush.setTitle(title);
            localPush.setMsg(msg);
            localPush.setBigmsg(bigmsg);
            localPush.setTicker(ticker);
            localPush.setType(type);
            localPush.setIcon(icon);
            localPush.setSound(sound);
            localPush.setActive(active);
            localPush.setAfter(after);
            localPush.setBroadcastAction(broadcastAction);
            localPush.setBuckettype(buckettype);
            localPush.setBucketsize(bucketsize);
            localPush.setBigpicture(bigpicture);

            return  localPush;
        }
    };

    //2.11 Version
    public void registerLocalpush(int noticeID, String title,
                                  String msg, String ticker,
                                  String type, String icon,
                                  String sound, String active,
                                  long after)
    {
        LoggerImpl.INSTANCE.i(LOG_TAG, "registerLocalpush(2.11)");

        // Local pushes are dropped unless push mode is PUSH_TRUE; the caller is not told, and only
        // a log line records it.
        if (getPush() != PUSH_TRUE)
        {
            LoggerImpl.INSTANCE.i(LOG_TAG, "registerLocalpush(2.11), isPush is false");
            return;
        }

        RegisterLocalPushData localPushData = new RegisterLocalPushData();
        // Nine-argument base: bigmsg, broadcastAction, bigpicture and both bucket fields keep
        // their defaults.
        localPushData.RegisterLocalPushData(noticeID, title, msg,ticker, type, icon, sound, active, after);

        com.galvivo.Push.LocalPush localPush = new com.galvivo.Push.LocalPush();
        localPush = localPushData.getLocalPushData();

        registerLocalPush(localPush);
    }


    //2.12 Version
    public void registerLocalpush(int noticeID, String title,
                                  String msg, String ticker,
                                  String type, String icon,
                                  String sound, String active,
                                  long after, String broadcastAction)
    {
        // This overload and the 2.13 one both take ten arguments; Java tells them apart by the
        // tenth parameter, String broadcastAction here and long after there.
        LoggerImpl.INSTANCE.i(LOG_TAG, "registerLocalpush(2.12)");

        if (getPush() != PUSH_TRUE)
        {
            LoggerImpl.INSTANCE.i(LOG_TAG, "registerLocalpush(2.12), isPush is false");
            return;
        }

        RegisterLocalPushData localPushData = new RegisterLocalPushData();
        // Fills the base fields plus broadcastAction; bigmsg stays "".
        localPushData.RegisterLocalPushData(noticeID, title, msg,ticker,type, icon, sound, active, after, broadcastAction);

        com.galvivo.Push.LocalPush localPush = new com.galvivo.Push.LocalPush();
        localPush = localPushData.getLocalPushData();

        registerLocalPush(localPush);
    }

    //2.13 Version
    public void registerLocalpush(int noticeID, String title,
                                  String msg, String bigmsg,
                                  String ticker, String type,
                                  String icon, String sound,
                                  String active, long after)
    {
        // Here bigmsg comes fourth, shifting ticker and the later strings one position right
        // compared with the 2.11 form.
        LoggerImpl.INSTANCE.i(LOG_TAG, "registerLocalpush(2.13)");

        if (getPush() != PUSH_TRUE)
        {
            LoggerImpl.INSTANCE.i(LOG_TAG, "registerLocalpush(2.13), isPush is false");
            return;
        }

        RegisterLocalPushData localPushData = new RegisterLocalPushData();
        // Resolves to the holder method taking bigmsg and a trailing long; broadcastAction stays
        // "".
        localPushData.RegisterLocalPushData(noticeID, title, msg, bigmsg, ticker, type, icon, sound, active, after);

        com.galvivo.Push.LocalPush localPush = new com.galvivo.Push.LocalPush();
        localPush = localPushData.getLocalPushData();

        registerLocalPush(localPush);
    }

    public void registerLocalpush(int noticeID, String title,
                                  String msg,String bigmsg,
                                  String ticker, String type,
                                  String icon, String sound,
                                  String active, long after,
                                  String broadcastAction)
    {
        // Eleven-argument form combining bigmsg and broadcastAction.
        LoggerImpl.INSTANCE.i(LOG_TAG, "registerLocalpush(2.13 - 2)");

        if (getPush() != PUSH_TRUE)
        {
            LoggerImpl.INSTANCE.i(LOG_TAG, "registerLocalpush(2.13 - 2), isPush is false");
            return;
        }

        RegisterLocalPushData localPushData = new RegisterLocalPushData();
        // Fills every field except the bucket pair and bigpicture.
        localPushData.RegisterLocalPushData(noticeID, title, msg, bigmsg, ticker, type, icon, sound, active, after, broadcastAction);

        com.galvivo.Push.LocalPush localPush = new com.galvivo.Push.LocalPush();
        localPush = localPushData.getLocalPushData();

        registerLocalPush(localPush);
    }

    public void registerLocalpush(int noticeID, String title,
                                  String msg, String bigmsg,
                                  String ticker, String type,
                                  String icon, String sound,
                                  String active, long after,
                                  String broadcastAction,
                                  int buckettype, int bucketsize)
    {
        // Adds the bucket pair; the caller's values replace the holder's 0 defaults.
        LoggerImpl.INSTANCE.i(LOG_TAG, "registerLocalpush(2.13 - 3)");

        if (getPush() != PUSH_TRUE)
        {
            LoggerImpl.INSTANCE.i(LOG_TAG, "registerLocalpush(2.13 - 3), isPush is false");
            return;
        }

        RegisterLocalPushData localPushData = new RegisterLocalPushData();
        // Everything except bigpicture and icon color is taken from the caller.
        localPushData.RegisterLocalPushData(noticeID, title, msg, bigmsg, ticker, type, icon, sound, active, after, broadcastAction, buckettype, bucketsize);

        com.galvivo.Push.LocalPush localPush = new com.galvivo.Push.LocalPush();
        localPush = localPushData.getLocalPushData();

        registerLocalPush(localPush);
    }

    public void registerLocalpush(int noticeID, String title,
                                  String msg,String bigmsg,
                                  String ticker, String type,
                                  String icon, String sound,
                                  String active, long after,
                                  String broadcastAction,
                                  int buckettype, int bucketsize,
                                  String bigpicture)
    {
        // Widest positional form; icon color still cannot be set through positional arguments.
        LoggerImpl.INSTANCE.i(LOG_TAG, "registerLocalpush(2.13 - 4)");

        if (getPush() != PUSH_TRUE)
        {
            LoggerImpl.INSTANCE.i(LOG_TAG, "registerLocalpush(2.13 - 4), isPush is false");
            return;
        }

        RegisterLocalPushData localPushData = new RegisterLocalPushData();
        localPushData.RegisterLocalPushData(
                noticeID,
                title, msg, bigmsg,
                ticker, type, icon, sound,
                active, after, broadcastAction,
                buckettype, bucketsize,
                bigpicture
        );

        com.galvivo.Push.LocalPush localPush = new com.galvivo.Push.LocalPush();
        localPush = localPushData.getLocalPushData();

        registerLocalPush(localPush);
    }

    /**
     * Bundle form: a missing noticeID reads as 0, and string keys are copied only when present, so
     * absent ones keep whatever LocalPush holds by default.
     */
    public void registerLocalpush(Bundle bundle) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "registerLocalpush(Bundle)");

        if (getPush() != PUSH_TRUE)
        {
            LoggerImpl.INSTANCE.i(LOG_TAG, "registerLocalpush(Bundle), isPush is false");
            return;
        }

        com.galvivo.Push.LocalPush localPush = new com.galvivo.Push.LocalPush();

        // getInt without a default returns 0 when the key is missing or not an int.
        localPush.setNoticeID(bundle.getInt("noticeID"));

        if (null != bundle.getString("title"))
            localPush.setTitle(bundle.getString("title"));

        if (null != bundle.getString("msg"))
            localPush.setMsg(bundle.getString("msg"));

        if (null != bundle.getString("bigmsg"))
            localPush.setBigmsg(bundle.getString("bigmsg"));

        if (null != bundle.getString("ticker"))
            localPush.setTicker(bundle.getString("ticker"));

        if (null != bundle.getString("type"))
            localPush.setType(bundle.getString("type"));

        if (null != bundle.getString("icon"))
            localPush.setIcon(bundle.getString("icon"));

        if (null != bundle.getString("sound"))
            localPush.setSound(bundle.getString("sound"));

        if (null != bundle.getString("active"))
            localPush.setActive(bundle.getString("active"));

        // A missing "after" becomes 0.
        localPush.setAfter(bundle.getLong("after", 0));

        if (null != bundle.getString("broadcastAction"))
            localPush.setBroadcastAction(bundle.getString("broadcastAction"));

        localPush.setBuckettype(bundle.getInt("buckettype", 0));
        // Unlike the holder path, a missing bucketsize becomes 1 here.
        localPush.setBucketsize(bundle.getInt("bucketsize", 1));

        if (null != bundle.getString("bigpicture"))
            localPush.setBigpicture(bundle.getString("bigpicture"));

        // icon_color can be set only through the Bundle and JSON paths.
        if (null != bundle.getString("icon_color"))
            localPush.setIcon_color(bundle.getString("icon_color"));

        registerLocalPush(localPush);
    }

    /**
     * JSON form: a null object returns before the push-mode check, so it logs nothing beyond the
     * entry line.
     */
    public void registerLocalpush(JSONObject jsonObject) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "registerLocalpush(JSONObject)");

        if (jsonObject == null)
            return;

        if (getPush() != PUSH_TRUE)
        {
            LoggerImpl.INSTANCE.i(LOG_TAG, "registerLocalpush(JSONObject), isPush is false");
            return;
        }

        com.galvivo.Push.LocalPush localPush = new com.galvivo.Push.LocalPush();

        try {
            LoggerImpl.INSTANCE.i(LOG_TAG, "registerLocalpush(JSONObject) setLocalPush");

            // optInt returns 0 for a missing or non-numeric key; the catch falls back to id 1 only
            // if this step throws.
            try {
                localPush.setNoticeID(jsonObject.optInt("noticeID"));
            } catch (Exception e) {
                e.printStackTrace();
                localPush.setNoticeID(1);
            }

            // optString returns "" for a missing key, so unlike the Bundle path every string field
            // is always set, to "" when absent.
            String title = jsonObject.optString("title");
            localPush.setTitle(title);

            String msg = jsonObject.optString("msg");
            localPush.setMsg(msg);

            String bigMsg = jsonObject.optString("bigmsg");
            localPush.setBigmsg(bigMsg);

            String ticker = jsonObject.optString("ticker");
            localPush.setTicker(ticker);

            String type = jsonObject.optString("type");
            localPush.setType(type);

            String icon = jsonObject.optString("icon");
            localPush.setIcon(icon);

            String sound = jsonObject.optString("sound");
            localPush.setSound(sound);

            String active = jsonObject.optString("active");
            localPush.setActive(active);

            // Numeric defaults match the Bundle path: after=0, buckettype=0, bucketsize=1.
            localPush.setAfter(jsonObject.optLong("after", 0));

            String broadcastAction = jsonObject.optString("broadcastAction");
            localPush.setBroadcastAction(broadcastAction);

            localPush.setBuckettype(jsonObject.optInt("buckettype", 0));
            localPush.setBucketsize(jsonObject.optInt("bucketsize", 1));

            String bigPicture = jsonObject.optString("bigpicture");
            localPush.setBigpicture(bigPicture);

            String iconColor = jsonObject.optString("icon_color");
            localPush.setIcon_color(iconColor);

        } catch (Exception e) {
            e.printStackTrace();
        }

        registerLocalPush(localPush);
    }

    /**
     * Installs one PushImpl handler that reads pushCallback, pushCallbackRef and glView when each
     * event arrives, so a later switch between Java and native listeners applies without
     * reinstalling.
     */
    protected static void sendCallback() {
        LoggerImpl.INSTANCE.i(LOG_TAG, "sendCallback");
        // With neither a Java nor a native listener registered, no handler is installed and any
        // earlier one stays in place.
        if (pushCallback==null && pushCallbackRef==0) {
            LoggerImpl.INSTANCE.i(LOG_TAG, "sendCallback, callback is null");
            return;
        }

        PushImpl.INSTANCE.setC2SPushCallback(new PushImpl.PushCallback() {
            @Override
            public void onReceivedGCMPush(final int notification, final int pushid) {
                LoggerImpl.INSTANCE.i(LOG_TAG, "sendCallback, onReceivedGCMPush");
                // The Java listener takes priority; the native path runs only when it is null.
                if (pushCallback != null) {
                    pushCallback.onReceivedGCMPush(notification, pushid);
                } else if (pushCallbackRef!=0 && glView!=null){
                    glView.queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            // Rereads the static reference on the render thread, so an unregister
                            // between queuing and running turns this into a no-op (the reference
                            // is 0).
                            final long callbackRef = pushCallbackRef;
                            if (callbackRef != 0)
                                jniPushCallback(callbackRef, GCMPush, notification, pushid);
                        }
                    });
                }

            }

            @Override
            public void onReceivedLocalPush(final int notification, final int pushid) {
                LoggerImpl.INSTANCE.i(LOG_TAG, "sendCallback, onReceivedLocalPush");
                if (pushCallback != null) {
                    pushCallback.onReceivedLocalPush(notification, pushid);
                } else if (pushCallbackRef!=0 && glView!=null){
                    glView.queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            // The rechecked reference guards against an unregister after queuing;
                            // the mode passed is LocalPush (2).
                            final long callbackRef = pushCallbackRef;
                            if (callbackRef != 0)
                                jniPushCallback(callbackRef, LocalPush, notification, pushid);
                        }
                    });
                }

            }

        });
    }
}
