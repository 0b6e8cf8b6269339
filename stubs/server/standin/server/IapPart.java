// Stand-in for the game's IAP servers: answers the iapv4, iapv4verify (repayment), iapv2 and Lebi calls on 127.0.0.1.
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static standin.server.Server.body;
import static standin.server.Server.l;
import static standin.server.Server.obj;
import static standin.server.Server.put;
import static standin.server.Server.s;

/**
 * The IAP part of the server. What an app sells comes from the test: its markets, its products per
 * market, the key its store signs purchases with, its shops (IAP v2), the refunds of its players and
 * the Lebi balances of its members. Everything else comes from the request: the markets the device can
 * use, the products the store reported, and receipts, whose store signature is checked with the app's
 * key before a purchase counts.
 */
public final class IapPart implements Server.Part {

    static final int GOOGLE = 2, LEBI = 3, ONESTORE = 4;

    private final Server server;
    private final Map<String, List<Integer>> markets = new HashMap<>();        // appid -> market ids
    private final Map<String, Integer> receiptLevels = new HashMap<>();        // appid|market -> receipt level
    private final List<Product> products = new ArrayList<>();
    private final Map<String, String> keys = new HashMap<>();                  // appid|market -> base64 X.509 key
    private final Map<String, List<String>> shops = new HashMap<>();           // appid|LOCATION -> game pids
    private final List<Refund> refunds = new ArrayList<>();
    private final List<JsonObject> verified = new ArrayList<>();
    private final Map<String, Integer> lebi = new HashMap<>();                 // appid|uid -> Lebi balance
    private int trades;

    private record Product(String appId, int market, boolean subscription, String marketPid, String gamePid, double price, String currency, String title) { }

    private static final class Refund {
        final int index; final String appId; final String vid; final Product product;
        int status;
        Refund(int index, String appId, String vid, Product product) {
            this.index = index; this.appId = appId; this.vid = vid; this.product = product;
        }
    }

    IapPart(Server server) {
        this.server = server;
    }

    // ------------------------------------------------------------------ what tests give and read

    /** The markets (IAPV4Type values) the app sells through, in the server's order. */
    public void setMarkets(String appId, Integer... marketIds) {
        synchronized (server) {
            markets.put(appId, new ArrayList<>(List.of(marketIds)));
        }
    }

    /** The receipt level of the app's market (0 until set; OneStore's 4 is its API v4 plugin). */
    public void setReceiptLevel(String appId, int market, int level) {
        synchronized (server) {
            receiptLevels.put(appId + "|" + market, level);
        }
    }

    /** One product of the app in a market; gamePid names it in IAP v2 shops. */
    public void addProduct(String appId, int market, boolean subscription, String marketPid, String gamePid, double price, String currency, String title) {
        synchronized (server) {
            products.add(new Product(appId, market, subscription, marketPid, gamePid, price, currency, title));
        }
    }

    /** The public key (base64 X.509) the market signs the app's purchases with. */
    public void setKey(String appId, int market, String publicKey) {
        synchronized (server) {
            keys.put(appId + "|" + market, publicKey);
        }
    }

    /** An IAP v2 shop of the app: the game pids it lists at the location. */
    public void setShop(String appId, String location, String... gamePids) {
        synchronized (server) {
            shops.put(appId + "|" + location.toUpperCase(Locale.ROOT), List.of(gamePids));
        }
    }

    /** A refunded purchase of the player (vid) to be repaid. */
    public void addRefund(String appId, long vid, int market, String marketPid) {
        synchronized (server) {
            refunds.add(new Refund(refunds.size() + 1, appId, String.valueOf(vid), product(appId, market, marketPid)));
        }
    }

    /** The Lebi balance of a Hive member (uid) of the app. */
    public void setLebi(String appId, String uid, int balance) {
        synchronized (server) {
            lebi.put(appId + "|" + uid, balance);
        }
    }

    /** Whether the player still has a refunded purchase to repay. */
    public boolean owesRepayment(String appId, long vid) {
        synchronized (server) {
            return refunds.stream().anyMatch(r -> r.appId.equals(appId) && r.vid.equals(String.valueOf(vid)) && r.status == 0);
        }
    }

    /** The purchase data of every receipt verified so far, with "api" and "vid" of its request. */
    public List<JsonObject> verified() {
        synchronized (server) {
            return new ArrayList<>(verified);
        }
    }

    // ------------------------------------------------------------------ answers

    @Override
    public byte[] answer(HttpExchange exchange, String path, String text) {
        JsonObject b = body(text);
        JsonObject r = switch (path) {
            case "/api_v4/call" -> iapV4(b);
            case "/api_v4/refund/info" -> refundInfo(b);
            case "/api_v4/verify_repayment" -> verifyRepayment(b);
            case "/api/call" -> iapV2(b);
            case "/module/api" -> lebi(b);
            default -> null;
        };
        return r == null ? null : r.toString().getBytes(StandardCharsets.UTF_8);
    }

