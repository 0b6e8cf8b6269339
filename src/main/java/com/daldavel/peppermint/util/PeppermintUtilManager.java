/*
 * Decides whether a Google Play Games (PGS) player can be signed in automatically to a peppermint
 * session, and keeps the server's record of that player's id current. Both PGS flows are gated by
 * one static flag, and the existing session is read from the "peppermint_guest" and "peppermint"
 * properties. prepareAutoLoginForPGS checks the flag, any existing session and Google availability
 * in that order, then on a new thread fetches the player id, sends it to the server and reports a
 * "pgs/check_login" JSON with error_code and loginType through the callback. pgsPlayerIdUpdate
 * follows a similar path but only contacts the server when the player id differs from the stored
 * one.
 */
package com.daldavel.peppermint.util;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.daldavel.module.modulemanager.ModuleUtilManager;
import com.daldavel.peppermint.Peppermint;
import com.daldavel.peppermint.PeppermintCallback;
import com.daldavel.peppermint.PeppermintConstant;
import com.prilerex.hivecore.Configuration;
import com.galvivo.Promotion;
import com.galvivo.ResultAPI;
import com.galvivo.SocialV4;
import com.galvivo.analytics.logger.LoggerImpl;
import com.galvivo.auth.AuthImpl;
import com.galvivo.base.Property;
import com.galvivo.promotion.PromotionImpl;
import com.galvivo.social.SocialKeys;
import com.galvivo.social.provider.SocialV4ProviderAdapter;

import org.json.JSONObject;

public class PeppermintUtilManager {
    private static final String LOG_TAG = "PeppermintUtilManager";

    /**
     * Eagerly created at class load; getInstance returns this same object, and the private
     * constructor keeps other code from building more.
     */
    public static PeppermintUtilManager peppermintUtilManager = new PeppermintUtilManager();

    public static PeppermintUtilManager getInstance() {
        return peppermintUtilManager;
    }

    /**
     * Single request client shared by both server calls ("aca_login_play_games_service" and
     * "aca_login_play_games_service_set").
     */
    private static Peppermint peppermint = new Peppermint();

    /**
     * Starts false, so both prepareAutoLoginForPGS and pgsPlayerIdUpdate stop early until
     * setEnablePGSAutoLogin(true) is called.
     */
    private static boolean enablePGSAutoLogin = false;
    public boolean getEnablePGSAutoLogin() {
        LoggerImpl.INSTANCE.i(LOG_TAG, "getEnablePGSAutoLogin (" + enablePGSAutoLogin + ")");
        return enablePGSAutoLogin;
    }

