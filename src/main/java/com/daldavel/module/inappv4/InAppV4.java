/*
 * Bridges an in-app purchase SDK reached through IAPV4.INSTANCE to native code over JNI, with one
 * object that native code can call into. Each public request method passes the SDK a listener that
 * holds the caller's cbRef. The listener passes the SDK result to a send* helper, which checks the
 * result code. The helper turns SDK objects into flat ReceiptInfo or ProductInfo arrays or an int
 * array, then queues the matching native cs*CB call on the static glView with queueEvent. Results
 * reach native code only when cbRef is nonzero and a glView was set by the one-argument
 * constructor; otherwise they are only logged.
 */
package com.daldavel.module.inappv4;

import android.text.TextUtils;

import com.daldavel.module.view.SurfaceViewWrapper;
import com.prilerex.hivecore.Logger;
import com.galvivo.HiveActivity;
import com.galvivo.IAPV4;
import com.galvivo.ResultAPI;
import com.galvivo.configuration.ConfigurationImpl;
import com.galvivo.standalone.HiveLifecycle;

import java.util.ArrayList;

public class InAppV4 {
    /**
     * Only an exact, case-sensitive match of the URI passed to onProcessUri against this value
     * forwards a lifecycle event to native code; every other URI is only logged.
     */
    private static final String IAPV4_LIFE_CYCLE_ON_PROCESS_URI_SCHEME_IAP_UPDATED = "interwork://hive/iapupdated";

    /**
     * Lazily created by getInstance; neither constructor assigns it, so objects built directly
     * with new are never stored here.
     */
    private static InAppV4 instance;
    /**
     * Static, so every instance shares it and the last one-argument constructor call decides it
     * for all of them. Every native callback is queued on this view's event queue; while it is
     * null, the send* helpers and listeners take their logging-only branches.
     */
    private static SurfaceViewWrapper glView;

    /**
     * Does not set glView and does not call jniInAppV4Initialize, so native code is not handed
     * this object.
     */
    public InAppV4() {
        Logger.INSTANCE.d("[IAPV4 Plugin] InApp Constructor");
    }

    public InAppV4(SurfaceViewWrapper glView) {
        Logger.INSTANCE.d("[IAPV4 Plugin] InApp Constructor with _glView");
        // The view is stored before native initialization, so it is already in place when the
        // native side receives this object.
        InAppV4.glView = glView;

        // Hands this object to native code on the caller's thread, before the constructor returns.
        jniInAppV4Initialize(this);
    }

    /**
     * Not synchronized, so two threads that both see instance as null can each build an object,
     * and with glView set each build also calls jniInAppV4Initialize.
     */
    public static InAppV4 getInstance () {
        if ( instance == null )
            instance = (null != glView ? new InAppV4(glView) : new InAppV4());

        return instance;
    }

    /**
     * Each call builds a new listener object and passes it to HiveLifecycle for registration. Of
     * its callbacks only onProcessUri does more than log. The cbRef given here is captured and
     * used for every later matching URI.
     */
    public void setIapV4LifecycleListener(final long cbRef) {
        Logger.INSTANCE.d("[IAPV4 Plugin] InApp setIapV4LifecycleListener");
        HiveLifecycle.INSTANCE.registerHiveLifecycleListeners(new HiveLifecycle.HiveLifecycleListener() {
            @Override
            public void onInitializeFinished() {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp setIapV4LifecycleListener, onInitializeFinished");
            }

            @Override
            public void onSetupFinished() {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp setIapV4LifecycleListener, onSetupFinished");
            }

            @Override
            public void onSignIn(HiveLifecycle.HiveAccount account) {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp setIapV4LifecycleListener, onSignIn");
            }

            @Override
            public void onSignOut() {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp setIapV4LifecycleListener, onSignOut");
            }

            @Override
            public void onReset() {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp setIapV4LifecycleListener, onReset");
            }

            @Override
            public void onProcessUri(final String uri) {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp setIapV4LifecycleListener, onProcessUri, uri : " + uri);
                if( uri.equals(IAPV4_LIFE_CYCLE_ON_PROCESS_URI_SCHEME_IAP_UPDATED) ) {
                    // A zero cbRef means no native receiver, and a null glView means nowhere to
                    // queue the call, so the event is dropped silently in either case.
                    if( cbRef != 0 && glView != null ) {
                        glView.queueEvent(new Runnable() {
                            @Override
                            public void run() {
                                // Runs later on the view's thread and passes the fixed code 4
                                // together with the URI as received.
                                csIapV4LifecycleCB(cbRef, 4, uri);
                            }
                        });
                    }
                }
            }
        });
    }

    // get IAPV4 version info
    public static String getVersion() {
        Logger.INSTANCE.d("[IAPV4 Plugin] InApp getVersion");
        return ConfigurationImpl.INSTANCE.getModuleVersion();
    }

