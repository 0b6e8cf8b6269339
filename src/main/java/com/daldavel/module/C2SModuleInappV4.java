/*
 * Connects in-app purchase requests to the IAPV4 singleton and reports each outcome to a
 * C2SModuleCompletionHandler. Each public API comes in four overloads. The JSON-string forms parse
 * with gson and pass the result to the argument form, and a null handler is replaced by one that
 * forwards to C2SModule.delegate with that API's C2SModuleApi value. The argument form checks its
 * input, starts the IAPV4 request and returns a default C2SModuleError at once. The real result is
 * built later inside the IAPV4 listener, mapped through getInappV4Error when it failed, and handed
 * to the handler on the UI thread of HiveActivity's most recent activity. initialize first sets
 * the payment ID and key from string resources and then runs the same market connection that
 * MarketConnect uses, while the static completionHandler field is overwritten by every
 * SelectMarket call.
 */
package com.daldavel.module;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.prilerex.hivecore.Logger;
import com.galvivo.HiveActivity;
import com.galvivo.IAPV4;
import com.galvivo.ResultAPI;
import com.galvivo.standalone.HiveLifecycle;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Inherits gson, social and delegate from C2SModule, since they are used here without
 * qualification or import. Every request API is static; only initialize and the
 * payment-configuration helpers need an instance.
 */
public class C2SModuleInappV4 extends C2SModule {
    /**
     * Numeric market identifiers that getIAPV4TypeMarketName compares against
     * IAPV4Type.getValue(). No constant is defined for 8, so a market reporting 8 maps to an empty
     * name, the same as any value outside this set.
     */
    private final static int IAPV4_MARKET_NUM_APPLE_APPSTORE = 1;
    private final static int IAPV4_MARKET_NUM_GOOGLE_PLAYSTORE = 2;
    private final static int IAPV4_MARKET_NUM_HIVE_LEBI = 3;
    private final static int IAPV4_MARKET_NUM_ONESTORE = 4;
    private final static int IAPV4_MARKET_NUM_AMAZON_APPSTORE = 5;
    private final static int IAPV4_MARKET_NUM_SAMSUNG_GALAXYSTORE = 6;
    private final static int IAPV4_MARKET_NUM_HUAWEI_APPGALLERY = 7;
    private final static int IAPV4_MARKET_NUM_OPPO_APPMARKET = 9;
    private final static int IAPV4_MARKET_NUM_VIVO_APPSTORE = 10;
    private final static int IAPV4_MARKET_NUM_TENCENT_APPSTORE = 11;
    private final static int IAPV4_MARKET_NUM_XIAOMI_APPSTORE = 12;
    private final static int IAPV4_MARKET_NUM_HUAWAI_APPGALLERY_CHINA = 13;
    private final static int IAPV4_MARKET_NUM_FACEBOOK_CLOUD_GAME = 14;
    /**
     * Written only by SelectMarket, which replaces it on every call, so it holds just the handler
     * from the most recent selection. Being public and static, it is one value shared across the
     * whole process.
     */
    public static C2SModuleCompletionHandler completionHandler;
    /**
     * onProcessUri compares incoming URIs to this with String.equals, so only an exact match
     * counts; the same URI with a query string or different letter case is ignored.
     */
    private static final String IAPV4_LIFE_CYCLE_ON_PROCESS_URI_SCHEME_IAP_UPDATED = "interwork://hive/iapupdated";

    /**
     * Return type of getInappV4Error: a readable message plus the C2SModuleError code. Callers
     * pass both straight into a new C2SModuleError. The private constructor means only this
     * enclosing class creates instances.
     */
    static class InappV4ErrorCodeAndMsg {
        String inappV4ErrorMsg;
        C2SModuleError.Code inappV4ErrorCode;

        private InappV4ErrorCodeAndMsg() {}
    }

    /**
     * Flat copy of one IAPV4Product's fields, filled by getInappV4ProductInfo. ItemInfo turns each
     * copy into JSON and then into a C2SModuleArgument for its productList.
     */
    private static class InappV4ProductInfo {
        String productType;
        String marketPid;
        String currency;
        double price;
        String displayPrice;
        String title;
        String description;
        String originalJson;
        String displayOriginalPrice;
        double originalPrice;
        String iconUrl;
        int coinsReward;

        /**
         * Writes each field under a key equal to its name. A null string leaves its key absent,
         * because org.json's put with a null value removes the mapping. If any put throws, for
         * example when JSONObject rejects a NaN or infinite price, the partly built object is
         * dropped and null is returned.
         */
        public JSONObject toJSON() {
            JSONObject json = new JSONObject();

            try {
                json.put("productType", productType);
                json.put("marketPid", marketPid);
                json.put("currency", currency);
                json.put("price", price);
                json.put("displayPrice", displayPrice);
                json.put("title", title);
                json.put("description", description);
                json.put("originalJson", originalJson);
                json.put("displayOriginalPrice", displayOriginalPrice);
                json.put("originalPrice", originalPrice);
                json.put("iconUrl", iconUrl);
                json.put("coinsReward", coinsReward);
            } catch (Exception e) {
                return null;
            }

            return json;
        }
    }

    /**
     * A null handler makes the result go to C2SModule.delegate under InappV4ChargeBalance.
     */
    public static C2SModuleError ChargeBalance(C2SModuleArgument arg) {
        return ChargeBalance(arg, null);
    }

