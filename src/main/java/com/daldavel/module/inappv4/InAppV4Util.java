/*
 * Reads the WeChat app id and payment key from the app's string resources and hands each one to
 * IAPV4 only when it is non-empty. setWechatPay drives the flow. It takes the most recent activity
 * from HiveActivity and looks up each resource by name through the getters. It then passes the
 * results to the setters, which log the outcome and skip null or empty values. getInstance creates
 * one shared instance on its first call and returns it afterwards.
 */
package com.daldavel.module.inappv4;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.prilerex.hivecore.Logger;
import com.galvivo.HiveActivity;
import com.galvivo.IAPV4;
import com.galvivo.configuration.ConfigurationImpl;

class InAppV4Util {
    /**
     * Shared instance, created on the first getInstance call and reused by every later call.
     */
    private static InAppV4Util instance = null;

    public InAppV4Util() {
        Logger.INSTANCE.d("[IAPV4 InAppV4Util] InApp Constructor");
    }

    public static InAppV4Util getInstance() {
        if (instance == null)
            instance = new InAppV4Util();
        return instance;
    }

    public String getSdkVersion() {
        return ConfigurationImpl.INSTANCE.getModuleVersion();
    }

    private String getWechatAppId(Activity activity) {
        String wechatAppId = null;
        if (activity != null) {
            try {
                String WECHAT_APP_ID = "wechat_appid";
                Context appCon = activity.getApplicationContext();
                // getIdentifier returns 0 when no string resource named wechat_appid exists.
                // getString(0) then throws, the catch prints the stack trace, and the method
                // returns null.
                int wechatApp = appCon.getResources().getIdentifier(WECHAT_APP_ID, "string", appCon.getPackageName());
                wechatAppId = appCon.getString(wechatApp);
            } catch (Exception e) { e.printStackTrace(); }
        }
        return wechatAppId;
    }

    private String getWechatPaymentKey(Activity activity) {
        String wechatAppKey = null;
        if (activity != null) {
            try {
                String WECHAT_PAYMENT_KEY = "wechat_key";
                Context appCon = activity.getApplicationContext();
                // This is the same lookup as for the app id, under the name wechat_key. A missing
                // resource ends in the catch and a null result.
                int wechatApp = appCon.getResources().getIdentifier(WECHAT_PAYMENT_KEY, "string", appCon.getPackageName());
                wechatAppKey = appCon.getString(wechatApp);
            } catch (Exception e) { e.printStackTrace(); }
        }
        return wechatAppKey;
    }

    private void setWechatAppId(String wechatAppId) {
        Logger.INSTANCE.d("[IAPV4 InAppV4Util] InApp setWechatAppId");
        // TextUtils.isEmpty is true for both a null from a failed lookup and an empty string, so
        // IAPV4 is never given either.
        if (!TextUtils.isEmpty(wechatAppId)) {
            Logger.INSTANCE.d("[IAPV4 InAppV4Util] InApp setWechatAppId, setWechatAppId : " + wechatAppId);
            IAPV4.INSTANCE.setWechatAppId(wechatAppId);
        } else {
            Logger.INSTANCE.d("[IAPV4 InAppV4Util] InApp setWechatAppId, setWechatAppId is empty ");
        }
    }

    private void setWechatPaymentKey(String keyString) {
        Logger.INSTANCE.d("[IAPV4 InAppV4Util] InApp setWechatPaymentKey");
        if (!TextUtils.isEmpty(keyString)) {
            // Unlike the app id, only the fact that the key is set is logged, not its value.
            Logger.INSTANCE.d("[IAPV4 InAppV4Util] InApp setWechatPaymentKey, wechatPaymentKey is set");
            IAPV4.INSTANCE.setWechatPaymentKey(keyString);
        } else {
            Logger.INSTANCE.d("[IAPV4 InAppV4Util] InApp setWechatPaymentKey, wechatPaymentKey is empty ");
        }
    }

    public void setWechatPay() {
        Logger.INSTANCE.d("[IAPV4 InAppV4Util] InApp setWechatPay");
        // Each getter returns null for a null activity, and the setters then skip that null.
        setWechatAppId(getWechatAppId(HiveActivity.INSTANCE.getRecentActivity()));
        setWechatPaymentKey(getWechatPaymentKey(HiveActivity.INSTANCE.getRecentActivity()));
    }
}
