package com.daldavel.module.push.unityPlugin;

import android.content.Context;

import com.galvivo.analytics.logger.LoggerImpl;
import com.galvivo.push.PushImpl;

import org.json.JSONObject;

import java.lang.reflect.Method;

/**
 * Delivers received pushes to a Unity game: each push is sent with UnityPlayer.UnitySendMessage
 * to the registered game object, under the method name of the PushCallback event, with
 * {"pushId":..,"remain":..} as the message. Without the Unity player in the app the push is only
 * logged.
 */
public class PushUnityPlugin {
    private static final String LOG_TAG = "PushUnityPlugin";
    private static final String UNITY_PLAYER_CLASS = "com.unity3d.player.UnityPlayer";
    private static final PushUnityPlugin instance = new PushUnityPlugin();

    private String gameObject = null;

    private PushUnityPlugin() {}

    public static PushUnityPlugin getInstance() {
        return instance;
    }

    public synchronized void registerUnityCallbackHandler(Context context, String gameObject) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "registerUnityCallbackHandler, gameObject : " + gameObject);
        this.gameObject = gameObject;

        PushImpl.INSTANCE.setC2SPushCallback(new PushImpl.PushCallback() {
            @Override
            public void onReceivedGCMPush(int pushId, int remain) {
                sendToUnity("onReceivedGCMPush", pushId, remain);
            }

            @Override
            public void onReceivedLocalPush(int pushId, int remain) {
                sendToUnity("onReceivedLocalPush", pushId, remain);
            }
        });
    }

    private void sendToUnity(String method, int pushId, int remain) {
        String target;
        synchronized (this) {
            target = gameObject;
        }
        String message;
        try {
            message = new JSONObject().put("pushId", pushId).put("remain", remain).toString();
        } catch (Exception e) {
            message = "{}";
        }
        try {
            Method send = Class.forName(UNITY_PLAYER_CLASS).getMethod("UnitySendMessage", String.class, String.class, String.class);
            send.invoke(null, target, method, message);
        } catch (Exception e) {
            LoggerImpl.INSTANCE.i(LOG_TAG, method + " not sent to " + target + " (" + e + "): " + message);
        }
    }
}