    /**
     * Never calls IAPV4 and never reads arg. It only posts a Success result whose callback return
     * name is InappV4.showCharge and whose OnCallbackReturn value is f(showCharge), so any
     * argument, including null, completes successfully.
     */
    public static C2SModuleError ChargeBalance(C2SModuleArgument arg, final C2SModuleCompletionHandler completionHandler) {
        if (arg == null) {
            arg = new C2SModuleArgument();
        }

        C2SModuleCompletionHandler handler;

        // Every API in this class chooses its handler this way. A supplied handler is used as is;
        // otherwise results go to the shared delegate tagged with this API's identifier, so the
        // receiver can tell which request finished.
        if (completionHandler == null) {
            handler = new C2SModuleCompletionHandler() {
                @Override
                public void onComplete(C2SModuleArgument arg, C2SModuleError error) {
                    C2SModule.delegate.C2SModuleResult(C2SModuleApi.InappV4ChargeBalance, arg, error);
                }
            };

        } else {
            handler = completionHandler;
        }

        final C2SModuleArgument outputArg = new C2SModuleArgument();

        // The anonymous Runnable can only capture effectively final locals, and handler is
        // assigned in two branches, so it is copied into a final local first.
        final C2SModuleCompletionHandler handlerForCompletion = handler;

        Logger.INSTANCE.d("[C2SModuleInappV4] InApp showCharge");
        // runOnUiThread runs the Runnable at once when already on the UI thread and otherwise
        // queues it. The handler may therefore run before or after this method returns.
        HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                outputArg.setCallbackReturnName("InappV4.showCharge");
                outputArg.putData("OnCallbackReturn", "f(showCharge)");

                C2SModuleError coreModuleError = new C2SModuleError("Success", C2SModuleError.Code.Success);
                // The code and message are also written into outputArg, so the receiver sees the
                // status both as the error parameter and inside the argument.
                outputArg.setCallbackErrCode(coreModuleError.code.getValue());
                outputArg.setCallbackErrMsg(coreModuleError.message);
                handlerForCompletion.onComplete(outputArg, coreModuleError);
            }
        });

        // This default error is returned no matter what the UI-thread callback later reports; the
        // outcome is known only from the handler call.
        return new C2SModuleError();
    }

    /**
     * A null or empty string means no arguments, and the argument form then replaces null with an
     * empty C2SModuleArgument. A string gson cannot parse returns InvalidJsonFormat carrying the
     * parser's message, and no handler is ever called.
     */
    public static C2SModuleError ChargeBalance(String arg) {
        C2SModuleArgument arguments = null;

        if (arg != null && !arg.isEmpty()) {
            try {
                arguments = gson.fromJson(arg, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        } else {
            arguments = null;
        }

        return ChargeBalance(arguments, null);
    }

    /**
     * Parses the same way as the one-argument string form but passes the caller's handler through.
     * A parse failure still returns synchronously without invoking that handler.
     */
    public static C2SModuleError ChargeBalance(String arg, C2SModuleCompletionHandler completionHandler) {
        C2SModuleArgument arguments = null;

        if (arg != null && !arg.isEmpty()) {
            try {
                arguments = gson.fromJson(arg, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        } else {
            arguments = null;
        }

        return ChargeBalance(arguments, completionHandler);
    }

    /**
     * Results go to the delegate under InappV4GetSelectedMarket.
     */
    public static C2SModuleError GetSelectedMarket(C2SModuleArgument arg) {
        return GetSelectedMarket(arg, null);
    }

    /**
     * Unlike the other queries, this reads the selected market synchronously from IAPV4 on the
     * calling thread. Only the reporting is posted to the UI thread, under the key selectedMarket.
     * arg is normalised but not read.
     */
    public static C2SModuleError GetSelectedMarket(C2SModuleArgument arg, C2SModuleCompletionHandler completionHandler) {
        if (arg == null) {
            arg = new C2SModuleArgument();
        }

        C2SModuleCompletionHandler handler;

        if (completionHandler == null) {
            handler = new C2SModuleCompletionHandler() {
                @Override
                public void onComplete(C2SModuleArgument arg, C2SModuleError error) {
                    C2SModule.delegate.C2SModuleResult(C2SModuleApi.InappV4GetSelectedMarket, arg, error);
                }
            };

        } else {
            handler = completionHandler;
        }

        final C2SModuleArgument outputArg = new C2SModuleArgument();

        final C2SModuleCompletionHandler handlerForCompletion = handler;

        Logger.INSTANCE.d("[C2SModuleInappV4] InApp showCharge");

        IAPV4.IAPV4Type iapv4Type = null;
        try {
            // Any exception from getSelectedMarket is printed and treated as no selection, so it
            // takes the failure branch below instead of propagating.
            iapv4Type = IAPV4.INSTANCE.getSelectedMarket();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (iapv4Type != null) {
            // Computed before posting, so the name is fixed at call time. A market value with no
            // constant, such as 8, still counts as success, with selectedMarket set to an empty
            // string.
            final String tempMarketName = getIAPV4TypeMarketName(iapv4Type.getValue());

            HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    outputArg.putData("selectedMarket", tempMarketName);
                    C2SModuleError coreModuleError = new C2SModuleError("Success", C2SModuleError.Code.Success);
                    handlerForCompletion.onComplete(outputArg, coreModuleError);
                }
            });
        } else {
            // With no market, a RESPONSE_FAIL result with code IAPV4ResponseError is built locally
            // and run through getInappV4Error. The handler then receives FailOperation and a
            // "response fail(...)" message, together with an empty selectedMarket.
            HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    outputArg.putData("selectedMarket", "");
                    InappV4ErrorCodeAndMsg inappV4ErrorCodeAndMsg = getInappV4Error("getSelectedMarket",
                            new ResultAPI(ResultAPI.Companion.getRESPONSE_FAIL(), ResultAPI.Code.IAPV4ResponseError, "invalid market"));
                    C2SModuleError coreModuleError = new C2SModuleError(inappV4ErrorCodeAndMsg.inappV4ErrorMsg, inappV4ErrorCodeAndMsg.inappV4ErrorCode);
                    handlerForCompletion.onComplete(outputArg, coreModuleError);
                }
            });
        }

        // As in the other APIs, the synchronous return does not reflect whether a market was
        // found.
        return new C2SModuleError();
    }

    /**
     * String entry point for GetSelectedMarket. Empty input becomes null arguments, and
     * unparseable JSON returns InvalidJsonFormat without reaching any handler.
     */
    public static C2SModuleError GetSelectedMarket(String arg) {
        C2SModuleArgument arguments = null;

        if (arg != null && !arg.isEmpty()) {
            try {
                arguments = gson.fromJson(arg, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        } else {
            arguments = null;
        }

        return GetSelectedMarket(arguments, null);
    }

    /**
     * Same parsing, keeping the caller's handler. Since GetSelectedMarket ignores its argument,
     * any parseable JSON behaves the same.
     */
    public static C2SModuleError GetSelectedMarket(String arg, C2SModuleCompletionHandler completionHandler) {
        C2SModuleArgument arguments = null;

        if (arg != null && !arg.isEmpty()) {
            try {
                arguments = gson.fromJson(arg, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        } else {
            arguments = null;
        }

        return GetSelectedMarket(arguments, completionHandler);
    }

    /**
     * Results go to the delegate under InappV4ItemInfo.
     */
    public static C2SModuleError ItemInfo(C2SModuleArgument arg) {
        return ItemInfo(arg, null);
    }

    /**
     * Fetches product details for the type in arg. "consumable" calls getProductInfo and
     * "subscription" calls getSubscriptionProductInfo. A missing or empty type returns InvalidArg
     * synchronously. Any other value starts no request and returns normally, so the handler is
     * never called.
     */
    public static C2SModuleError ItemInfo(C2SModuleArgument arg, C2SModuleCompletionHandler completionHandler) {
        if (arg == null) {
            arg = new C2SModuleArgument();
        }

        C2SModuleCompletionHandler handler;

        if (completionHandler == null) {
            handler = new C2SModuleCompletionHandler() {
                @Override
                public void onComplete(C2SModuleArgument arg, C2SModuleError error) {
                    C2SModule.delegate.C2SModuleResult(C2SModuleApi.InappV4ItemInfo, arg, error);
                }
            };

        } else {
            handler = completionHandler;
        }

        final C2SModuleArgument outputArg = new C2SModuleArgument();

        // Checked after the handler is chosen but before anything is posted, so an invalid
        // argument is reported only through the return value, never through the handler.
        String type = arg.getString("type");
        if (TextUtils.isEmpty(type)) {
            return new C2SModuleError("ItemInfo type is empty", C2SModuleError.Code.InvalidArg);
        }

        // Echoed into outputArg so that results which deliver outputArg tell the receiver which
        // product list they hold.
        outputArg.put("type", type);

        final C2SModuleCompletionHandler handlerForCompletion = handler;

        Logger.INSTANCE.d("[C2SModuleInappV4] InApp ItemInfo");

        // The comparison is exact and case-sensitive, so "Consumable" falls through both branches.
        if (type.equals("consumable")) {
            IAPV4.INSTANCE.getProductInfo(new IAPV4.IAPV4ProductInfoListener() {
                @Override
                public void onIAPV4ProductInfo(ResultAPI resultAPI, @Nullable final ArrayList<IAPV4.IAPV4Product> productArrayList, int timestamp) {
                    Logger.INSTANCE.d("[C2SModuleInappV4] InApp ItemInfo, getProductInfo onIAPV4ProductInfo");

                    final ArrayList<C2SModuleArgument> tempProductList = new ArrayList<>();

                    // A SUCCESS result with at least one product converts each one. A SUCCESS
                    // result with a null or empty list still uses the Success code, but with a
                    // distinct message and an empty productList.
                    if (resultAPI.getErrorCode() == ResultAPI.Companion.getSUCCESS()) {
                        if (productArrayList != null && productArrayList.size() > 0) {
                            for (int i = 0; i < productArrayList.size(); i++) {
                                try {
                                    // A null product makes getInappV4ProductInfo return null, so
                                    // the toJSON call throws inside this try and that product is
                                    // skipped. A conversion exception is caught the same way, and
                                    // the loop continues with the remaining products.
                                    tempProductList.add(new C2SModuleArgument(getInappV4ProductInfo(productArrayList.get(i)).toJSON()));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // If a product failed to convert, tempProductList is shorter
                                    // than productArrayList, and the array holds only the
                                    // converted entries.
                                    outputArg.put("productList", (tempProductList.toArray(new Object[tempProductList.size()])));
                                    // The message names the type, so a receiver can tell the two
                                    // success paths apart even when both lists are empty.
                                    C2SModuleError coreModuleError = new C2SModuleError("Success(consumable)", C2SModuleError.Code.Success);
                                    handlerForCompletion.onComplete(outputArg, coreModuleError);
                                }
                            });
                        } else {
                            HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // tempProductList is still empty here, so productList is
                                    // present as an empty array rather than missing.
                                    outputArg.put("productList", (tempProductList.toArray()));
                                    C2SModuleError coreModuleError = new C2SModuleError("ProductInfo(consumable) is null or empty", C2SModuleError.Code.Success);
                                    handlerForCompletion.onComplete(outputArg, coreModuleError);
                                }
                            });
                        }

                    } else {
                        HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                outputArg.put("productList", (tempProductList.toArray()));
                                // On a failed request the handler receives null instead of
                                // outputArg, so only the mapped error code and message reach it.
                                InappV4ErrorCodeAndMsg inappV4ErrorCodeAndMsg = getInappV4Error("consumable", resultAPI);
                                C2SModuleError coreModuleError = new C2SModuleError(inappV4ErrorCodeAndMsg.inappV4ErrorMsg, inappV4ErrorCodeAndMsg.inappV4ErrorCode);
                                handlerForCompletion.onComplete(null, coreModuleError);
                            }
                        });
                    }
                }
            });

        } else if (type.equals("subscription")) {
            // Mirrors the consumable branch step by step; only the IAPV4 call, the log text and
            // the message suffixes differ.
            IAPV4.INSTANCE.getSubscriptionProductInfo(new IAPV4.IAPV4ProductInfoListener() {
                @Override
                public void onIAPV4ProductInfo(ResultAPI resultAPI, @Nullable final ArrayList<IAPV4.IAPV4Product> productArrayList, int timestamp) {
                    Logger.INSTANCE.d("[C2SModuleInappV4] InApp ItemInfo, getSubscriptionProductInfo onIAPV4ProductInfo");

                    final ArrayList<C2SModuleArgument> tempProductList = new ArrayList<>();

                    // A SUCCESS result with products converts them; a SUCCESS result with a null
                    // or empty list reports Success with a "null or empty" message.
                    if (resultAPI.getErrorCode() == ResultAPI.Companion.getSUCCESS()) {
                        if (productArrayList != null && productArrayList.size() > 0) {
                            for (int i = 0; i < productArrayList.size(); i++) {
                                try {
                                    // A null or unconvertible product is printed and skipped; the
                                    // rest are still reported.
                                    tempProductList.add(new C2SModuleArgument(getInappV4ProductInfo(productArrayList.get(i)).toJSON()));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Same sizing rule as the consumable branch: only converted
                                    // products are included.
                                    outputArg.put("productList", (tempProductList.toArray(new Object[tempProductList.size()])));
                                    C2SModuleError coreModuleError = new C2SModuleError("Success(subscription)", C2SModuleError.Code.Success);
                                    handlerForCompletion.onComplete(outputArg, coreModuleError);
                                }
                            });
                        } else {
                            HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Gives an empty productList when no products came back.
                                    outputArg.put("productList", (tempProductList.toArray()));
                                    C2SModuleError coreModuleError = new C2SModuleError("ProductInfo(subscription) is null or empty", C2SModuleError.Code.Success);
                                    handlerForCompletion.onComplete(outputArg, coreModuleError);
                                }
                            });
                        }

                    } else {
                        HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                outputArg.put("productList", (tempProductList.toArray()));
                                // As with consumables, a failed subscription lookup passes null
                                // for the argument and only the mapped error.
                                InappV4ErrorCodeAndMsg inappV4ErrorCodeAndMsg = getInappV4Error("subscription", resultAPI);
                                C2SModuleError coreModuleError = new C2SModuleError(inappV4ErrorCodeAndMsg.inappV4ErrorMsg, inappV4ErrorCodeAndMsg.inappV4ErrorCode);
                                handlerForCompletion.onComplete(null, coreModuleError);
                            }
                        });
                    }
                }
            });
        }
        // Returned for consumable, subscription and unrecognised types alike; the outcome, if any,
        // arrives through the handler.
        return new C2SModuleError();
    }

    /**
     * String entry point for ItemInfo. Parse errors return InvalidJsonFormat; empty input becomes
     * a null argument, which then fails the type check with InvalidArg.
     */
    public static C2SModuleError ItemInfo(String arg) {
        C2SModuleArgument arguments = null;

        if (arg != null && !arg.isEmpty()) {
            try {
                arguments = gson.fromJson(arg, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        } else {
            arguments = null;
        }

        return ItemInfo(arguments, null);
    }

    /**
     * Same parsing, keeping the caller's handler. Validation failures after parsing are likewise
     * returned, not sent to the handler.
     */
    public static C2SModuleError ItemInfo(String arg, C2SModuleCompletionHandler completionHandler) {
        C2SModuleArgument arguments = null;

        if (arg != null && !arg.isEmpty()) {
            try {
                arguments = gson.fromJson(arg, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        } else {
            arguments = null;
        }

        return ItemInfo(arguments, completionHandler);
    }

    /**
     * Results go to the delegate under InappV4MarketConnect.
     */
    public static C2SModuleError MarketConnect(C2SModuleArgument arg) {
        return MarketConnect(arg, null);
    }

    /**
     * The whole request is handled by inappV4MarketConnect, the same routine initialize uses. arg
     * is normalised but never read, so any content is accepted.
     */
    public static C2SModuleError MarketConnect(C2SModuleArgument arg, C2SModuleCompletionHandler completionHandler) {
        if (arg == null) {
            arg = new C2SModuleArgument();
        }

        C2SModuleCompletionHandler handler;

        if (completionHandler == null) {
            handler = new C2SModuleCompletionHandler() {
                @Override
                public void onComplete(C2SModuleArgument arg, C2SModuleError error) {
                    C2SModule.delegate.C2SModuleResult(C2SModuleApi.InappV4MarketConnect, arg, error);
                }
            };

        } else {
            handler = completionHandler;
        }

        inappV4MarketConnect(handler);

        return new C2SModuleError();
    }

    /**
     * String entry point for MarketConnect. Only a JSON parse failure can return something other
     * than the default error.
     */
    public static C2SModuleError MarketConnect(String arg) {
        C2SModuleArgument arguments = null;

        if (arg != null && !arg.isEmpty()) {
            try {
                arguments = gson.fromJson(arg, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        } else {
            arguments = null;
        }

        return MarketConnect(arguments, null);
    }

    /**
     * Same parsing, keeping the caller's handler.
     */
    public static C2SModuleError MarketConnect(String arg, C2SModuleCompletionHandler completionHandler) {
        C2SModuleArgument arguments = null;

        if (arg != null && !arg.isEmpty()) {
            try {
                arguments = gson.fromJson(arg, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        } else {
            arguments = null;
        }

        return MarketConnect(arguments, completionHandler);
    }

    /**
     * Results go to the delegate under InappV4Purchase.
     */
    public static C2SModuleError Purchase(C2SModuleArgument arg) {
        return Purchase(arg, null);
    }

    /**
     * Buys one product and needs a logged-in user, a pid and a type. "consumable" calls
     * IAPV4.purchase, and "subscription" calls purchaseSubscriptionUpdate with an optional
     * oldMarketPid. Any other type starts nothing and never calls the handler.
     */
    public static C2SModuleError Purchase(C2SModuleArgument arg, C2SModuleCompletionHandler completionHandler) {
        // Checked before arg is normalised, so a missing login returns NeedLogin even for a null
        // argument, and no handler is called.
        if (social.vid == null) {
            return new C2SModuleError("login first", C2SModuleError.Code.NeedLogin);
        }

        if (arg == null) {
            arg = new C2SModuleArgument();
        }

        C2SModuleCompletionHandler handler;

        if (completionHandler == null) {
            handler = new C2SModuleCompletionHandler() {
                @Override
                public void onComplete(C2SModuleArgument arg, C2SModuleError error) {
                    C2SModule.delegate.C2SModuleResult(C2SModuleApi.InappV4Purchase, arg, error);
                }
            };
        } else {
            handler = completionHandler;
        }

        final C2SModuleArgument outputArg = new C2SModuleArgument();

        // pid is checked before type, so when both are missing the returned message names pid.
        final String marketPid = arg.getString("pid");
        if (TextUtils.isEmpty(marketPid)) {
            return new C2SModuleError("Purchase pid is empty", C2SModuleError.Code.InvalidArg);
        }

        final String type = arg.getString("type");
        if (TextUtils.isEmpty(type)) {
            return new C2SModuleError("Purchase type is empty", C2SModuleError.Code.InvalidArg);
        }

        // additionalInfo is optional: null or empty becomes "", so IAPV4 always receives a
        // non-null string.
        String additionalInfo = arg.getString("additionalInfo");
        if (TextUtils.isEmpty(additionalInfo)) {
            additionalInfo = "";
        }

        // Final copy for the listener to capture, because additionalInfo may be reassigned above.
        final String tempAdditionalInfo = additionalInfo;

        final C2SModuleCompletionHandler handlerForCompletion = handler;

        Logger.INSTANCE.d("[C2SModuleInappV4] InApp Purchase");

        if (type.equals("consumable")) {
            IAPV4.INSTANCE.purchase(marketPid, tempAdditionalInfo, new IAPV4.IAPV4PurchaseListener() {
                @Override
                public void onIAPV4Purchase(ResultAPI resultAPI, @Nullable final IAPV4.IAPV4Receipt iapv4Receipt) {
                    Logger.INSTANCE.d("[C2SModuleInappV4] InApp Purchase, onIAPV4Purchase");

                    // Only SUCCESS leads to a receipt. Every other error code goes through
                    // getInappV4Error in the else branch.
                    if (resultAPI.getErrorCode() == ResultAPI.Companion.getSUCCESS()) {
                        if (iapv4Receipt != null) {

                            // Starts as an empty argument, so a receipt whose toJSON throws still
                            // gives an empty receipt object rather than null.
                            C2SModuleArgument temp = new C2SModuleArgument();
                            try {
                                temp = new C2SModuleArgument(iapv4Receipt.toJSON());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            final C2SModuleArgument tempReceipt = temp;
                            HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The result carries type, pid and the receipt as a nested
                                    // argument, so the receiver can match it to the request.
                                    outputArg.putData("type", type);
                                    outputArg.putData("pid", marketPid);
                                    outputArg.putData("receipt", tempReceipt);
                                    C2SModuleError coreModuleError = new C2SModuleError("Success(consumable)", C2SModuleError.Code.Success);
                                    handlerForCompletion.onComplete(outputArg, coreModuleError);
                                }
                            });
                        } else {
                            HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    outputArg.putData("type", type);
                                    outputArg.putData("pid", marketPid);
                                    outputArg.putData("receipt", new C2SModuleArgument());
                                    C2SModuleError coreModuleError = new C2SModuleError("Receipt(consumable) is null or empty", C2SModuleError.Code.Success);
                                    // With SUCCESS but no receipt, the handler gets null for the
                                    // argument even though the error is Success, so the fields set
                                    // on outputArg just above are not passed on.
                                    handlerForCompletion.onComplete(null, coreModuleError);
                                }
                            });

                        }
                    } else {
                        HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                outputArg.putData("type", type);
                                outputArg.putData("pid", marketPid);
                                outputArg.putData("receipt", new C2SModuleArgument());
                                // A failed consumable purchase also passes null, so only the
                                // mapped error code and message reach the handler.
                                InappV4ErrorCodeAndMsg inappV4ErrorCodeAndMsg = getInappV4Error("consumable", resultAPI);
                                C2SModuleError coreModuleError = new C2SModuleError(inappV4ErrorCodeAndMsg.inappV4ErrorMsg, inappV4ErrorCodeAndMsg.inappV4ErrorCode);
                                handlerForCompletion.onComplete(null, coreModuleError);
                            }
                        });
                    }
                }
            });
        } else if (type.equals("subscription")) {
            // May be null or empty. It goes unchanged to purchaseSubscriptionUpdate, and in every
            // result an empty value is replaced by an empty C2SModuleArgument, so the key always
            // holds either an object or the original string.
            final String oldMarketPid = arg.getString("oldMarketPid");

            IAPV4.INSTANCE.purchaseSubscriptionUpdate(marketPid, oldMarketPid, tempAdditionalInfo, new IAPV4.IAPV4PurchaseListener() {
                @Override
                public void onIAPV4Purchase(ResultAPI resultAPI, @Nullable final IAPV4.IAPV4Receipt iapv4Receipt) {
                    Logger.INSTANCE.d("[C2SModuleInappV4] InApp Purchase, purchaseSubscriptionUpdate onIAPV4Purchase");

                    if (resultAPI.getErrorCode() == ResultAPI.Companion.getSUCCESS()) {
                        if (iapv4Receipt != null) {

                            C2SModuleArgument temp = new C2SModuleArgument();
                            try {
                                // A receipt whose toJSON throws leaves temp as an empty argument,
                                // so the success result still carries a receipt key.
                                temp = new C2SModuleArgument(iapv4Receipt.toJSON());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            final C2SModuleArgument tempReceipt = temp;

                            HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    outputArg.putData("type", type);
                                    outputArg.putData("pid", marketPid);
                                    // The casts give both arms of the conditional the type Object,
                                    // so putData receives either the string or the empty argument
                                    // without the compiler inferring a narrower intersection type.
                                    outputArg.putData("oldMarketPid", TextUtils.isEmpty(oldMarketPid) ? (Object) new C2SModuleArgument() : (Object) oldMarketPid);
                                    outputArg.putData("receipt", tempReceipt);
                                    C2SModuleError coreModuleError = new C2SModuleError("Success(subscription)", C2SModuleError.Code.Success);
                                    handlerForCompletion.onComplete(outputArg, coreModuleError);
                                }
                            });

                        } else {
                            HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    outputArg.putData("type", type);
                                    outputArg.putData("pid", marketPid);
                                    outputArg.putData("oldMarketPid", TextUtils.isEmpty(oldMarketPid) ? (Object) new C2SModuleArgument() : (Object) oldMarketPid);
                                    outputArg.putData("receipt", new C2SModuleArgument());
                                    C2SModuleError coreModuleError = new C2SModuleError("Receipt(subscription) is null or empty", C2SModuleError.Code.Success);
                                    // Unlike the consumable branch, a missing receipt still
                                    // delivers outputArg, with an empty receipt and the Success
                                    // code.
                                    handlerForCompletion.onComplete(outputArg, coreModuleError);
                                }
                            });

                        }
                    } else {
                        HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                outputArg.putData("type", type);
                                outputArg.putData("pid", marketPid);
                                outputArg.putData("oldMarketPid", TextUtils.isEmpty(oldMarketPid) ? (Object) new C2SModuleArgument() : (Object) oldMarketPid);
                                outputArg.putData("receipt", new C2SModuleArgument());
                                InappV4ErrorCodeAndMsg inappV4ErrorCodeAndMsg = getInappV4Error("subscription", resultAPI);
                                C2SModuleError coreModuleError = new C2SModuleError(inappV4ErrorCodeAndMsg.inappV4ErrorMsg, inappV4ErrorCodeAndMsg.inappV4ErrorCode);
                                // Subscription failures also deliver outputArg next to the mapped
                                // error, so the receiver still sees type, pid and oldMarketPid.
                                handlerForCompletion.onComplete(outputArg, coreModuleError);
                            }
                        });
                    }
                }
            });
        }

        // Returned once either purchase request has started, or when the type matched neither
        // branch.
        return new C2SModuleError();
    }

    /**
     * String entry point for Purchase. Parse errors return InvalidJsonFormat; an empty string
     * gives a null argument, which after the login check fails on the missing pid.
     */
    public static C2SModuleError Purchase(String arg) {
        C2SModuleArgument arguments = null;

        if (arg != null && !arg.isEmpty()) {
            try {
                arguments = gson.fromJson(arg, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        } else {
            arguments = null;
        }

        return Purchase(arguments, null);
    }

    /**
     * Same parsing, keeping the caller's handler; the login and argument checks in Purchase still
     * return synchronously.
     */
    public static C2SModuleError Purchase(String arg, C2SModuleCompletionHandler completionHandler) {
        C2SModuleArgument arguments = null;

        if (arg != null && !arg.isEmpty()) {
            try {
                arguments = gson.fromJson(arg, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        } else {
            arguments = null;
        }

        return Purchase(arguments, completionHandler);
    }

    /**
     * Results go to the delegate under InappV4RequestBalance.
     */
    public static C2SModuleError RequestBalance(C2SModuleArgument arg) {
        return RequestBalance(arg, null);
    }

    /**
     * Asks IAPV4 for the balance and reports it under the key balance. arg is normalised but not
     * read.
     */
    public static C2SModuleError RequestBalance(C2SModuleArgument arg, final C2SModuleCompletionHandler completionHandler) {
        if (arg == null) {
            arg = new C2SModuleArgument();
        }

        C2SModuleCompletionHandler handler;

        if (completionHandler == null) {
            handler = new C2SModuleCompletionHandler() {
                @Override
                public void onComplete(C2SModuleArgument arg, C2SModuleError error) {
                    C2SModule.delegate.C2SModuleResult(C2SModuleApi.InappV4RequestBalance, arg, error);
                }
            };

        } else {
            handler = completionHandler;
        }

        final C2SModuleArgument outputArg = new C2SModuleArgument();

        final C2SModuleCompletionHandler handlerForCompletion = handler;

        Logger.INSTANCE.d("[C2SModuleInappV4] InApp RequestBalance");

        IAPV4.INSTANCE.getBalanceInfo(new IAPV4.IAPV4BalanceInfoListener() {
            @Override
            public void onIAPV4Balance(ResultAPI resultAPI, int balance) {
                Logger.INSTANCE.d("[C2SModuleInappV4] InApp RequestBalance, getBalanceInfo onIAPV4Balance");

                // Only SUCCESS is reported as Success; any other code is mapped through
                // getInappV4Error.
                if (resultAPI.getErrorCode() == ResultAPI.Companion.getSUCCESS()) {
                    HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            outputArg.putData("balance", balance);
                            C2SModuleError coreModuleError = new C2SModuleError("Success", C2SModuleError.Code.Success);
                            handlerForCompletion.onComplete(outputArg, coreModuleError);
                        }
                    });
                } else {
                    HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // balance is passed on even on failure, so a failed lookup still
                            // carries whatever number the listener supplied.
                            outputArg.putData("balance", balance);
                            InappV4ErrorCodeAndMsg inappV4ErrorCodeAndMsg = getInappV4Error("requestBalance", resultAPI);
                            C2SModuleError coreModuleError = new C2SModuleError(inappV4ErrorCodeAndMsg.inappV4ErrorMsg, inappV4ErrorCodeAndMsg.inappV4ErrorCode);
                            handlerForCompletion.onComplete(outputArg, coreModuleError);
                        }
                    });
                }
            }
        });

        // The balance arrives only through the handler; this return carries no balance.
        return new C2SModuleError();
    }

    /**
     * String entry point for RequestBalance. Because the argument is ignored, only malformed JSON
     * changes the outcome, returning InvalidJsonFormat.
     */
    public static C2SModuleError RequestBalance(String arg) {
        C2SModuleArgument arguments = null;

        if (arg != null && !arg.isEmpty()) {
            try {
                arguments = gson.fromJson(arg, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        } else {
            arguments = null;
        }

        return RequestBalance(arguments, null);
    }

    /**
     * Same parsing, keeping the caller's handler.
     */
    public static C2SModuleError RequestBalance(String arg, C2SModuleCompletionHandler completionHandler) {
        C2SModuleArgument arguments = null;

        if (arg != null && !arg.isEmpty()) {
            try {
                arguments = gson.fromJson(arg, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        } else {
            arguments = null;
        }

        return RequestBalance(arguments, completionHandler);
    }

    /**
     * Results go to the delegate under InappV4Restore.
     */
    public static C2SModuleError Restore(C2SModuleArgument arg) {
        return Restore(arg, null);
    }

    /**
     * Recovers earlier purchases. "consumable" uses IAPV4.restore and "subscription" uses
     * restoreSubscription. An empty type returns InvalidArg, and any other value starts nothing
     * and never calls the handler.
     */
    public static C2SModuleError Restore(C2SModuleArgument arg, C2SModuleCompletionHandler completionHandler) {
        if (arg == null) {
            arg = new C2SModuleArgument();
        }

        C2SModuleCompletionHandler handler;

        if (completionHandler == null) {
            handler = new C2SModuleCompletionHandler() {
                @Override
                public void onComplete(C2SModuleArgument arg, C2SModuleError error) {
                    C2SModule.delegate.C2SModuleResult(C2SModuleApi.InappV4Restore, arg, error);
                }
            };
        } else {
            handler = completionHandler;
        }

        final C2SModuleArgument outputArg = new C2SModuleArgument();

        final String type = arg.getString("type");

        if (TextUtils.isEmpty(type)) {
            return new C2SModuleError("Purchase type is empty", C2SModuleError.Code.InvalidArg);
        }

        // Set before the request starts, so type is present in every result that passes outputArg.
        outputArg.putData("type", type);

        final C2SModuleCompletionHandler handlerForCompletion = handler;

        Logger.INSTANCE.d("[C2SModuleInappV4] InApp restore");

        if (type.equals("consumable")) {
            IAPV4.INSTANCE.restore(new IAPV4.IAPV4RestoreListener() {
                @Override
                public void onIAPV4Restore(ResultAPI resultAPI, @Nullable final ArrayList<IAPV4.IAPV4Receipt> receiptArrayList) {
                    Logger.INSTANCE.d("[C2SModuleInappV4] InApp Restore, restore onIAPV4Restore");

                    ArrayList<C2SModuleArgument> restoreResult = new ArrayList<>();
                    if (resultAPI.getErrorCode() == ResultAPI.Companion.getSUCCESS()) {
                        // Any non-null list counts, even an empty one. Zero receipts give an empty
                        // receiptList with the normal Success message, and only a null list takes
                        // the "null or empty" branch.
                        if (receiptArrayList != null) {
                            for (int i = 0; i < receiptArrayList.size(); i++) {
                                try {
                                    // A receipt whose toJSON throws is printed and skipped,
                                    // leaving the others in place.
                                    restoreResult.add(new C2SModuleArgument(receiptArrayList.get(i).toJSON()));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            // Final alias so the Runnable can capture the list.
                            final ArrayList<C2SModuleArgument> tempRestoreResult = restoreResult;
                            HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // restoreResult can be shorter than receiptArrayList when a
                                    // receipt's toJSON throws. In that case the array holds only
                                    // the converted receipts.
                                    outputArg.putData("receiptList", (tempRestoreResult.toArray(new Object[tempRestoreResult.size()])));
                                    C2SModuleError coreModuleError = new C2SModuleError("Success(consumable)", C2SModuleError.Code.Success);
                                    handlerForCompletion.onComplete(outputArg, coreModuleError);
                                }
                            });
                        } else {
                            final ArrayList<C2SModuleArgument> tempRestoreResult = restoreResult;
                            HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    outputArg.putData("receiptList", (tempRestoreResult.toArray()));
                                    C2SModuleError coreModuleError = new C2SModuleError("ReceiptList(consumable) is null or empty", C2SModuleError.Code.Success);
                                    // A null list still reports Success, but the handler gets null
                                    // for the argument, so the empty receiptList set above is not
                                    // delivered.
                                    handlerForCompletion.onComplete(null, coreModuleError);
                                }
                            });
                        }
                    } else {
                        final ArrayList<C2SModuleArgument> tempRestoreResult = restoreResult;
                        HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                outputArg.putData("receiptList", (tempRestoreResult.toArray()));
                                // Failures are mapped through getInappV4Error, and the handler
                                // again receives null for the argument.
                                InappV4ErrorCodeAndMsg inappV4ErrorCodeAndMsg = getInappV4Error("consumable", resultAPI);
                                C2SModuleError coreModuleError = new C2SModuleError(inappV4ErrorCodeAndMsg.inappV4ErrorMsg, inappV4ErrorCodeAndMsg.inappV4ErrorCode);
                                handlerForCompletion.onComplete(null, coreModuleError);
                            }
                        });
                    }
                }
            });
        } else if (type.equals("subscription")) {
            // Same flow as consumables, except for the IAPV4 call and a plain "Success" message on
            // the normal path.
            IAPV4.INSTANCE.restoreSubscription(new IAPV4.IAPV4RestoreListener() {
                @Override
                public void onIAPV4Restore(ResultAPI resultAPI, @Nullable final ArrayList<IAPV4.IAPV4Receipt> iapv4ReceiptArrayList) {
                    Logger.INSTANCE.d("[C2SModuleInappV4] InApp Restore, restoreSubscription onIAPV4Restore");

                    ArrayList<C2SModuleArgument> restoreResult = new ArrayList<>();

                    if (resultAPI.getErrorCode() == ResultAPI.Companion.getSUCCESS()) {
                        if (iapv4ReceiptArrayList != null) {
                            // Each subscription receipt is converted separately, so one bad
                            // receipt does not drop the others.
                            for (int i = 0; i < iapv4ReceiptArrayList.size(); i++) {
                                try {
                                    restoreResult.add(new C2SModuleArgument(iapv4ReceiptArrayList.get(i).toJSON()));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            final ArrayList<C2SModuleArgument> tempRestoreResult = restoreResult;
                            HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Array length follows the converted count, so a receipt that
                                    // failed conversion is left out.
                                    outputArg.putData("receiptList", (tempRestoreResult.toArray(new Object[tempRestoreResult.size()])));
                                    C2SModuleError coreModuleError = new C2SModuleError("Success", C2SModuleError.Code.Success);
                                    handlerForCompletion.onComplete(outputArg, coreModuleError);
                                }
                            });
                        } else {
                            final ArrayList<C2SModuleArgument> tempRestoreResult = restoreResult;
                            HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    outputArg.putData("receiptList", (tempRestoreResult.toArray()));
                                    // The handler gets null for the argument here as well, even
                                    // though the code is Success.
                                    C2SModuleError coreModuleError = new C2SModuleError("ReceiptList is null or empty", C2SModuleError.Code.Success);
                                    handlerForCompletion.onComplete(null, coreModuleError);
                                }
                            });
                        }
                    } else {
                        HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Reads restoreResult directly; it is never reassigned, so it is
                                // effectively final and needs no alias.
                                outputArg.putData("receiptList", (restoreResult.toArray()));
                                InappV4ErrorCodeAndMsg inappV4ErrorCodeAndMsg = getInappV4Error("subscription", resultAPI);
                                C2SModuleError coreModuleError = new C2SModuleError(inappV4ErrorCodeAndMsg.inappV4ErrorMsg, inappV4ErrorCodeAndMsg.inappV4ErrorCode);
                                handlerForCompletion.onComplete(null, coreModuleError);
                            }
                        });
                    }
                }
            });
        }

        // Returned even when type matched neither branch, in which case no callback follows.
        return new C2SModuleError();
    }

    /**
     * String entry point for Restore. Empty input becomes a null argument, which then fails the
     * type check with InvalidArg.
     */
    public static C2SModuleError Restore(String arg) {
        C2SModuleArgument arguments = null;

        if (arg != null && !arg.isEmpty()) {
            try {
                arguments = gson.fromJson(arg, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        } else {
            arguments = null;
        }

        return Restore(arguments, null);
    }

    /**
     * Same parsing, keeping the caller's handler.
     */
    public static C2SModuleError Restore(String arg, C2SModuleCompletionHandler completionHandler) {
        C2SModuleArgument arguments = null;

        if (arg != null && !arg.isEmpty()) {
            try {
                arguments = gson.fromJson(arg, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        } else {
            arguments = null;
        }

        return Restore(arguments, completionHandler);
    }

    /**
     * Results go to the delegate under InappV4SelectMarket.
     */
    public static C2SModuleError SelectMarket(C2SModuleArgument arg) {
        return SelectMarket(arg, null);
    }

    /**
     * Never calls IAPV4 and never reads arg. It stores the handler in the static completionHandler
     * and posts a Success result tagged InappV4.selectMarket with OnCallbackReturn
     * f(marketLoginCompleted).
     */
    public static C2SModuleError SelectMarket(C2SModuleArgument arg, C2SModuleCompletionHandler completionHandler) {
        if (arg == null) {
            arg = new C2SModuleArgument();
        }

        C2SModuleCompletionHandler handler;

        if (completionHandler == null) {
            handler = new C2SModuleCompletionHandler() {
                @Override
                public void onComplete(C2SModuleArgument arg, C2SModuleError error) {
                    C2SModule.delegate.C2SModuleResult(C2SModuleApi.InappV4SelectMarket, arg, error);
                }
            };

        } else {
            handler = completionHandler;
        }

        // Assigned before the Runnable is posted, so the static field already refers to this
        // handler when it runs. A later SelectMarket call replaces it.
        C2SModuleInappV4.completionHandler = handler;

        final C2SModuleArgument outputArg = new C2SModuleArgument();

        final C2SModuleCompletionHandler handlerForCompletion = handler;

        HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                outputArg.setCallbackReturnName("InappV4.selectMarket");
                outputArg.putData("OnCallbackReturn", "f(marketLoginCompleted)");
                C2SModuleError error = new C2SModuleError("Success", C2SModuleError.Code.Success);
                // As in ChargeBalance, the status is also copied into outputArg's callback fields.
                outputArg.setCallbackErrCode(error.code.getValue());
                outputArg.setCallbackErrMsg(error.message);
                handlerForCompletion.onComplete(outputArg, error);
            }
        });

        // The Success result is posted to the UI thread, so it may arrive after this default
        // return.
        return new C2SModuleError();
    }

    /**
     * String entry point for SelectMarket; only malformed JSON gives a non-default return.
     */
    public static C2SModuleError SelectMarket(String arg) {
        C2SModuleArgument arguments = null;

        if (arg != null && !arg.isEmpty()) {
            try {
                arguments = gson.fromJson(arg, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        } else {
            arguments = null;
        }

        return SelectMarket(arguments, null);
    }

    /**
     * Same parsing, keeping the caller's handler, which then also becomes the static
     * completionHandler.
     */
    public static C2SModuleError SelectMarket(String arg, C2SModuleCompletionHandler completionHandler) {
        C2SModuleArgument arguments = null;

        if (arg != null && !arg.isEmpty()) {
            try {
                arguments = gson.fromJson(arg, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        } else {
            arguments = null;
        }

        return SelectMarket(arguments, completionHandler);
    }

    /**
     * Results go to the delegate under InappV4TransactionFinish.
     */
    public static C2SModuleError TransactionFinish(C2SModuleArgument arg) {
        return TransactionFinish(arg, null);
    }

    /**
     * Passes pid to IAPV4.transactionFinish and reports the pid the listener hands back. An empty
     * pid returns InvalidArg synchronously, before any IAPV4 call.
     */
    public static C2SModuleError TransactionFinish(C2SModuleArgument arg, C2SModuleCompletionHandler completionHandler) {
        if (arg == null) {
            arg = new C2SModuleArgument();
        }

        C2SModuleCompletionHandler handler;

        if (completionHandler == null) {
            handler = new C2SModuleCompletionHandler() {
                @Override
                public void onComplete(C2SModuleArgument arg, C2SModuleError error) {
                    C2SModule.delegate.C2SModuleResult(C2SModuleApi.InappV4TransactionFinish, arg, error);
                }
            };

        } else {
            handler = completionHandler;
        }

        final C2SModuleCompletionHandler handlerForCompletion = handler;

        Logger.INSTANCE.d("[C2SModuleInappV4] InApp transactionFinish");

        String tempPid = arg.getString("pid");
        if (TextUtils.isEmpty(tempPid)) {
            return new C2SModuleError("TransactionFinish pid is empty", C2SModuleError.Code.InvalidArg);
        }

        arg.getBoolean("isPurchaseSuccess");

        final C2SModuleArgument outputArg = new C2SModuleArgument();

        // Only tempPid is sent; the listener's requestPid, not tempPid, is what the result
        // reports.
        IAPV4.INSTANCE.transactionFinish(tempPid, new IAPV4.IAPV4TransactionFinishListener() {
            @Override
            public void onIAPV4TransactionFinish(ResultAPI resultAPI, final String requestPid) {
                if (resultAPI.getErrorCode() == ResultAPI.Companion.getSUCCESS()) {
                    HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Null or empty becomes "", so the pid key is always a string.
                            outputArg.putData("pid", TextUtils.isEmpty(requestPid) ? "" : requestPid);
                            C2SModuleError coreModuleError = new C2SModuleError("Success", C2SModuleError.Code.Success);
                            handlerForCompletion.onComplete(outputArg, coreModuleError);
                        }
                    });
                } else {
                    HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            outputArg.putData("pid", TextUtils.isEmpty(requestPid) ? "" : requestPid);
                            InappV4ErrorCodeAndMsg inappV4ErrorCodeAndMsg = getInappV4Error("transactionFinish", resultAPI);
                            C2SModuleError coreModuleError = new C2SModuleError(inappV4ErrorCodeAndMsg.inappV4ErrorMsg, inappV4ErrorCodeAndMsg.inappV4ErrorCode);
                            // Failures still deliver outputArg, with the pid next to the mapped
                            // error.
                            handlerForCompletion.onComplete(outputArg, coreModuleError);
                        }
                    });
                }
            }
        });

        // As with the other calls, completion is reported only through the handler.
        return new C2SModuleError();
    }

    /**
     * String entry point for TransactionFinish. An empty string gives a null argument, which then
     * fails the pid check with InvalidArg.
     */
    public static C2SModuleError TransactionFinish(String arg) {
        C2SModuleArgument arguments = null;

        if (arg != null && !arg.isEmpty()) {
            try {
                arguments = gson.fromJson(arg, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        } else {
            arguments = null;
        }

        return TransactionFinish(arguments, null);
    }

    /**
     * Same parsing, keeping the caller's handler.
     */
    public static C2SModuleError TransactionFinish(String arg, C2SModuleCompletionHandler completionHandler) {
        C2SModuleArgument arguments = null;

        if (arg != null && !arg.isEmpty()) {
            try {
                arguments = gson.fromJson(arg, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        } else {
            arguments = null;
        }

        return TransactionFinish(arguments, completionHandler);
    }

    /**
     * Turns IAPV4Type.getValue() into the lowercase market name used in the selectedMarket and
     * marketList results. A value with no constant, such as 0 or 8, gives "" rather than an error.
     */
    static String getIAPV4TypeMarketName(int type) {
        switch (type) {
            case IAPV4_MARKET_NUM_APPLE_APPSTORE:
                return "apple_appstore";
            case IAPV4_MARKET_NUM_GOOGLE_PLAYSTORE:
                return "google_playstore";
            case IAPV4_MARKET_NUM_HIVE_LEBI:
                return "hive_lebi";
            case IAPV4_MARKET_NUM_ONESTORE:
                return "onestore";
            case IAPV4_MARKET_NUM_SAMSUNG_GALAXYSTORE:
                return "samsung_galaxystore";
            case IAPV4_MARKET_NUM_HUAWEI_APPGALLERY:
                return "huawei_appgallery";
            case IAPV4_MARKET_NUM_AMAZON_APPSTORE:
                return "amazon_appstore";
            case IAPV4_MARKET_NUM_OPPO_APPMARKET:
                return "oppo_appmarket";
            case IAPV4_MARKET_NUM_VIVO_APPSTORE:
                return "vivo_appstore";
            case IAPV4_MARKET_NUM_TENCENT_APPSTORE:
                return "tencent_appstore";
            case IAPV4_MARKET_NUM_XIAOMI_APPSTORE:
                return "xiaomi_appstore";
            case IAPV4_MARKET_NUM_HUAWAI_APPGALLERY_CHINA:
                return "huawei_appgallery_china";
            case IAPV4_MARKET_NUM_FACEBOOK_CLOUD_GAME:
                return "facebook_cloud_game";
            default:
                return "";
        }
    }

    /**
     * Tests getErrorCode() against each ResultAPI category in turn; the first match wins, and
     * anything unmatched becomes "fail(...)" with FailOperation. Every message ends with the
     * detailed code value in parentheses. For example, a TIMEOUT result whose code value is 7
     * gives "network timeout(7)" with NetworkError.
     */
    static InappV4ErrorCodeAndMsg getInappV4Error(String api, ResultAPI resultA) {
        InappV4ErrorCodeAndMsg inappV4ErrorCodeAndMsg = new InappV4ErrorCodeAndMsg();

        C2SModuleError.Code coreModuleErrorCode;
        if (resultA.getErrorCode() == ResultAPI.Companion.getINVALID_PARAM()) {
            inappV4ErrorCodeAndMsg.inappV4ErrorMsg = "invalid param(" + resultA.getCode().getValue() + ")";
            coreModuleErrorCode = C2SModuleError.Code.InvalidArg;
        } else if (resultA.getErrorCode() == ResultAPI.Companion.getIN_PROGRESS()) {
            // IN_PROGRESS, RESPONSE_FAIL, ITEM_DELIVERY_DELAYED and the fallback all become
            // FailOperation, so only the message tells them apart.
            inappV4ErrorCodeAndMsg.inappV4ErrorMsg = "in progress(" + resultA.getCode().getValue() + ")";
            coreModuleErrorCode = C2SModuleError.Code.FailOperation;
        } else if (resultA.getErrorCode() == ResultAPI.Companion.getTIMEOUT()) {
            // TIMEOUT and NETWORK share NetworkError; their message prefixes differ.
            inappV4ErrorCodeAndMsg.inappV4ErrorMsg = "network timeout(" + resultA.getCode().getValue() + ")";
            coreModuleErrorCode = C2SModuleError.Code.NetworkError;
        } else if (resultA.getErrorCode() == ResultAPI.Companion.getNETWORK()) {
            inappV4ErrorCodeAndMsg.inappV4ErrorMsg = "network error(" + resultA.getCode().getValue() + ")";
            coreModuleErrorCode = C2SModuleError.Code.NetworkError;
        } else if (resultA.getErrorCode() == ResultAPI.Companion.getNEED_INITIALIZE()) {
            inappV4ErrorCodeAndMsg.inappV4ErrorMsg = "need initialize(" + resultA.getCode().getValue() + ")";
            coreModuleErrorCode = C2SModuleError.Code.NeedInitialize;
        } else if (resultA.getErrorCode() == ResultAPI.Companion.getRESPONSE_FAIL()) {
            inappV4ErrorCodeAndMsg.inappV4ErrorMsg = "response fail(" + resultA.getCode().getValue() + ")";
            coreModuleErrorCode = C2SModuleError.Code.FailOperation;
        } else if (resultA.getErrorCode() == ResultAPI.Companion.getINVALID_SESSION()) {
            // An invalid session becomes NeedLogin, the same code Purchase returns itself when
            // social.vid is null.
            inappV4ErrorCodeAndMsg.inappV4ErrorMsg = "invalid session(" + resultA.getCode().getValue() + ")";
            coreModuleErrorCode = C2SModuleError.Code.NeedLogin;
        } else if (resultA.getErrorCode() == ResultAPI.Companion.getRESTORE_NOT_OWNED()) {
            // RESTORE_NOT_OWNED and NOT_OWNED both become RestoreNotOwnedItem.
            inappV4ErrorCodeAndMsg.inappV4ErrorMsg = "restore not owned(" + resultA.getCode().getValue() + ")";
            coreModuleErrorCode = C2SModuleError.Code.RestoreNotOwnedItem;
        } else if (resultA.getErrorCode() == ResultAPI.Companion.getITEM_DELIVERY_DELAYED()) {
            inappV4ErrorCodeAndMsg.inappV4ErrorMsg = "item delivery delayed(" + resultA.getCode().getValue() + ")";
            coreModuleErrorCode = C2SModuleError.Code.FailOperation;
        } else if (resultA.getErrorCode() == ResultAPI.Companion.getITEM_PENDING()) {
            // A pending item gets its own OperationPending code rather than FailOperation.
            inappV4ErrorCodeAndMsg.inappV4ErrorMsg = "item pending(" + resultA.getCode().getValue() + ")";
            coreModuleErrorCode = C2SModuleError.Code.OperationPending;
        } else if (resultA.getErrorCode() == ResultAPI.Companion.getCANCELED()) {
            inappV4ErrorCodeAndMsg.inappV4ErrorMsg = "canceled(" + resultA.getCode().getValue() + ")";
            coreModuleErrorCode = C2SModuleError.Code.CancelOperation;
        } else if (resultA.getErrorCode() == ResultAPI.Companion.getNEED_RESTORE()) {
            inappV4ErrorCodeAndMsg.inappV4ErrorMsg = "need restore(" + resultA.getCode().getValue() + ")";
            coreModuleErrorCode = C2SModuleError.Code.NeedRestore;
        } else if (resultA.getErrorCode() == ResultAPI.Companion.getNOT_OWNED()) {
            inappV4ErrorCodeAndMsg.inappV4ErrorMsg = "not owned(" + resultA.getCode().getValue() + ")";
            coreModuleErrorCode = C2SModuleError.Code.RestoreNotOwnedItem;
        } else if (resultA.getErrorCode() == ResultAPI.Companion.getNOT_SUPPORTED()) {
            inappV4ErrorCodeAndMsg.inappV4ErrorMsg = "not supported(" + resultA.getCode().getValue() + ")";
            coreModuleErrorCode = C2SModuleError.Code.NotSupported;
        } else if (resultA.getErrorCode() == ResultAPI.Companion.getUNKNOWN()) {
            inappV4ErrorCodeAndMsg.inappV4ErrorMsg = "unknown error(" + resultA.getCode().getValue() + ")";
            coreModuleErrorCode = C2SModuleError.Code.Unknown;
        } else {
            inappV4ErrorCodeAndMsg.inappV4ErrorMsg = "fail(" + resultA.getCode().getValue() + ")";
            coreModuleErrorCode = C2SModuleError.Code.FailOperation;
        }

        // Set after the branch chain, which assigns coreModuleErrorCode in every branch including
        // the fallback.
        inappV4ErrorCodeAndMsg.inappV4ErrorCode = coreModuleErrorCode;

        return inappV4ErrorCodeAndMsg;
    }

    /**
     * Copies each getter of one product into an InappV4ProductInfo. A null product gives null,
     * which makes the caller's toJSON call throw so that the product is skipped.
     */
    private static InappV4ProductInfo getInappV4ProductInfo(IAPV4.IAPV4Product product) {
        if (product != null) {
            InappV4ProductInfo inappV4ProductInfo = new InappV4ProductInfo();
            inappV4ProductInfo.productType = product.getProductType();
            inappV4ProductInfo.marketPid = product.getMarketPid();
            inappV4ProductInfo.currency = product.getCurrency();
            inappV4ProductInfo.price = product.getPrice();
            inappV4ProductInfo.displayPrice = product.getDisplayPrice();
            inappV4ProductInfo.title = product.getTitle();
            inappV4ProductInfo.description = product.getDescription();
            inappV4ProductInfo.originalJson = product.getOriginalJson();
            inappV4ProductInfo.displayOriginalPrice = product.getDisplayOriginalPrice();
            inappV4ProductInfo.originalPrice = product.getOriginalPrice();
            inappV4ProductInfo.iconUrl = product.getIconURL();
            inappV4ProductInfo.coinsReward = product.getCoinsReward();
            return inappV4ProductInfo;
        }

        return null;
    }

    /**
     * Bulk form of the copy above. It returns null, not an empty list, when productList is null or
     * empty, so any caller must check for null.
     */
    private static ArrayList<InappV4ProductInfo> getInappV4ProductInfoList(ArrayList<IAPV4.IAPV4Product> productList) {
        if (productList != null && productList.size() > 0) {
            ArrayList<InappV4ProductInfo> inappPV4ProductInfoList = new ArrayList<>();

            for (int i = 0; i < productList.size(); i++) {
                InappV4ProductInfo inappV4ProductInfo = new InappV4ProductInfo();
                inappV4ProductInfo.productType = productList.get(i).getProductType();
                inappV4ProductInfo.marketPid = productList.get(i).getMarketPid();
                inappV4ProductInfo.currency = productList.get(i).getCurrency();
                inappV4ProductInfo.price = productList.get(i).getPrice();
                inappV4ProductInfo.displayPrice = productList.get(i).getDisplayPrice();
                inappV4ProductInfo.title = productList.get(i).getTitle();
                inappV4ProductInfo.description = productList.get(i).getDescription();
                inappV4ProductInfo.originalJson = productList.get(i).getOriginalJson();
                inappV4ProductInfo.displayOriginalPrice = productList.get(i).getDisplayOriginalPrice();
                inappV4ProductInfo.originalPrice = productList.get(i).getOriginalPrice();
                inappV4ProductInfo.iconUrl = productList.get(i).getIconURL();
                inappV4ProductInfo.coinsReward = productList.get(i).getCoinsReward();
                inappPV4ProductInfoList.add(inappV4ProductInfo);
            }
            return inappPV4ProductInfoList;
        }

        return null;
    }

    /**
     * Looks up the string resource wechat_appid by name in the app's own package at runtime.
     * getIdentifier returns 0 when there is no such resource, getString(0) then throws, and the
     * catch turns that into null. A null activity also gives null.
     */
    private String getWechatAppId(Activity activity) {
        String wechatAppId = null;

        if (activity != null) {
            try {
                wechatAppId = activity.getApplicationContext().getString(activity.getApplicationContext().getResources().getIdentifier("wechat_appid", "string", activity.getApplicationContext().getPackageName()));
            } catch (Exception e) {
                wechatAppId = null;
                Logger.INSTANCE.d("[IAPV4 InAppV4Util] getWechatAppId exception");
            }
        }

        return wechatAppId;
    }

    /**
     * Same lookup for the string resource wechat_key: a missing resource or a null activity gives
     * null.
     */
    private String getWechatPaymentKey(Activity activity) {
        String wechatPaymentKey = null;

        if (activity != null) {
            try {
                wechatPaymentKey = activity.getApplicationContext().getString(activity.getApplicationContext().getResources().getIdentifier("wechat_key", "string", activity.getApplicationContext().getPackageName()));
            } catch (Exception e) {
                wechatPaymentKey = null;
                Logger.INSTANCE.d("[IAPV4 InAppV4Util] getWechatPaymentKey exception");
            }
        }

        return wechatPaymentKey;
    }


    /**
     * Shared by MarketConnect and initialize. It asks IAPV4.marketConnect for the available
     * markets and reports their names under marketList. Markets with values 4 and 8 give the name
     * for 4 followed by "".
     */
    private static void inappV4MarketConnect(final C2SModuleCompletionHandler completionHandler) {
        Logger.INSTANCE.d("[C2SModuleInappV4] InApp marketConnect");

        final C2SModuleArgument outputArg = new C2SModuleArgument();

        IAPV4.INSTANCE.marketConnect(new IAPV4.IAPV4MarketInfoListener() {
            @Override
            public void onIAPV4MarketInfo(ResultAPI resultAPI, @Nullable final ArrayList<IAPV4.IAPV4Type> iapv4TypeArrayList) {
                Logger.INSTANCE.d("[C2SModuleInappV4] InApp marketConnect, onIAPV4MarketInfo");

                ArrayList<String> tempMarketList = new ArrayList<>();
                // The list is reported only on SUCCESS. Any other code produces an empty
                // marketList that is never delivered, because the handler gets null for the
                // argument.
                if (resultAPI.getErrorCode() == ResultAPI.Companion.getSUCCESS()) {
                    if (iapv4TypeArrayList != null) {
                        for (int i = 0; i < iapv4TypeArrayList.size(); i++) {
                            // Each market adds exactly one name, including "" for unmapped values,
                            // so tempMarketList keeps the list's order and length.
                            tempMarketList.add(getIAPV4TypeMarketName(iapv4TypeArrayList.get(i).getValue()));
                        }
                        HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Sized from iapv4TypeArrayList, which equals tempMarketList's
                                // size because of the one-name-per-market rule above.
                                outputArg.putData("marketList", (tempMarketList.toArray(new Object[iapv4TypeArrayList.size()])));
                                C2SModuleError coreModuleError = new C2SModuleError("Success", C2SModuleError.Code.Success);
                                completionHandler.onComplete(outputArg, coreModuleError);
                            }
                        });
                    } else {
                        HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                outputArg.putData("marketList", (tempMarketList.toArray()));
                                C2SModuleError coreModuleError = new C2SModuleError("MarketList is null or empty", C2SModuleError.Code.Success);
                                // A null list reports Success but passes null for the argument. An
                                // empty non-null list instead reaches the branch above and
                                // delivers an empty marketList.
                                completionHandler.onComplete(null, coreModuleError);
                            }
                        });
                    }
                } else {
                    HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            outputArg.putData("marketList", (tempMarketList.toArray()));
                            // The label passed here does not appear in the message, which is built
                            // only from the result codes.
                            InappV4ErrorCodeAndMsg inappV4ErrorCodeAndMsg = getInappV4Error("initialize iapv4", resultAPI);
                            C2SModuleError coreModuleError = new C2SModuleError(inappV4ErrorCodeAndMsg.inappV4ErrorMsg, inappV4ErrorCodeAndMsg.inappV4ErrorCode);
                            completionHandler.onComplete(null, coreModuleError);
                        }
                    });
                }
            }
        });
    }

    /**
     * Registers a HiveLifecycle listener that reacts only to onProcessUri with the exact
     * iapupdated URI. On a match, the handler receives, on the UI thread, an argument with api set
     * to iapupdated and a null error. The returned C2SModuleError is created before registration
     * and reports nothing about it.
     */
    public static C2SModuleError setIAPV4LifecycleListener(final C2SModuleCompletionHandler completionHandler) {
        C2SModuleError error = new C2SModuleError();

        HiveLifecycle.INSTANCE.registerHiveLifecycleListeners(new HiveLifecycle.HiveLifecycleListener() {
            @Override
            public void onInitializeFinished() {

            }

            @Override
            public void onProcessUri(String s) {
                // s.equals is called on the incoming string, so the comparison is exact.
                if (s.equals(IAPV4_LIFE_CYCLE_ON_PROCESS_URI_SCHEME_IAP_UPDATED)) {
                    final C2SModuleArgument arg = new C2SModuleArgument();
                    arg.putData("api", "iapupdated");

                    // completionHandler here is the method parameter, which hides the static field
                    // of the same name, so SelectMarket's stored handler is not used.
                    final C2SModuleCompletionHandler handlerForCompletion = completionHandler;
                    HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The error is null rather than a Success C2SModuleError, so the
                            // handler must accept a null error for this event.
                            handlerForCompletion.onComplete(arg, null);
                        }
                    });
                }
            }

            // Reset, setup, sign-in and sign-out events need no action for the update notice.
            @Override
            public void onReset() {

            }

            @Override
            public void onSetupFinished() {

            }

            @Override
            public void onSignIn(HiveLifecycle.HiveAccount hiveAccount) {

            }

            @Override
            public void onSignOut() {

            }
        });

        return error;
    }

    /**
     * Forwards only a non-empty app ID, so IAPV4.setWechatAppId is never called with null or "".
     */
    private void setWechatAppId(String wechatAppId) {
        Logger.INSTANCE.d("[IAPV4 InAppV4Util] InApp setWechatAppId");

        if (!TextUtils.isEmpty(wechatAppId)) {
            Logger.INSTANCE.d("[IAPV4 InAppV4Util] InApp setWechatAppId, setWechatAppId : ".concat(wechatAppId));
            IAPV4.INSTANCE.setWechatAppId(wechatAppId);
        } else {
            Logger.INSTANCE.d("[IAPV4 InAppV4Util] InApp setWechatAppId, setWechatAppId is empty ");
        }
    }

    /**
     * Reads the ID and then the key from the most recent activity's resources and forwards each.
     * The two steps are independent, so a missing ID does not stop the key from being set.
     */
    private void setWechatPay() {
        Logger.INSTANCE.d("[IAPV4 InAppV4Util] InApp setWechatPay");

        String wechatAppId = getWechatAppId(HiveActivity.INSTANCE.getRecentActivity());
        setWechatAppId(wechatAppId);
        String wechatPaymentKey = getWechatPaymentKey(HiveActivity.INSTANCE.getRecentActivity());
        setWechatPaymentKey(wechatPaymentKey);
    }

    /**
     * Forwards only a non-empty key; a missing key is logged and IAPV4 is not called.
     */
    private void setWechatPaymentKey(String wechatPaymentKey) {
        Logger.INSTANCE.d("[IAPV4 InAppV4Util] InApp setWechatPaymentKey");

        if (!TextUtils.isEmpty(wechatPaymentKey)) {
            // The key itself is a secret and is not written to the log
            Logger.INSTANCE.d("[IAPV4 InAppV4Util] InApp setWechatPaymentKey, wechatPaymentKey : ***");
            IAPV4.INSTANCE.setWechatPaymentKey(wechatPaymentKey);
        } else {
            Logger.INSTANCE.d("[IAPV4 InAppV4Util] InApp setWechatPaymentKey, wechatPaymentKey is empty ");
        }
    }

    /**
     * Instance entry point whose results always go to C2SModule.delegate under InappV4Initialize,
     * with no way to pass a handler. arg is normalised but not read.
     */
    public C2SModuleError initialize(C2SModuleArgument arg) {
        if (arg == null) {
            arg = new C2SModuleArgument();
        }

        final C2SModuleCompletionHandler handler = new C2SModuleCompletionHandler() {
            @Override
            public void onComplete(C2SModuleArgument arg, C2SModuleError error) {
                C2SModule.delegate.C2SModuleResult(C2SModuleApi.InappV4Initialize, arg, error);
            }
        };

        // Runs first so the payment ID and key are already handed to IAPV4 when the market
        // connection request starts.
        setWechatPay();
        inappV4MarketConnect(handler);

        // The connection outcome arrives later through the delegate; this return does not carry
        // it.
        return new C2SModuleError();
    }

    /**
     * No activity result is used; every request here is driven by explicit API calls and IAPV4
     * listeners.
     */
    @Override
    public void onActivityResultInternal(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onDestroyInternal() {

    }

    @Override
    public void onNewIntentInternal(Intent intent) {

    }

    @Override
    public void onPauseInternal() {

    }

    /**
     * Permission results are ignored, since nothing in this class asks for permissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    @Override
    public void onRestartInternal() {

    }

    @Override
    public void onResumeInternal() {

    }

    @Override
    public void onStartInternal() {

    }

    @Override
    public void onStopInternal() {

    }

    @Override
    public void onWindowFocusChangedInternal(boolean hasFocus) {

    }
}
