package com.daldavel.module;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.ref.WeakReference;
import java.util.EnumMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Base of the engine bridge modules. It holds the module instances the static entry points work
 * on, the common result delegate, and the handlers waiting for asynchronous results.
 */
public abstract class C2SModule {

    /**
     * Parses the JSON that native code passes in and writes the results it gets back; a key set
     * to null is written as null rather than left out.
     */
    public static Gson gson = new GsonBuilder().serializeNulls().create();

    /**
     * Receives every result whose call gave no completion handler.
     */
    public static C2SModuleResultDelegate delegate = null;

    public static WeakReference<Activity> weakActivity = null;

    public static C2SModuleCompletionHandlerList completionHandlerList = new C2SModuleCompletionHandlerList();

    public static C2SModuleSocial social = null;
    public static C2SModuleSns sns = null;
    public static C2SModulePush push = null;
    public static C2SModulePromotion promotion = null;
    public static C2SModuleHivePromotion hivePromotion = null;
    public static C2SModuleInappV4 inappV4 = null;
    public static C2SModuleTracker tracking = null;
    public static C2SModuleEngagement engagement = null;

    /**
     * Handlers of pending requests, kept per api in the order they were pushed. Pop answers the
     * oldest one; when none is waiting, the result goes to the common delegate under that api.
     */
    public static class C2SModuleCompletionHandlerList {
        private final Map<C2SModuleApi, LinkedList<C2SModuleCompletionHandler>> handlers = new EnumMap<>(C2SModuleApi.class);

        public synchronized void Push(C2SModuleApi api, C2SModuleCompletionHandler handler) {
            LinkedList<C2SModuleCompletionHandler> list = handlers.get(api);
            if (list == null) {
                list = new LinkedList<>();
                handlers.put(api, list);
            }
            list.addLast(handler);
        }

        public void Pop(C2SModuleApi api, C2SModuleArgument arg, C2SModuleError error) {
            C2SModuleCompletionHandler handler;
            synchronized (this) {
                LinkedList<C2SModuleCompletionHandler> list = handlers.get(api);
                handler = (list != null) ? list.pollFirst() : null;
            }
            if (handler != null) {
                handler.onComplete(arg, error);
            } else if (delegate != null) {
                delegate.C2SModuleResult(api, arg, error);
            }
        }

        /**
         * Runs the handler on the calling thread; a null handler is skipped.
         */
        public static void Run(C2SModuleCompletionHandler handler, C2SModuleArgument arg, C2SModuleError error) {
            if (handler != null) {
                handler.onComplete(arg, error);
            }
        }
    }

    /**
     * Lifecycle hooks of a module instance.
     */
    public abstract void onStartInternal();
    public abstract void onRestartInternal();
    public abstract void onResumeInternal();
    public abstract void onPauseInternal();
    public abstract void onStopInternal();
    public abstract void onDestroyInternal();
    public abstract void onActivityResultInternal(int requestCode, int resultCode, Intent data);
    public abstract void onNewIntentInternal(Intent intent);
    public abstract void onWindowFocusChangedInternal(boolean hasFocus);
    public abstract void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