    private JsonObject iapV4(JsonObject b) {
        String appId = s(b, "appid"), type = s(b, "market_pid_type");
        switch (s(b, "api")) {
            case "market": {
                JsonArray list = new JsonArray();
                List<Integer> usable = devicesMarkets(b);
                for (int market : usable) {
                    JsonArray pids = new JsonArray();
                    for (Product p : products) {
                        if (p.appId.equals(appId) && p.market == market && p.subscription == type.equals("subscription")) pids.add(p.marketPid);
                    }
                    list.add(obj("market_id", market, "market_app_id", appId, "market_pid_list", pids,
                            "receipt_level", receiptLevels.getOrDefault(appId + "|" + market, 0)));
                }
                JsonObject r = ok("market_list", list);
                if (usable.contains(ONESTORE)) r.addProperty("onestore_license_key", keys.getOrDefault(appId + "|" + ONESTORE, ""));
                // With more than one market the player picks one on the server's selection page.
                if (usable.size() > 1) r.addProperty("market_select_url", server.url() + "/view/market_select");
                return r;
            }
            case "product": {
                // The products the store reported that the app sells in the selected market.
                JsonArray list = new JsonArray();
                int market = (int) l(b, "market_id");
                for (JsonElement e : array(b, "market_product_list")) {
                    Product p = product(appId, market, storePid(e.getAsJsonObject()));
                    if (p == null || p.subscription != type.equals("subscription")) continue;
                    list.add(obj("market_pid", p.marketPid, "product_type", p.subscription ? "subscription" : "consumable",
                            "currency", p.currency, "price", p.price, "display_price", display(p), "title", p.title, "description", p.title));
                }
                return ok("product_list", list);
            }
            case "purchase": {
                JsonObject data = verify(appId, (int) l(b, "market_id"), s(b, "hiveiap_receipt"));
                if (data == null) return fail(1000501, "invalid receipt");
                data.addProperty("api", "purchase");
                data.addProperty("vid", s(b, "vid"));
                verified.add(data);
                return ok();
            }
            case "pre-purchase":
            case "post-purchase":
                return ok();
            default:
                return null;   // not an IAP call
        }
    }

    /** The app's markets the device can pay through: Google Play only where Play services are available. */
    private List<Integer> devicesMarkets(JsonObject b) {
        List<Integer> list = new ArrayList<>(markets.getOrDefault(s(b, "appid"), List.of()));
        if (!b.has("google_service_available") || !b.get("google_service_available").getAsBoolean()) list.remove((Integer) GOOGLE);
        return list;
    }

    private JsonObject refundInfo(JsonObject b) {
        JsonArray list = new JsonArray();
        for (Refund r : refunds) {
            if (!r.appId.equals(s(b, "appid")) || !r.vid.equals(s(b, "vid"))) continue;
            list.add(obj("refund_idx", r.index, "market_id", r.product.market, "market_pid", r.product.marketPid, "title", r.product.title,
                    "display_price", display(r.product), "refund_time", "", "status", r.status));
        }
        return ok("refund_list", list);
    }

    private JsonObject verifyRepayment(JsonObject b) {
        String appId = s(b, "appid");
        Refund refund = refunds.stream().filter(r -> r.index == l(b, "refund_idx") && r.appId.equals(appId) && r.vid.equals(s(b, "vid")))
                .findFirst().orElse(null);
        if (refund == null || refund.status != 0) return fail(1000502, "nothing to repay");
        JsonObject data = verify(appId, (int) l(b, "market_id"), s(b, "hiveiap_receipt"));
        if (data == null || !refund.product.marketPid.equals(productId(data))) return fail(1000501, "invalid receipt");
        data.addProperty("api", "verify_repayment");
        data.addProperty("vid", s(b, "vid"));
        verified.add(data);
        refund.status = 1;
        return ok();
    }

    private JsonObject iapV2(JsonObject b) {
        String appId = s(b, "appid");
        int market = (int) l(b, "market_id");
        switch (s(b, "api")) {
            case "market": {
                JsonArray list = new JsonArray();
                for (int m : devicesMarkets(b)) {
                    if (m > 3) continue;   // IAP v2 knows markets 1 to 3 only
                    JsonArray pids = new JsonArray();
                    for (Product p : products) if (p.appId.equals(appId) && p.market == m && !p.subscription) pids.add(p.marketPid);
                    list.add(obj("market_id", m, "market_app_id", appId, "market_pid_list", pids));
                }
                return ok("market_list", list);
            }
            case "shop": {
                String location = s(b, "location_code").toUpperCase(Locale.ROOT);
                List<String> listed = shops.get(appId + "|" + location);
                if (listed == null) return fail(1000404, "no shop at " + location);
                JsonArray list = new JsonArray();
                for (JsonElement e : array(b, "market_product_list")) {
                    Product p = product(appId, market, storePid(e.getAsJsonObject()));
                    if (p == null || !listed.contains(p.gamePid)) continue;
                    list.add(obj("pid", p.gamePid, "market_pid", p.marketPid, "currency", p.currency, "price", p.price, "display_price", display(p)));
                }
                return ok("shop", obj("location_code", location, "shop_id", shops.keySet().stream().sorted().toList().indexOf(appId + "|" + location) + 1,
                        "type", "normal", "badge", 0, "badge_img_url", "", "product_list", list));
            }
            case "purchase_check": {
                Product p = products.stream().filter(x -> x.appId.equals(appId) && x.market == market && x.gamePid.equals(s(b, "pid"))).findFirst().orElse(null);
                if (p == null || p.price != b.get("price").getAsDouble() || !p.currency.equals(s(b, "currency"))) return fail(1000404, "not on sale");
                return ok();
            }
            case "purchase": {
                JsonElement receipt = b.get("receipt");
                if (receipt == null || !receipt.isJsonObject()) return fail(1000510, "not paid");
                JsonObject data = verify(appId, market, receipt.toString());
                Product p = data == null ? null : product(appId, market, productId(data));
                if (p == null || !p.gamePid.equals(s(b, "pid"))) return fail(1000501, "invalid receipt");
                data.addProperty("api", "iapv2 purchase");
                data.addProperty("vid", s(b, "vid"));
                verified.add(data);
                return ok("product", obj("pid", p.gamePid, "market_pid", p.marketPid, "currency", p.currency, "price", p.price, "display_price", display(p)),
                        "hiveiap_transaction_id", sha256(data.toString()).substring(0, 20), "is_restore", s(b, "request_type").equals("2") ? "Y" : "N");
            }
            default:
                return null;   // not an IAP call
        }
    }