    // market Connect and check available market
    public synchronized void marketConnect (final long cbRef) {
        Logger.INSTANCE.d("[IAPV4 Plugin] InApp marketConnect");
        // Runs on every connect attempt, before the SDK call, on the InAppV4Util singleton.
        InAppV4Util.getInstance().setWechatPay();
        IAPV4.INSTANCE.marketConnect(new IAPV4.IAPV4MarketInfoListener() {
            @Override
            public void onIAPV4MarketInfo(ResultAPI resultAPI, ArrayList<IAPV4.IAPV4Type> arrayList) {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp marketConnect, onIAPV4MarketInfo");
                // Shares sendConnectableMarket with showMarketSelection, so native code receives
                // csMarketListCB in the same form from either entry point.
                sendConnectableMarket(cbRef, resultAPI, arrayList);
            }
        });
    }

    //show available market dialog
    public synchronized void showMarketSelection (final long cbRef) {
        Logger.INSTANCE.d("[IAPV4 Plugin] InApp showMarketSelection");
        // The SDK dialog call is posted to the most recent activity's UI thread. This method
        // returns, and releases its lock, before the dialog is shown. The synchronized keyword
        // therefore only covers the scheduling, not the dialog.
        HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                IAPV4.INSTANCE.showMarketSelection(new IAPV4.IAPV4MarketInfoListener() {
                    @Override
                    public void onIAPV4MarketInfo(ResultAPI resultAPI, ArrayList<IAPV4.IAPV4Type> arrayList) {
                        Logger.INSTANCE.d("[IAPV4 Plugin] InApp showMarketSelection, onIAPV4MarketInfo");
                        sendConnectableMarket(cbRef, resultAPI, arrayList);
                    }
                });
            }
        });
    }

    // get selected market
    public int getSelectedMarket () {
        Logger.INSTANCE.d("[IAPV4 Plugin] InApp getSelectedMarket");
        // The SDK getter is called twice, once for the log and once for the return value.
        try {
            Logger.INSTANCE.d("[IAPV4 Plugin] selectedMarket : " + IAPV4.INSTANCE.getSelectedMarket().getValue());
            return IAPV4.INSTANCE.getSelectedMarket().getValue();
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception, including a NullPointerException when getSelectedMarket returns null,
            // ends in 0 instead of propagating to the caller.
            return 0;
        }
    }

    // get COIN balance info
    public synchronized void getBalanceInfo (final long cbRef) {
        Logger.INSTANCE.d("[IAPV4 Plugin] InApp getBalanceInfo");
        // The balance and the result both go to sendBalance, which forwards the balance even when
        // the call failed.
        IAPV4.INSTANCE.getBalanceInfo(new IAPV4.IAPV4BalanceInfoListener() {
            @Override
            public void onIAPV4Balance(ResultAPI resultAPI, int balance) {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp getBalanceInfo, onIAPV4MarketInfo");
                sendBalance(cbRef, resultAPI, balance);
            }
        });
    }

    // show COIN Charge dialog
    public synchronized void showCharge (final long cbRef) {
        Logger.INSTANCE.d("[IAPV4 Plugin] InApp showCharge");
        // Same UI-thread hand-off as showMarketSelection, because showCharge opens UI; the result
        // takes the same sendBalance path as getBalanceInfo.
        HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                IAPV4.INSTANCE.showCharge(new IAPV4.IAPV4BalanceInfoListener() {
                    @Override
                    public void onIAPV4Balance(ResultAPI resultAPI, int balance) {
                        Logger.INSTANCE.d("[IAPV4 Plugin] InApp showCharge, onIAPV4MarketInfo");
                        sendBalance(cbRef, resultAPI, balance);
                    }
                });
            }
        });
    }

    // get PID's product info
    public synchronized void getProductInfo (final long cbRef) {
        Logger.INSTANCE.d("[IAPV4 Plugin] InApp getProductInfo");
        // The listener's int argument is passed to sendProductInfo as extra, alongside the product
        // list.
        IAPV4.INSTANCE.getProductInfo(new IAPV4.IAPV4ProductInfoListener() {
            @Override
            public void onIAPV4ProductInfo(ResultAPI resultAPI, ArrayList<IAPV4.IAPV4Product> arrayList, int i) {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp getProductInfo, onIAPV4ProductInfo");
                sendProductInfo(cbRef, resultAPI, arrayList, i);
            }
        });
    }

    // purchase PID
    public synchronized void purchase (String productType, String productID, final long cbRef) {
        Logger.INSTANCE.d("[IAPV4 Plugin] InApp purchase");
        // productType and productID go to the SDK unchanged; the receipt is delivered through
        // sendReceipt as a single csPurchaseCB.
        IAPV4.INSTANCE.purchase(productType, productID, new IAPV4.IAPV4PurchaseListener() {
            @Override
            public void onIAPV4Purchase(ResultAPI resultAPI, IAPV4.IAPV4Receipt iapv4Receipt) {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp purchase, onIAPV4Purchase");
                sendReceipt(cbRef, resultAPI, iapv4Receipt);
            }
        });
    }

    // get subscriptionProduct info
    public synchronized void getSubscriptionProductInfo (final long cbRef) {
        Logger.INSTANCE.d("[IAPV4 Plugin] InApp getSubscriptionProductInfo");
        IAPV4.INSTANCE.getSubscriptionProductInfo(new IAPV4.IAPV4ProductInfoListener() {
            @Override
            public void onIAPV4ProductInfo(ResultAPI resultAPI, ArrayList<IAPV4.IAPV4Product> arrayList, int i) {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp getSubscriptionProductInfo, onIAPV4ProductInfo");
                sendProductInfo(cbRef, resultAPI, arrayList, i);
            }
        });
    }

    // purchase subscriptionProduct
    public synchronized void purchaseSubscription (String productType, String productId, String oldProudctId, final long cbRef) {
        Logger.INSTANCE.d("[IAPV4 Plugin] InApp purchaseSubscription");
        // oldProudctId is passed as the third argument. The result goes through the same
        // sendReceipt path as purchase, so native code gets csPurchaseCB for both kinds of
        // purchase.
        IAPV4.INSTANCE.purchaseSubscriptionUpdate(productType, productId, oldProudctId, new IAPV4.IAPV4PurchaseListener() {
            @Override
            public void onIAPV4Purchase(ResultAPI resultAPI, IAPV4.IAPV4Receipt iapv4Receipt) {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp purchaseSubscription, onIAPV4Purchase");
                sendReceipt(cbRef, resultAPI, iapv4Receipt);
            }
        });
    }

    // restore purchased products
    public synchronized void restore (final long cbRef) {
        Logger.INSTANCE.d("[IAPV4 Plugin] InApp restore");
        // The receipt list goes through sendReceiptList and reaches native code as csRestoreCB.
        IAPV4.INSTANCE.restore(new IAPV4.IAPV4RestoreListener() {
            @Override
            public void onIAPV4Restore(ResultAPI resultAPI, ArrayList<IAPV4.IAPV4Receipt> arrayList) {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp restore, onIAPV4Restore");
                sendReceiptList(cbRef, resultAPI, arrayList);
            }
        });
    }

    // restore subscriptionProducts
    public synchronized void restoreSubscription (final long cbRef) {
        Logger.INSTANCE.d("[IAPV4 Plugin] InApp restoreSubscription");
        // Shares sendReceiptList with restore, so native code cannot tell from the callback which
        // restore produced the list.
        IAPV4.INSTANCE.restoreSubscription(new IAPV4.IAPV4RestoreListener() {
            @Override
            public void onIAPV4Restore(ResultAPI resultAPI, ArrayList<IAPV4.IAPV4Receipt> arrayList) {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp restoreSubscription, onIAPV4Restore");
                sendReceiptList(cbRef, resultAPI, arrayList);
            }
        });
    }

    // finish the transaction of a purchase
    public synchronized void transactionFinish (String requestPid, final long cbRef) {
        Logger.INSTANCE.d("[IAPV4 Plugin] InApp transactionFinish");
        IAPV4.INSTANCE.transactionFinish(requestPid, new IAPV4.IAPV4TransactionFinishListener() {
            @Override
            public void onIAPV4TransactionFinish(final ResultAPI resultAPI, final String requestPid) {
                // Both branches queue the same call with the same arguments; the split only
                // changes the log text, and failure details reach native code through the error
                // code, response code and message.
                if( resultAPI.getCode() == ResultAPI.Code.Success ) {
                    if( cbRef != 0 && glView != null ) {
                        Logger.INSTANCE.d("[IAPV4 Plugin] InApp transactionFinish, arrayList is null, c plugin callback ready");
                        glView.queueEvent(new Runnable() {
                            @Override
                            public void run() {
                                csTransactionFinishCB(cbRef, resultAPI.getErrorCode(), resultAPI.getCode().getValue(), resultAPI.getErrorMessage(), requestPid);
                            }
                        });
                    } else {
                        Logger.INSTANCE.d("[IAPV4 Plugin] InApp transactionFinish, arrayList is null, java callback ready");
                    }
                }
                else {
                    if( cbRef != 0 && glView != null ) {
                        Logger.INSTANCE.d("[IAPV4 Plugin] InApp transactionFinish, response fail, c plugin callback ready");
                        glView.queueEvent(new Runnable() {
                            @Override
                            public void run() {
                                csTransactionFinishCB(cbRef, resultAPI.getErrorCode(), resultAPI.getCode().getValue(), resultAPI.getErrorMessage(), requestPid);
                            }
                        });
                    } else {
                        Logger.INSTANCE.d("[IAPV4 Plugin] InApp transactionFinish, response fail, java plugin callback ready");
                    }
                }
            }
        });
    }

    // Transaction multi finish, not supported
    public synchronized void transactionMultiFinish ( ArrayList<String> requestPidArray, final long cbRef ) {
        // Neither argument is read, so nothing is ever queued for this cbRef.
        Logger.INSTANCE.d("[IAPV4 Plugin] InApp transactionMultiFinish, not supported");
    }

    // check for a promoted purchase
    public synchronized void checkPromotePurchase (final long cbRef) {
        Logger.INSTANCE.d("[IAPV4 Plugin] InApp checkPromotePurchase");
        IAPV4.INSTANCE.checkPromotePurchase(new IAPV4.IAPV4CheckPromotePurchaseListener() {
            @Override
            public void onIAPV4CheckPromotePurchase(final ResultAPI resultAPI, final String marketPid) {
                // Success and failure are treated the same way: the SDK's marketPid and result
                // fields are forwarded as they are, and only the log text differs.
                if( resultAPI.getCode() == ResultAPI.Code.Success ) {
                    if( cbRef != 0 && glView != null ) {
                        Logger.INSTANCE.d("[IAPV4 Plugin] InApp checkPromotePurchase, arrayList is null, c plugin callback ready");
                        glView.queueEvent(new Runnable() {
                            @Override
                            public void run() {
                                csCheckPromotePurchaseCB(cbRef, resultAPI.getErrorCode(), resultAPI.getCode().getValue(), resultAPI.getErrorMessage(), marketPid);
                            }
                        });
                    } else {
                        Logger.INSTANCE.d("[IAPV4 Plugin] InApp checkPromotePurchase, arrayList is null, java callback ready");
                    }
                }
                else {
                    if( cbRef != 0 && glView != null ) {
                        Logger.INSTANCE.d("[IAPV4 Plugin] InApp checkPromotePurchase, response fail, c plugin callback ready");
                        glView.queueEvent(new Runnable() {
                            @Override
                            public void run() {
                                csCheckPromotePurchaseCB(cbRef, resultAPI.getErrorCode(), resultAPI.getCode().getValue(), resultAPI.getErrorMessage(), marketPid);
                            }
                        });
                    } else {
                        Logger.INSTANCE.d("[IAPV4 Plugin] InApp checkPromotePurchase, response fail, java plugin callback ready");
                    }
                }
            }
        });
    }

    /**
     * Three outcomes reach csPurchaseCB. A failed result sends null. A successful result with a
     * null receipt also sends null. A successful result with a receipt sends a one-element
     * ReceiptInfo array. The conversion runs on the calling thread; only the native call is
     * deferred to the view's thread.
     */
    private void sendReceipt(final long cbRef, final ResultAPI resultAPI, final IAPV4.IAPV4Receipt iapv4Receipt) {
        Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendReceipt");
        if( resultAPI.getCode() == ResultAPI.Code.Success ) {
            if( iapv4Receipt == null ) {
                if( cbRef != 0 && glView != null ) {
                    Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendReceipt, arrayList is null, c plugin callback ready");
                    glView.queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            csPurchaseCB(cbRef, resultAPI.getErrorCode(), resultAPI.getCode().getValue(), resultAPI.getErrorMessage(), null);
                        }
                    });
                } else {
                    Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendReceipt, arrayList is null, java callback ready");
                }
            }
            else {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendReceipt, get arrayList");
                // Declared outside the try so the catch can reset it, and the array built below is
                // created either way.
                ReceiptInfo tempReceiptInfo = null;
                try {
                    tempReceiptInfo = new ReceiptInfo();
                    tempReceiptInfo.type = iapv4Receipt.getType().getValue();
                    // TextUtils.isEmpty is true for both null and "", so either becomes "" and
                    // native code never sees a null in these string fields; each getter is called
                    // twice.
                    tempReceiptInfo.additionalInfo = TextUtils.isEmpty(iapv4Receipt.getAdditionalInfo()) ? "" : iapv4Receipt.getAdditionalInfo();
                    tempReceiptInfo.bypassInfo = TextUtils.isEmpty(iapv4Receipt.getBypassInfo()) ? "" : iapv4Receipt.getBypassInfo();
                    tempReceiptInfo.hiveiapReceipt = TextUtils.isEmpty(iapv4Receipt.getHiveiapReceipt()) ? "" : iapv4Receipt.getHiveiapReceipt();
                    // Unlike sendReceiptList, getProduct() is not checked here. If it returns
                    // null, the NullPointerException is caught below and the whole entry becomes
                    // null.
                    tempReceiptInfo.productType = TextUtils.isEmpty(iapv4Receipt.getProduct().getProductType()) ? "" : iapv4Receipt.getProduct().getProductType();
                    tempReceiptInfo.marketPid = TextUtils.isEmpty(iapv4Receipt.getProduct().getMarketPid()) ? "" : iapv4Receipt.getProduct().getMarketPid();
                    tempReceiptInfo.currency = TextUtils.isEmpty(iapv4Receipt.getProduct().getCurrency()) ? "" : iapv4Receipt.getProduct().getCurrency();
                    // Primitive doubles are copied directly because they cannot be null.
                    tempReceiptInfo.price = iapv4Receipt.getProduct().getPrice();
                    tempReceiptInfo.displayPrice = TextUtils.isEmpty(iapv4Receipt.getProduct().getDisplayPrice()) ? "" : iapv4Receipt.getProduct().getDisplayPrice();
                    tempReceiptInfo.title = TextUtils.isEmpty(iapv4Receipt.getProduct().getTitle()) ? "" : iapv4Receipt.getProduct().getTitle();
                    tempReceiptInfo.description = TextUtils.isEmpty(iapv4Receipt.getProduct().getDescription()) ? "" : iapv4Receipt.getProduct().getDescription();
                    tempReceiptInfo.originalJson = TextUtils.isEmpty(iapv4Receipt.getProduct().getOriginalJson()) ? "" : iapv4Receipt.getProduct().getOriginalJson();
                    tempReceiptInfo.displayOriginalPrice = TextUtils.isEmpty(iapv4Receipt.getProduct().getDisplayOriginalPrice()) ? "" : iapv4Receipt.getProduct().getDisplayOriginalPrice();
                    tempReceiptInfo.originalPrice = iapv4Receipt.getProduct().getOriginalPrice();
                    tempReceiptInfo.iconUrl = TextUtils.isEmpty(iapv4Receipt.getProduct().getIconURL()) ? "" : iapv4Receipt.getProduct().getIconURL();
                    tempReceiptInfo.coinsReward = iapv4Receipt.getProduct().getCoinsReward();
                } catch (Exception e) {
                    e.printStackTrace();
                    // A partly filled object is discarded instead of being sent with some fields
                    // missing.
                    tempReceiptInfo = null;
                }
                // Always has exactly one element, which is null when conversion threw, so native
                // code gets {null} rather than null in that case. The final array is also what
                // allows the anonymous Runnable to capture it.
                final ReceiptInfo[] receiptInfo = {tempReceiptInfo};

                if( cbRef != 0 && glView != null ) {
                    Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendReceipt, get arrayList, c plugin callback ready");
                    glView.queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            csPurchaseCB(cbRef, resultAPI.getErrorCode(), resultAPI.getCode().getValue(), resultAPI.getErrorMessage(), receiptInfo);
                        }
                    });
                } else {
                    Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendReceipt, get arrayList, java plugin callback ready");
                }
            }
        }
        else {
            if( cbRef != 0 && glView != null ) {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendReceipt, response fail, c plugin callback ready");
                glView.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        csPurchaseCB(cbRef, resultAPI.getErrorCode(), resultAPI.getCode().getValue(), resultAPI.getErrorMessage(), null);
                    }
                });
            } else {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendReceipt, response fail, java plugin callback ready");
            }
        }
    }

    /**
     * Mirrors sendReceipt for lists and ends in csRestoreCB. A failed result or a null list sends
     * null. Otherwise the native side gets an array whose length equals the list size, so an empty
     * list yields a zero-length array, not null.
     */
    private void sendReceiptList(final long cbRef, final ResultAPI resultAPI, final ArrayList<IAPV4.IAPV4Receipt> arrayList) {
        Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendReceipt");
        if( resultAPI.getCode() == ResultAPI.Code.Success ) {
            if( arrayList == null ) {
                if( cbRef != 0 && glView != null ) {
                    Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendReceipt, arrayList is null, c plugin callback ready");
                    glView.queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            csRestoreCB(cbRef, resultAPI.getErrorCode(), resultAPI.getCode().getValue(), resultAPI.getErrorMessage(), null);
                        }
                    });
                } else {
                    Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendReceipt, arrayList is null, java callback ready");
                }
            }
            else {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendReceipt, get arrayList");
                // Example: a list of 3 receipts gives a 3-slot array. If the second receipt's
                // getType() returns null, the exception aborts the loop and the catch sets the
                // whole array to null, so the first receipt is lost as well.
                ReceiptInfo[] tempReceiptInfos = new ReceiptInfo[arrayList.size()];
                try {
                    for (int i = 0; i < arrayList.size(); i++) {
                        tempReceiptInfos[i] = new ReceiptInfo();
                        tempReceiptInfos[i].type = arrayList.get(i).getType().getValue();
                        tempReceiptInfos[i].additionalInfo = TextUtils.isEmpty(arrayList.get(i).getAdditionalInfo()) ? "" : arrayList.get(i).getAdditionalInfo();
                        tempReceiptInfos[i].bypassInfo = TextUtils.isEmpty(arrayList.get(i).getBypassInfo()) ? "" : arrayList.get(i).getBypassInfo();
                        tempReceiptInfos[i].hiveiapReceipt = TextUtils.isEmpty(arrayList.get(i).getHiveiapReceipt()) ? "" : arrayList.get(i).getHiveiapReceipt();
                        // A receipt without a product keeps the constructor's "" and 0.0 defaults
                        // for every product field instead of failing the whole list.
                        if( arrayList.get(i).getProduct() != null ) {
                            tempReceiptInfos[i].productType = TextUtils.isEmpty(arrayList.get(i).getProduct().getProductType()) ? "" : arrayList.get(i).getProduct().getProductType();
                            tempReceiptInfos[i].marketPid = TextUtils.isEmpty(arrayList.get(i).getProduct().getMarketPid()) ? "" : arrayList.get(i).getProduct().getMarketPid();
                            tempReceiptInfos[i].currency = TextUtils.isEmpty(arrayList.get(i).getProduct().getCurrency()) ? "" : arrayList.get(i).getProduct().getCurrency();
                            tempReceiptInfos[i].price = arrayList.get(i).getProduct().getPrice();
                            tempReceiptInfos[i].displayPrice = TextUtils.isEmpty(arrayList.get(i).getProduct().getDisplayPrice()) ? "" : arrayList.get(i).getProduct().getDisplayPrice();
                            tempReceiptInfos[i].title = TextUtils.isEmpty(arrayList.get(i).getProduct().getTitle()) ? "" : arrayList.get(i).getProduct().getTitle();
                            tempReceiptInfos[i].description = TextUtils.isEmpty(arrayList.get(i).getProduct().getDescription()) ? "" : arrayList.get(i).getProduct().getDescription();
                            tempReceiptInfos[i].originalJson = TextUtils.isEmpty(arrayList.get(i).getProduct().getOriginalJson()) ? "" : arrayList.get(i).getProduct().getOriginalJson();
                            tempReceiptInfos[i].displayOriginalPrice = TextUtils.isEmpty(arrayList.get(i).getProduct().getDisplayOriginalPrice()) ? "" : arrayList.get(i).getProduct().getDisplayOriginalPrice();
                            tempReceiptInfos[i].originalPrice = arrayList.get(i).getProduct().getOriginalPrice();
                            tempReceiptInfos[i].iconUrl = TextUtils.isEmpty(arrayList.get(i).getProduct().getIconURL()) ? "" : arrayList.get(i).getProduct().getIconURL();
                            tempReceiptInfos[i].coinsReward = arrayList.get(i).getProduct().getCoinsReward();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    tempReceiptInfos = null;
                }
                // tempReceiptInfos is reassigned in the catch, so it is not effectively final;
                // this final copy is what lets the Runnable capture it.
                final ReceiptInfo[] receiptList = tempReceiptInfos;

                if( cbRef != 0 && glView != null ) {
                    Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendReceipt, get arrayList, c plugin callback ready");
                    glView.queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            csRestoreCB(cbRef, resultAPI.getErrorCode(), resultAPI.getCode().getValue(), resultAPI.getErrorMessage(), receiptList);
                        }
                    });
                } else {
                    Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendReceipt, get arrayList, java plugin callback ready");
                }
            }
        }
        else {
            if( cbRef != 0 && glView != null ) {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendReceipt, response fail, c plugin callback ready");
                glView.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        csRestoreCB(cbRef, resultAPI.getErrorCode(), resultAPI.getCode().getValue(), resultAPI.getErrorMessage(), null);
                    }
                });
            } else {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendReceipt, response fail, java plugin callback ready");
            }
        }
    }

    /**
     * Both branches make the same native call and also pass balance on failure, so native code
     * must check the response code before trusting the coin count.
     */
    private void sendBalance(final long cbRef, final ResultAPI resultAPI, final int balance) {
        Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendBalance");
        if( resultAPI.getCode() == ResultAPI.Code.Success ) {
            if( cbRef != 0 && glView != null ) {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendBalance, arrayList is null, c plugin callback ready");
                glView.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        csGetBalanceInfoCB(cbRef, resultAPI.getErrorCode(), resultAPI.getCode().getValue(), resultAPI.getErrorMessage(), balance);
                    }
                });
            } else {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendBalance, arrayList is null, java callback ready");
            }
        }
        else {
            if( cbRef != 0 && glView != null ) {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendBalance, response fail, c plugin callback ready");
                glView.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        csGetBalanceInfoCB(cbRef, resultAPI.getErrorCode(), resultAPI.getCode().getValue(), resultAPI.getErrorMessage(), balance);
                    }
                });
            } else {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendBalance, response fail, java plugin callback ready");
            }
        }
    }

    /**
     * Same three-way branching as the other helpers, ending in csMarketListCB. The one difference
     * is that getMarketList runs inside the Runnable, on the view's thread, rather than on the
     * thread that delivered the SDK result.
     */
    private void sendConnectableMarket(final long cbRef, final ResultAPI resultAPI, final ArrayList<IAPV4.IAPV4Type> arrayList) {
        Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendConnectableMarket");
        if( resultAPI.getCode() == ResultAPI.Code.Success ) {
            if( arrayList == null ) {
                if( cbRef != 0 && glView != null ) {
                    Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendConnectableMarket, arrayList is null, c plugin callback ready");
                    glView.queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            csMarketListCB(cbRef, resultAPI.getErrorCode(), resultAPI.getCode().getValue(), resultAPI.getErrorMessage(), null);
                        }
                    });
                } else {
                    Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendConnectableMarket, arrayList is null, java callback ready");
                }
            }
            else {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendConnectableMarket, get arrayList");
                if( cbRef != 0 && glView != null ) {
                    Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendConnectableMarket, get arrayList, c plugin callback ready");
                    glView.queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            // The SDK's list is read here, after queueing, so it is read at
                            // whatever moment the view thread runs this task.
                            int[] intArray = getMarketList(arrayList);
                            csMarketListCB(cbRef, resultAPI.getErrorCode(), resultAPI.getCode().getValue(), resultAPI.getErrorMessage(), intArray);
                        }
                    });
                } else {
                    Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendConnectableMarket, get arrayList, java plugin callback ready");
                }
            }
        }
        else {
            if( cbRef != 0 && glView != null ) {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendConnectableMarket, response fail, c plugin callback ready");
                glView.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        csMarketListCB(cbRef, resultAPI.getErrorCode(), resultAPI.getCode().getValue(), resultAPI.getErrorMessage(), null);
                    }
                });
            } else {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendConnectableMarket, response fail, java plugin callback ready");
            }
        }
    }

    /**
     * Flattens IAPV4Product objects the same way sendReceiptList flattens receipts and ends in
     * csGetProductInfoCB. A failed result or a null list sends null, and an empty list sends a
     * zero-length array.
     */
    private void sendProductInfo(final long cbRef, final ResultAPI resultAPI, final ArrayList<IAPV4.IAPV4Product> arrayList, final int extra) {
        Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendProductInfo");
        if( resultAPI.getCode() == ResultAPI.Code.Success ) {
            if( arrayList == null ) {
                if( cbRef != 0 && glView != null ) {
                    Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendProductInfo, arrayList is null, c plugin callback ready");
                    glView.queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            csGetProductInfoCB(cbRef, resultAPI.getErrorCode(), resultAPI.getCode().getValue(), resultAPI.getErrorMessage(), null);
                        }
                    });
                } else {
                    Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendProductInfo, arrayList is null, java callback ready");
                }
            }
            else {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendProductInfo, get arrayList");
                // Example: 2 products give a 2-element array in list order. Any exception while
                // filling it, such as getPrice on a null element, replaces the whole array with
                // null.
                ProductInfo[] tempProductInfos = new ProductInfo[arrayList.size()];
                try {
                    for (int i = 0; i < arrayList.size(); i++) {
                        tempProductInfos[i] = new ProductInfo();
                        // isEmpty maps both null and "" to "", so these string fields are never
                        // null for native code.
                        tempProductInfos[i].productType = TextUtils.isEmpty(arrayList.get(i).getProductType()) ? "" : arrayList.get(i).getProductType();
                        tempProductInfos[i].marketPid = TextUtils.isEmpty(arrayList.get(i).getMarketPid()) ? "" : arrayList.get(i).getMarketPid();
                        tempProductInfos[i].currency = TextUtils.isEmpty(arrayList.get(i).getCurrency()) ? "" : arrayList.get(i).getCurrency();
                        tempProductInfos[i].price = arrayList.get(i).getPrice();
                        tempProductInfos[i].displayPrice = TextUtils.isEmpty(arrayList.get(i).getDisplayPrice()) ? "" : arrayList.get(i).getDisplayPrice();
                        tempProductInfos[i].title = TextUtils.isEmpty(arrayList.get(i).getTitle()) ? "" : arrayList.get(i).getTitle();
                        tempProductInfos[i].description = TextUtils.isEmpty(arrayList.get(i).getDescription()) ? "" : arrayList.get(i).getDescription();
                        tempProductInfos[i].originalJson = TextUtils.isEmpty(arrayList.get(i).getOriginalJson()) ? "" : arrayList.get(i).getOriginalJson();
                        tempProductInfos[i].displayOriginalPrice = TextUtils.isEmpty(arrayList.get(i).getDisplayOriginalPrice()) ? "" : arrayList.get(i).getDisplayOriginalPrice();
                        tempProductInfos[i].originalPrice = arrayList.get(i).getOriginalPrice();
                        tempProductInfos[i].iconUrl = TextUtils.isEmpty(arrayList.get(i).getIconURL()) ? "" : arrayList.get(i).getIconURL();
                        tempProductInfos[i].coinsReward = arrayList.get(i).getCoinsReward();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    tempProductInfos = null;
                }
                // Needed for capture by the Runnable, because tempProductInfos is reassigned in
                // the catch.
                final ProductInfo[] productInfos = tempProductInfos;

                if( cbRef != 0 && glView != null ) {
                    Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendProductInfo, get arrayList, c plugin callback ready");
                    glView.queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            csGetProductInfoCB(cbRef, resultAPI.getErrorCode(), resultAPI.getCode().getValue(), resultAPI.getErrorMessage(), productInfos);
                        }
                    });
                } else {
                    Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendProductInfo, get arrayList, java plugin callback ready");
                }
            }
        }
        else {
            if( cbRef != 0 && glView != null ) {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendProductInfo, response fail, c plugin callback ready");
                glView.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        csGetProductInfoCB(cbRef, resultAPI.getErrorCode(), resultAPI.getCode().getValue(), resultAPI.getErrorMessage(), null);
                    }
                });
            } else {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendProductInfo, response fail, java plugin callback ready");
            }
        }
    }

    /**
     * Implemented in native code. The one-argument constructor calls it on the caller's thread
     * with the new object, while every cs* callback below is invoked from Runnables queued on
     * glView.
     */
    public static native void jniInAppV4Initialize(InAppV4 inAppV4);
    /**
     * marketList is an int[] built by getMarketList, or null on failure or when the SDK returned
     * no list.
     */
    public static native void csMarketListCB(long cbRef, int errorCode, int responseCode, String errorMessage, Object marketList);
    public static native void csGetBalanceInfoCB(long cbRef, int errorCode, int responseCode, String errorMessage, int coins);
    /**
     * receipt is a ReceiptInfo[] of length one, whose single element may be null, or null when
     * there is no receipt.
     */
    public static native void csPurchaseCB(long cbRef, int errorCode, int responseCode, String errorMessage, Object receipt);
    /**
     * receiptList is a ReceiptInfo[] sized to the restored list, or null.
     */
    public static native void csRestoreCB(long cbRef, int errorCode, int responseCode, String errorMessage, Object receiptList);
    /**
     * productInfo is a ProductInfo[] sized to the SDK list, or null.
     */
    public static native void csGetProductInfoCB(long cbRef, int errorCode, int responseCode, String errorMessage, Object productInfo);
    public static native void csTransactionFinishCB(long cbRef, int errorCode, int responseCode, String errorMessage, String requestPid);
    public static native void csCheckPromotePurchaseCB(long cbRef, int errorCode, int responseCode, String errorMessage, String marketPid);
    /**
     * The only callback without an error code or message; it gets a fixed code and the URI that
     * matched.
     */
    public static native void csIapV4LifecycleCB(long cbRef, int responseCode, String orgUri);

    /**
     * Maps each market type to its getValue() in list order. For example, types whose values are 2
     * and 5 give {2, 5}, and an empty list gives a zero-length array. Its only caller passes a
     * list that has already been checked for null.
     */
    private int[] getMarketList(ArrayList<IAPV4.IAPV4Type> _arrayList) {
        Logger.INSTANCE.d("[IAPV4 Plugin] InApp getMarketList");
        int[] marketList = new int[_arrayList.size()];
        for (int i = 0; i < _arrayList.size(); i++) {
            marketList[i] = _arrayList.get(i).getValue();
        }
        return marketList;
    }

    /**
     * A non-static inner class, so each instance keeps a reference to the InAppV4 that created it.
     * It holds one receipt's type and strings plus a copy of its product's fields.
     */
    public class ReceiptInfo {
        public int                  type;
        public String               additionalInfo;
        public String               bypassInfo;
        public String               hiveiapReceipt;
        public String               productType;
        public String               marketPid;
        public String               currency;
        public double               price;
        public String               displayPrice;
        public String               title;
        public String               description;
        public String               originalJson;
        public String               displayOriginalPrice;
        public double               originalPrice;
        public String               iconUrl;
        /**
         * Package-private, unlike the other fields, and not set in the constructor, so it stays at
         * Java's default 0 unless a conversion assigns it.
         */
        int coinsReward;

        public ReceiptInfo() {
            // Every string starts as "" and every number as zero, so fields that a conversion
            // leaves unset, such as product fields for a receipt without a product, still reach
            // native code as non-null values.
            this.type = 0;
            this.additionalInfo = "";
            this.bypassInfo = "";
            this.hiveiapReceipt = "";
            this.productType = "";
            this.marketPid = "";
            this.currency = "";
            this.price = 0.0;
            this.displayPrice = "";
            this.title = "";
            this.description = "";
            this.originalJson = "";
            this.displayOriginalPrice = "";
            this.originalPrice = 0.0;
            this.iconUrl = "";
        }
    }

    /**
     * Has the same product fields as ReceiptInfo without the receipt-only ones. It is filled only
     * by sendProductInfo, and like ReceiptInfo it is an inner class bound to its creating InAppV4.
     */
    public class ProductInfo {
        public String               productType;
        public String               marketPid;
        public String               currency;
        public double               price;
        public String               displayPrice;
        public String               title;
        public String               description;
        public String               originalJson;
        public String               displayOriginalPrice;
        public double               originalPrice;
        public String               iconUrl;
        int coinsReward;

        /**
         * Defaults every string to "" and each price to 0.0, so a partly filled entry never
         * carries null strings.
         */
        public ProductInfo() {
            this.productType = "";
            this.marketPid = "";
            this.currency = "";
            this.price = 0.0;
            this.displayPrice = "";
            this.title = "";
            this.description = "";
            this.originalJson = "";
            this.displayOriginalPrice = "";
            this.originalPrice = 0.0;
            this.iconUrl = "";
        }

    }
}
