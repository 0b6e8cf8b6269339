package com.daldavel.module.offerwall;

import android.app.Activity;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.galvivo.Promotion;
import com.galvivo.ResultAPI;
import com.galvivo.analytics.logger.LoggerImpl;
import com.galvivo.promotion.PromotionImpl;

/**
 * The offerwall of the promotion module, shown through PromotionImpl. Its events reach the
 * callback as the negative OFFERWALL_* codes.
 */
public class Offerwall {
    private static final String LOG_TAG = "Offerwall";

    public static final int OFFERWALL_OPEN = -11;
    public static final int OFFERWALL_CLOSE = -12;
    public static final int OFFERWALL_NETWORK_DISCONNECT = -13;
    public static final int OFFERWALL_ACTIVATION = -14;
    public static final int OFFERWALL_DEACTIVATION = -15;

    public interface OfferwallCB {
        void offerwallCallBack(int state);
    }

    private OfferwallCB mCB = null;

    public Offerwall(Activity activity) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "[Offerwall]");
    }

    /**
     * Sets the callback for later offerwall events. The user and the server zone are the ones
     * the promotion SDK is configured with, so uid and debug are only logged.
     */
    public void initialize(String uid, boolean debug, OfferwallCB callBack) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "[initialize] uid : " + uid + ", debug : " + debug);
        this.mCB = callBack;
    }

    /**
     * OFFERWALL_ACTIVATION while the offerwall is enabled, OFFERWALL_DEACTIVATION otherwise.
     */
    public int getOfferwallState() {
        return (PromotionImpl.INSTANCE.getOfferwallState() == Promotion.OfferwallState.ENABLED)
                ? OFFERWALL_ACTIVATION : OFFERWALL_DEACTIVATION;
    }

    /**
     * queryData, when given, is passed on as the promotion's additional info. A failed show is
     * reported as OFFERWALL_NETWORK_DISCONNECT.
     */
    public void showEx(String queryData) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "[showEx]");
        if (!TextUtils.isEmpty(queryData)) {
            PromotionImpl.INSTANCE.setAdditionalInfo(queryData);
        }
        PromotionImpl.showOfferwall(new Promotion.PromotionViewListener() {
            @Override
            public void onPromotionView(@NonNull ResultAPI resultAPI, @NonNull Promotion.PromotionViewResultType promotionViewResultType) {
                if (!resultAPI.isSuccess()) {
                    operateCallBack(OFFERWALL_NETWORK_DISCONNECT);
                } else if (promotionViewResultType == Promotion.PromotionViewResultType.OPENED) {
                    operateCallBack(OFFERWALL_OPEN);
                } else if (promotionViewResultType == Promotion.PromotionViewResultType.CLOSED) {
                    operateCallBack(OFFERWALL_CLOSE);
                }
            }
        });
    }

    private void operateCallBack(int state) {
        if (mCB != null) {
            mCB.offerwallCallBack(state);
        }
    }
}