    /** The Lebi store: the app's Lebi items, a member's balance, and purchases paid from it. */
    private JsonObject lebi(JsonObject b) {
        String appId = s(b, "appid"), account = appId + "|" + s(b, "uid");
        switch (s(b, "api")) {
            case "initialize": {
                JsonArray items = new JsonArray();
                for (Product p : products) {
                    if (p.appId.equals(appId) && p.market == LEBI) items.add(obj("billitemid", p.marketPid, "name", p.title, "description", p.title, "price", p.price, "currency", p.currency));
                }
                return lebiOk(items);
            }
            case "blacklist":
                return lebiOk(new JsonArray());
            case "balance": {
                int total = lebi.getOrDefault(account, 0);
                return lebiOk(obj("total", total, "real", total, "bonus", 0));
            }
            case "purchase": {
                Product p = product(appId, LEBI, s(b, "billitemid"));
                int total = lebi.getOrDefault(account, 0);
                if (s(b, "uid").isEmpty() || s(b, "sessionkey").isEmpty()) return obj("result", 7001, "message", "not a Hive member");
                if (p == null || total < p.price) return obj("result", 3001, "message", p == null ? "no such item" : "not enough Lebi");
                lebi.put(account, total - (int) Math.ceil(p.price));
                return lebiOk(obj("uid", s(b, "uid"), "vid", s(b, "vid"), "tradeno", "L" + ++trades, "billitemid", p.marketPid));
            }
            default:
                return null;
        }
    }

    private static JsonObject lebiOk(JsonElement data) {
        return obj("result", 0, "message", "success", "data", data);
    }

    // ------------------------------------------------------------------ receipts

    /**
     * The purchase data of a receipt ({"purchase_data", "signature"}) whose signature the app's key for
     * the market verifies and whose product the app sells there, or null.
     */
    private JsonObject verify(String appId, int market, String receipt) {
        try {
            JsonObject r = JsonParser.parseString(receipt).getAsJsonObject();
            String data = s(r, "purchase_data");
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(keys.get(appId + "|" + market))));
            Signature check = Signature.getInstance("SHA1withRSA");
            check.initVerify(key);
            check.update(data.getBytes(StandardCharsets.UTF_8));
            if (!check.verify(Base64.getDecoder().decode(s(r, "signature")))) return null;
            JsonObject purchase = JsonParser.parseString(data).getAsJsonObject();
            return product(appId, market, productId(purchase)) == null ? null : purchase;
        } catch (Exception e) {
            return null;
        }
    }

    private static String productId(JsonObject purchase) {
        JsonElement ids = purchase.get("productIds");
        return ids != null && ids.isJsonArray() && ids.getAsJsonArray().size() > 0 ? ids.getAsJsonArray().get(0).getAsString() : s(purchase, "productId");
    }

    /** The product id in a store's product entry (Play: product_id, OneStore: id or productId). */
    private static String storePid(JsonObject e) {
        for (String key : new String[] { "product_id", "productId", "id", "billitemid" }) if (!s(e, key).isEmpty()) return s(e, key);
        return "";
    }

    private Product product(String appId, int market, String marketPid) {
        for (Product p : products) if (p.appId.equals(appId) && p.market == market && p.marketPid.equals(marketPid)) return p;
        return null;
    }

    private static String display(Product p) {
        return String.format(Locale.ROOT, "%s %.2f", p.currency, p.price);
    }

    // ------------------------------------------------------------------ JSON

    private static JsonObject ok(Object... pairs) {
        return put(obj("result", 0, "result_msg", "success"), pairs);
    }

    private static JsonObject fail(int code, String message) {
        return obj("result", code, "result_msg", message);
    }

    private static JsonArray array(JsonObject b, String key) {
        JsonElement e = b.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    private static String sha256(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : java.security.MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", x & 0xff));
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