    public void setEnablePGSAutoLogin(boolean enable) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "setEnablePGSAutoLogin (" + enable + ")");
        enablePGSAutoLogin = enable;
    }

    private PeppermintUtilManager (){}

    /**
     * Returns true only when the Google provider reports Play services available; an exception
     * from the adapter lookup or check is logged and treated as false. Unlike the login flows,
     * this does not also require isGamesV2.
     */
    public boolean isPGSAvailable(){
        LoggerImpl.INSTANCE.i(LOG_TAG, "isPGSAvailable");
        try {
            if(SocialV4ProviderAdapter.Companion.getInstance(SocialV4.ProviderType.GOOGLE).isGooglePlayServicesAvailable()){
                LoggerImpl.INSTANCE.i(LOG_TAG, "isPGSAvailable isGooglePlayServicesAvailable true");
                return true;
            }
        }catch(Exception e){
            LoggerImpl.INSTANCE.i(LOG_TAG, "isPGSAvailable isGooglePlayServicesAvailable exception : " + e.toString());
        }
        LoggerImpl.INSTANCE.i(LOG_TAG, "isPGSAvailable isGooglePlayServicesAvailable false");
        return false;
    }

    /**
     * The guest key is checked first, so when both properties are set the result is
     * "peppermint_guest". Returns null when neither is set or when reading a property throws,
     * because type is never assigned.
     */
    public String getPeppermintSessionType(){
        LoggerImpl.INSTANCE.i(LOG_TAG, "getPeppermintSessionType");
        String type = null;
        try {
            String pepperminKey = Property.Companion.getINSTANCE().getValue("peppermint");
            if(!TextUtils.isEmpty(Property.Companion.getINSTANCE().getValue("peppermint_guest"))){
                LoggerImpl.INSTANCE.i(LOG_TAG, "getPeppermintSessionType type peppermint_guest");
                return "peppermint_guest";
            }else if(!TextUtils.isEmpty(pepperminKey)){
                LoggerImpl.INSTANCE.i(LOG_TAG, "getPeppermintSessionType type peppermint");
                return "peppermint";
            }
        }catch (Exception e){
            LoggerImpl.INSTANCE.i(LOG_TAG, "getPeppermintSessionType exception : " + e.toString());
        }
        LoggerImpl.INSTANCE.i(LOG_TAG, "getPeppermintSessionType type is null");
        return type;
    }


    public void prepareAutoLoginForPGS(final PeppermintCallback responseCallback){
        LoggerImpl.INSTANCE.i(LOG_TAG, "prepareAutoLoginForPGS on");
        // Result precedence follows the order of checks: 2000 (disabled), then 2402 (session
        // exists), then 2401 (Google unavailable). Each of these answers is delivered
        // synchronously on the caller's thread.
        if(!enablePGSAutoLogin){
            LoggerImpl.INSTANCE.i(LOG_TAG, "prepareAutoLoginForPGS enablePGSAutoLogin false");
            JSONObject returnData = new JSONObject();
            try{
                returnData.put("type", "pgs/check_login");
                returnData.put("error_code", 2000);
                returnData.put("error_msg", "Not enable pgs auto login.");
                returnData.put("loginType", "hive");
            }catch (Exception e){
                LoggerImpl.INSTANCE.i(LOG_TAG, "prepareAutoLoginForPGS enablePGSAutoLogin exception : " + e.toString());
            }
            responseCallback.run(returnData);
            return;
        }

        // A non-null session type means the user is already logged in, so no PGS request is made.
        String sessionType = getInstance().getPeppermintSessionType();
        if(sessionType != null){//로그인 되어있는 사람
            LoggerImpl.INSTANCE.i(LOG_TAG, "prepareAutoLoginForPGS existPeppermintKey exist.");
            JSONObject returnData = new JSONObject();
            try{
                returnData.put("type", "pgs/check_login");
                returnData.put("error_code", 2402);
                returnData.put("error_msg", "Session is already exist.(" + sessionType + ")");
                // Maps the session type to the reported loginType, e.g. "peppermint" gives
                // "auto_hive" and "peppermint_guest" gives "auto_guest"; the initial value is
                // always overwritten.
                String loginType = "auto_hive";
                if(sessionType.equals("peppermint")){
                    loginType = "auto_hive";
                }else{
                    loginType = "auto_guest";
                }

                returnData.put("loginType", loginType);
            }catch (Exception e){
                LoggerImpl.INSTANCE.i(LOG_TAG, "prepareAutoLoginForPGS existPeppermintKey exception : " + e.toString());
            }
            responseCallback.run(returnData);
            return;
        }


        // Either Play services being unavailable or isGamesV2 being false ends the flow with 2401.
        if(!SocialV4ProviderAdapter.Companion.getInstance(SocialV4.ProviderType.GOOGLE).isGooglePlayServicesAvailable() || !SocialV4ProviderAdapter.Companion.getInstance(SocialV4.ProviderType.GOOGLE).isGamesV2()) {
            LoggerImpl.INSTANCE.i(LOG_TAG, "prepareAutoLoginForPGS isGooglePlayServicesAvailable false or isGamesV2 false.");
            JSONObject returnData = new JSONObject();
            try{
                returnData.put("type", "pgs/check_login");
                returnData.put("error_code", 2401);
                returnData.put("error_msg", "Google service is not available.");
                returnData.put("loginType", "hive");
            }catch (Exception e){
                LoggerImpl.INSTANCE.i(LOG_TAG, "prepareAutoLoginForPGS isGooglePlayServicesAvailable exception : " + e.toString());
            }

            responseCallback.run(returnData);
            return;
        }

        //로그인 안되어 있는 사람 (Default Case)
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on a new background thread; the network work happens inside
                // requestUidSessionFromPlayerId.
                requestUidSessionFromPlayerId(new PeppermintCallback() {
                    @Override
                    public void run(JSONObject data) {
                        // data is null when the player id could not be fetched or parsed; the
                        // data.put below then throws, and the catch turns it into the 2403
                        // "Parsing error." answer with loginType "hive_pgs".
                        if(data != null)
                            LoggerImpl.INSTANCE.i(LOG_TAG, "prepareAutoLoginForPGS  callback error_code : " + data.optInt("error_code"));
                        JSONObject returnData = new JSONObject();
                        try{
                            // The callback receives the server response object itself, with type
                            // and loginType added, rather than returnData.
                            data.put("type", "pgs/check_login");
                            // getInt throws when error_code is missing, leading to 2403. On 0, all
                            // four getString reads succeed before any setProperty runs, so a
                            // response missing uid, did, sessionkey or peppermint stores none of
                            // the three properties.
                            if(data.getInt("error_code") == 0){
                                returnData.put("uid", data.getString("uid"));
                                returnData.put("did", data.getString("did"));
                                returnData.put("sessionkey", data.getString("sessionkey"));
                                returnData.put("peppermint", data.getString("peppermint"));

                                ModuleUtilManager.getInstance().setProperty(SocialKeys.INSTANCE.getUID(), data.getString("uid"));
                                ModuleUtilManager.getInstance().setProperty(SocialKeys.INSTANCE.getUID_SESSION_TOKEN(), data.getString("sessionkey"));
                                ModuleUtilManager.getInstance().setProperty(SocialKeys.INSTANCE.getPEPPERMINT(), data.getString("peppermint"));
                                data.put("loginType", "auto_hive");
                            }else{
                                // A non-zero server error code is passed through unchanged, tagged
                                // "hive_pgs".
                                data.put("loginType", "hive_pgs");
                            }

                            if(responseCallback != null)
                                responseCallback.run(data);
                        }catch(Exception e){
                            LoggerImpl.INSTANCE.i(LOG_TAG, "prepareAutoLoginForPGS  exception : " + e.toString());
                            JSONObject errorJson = new JSONObject();
                            try{
                                errorJson.put("type", "pgs/check_login");
                                errorJson.put("error_code", 2403);
                                errorJson.put("error_msg", "Parsing error.");
                                errorJson.put("loginType", "hive_pgs");
                            }catch(Exception e2){

                            }

                            if(responseCallback != null)
                                responseCallback.run(errorJson);
                        }
                    }
                });
            }
        }).start();
    }


    /**
     * Fetches the player-id JSON from the Google provider; only on Success with a non-empty string
     * is it parsed, given appid and did, and sent as "aca_login_play_games_service", whose
     * response goes straight to the callback. Any failure, including a string that is not valid
     * JSON, calls the callback with null.
     */
    private void requestUidSessionFromPlayerId(final PeppermintCallback responseCallback){//자동 로그인
        LoggerImpl.INSTANCE.i(LOG_TAG, "requestUidSessionFromPlayerId");
        SocialV4ProviderAdapter.Companion.getInstance(SocialV4.ProviderType.GOOGLE).requestPlayerId(new SocialV4ProviderAdapter.SocialV4RequestListener() {
            @Override
            public void onComplete(@NonNull ResultAPI resultAPI, @NonNull String playerIdJsonObject) {
                if(resultAPI.getCode() == ResultAPI.Code.Success && !TextUtils.isEmpty(playerIdJsonObject)){
                    LoggerImpl.INSTANCE.i(LOG_TAG, "requestUidSessionFromPlayerId, task success");
                    try {
                        JSONObject authData = new JSONObject(playerIdJsonObject);
                        authData.put("appid", Configuration.INSTANCE.getAppId());
                        authData.put("did", AuthImpl.INSTANCE.getDID());
                        peppermint.asyncRequest("aca_login_play_games_service", authData, responseCallback);
                    }catch (Exception e){
                        LoggerImpl.INSTANCE.i(LOG_TAG, "requestUidSessionFromPlayerId, task process exception");
                        responseCallback.run(null);
                    }
                }else{
                    LoggerImpl.INSTANCE.i(LOG_TAG, "requestUidSessionFromPlayerId, task fail");
                    responseCallback.run(null);
                }
            }
        });
    }


    /**
     * Unlike requestUidSessionFromPlayerId, this proceeds whenever the string is non-empty,
     * whatever the result code. The callback runs only when a request is actually sent; an equal
     * id, an empty id, a missing "google_player_id" or a parse error end with a log line only.
     */
    private void requestUpdatePlayerId(final PeppermintCallback responseCallback){//자동 로그인
        LoggerImpl.INSTANCE.i(LOG_TAG, "requestUpdatePlayerId");
        SocialV4ProviderAdapter.Companion.getInstance(SocialV4.ProviderType.GOOGLE).requestPlayerId(new SocialV4ProviderAdapter.SocialV4RequestListener() {
            @Override
            public void onComplete(@NonNull ResultAPI resultAPI, @NonNull String playerIdJsonObject) {
                if(!TextUtils.isEmpty(playerIdJsonObject)){
                    try{
                        String saves = ModuleUtilManager.getInstance().getProperty(PeppermintConstant.PEPPERMINT_DATA_PGS_PLAYERID);
                        JSONObject jsonObject = new JSONObject(playerIdJsonObject);
                        String current = jsonObject.getString("google_player_id");

                        // An empty current id clears the saved id, and no request is sent.
                        if(TextUtils.isEmpty(current)){
                            LoggerImpl.INSTANCE.i(LOG_TAG, "requestUpdatePlayerId current PGS PlayerId is empty");
                            ModuleUtilManager.getInstance().setProperty(PeppermintConstant.PEPPERMINT_DATA_PGS_PLAYERID, "");
                        }else if(saves == null || current == null || !current.equals(saves)){
                            LoggerImpl.INSTANCE.i(LOG_TAG, "requestUpdatePlayerId asyncRequest call.");

                            //Set appid and peppermintSessionKey
                            try{
                                String peppermintSessionKey = ModuleUtilManager.getInstance().getProperty("peppermint");
                                jsonObject.put("appid", Configuration.INSTANCE.getAppId());
                                jsonObject.put("peppermint", peppermintSessionKey);
                            }catch(Exception e){
                                LoggerImpl.INSTANCE.i(LOG_TAG, "requestUpdatePlayerId json exception : " + e.toString());
                            }
                            peppermint.asyncRequest("aca_login_play_games_service_set", jsonObject , responseCallback);
                        }else{
                            LoggerImpl.INSTANCE.i(LOG_TAG, "requestUpdatePlayerId savedPlayerId is not null and savedPlayerId equals currentPlayerId.");
                        }
                    }catch (Exception e){
                        LoggerImpl.INSTANCE.i(LOG_TAG, "requestUpdatePlayerId json parse exception : " + e.toString());
                    }
                }
                else {
                    LoggerImpl.INSTANCE.i(LOG_TAG, "requestUpdatePlayerId json is null.");
                }
            }
        });
    }


    /**
     * Returns without any answer when the callback is null. Unlike the check_login answers, this
     * JSON carries no loginType, and the caller picks type, code and message.
     */
    public void failResponseForPGS(String pgsType, int errCode, String errMsg, final PeppermintCallback responseCallback){
        LoggerImpl.INSTANCE.i(LOG_TAG, "failResponseForePGS");
        if(responseCallback == null)
            return;

        JSONObject errorJson = new JSONObject();
        try{
            errorJson.put("type", pgsType);
            errorJson.put("error_code", errCode);
            errorJson.put("error_msg", errMsg);
        }catch(Exception e){
            LoggerImpl.INSTANCE.i(LOG_TAG, "failResponseForePGS exception : " + e.toString());
        }
        responseCallback.run(errorJson);
    }

    /**
     * Uses the same gates as prepareAutoLoginForPGS but returns silently, since there is no caller
     * callback to inform.
     */
    public void pgsPlayerIdUpdate() {
        LoggerImpl.INSTANCE.i(LOG_TAG, "pgsPlayerIdUpdate");
        if(enablePGSAutoLogin == false){
            LoggerImpl.INSTANCE.i(LOG_TAG, "pgsPlayerIdUpdate enablePGSAutoLogin false");
            return;
        }

        if(!SocialV4ProviderAdapter.Companion.getInstance(SocialV4.ProviderType.GOOGLE).isGooglePlayServicesAvailable() || !SocialV4ProviderAdapter.Companion.getInstance(SocialV4.ProviderType.GOOGLE).isGamesV2()) {
            LoggerImpl.INSTANCE.i(LOG_TAG, "pgsPlayerIdUpdate isGooglePlayServicesAvailable or isGamesV2 false");
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                requestUpdatePlayerId(new PeppermintCallback() {
                    @Override
                    public void run(JSONObject data) {
                        try{
                            if(data != null){
                                LoggerImpl.INSTANCE.i(LOG_TAG, "pgsPlayerIdUpdate, callback json : " + data.toString());
                                // Only error_code 0 updates the saved id, so a failed update
                                // leaves the old value and the next call sends the request again.
                                // If the response lacks google_player_id, getString throws, the
                                // exception is logged and nothing is stored.
                                if(data.getInt("error_code") == 0) {
                                    String current = data.getString("google_player_id");
                                    // After a successful store, later calls with the same player
                                    // id hit the equal branch in requestUpdatePlayerId and send
                                    // nothing.
                                    ModuleUtilManager.getInstance().setProperty(PeppermintConstant.PEPPERMINT_DATA_PGS_PLAYERID, current == null ? "" : current);
                                }
                            }
                        }catch(Exception e){
                            LoggerImpl.INSTANCE.i(LOG_TAG, "pgsPlayerIdUpdate exception : " + e.toString());
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Installs a listener that ignores every engagement event, then marks engagement ready; the
     * listener is set first so it is in place when readiness is signalled.
     */
    public void setEngagementForHiveScheme(){
        LoggerImpl.INSTANCE.i(LOG_TAG, "setEngagementForHiveScheme");
        PromotionImpl.INSTANCE.setEngagementListener(new Promotion.EngagementListener() {
            @Override
            public void onEngagement(@NonNull ResultAPI resultAPI, @NonNull Promotion.EngagementEventType engagementEventType, @NonNull Promotion.EngagementEventState engagementEventState, @Nullable JSONObject jsonObject) {}
        });
        PromotionImpl.INSTANCE.setEngagementReady(true);
    }


    /**
     * Logs nothing beyond the entry line when resultAPI is null or apiName is empty. Any exception
     * while printing the response JSON is swallowed so logging cannot disturb the caller.
     */
    public void showLogWithJsonData(ResultAPI resultAPI, String apiName, JSONObject myObject){
        LoggerImpl.INSTANCE.i(LOG_TAG, "showLogWithJsonData");
        if(resultAPI == null || TextUtils.isEmpty(apiName))
            return;

        //Resultcode Print
        if(resultAPI.getCode() == ResultAPI.Code.Success)
            LoggerImpl.INSTANCE.i(LOG_TAG, "PeppermintPlugin " + apiName + " success");
        else
            LoggerImpl.INSTANCE.i(LOG_TAG, "PeppermintPlugin " + apiName + " fail");

        //Response json print
        try{
            if(myObject != null){
                if(!TextUtils.isEmpty(myObject.toString())){
                    LoggerImpl.INSTANCE.i(LOG_TAG, apiName + " responseJsonData : " + myObject.toString());
                }
            }
        }catch(Exception e){}
    }
}
