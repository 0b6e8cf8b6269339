// Stand-in for the game's server: answers the SDK's provision, authv4, membership, profile, timezone and analytics calls on 127.0.0.1.
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * A small HTTP server that plays the game's server for tests and the start under Robolectric.
 * Every answer is built from the request and from what the server stored before: the dids it
 * gave out, the players and their linked providers, tokens, sessions and profiles, and the
 * maintenance and blacklist entries a test gives it through the methods below.
 *
 * Usage: {@code Server s = new Server().start(); Server.point(s.url(), "sandbox"); ... s.stop();}
 */
public final class Server {

    /** The provider id given to accounts made from a custom auth key. */
    static final String CUSTOM_AUTH = "CUSTOM_AUTH";

    private static final SecureRandom RANDOM = new SecureRandom();
    private static KeyPair keys;

    private volatile HttpServer http;

    // --- stored state; every access holds the lock of this server ---
    private final Map<String, String> didByDevice = new HashMap<>();     // appid|mdn|device model -> did
    private final Map<String, Player> playerByAccount = new HashMap<>(); // appid|idp_id|idp_user_id -> player
    private final Map<Long, Player> players = new HashMap<>();
    private final Map<String, Long> playerIdByToken = new HashMap<>();
    private final List<Entry> maintenance = new ArrayList<>();
    private final Map<String, Entry> blacklist = new HashMap<>();        // did or player id -> block
    private final List<String> idps = new ArrayList<>();
    /** The IdPs that this Google flavour of the app ships, which the server enables by default. */
    private static final List<String> SHIPPED_IDPS = List.of("GUEST", "HIVE", "GOOGLE", "FACEBOOK", "LINE", "VK", "QQ", "SIGNIN_APPLE");
    private final Map<String, Sms> texts = new HashMap<>();              // signature -> the code texted with it
    private final Set<String> verified = new HashSet<>(); // signatures whose code was entered
    private final Map<String, String> lastCodes = new HashMap<>();       // phone number -> the code texted last
    private final Map<String, String> metadata = new LinkedHashMap<>();
    private String country;
    private long nextDid;
    private long nextPlayerId;
    private final Map<String, String> lastBodies = new HashMap<>();
    /** The parts that answer the other areas' calls, asked in turn; see {@link Part}. */
    private final List<Part> parts = new ArrayList<>();
    private final IapPart iap = new IapPart(this);
    private final AuthV1Part authV1 = new AuthV1Part(this);
    private final PushPart push = new PushPart(this);
    private final AnalyticsPart analytics = new AnalyticsPart(this);
    private final PromotionPart promotion = new PromotionPart(this);

    /**
     * A part of the server that answers the calls of one area of the SDK from what it stores. It is asked
     * under the lock of the server, with the request's path and body; it answers the bytes of the reply
     * (setting a content type other than JSON on the exchange if it needs one), or null when the call is
     * not one of its own.
     */
    interface Part {
        byte[] answer(HttpExchange exchange, String path, String body);
    }

    /** One player: its providers (idp_id to idp_user_id, GUEST to the did) and its profile. */
    private static final class Player {
        final long id;
        final String appId;
        final Map<String, String> idps = new LinkedHashMap<>();
        String name = "";
        String image = "";
        byte[] imageData;
        String hiveSession;
        String memberSession;
        String talkToken;
        String phoneCode;      // null until the player subscribes to device management
        String phoneNumber;
        final List<Device> devices = new ArrayList<>();
        int lastSeq;

        Player(long id, String appId) {
            this.id = id;
            this.appId = appId;
        }
    }

    /** A device registered for device management, named by the key the SDK makes on it. */
    private record Device(String seq, String key, String os, String model, String name, String addDate) { }

    /** A code texted to a phone for a player, named by the signature the SDK verifies it with. */
    private record Sms(long playerId, String phoneCode, String phoneNumber, String code) { }

    /** The device management calls, which a signed-in player makes. */
    private static final Set<String> DEVICE_CALLS = Set.of("/device/get", "/device/get-seq", "/device/add",
            "/device/delete", "/device/delete-user", "/device/modify", "/device/modify-user", "/device/set-user", "/sms/send", "/sms/verify");

    /** A maintenance or blacklist entry; end is 0 when it has no end. */
    private record Entry(String appId, String title, String message, String button, int action, String url, long start, long end) { }

    public Server() {
        clear();
        parts.add(authV1);   // before iap: both answer "/api/call", told apart by api
        parts.add(iap);
        parts.add(new DataStorePart(this));
        parts.add(push);
        parts.add(analytics);
        parts.add(promotion);
        parts.add(new SocialPart(this));
    }

    // ------------------------------------------------------------------ life cycle

    /** Starts listening on a free port of 127.0.0.1. */
    public Server start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        // Each call is answered on a thread of its own: with the default, a call waits on the thread that accepts.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-server");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        http = server;
        return this;
    }

    // Not synchronized: stopping waits for the handler thread, which may wait for this lock.
    public void stop() {
        HttpServer server = http;
        http = null;
        if (server != null) server.stop(0);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** For example "http://127.0.0.1:43210". */
    public String url() {
        return "http://127.0.0.1:" + port();
    }

    /**
     * Points the SDK at the given address in the given zone ("real", "sandbox", "test" or "dev"):
     * for every server object in UrlManager that has a "<name>HexUrl" object beside it, sets that
     * object's var of the zone to the hex form of the address (each character as two hex digits).
     * Works by class names through reflection with the class loader of this class, so under
     * Robolectric it sets the sandbox's objects.
     */
    public static void point(String url, String zone) {
        StringBuilder hex = new StringBuilder();
        for (char c : url.toCharArray()) hex.append(String.format("%02x", (int) c));
        String name = zone.toLowerCase(Locale.ROOT);
        String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        ClassLoader loader = Server.class.getClassLoader();
        try {
            Class<?> urlManager = Class.forName("com.prilerex.hiveprotocol.UrlManager", true, loader);
            for (Class<?> server : urlManager.getDeclaredClasses()) {
                Class<?> hexUrl;
                try {
                    hexUrl = Class.forName("com.prilerex.hiveprotocol." + server.getSimpleName() + "HexUrl", true, loader);
                } catch (ClassNotFoundException e) {
                    continue;
                }
                hexUrl.getMethod(setter, String.class).invoke(hexUrl.getField("INSTANCE").get(null), hex.toString());
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot point the SDK at " + url, e);
        }
    }

    // ------------------------------------------------------------------ what tests give and read

    /** Forgets every device, player, entry and call, and goes back to the default settings. */
    public synchronized void clear() {
        didByDevice.clear();
        playerByAccount.clear();
        players.clear();
        playerIdByToken.clear();
        maintenance.clear();
        blacklist.clear();
        idps.clear();
        idps.addAll(SHIPPED_IDPS);
        texts.clear();
        verified.clear();
        lastCodes.clear();
        metadata.clear();
        // The device management feature is off for the app until a test turns it on.
        metadata.put("device_mgt_flag", "0");
        // The app uses the data store, with the key pair of this process.
        metadata.put("data_store", "1");
        metadata.put("data_store_key", Base64.getEncoder().encodeToString(keys().getPublic().getEncoded()));
        country = "US";
        nextDid = 100000001L;
        nextPlayerId = 20000000001L;
        lastBodies.clear();
    }

    /**
     * Puts the app (appId null: every app) under maintenance. action is the SDK's action code
     * (0 time over, 1 open url, 2 exit, 3 done); remainingSeconds 0 or less means no end time.
     */
    public synchronized void addMaintenance(String appId, String title, String message, String button, int action, String url, int remainingSeconds) {
        maintenance.add(entry(appId, title, message, button, action, url, remainingSeconds));
    }

    /** Blocks a did or a player id (as text); remainingSeconds 0 or less blocks with no end. */
    public synchronized void addBlacklist(String didOrPlayerId, String title, String message, String button, int action, String url, int remainingSeconds) {
        blacklist.put(didOrPlayerId, entry(null, title, message, button, action, url, remainingSeconds));
    }

    /** The providers (idp_ids such as "GOOGLE") that the app's sign-in list offers, in order. */
    public synchronized void setIdps(String... idpIds) {
        idps.clear();
        idps.addAll(List.of(idpIds));
    }

    public synchronized List<String> idps() {
        return new ArrayList<>(idps);
    }

    /** Subscribes a player to device management with a phone and registers the device with the given key. */
    public synchronized void addDevice(long playerId, String phoneCode, String phoneNumber, String deviceKey, String deviceName) {
        Player p = players.get(playerId);
        p.phoneCode = phoneCode;
        p.phoneNumber = phoneNumber;
        register(p, deviceKey, "A", "", deviceName);
    }

    /** The devices the player registered for device management: device key to device name. */
    public synchronized Map<String, String> devices(long playerId) {
        Map<String, String> names = new LinkedHashMap<>();
        for (Device d : players.get(playerId).devices) names.put(d.key(), d.name());
        return names;
    }

    /** The code last texted to the phone number, or null. */
    public synchronized String textedCode(String phoneNumber) {
        return lastCodes.get(phoneNumber);
    }

    /** The country the server places the device in (answered with the agreement and by ip). */
    public synchronized void setCountry(String country) {
        this.country = country;
    }

    /** One value of the app's metadata, answered by metadata-init-interaction. */
    public synchronized void setMetadata(String key, String value) {
        metadata.put(key, value);
    }

    /** The body of the last call to path, or null. */
    public synchronized String lastBody(String path) {
        return lastBodies.get(path);
    }

    /** A player who signed in with the provider's account on another device; its player id. */
    public synchronized long addPlayer(String appId, String idpId, String idpUserId) {
        return findOrMake(appId, idpId, idpUserId).id;
    }

    /** The player id of an account (GUEST accounts: idpUserId is the did), or -1. */
    public synchronized long playerId(String appId, String idpId, String idpUserId) {
        Player p = playerByAccount.get(account(appId, idpId, idpUserId));
        return p == null ? -1 : p.id;
    }

    /** The IAP part: the app's markets, products, store keys, shops and refunds. */
    public IapPart iap() {
        return iap;
    }

    /** The Auth v1 part: v1 dids and accounts, member logins, terms and adult confirmations. */
    public AuthV1Part authV1() {
        return authV1;
    }

    /** The push part: the push tokens registered, the opened pushes and the app's sender ids. */
    public PushPart push() {
        return push;
    }

    /** The analytics part: the CCU heartbeats received. */
    public AnalyticsPart analytics() {
        return analytics;
    }

    /** The promotion part: campaigns, banners, news menus, exit and review texts, invitations and coupons. */
    public PromotionPart promotion() {
        return promotion;
    }

    /** The player id whose token this is, or -1; for the parts. */
    long playerIdOf(String token) {
        Long id = playerIdByToken.get(token);
        return id == null ? -1 : id;
    }

    /** The app's maintenance entries that have not ended, as provision answers them; for the parts. */
    JsonArray maintenance(String appId) {
        return maintenanceOf(appId);
    }

    /** The dids given out so far. */
    public synchronized List<String> dids() {
        return new ArrayList<>(new java.util.LinkedHashSet<>(didByDevice.values()));
    }

    // ------------------------------------------------------------------ HTTP

    private record Reply(JsonObject json, String playerToken) { }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] raw = exchange.getRequestBody().readAllBytes();
        String text = new String(raw, StandardCharsets.UTF_8);
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] out = null;
        String playerToken = null;
        try {
            synchronized (this) {
                // For parts with binary bodies; under the lock, as the exchanges of a context share their attributes.
                exchange.setAttribute("body", raw);
                lastBodies.put(path, text);
                if (path.startsWith("/v1/recv")) {
                    out = ok().toString().getBytes(StandardCharsets.UTF_8);
                } else if (path.startsWith("/profile/image/")) {
                    Player p = players.get(parseLong(path.substring("/profile/image/".length())));
                    type = "application/octet-stream";
                    out = p == null ? null : p.imageData;
                } else {
                    Reply reply = answer(path, body(text), auth);
                    if (reply != null) {
                        out = reply.json().toString().getBytes(StandardCharsets.UTF_8);
                        playerToken = reply.playerToken();
                    }
                    for (int i = 0; out == null && i < parts.size(); i++) out = parts.get(i).answer(exchange, path, text);
                }
            }
            if (out == null) {
                status = 404;
                type = "text/plain";
                out = ("no such call: " + path).getBytes(StandardCharsets.UTF_8);
            }
        } catch (RuntimeException e) {
            status = 500;
            type = "text/plain";
            out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        if (!exchange.getResponseHeaders().containsKey("Content-Type")) exchange.getResponseHeaders().set("Content-Type", type);
        // The SDK asks for "Connection: close" and this server closes the connection after the answer; unless the
        // answer says so, the client keeps the connection for its next call, which then now and then meets a reset.
        exchange.getResponseHeaders().set("Connection", "close");
        // The SDK takes a new player token from this header of the sign-in answers.
        if (playerToken != null) exchange.getResponseHeaders().set("Authorization", playerToken);
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    static JsonObject body(String text) {
        try {
            JsonElement e = JsonParser.parseString(text);
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    // ------------------------------------------------------------------ answers

    private Reply answer(String path, JsonObject b, String auth) {
        String appId = s(b, "appid"), did = s(b, "did"), idpId = s(b, "idp_id"), userId = s(b, "idp_user_id");
        switch (path) {
            // ---- provision
            case "/provision/integration": {
                String given = giveDid(b);
                return reply(ok("did", given, "maintenance_info", maintenanceOf(appId)));
            }
            case "/provision/get-maintenance":
                return reply(ok("maintenance_info", maintenanceOf(appId)));
            case "/provision/get-agreement":
                // No terms wait to be shown.
                return reply(ok("agreement", new JsonArray(), "hive_country", country, "review_url", "",
                        "maintenance_info", new JsonArray()));
            case "/provision/metadata-init-interaction": {
                JsonObject data = new JsonObject();
                metadata.forEach(data::addProperty);
                return reply(ok("data", data, "maintenance_info", new JsonArray()));
            }
            case "/provision/get-blocked-country":
                return reply(ok("maintenance_info", new JsonArray()));
            case "/provision/get-whitelist-domain":
                return reply(ok());
            case "/provision/add-download":
                return reply(ok());
            case "/provision/addset-info":
                return reply(ok());
            case "/public/api/getCountryCodeByIp":
                return reply(ok("timezone", obj("country_code", country)));

            // ---- authv4: sign-in and accounts
            case "/auth/signin":
                if (did.isEmpty()) return fail(4000, "did is empty");
                return signedIn(findOrMake(appId, "GUEST", did), did, "GUEST", did, false);
            case "/auth/signinidp":
                if (idpId.isEmpty() || userId.isEmpty()) return fail(4000, "idp_id or idp_user_id is empty");
                return signedIn(findOrMake(appId, idpId, userId), did, idpId, userId, true);
            case "/customauth/signinidp": {
                String key = s(b, "custom_auth_key");
                if (key.isEmpty()) return fail(4000, "custom_auth_key is empty");
                return signedIn(findOrMake(appId, CUSTOM_AUTH, key), did, CUSTOM_AUTH, key, true);
            }
            case "/auth/idp":
                // The account named by idp_id/idp_user_id.
                if (idpId.isEmpty() || userId.isEmpty()) return fail(4000, "idp_id or idp_user_id is empty");
                return signedIn(findOrMake(appId, idpId, userId), did, idpId, userId, false);
            case "/auth/idp-token": {
                // Trades a provider code for the provider account: the same code always gives the
                // same user id, each time with a new token.
                String code = s(b, "idp_code") + s(b, "redirect_uri");
                if (idpId.isEmpty() || code.isEmpty()) return fail(4000, "idp_id or idp_code is empty");
                String id = idpId.toLowerCase(Locale.ROOT) + "." + sha256(code).substring(0, 16), token = randomHex();
                return reply(ok("data", obj("idp_user_id", id, "idp_token", token)));
            }
            case "/idp": {
                JsonArray data = new JsonArray();
                for (String idp : idps) data.add(obj("idp_id", idp));
                return reply(ok("data", data));
            }
            case "/player/is-gamerid": {
                String key = s(b, "custom_auth_key");
                String account = key.isEmpty() ? account(appId, idpId, userId) : account(appId, CUSTOM_AUTH, key);
                return reply(ok("signature", sha256(account), "url", url() + "/view/gamerid"));
            }
        }

        // ---- calls of a signed-in player: player_id with its token in Authorization
        if (path.equals("/v4/profile/get-player")) return reply(ok("data", profiles(b.get("player_id"))));
        if (path.equals("/blacklist") && !b.has("player_id")) return blacklistAnswer(did, null);
        Player p = authorized(b, auth);
        if (DEVICE_CALLS.contains(path)) return p == null ? fail(7001, "invalid player token") : deviceManagement(path, b, p);
        switch (path) {
            case "/auth/signinplayer":
            case "/auth/connect":
            case "/auth/disconnect":
            case "/auth/selectidp":
            case "/player/get-idpuid":
            case "/blacklist":
            case "/player/get-policy":
            case "/talkplus/get-token":
            case "/api/player/get-session":
            case "/v4/profile/upload":
            case "/v4/profile/upload-file":
                if (p == null) return fail(7001, "invalid player token");   // 7xxx: the SDK signs out
                break;
            default:
                return null;
        }
        switch (path) {
            case "/auth/signinplayer": {
                Reply blocked = blocked(did, p);
                if (blocked != null) return blocked;
                return reply(ok("data", links(p)));
            }
            case "/auth/connect": {
                Reply blocked = blocked(did, p);
                if (blocked != null) return blocked;
                if (idpId.isEmpty() || userId.isEmpty()) return fail(4000, "idp_id or idp_user_id is empty");
                Player other = playerByAccount.get(account(p.appId, idpId, userId));
                if (other != null && other != p) {
                    Reply conflict = fail(1002, "the account belongs to another player");
                    conflict.json().add("data", link(other, idpId, userId));
                    return conflict;
                }
                connect(p, idpId, userId);
                return reply(ok());
            }
            case "/auth/disconnect": {
                String old = p.idps.remove(idpId);
                if (old != null) playerByAccount.remove(account(p.appId, idpId, old));
                return reply(ok());
            }
            case "/auth/selectidp": {
                // The signed-in player takes over the provider account of the conflicting player.
                JsonObject chosen = b.has("player") && b.get("player").isJsonObject() ? b.getAsJsonObject("player") : b;
                String chosenIdp = s(chosen, "idp_id"), chosenUser = s(chosen, "idp_user_id");
                if (chosenIdp.isEmpty() || chosenUser.isEmpty()) return fail(4000, "idp_id or idp_user_id is empty");
                Player other = playerByAccount.get(account(p.appId, chosenIdp, chosenUser));
                if (other != null && other != p) other.idps.remove(chosenIdp);
                connect(p, chosenIdp, chosenUser);
                return reply(ok());
            }
            case "/player/get-idpuid": {
                JsonArray data = new JsonArray();
                for (String id : userId.split(",")) {
                    Player friend = playerByAccount.get(account(p.appId, idpId, id.trim()));
                    if (friend != null) data.add(obj("idp_user_id", id.trim(), "player_id", friend.id));
                }
                return reply(ok("data", data));
            }
            case "/blacklist":
                return blacklistAnswer(did, p);
            case "/player/get-policy":
                // No policy page waits for the player.
                return reply(ok("is_policy", false, "url", "", "idp_user_id", p.idps.getOrDefault("HIVE", "")));
            case "/talkplus/get-token":
                if (p.talkToken == null) p.talkToken = randomHex();
                return reply(ok("talk_plus_token", p.talkToken));
            case "/api/player/get-session":
                if (p.hiveSession == null) {
                    p.hiveSession = randomHex();
                    p.memberSession = randomHex();
                }
                return reply(ok("hive_session", p.hiveSession, "member_session", p.memberSession));
            case "/v4/profile/upload":
                if (b.has("profile_name")) p.name = s(b, "profile_name");
                if (b.has("profile_img")) p.image = s(b, "profile_img");
                return reply(ok());
            default: // "/v4/profile/upload-file"
                try {
                    p.imageData = Base64.getMimeDecoder().decode(s(b, "image_data"));
                } catch (IllegalArgumentException e) {
                    return fail(4000, "image_data is not base64");
                }
                p.image = url() + "/profile/image/" + p.id;
                if (b.has("profile_name")) p.name = s(b, "profile_name");
                return reply(ok());
        }
    }

    /**
     * The device management calls of player p: codes texted to a phone and checked, then, with the signature of
     * a checked code, the phone set, changed or dropped and this device added; devices renamed and deleted by seq.
     */
    private Reply deviceManagement(String path, JsonObject b, Player p) {
        String signature = s(b, "signature");
        Sms sms = texts.get(signature);
        if (sms != null && sms.playerId() != p.id) sms = null;
        switch (path) {
            case "/device/get": {
                // 3102: the player has not subscribed to device management.
                if (p.phoneNumber == null) return fail(3102, "not a device management user");
                JsonArray list = new JsonArray();
                for (Device d : p.devices) list.add(obj("seq", d.seq(), "os", d.os(), "device_model", d.model(),
                        "device_name", d.name(), "add_date", d.addDate()));
                return reply(ok("device", list, "phone_code", p.phoneCode, "phone_number", p.phoneNumber));
            }
            case "/device/get-seq": {
                for (Device d : p.devices) if (d.key().equals(s(b, "device_key"))) return reply(ok("seq", d.seq()));
                return fail(3103, "device not registered");
            }
            case "/sms/send": {
                // The code goes to the number given, else to the player's registered one.
                String code = s(b, "phone_code"), number = s(b, "phone_number");
                if (number.isEmpty()) {
                    code = p.phoneCode;
                    number = p.phoneNumber;
                }
                if (number == null) return fail(3102, "not a device management user");
                String text = String.format(Locale.ROOT, "%06d", RANDOM.nextInt(1000000));
                signature = randomHex();
                texts.put(signature, new Sms(p.id, code, number, text));
                lastCodes.put(number, text);
                return reply(ok("signature", signature));
            }
            case "/sms/verify":
                if (sms == null) return fail(3001, "unknown signature");
                if (!sms.code().equals(s(b, "code"))) return fail(3003, "wrong code");
                verified.add(signature);
                return reply(ok());
            case "/device/delete":
            case "/device/modify":
                for (int i = 0; i < p.devices.size(); i++) {
                    Device d = p.devices.get(i);
                    if (!d.seq().equals(s(b, "seq"))) continue;
                    if (path.equals("/device/delete")) p.devices.remove(i);
                    else p.devices.set(i, new Device(d.seq(), d.key(), d.os(), d.model(), s(b, "device_name"), d.addDate()));
                    return reply(ok());
                }
                return fail(3103, "device not registered");
        }
        if (sms == null || !verified.contains(signature)) return fail(3001, "signature not verified");
        switch (path) {
            case "/device/add":
                if (p.phoneNumber == null) return fail(3102, "not a device management user");
                if (p.devices.size() >= parseLong(metadata.getOrDefault("device_mgt_count", "1"))) return fail(3104, "too many devices");
                return reply(ok("seq", register(p, s(b, "device_key"), s(b, "os"), s(b, "device_model"), s(b, "device_name")).seq()));
            case "/device/delete-user":
                p.phoneCode = p.phoneNumber = null;
                p.devices.clear();
                return reply(ok());
            default: // "/device/set-user", "/device/modify-user"
                if (s(b, "phone_number").isEmpty()) return fail(4000, "phone_number is empty");
                p.phoneCode = s(b, "phone_code");
                p.phoneNumber = s(b, "phone_number");
                return reply(ok());
        }
    }

    private static Device register(Player p, String key, String os, String model, String name) {
        Device d = new Device(String.valueOf(++p.lastSeq), key, os, model, name,
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date()));
        p.devices.add(d);
        return d;
    }

    /** The block notice of the did or player, added to a success answer. */
    private Reply blacklistAnswer(String did, Player p) {
        Entry block = blockOf(did, p);
        JsonObject r = ok();
        if (block != null) addBlock(r, block);
        return reply(r);
    }

    /** The profiles of the given player ids (one id or an array) that exist. */
    private JsonArray profiles(JsonElement ids) {
        JsonArray list = new JsonArray(), data = new JsonArray();
        if (ids != null && ids.isJsonArray()) list = ids.getAsJsonArray();
        else if (ids != null) list.add(ids);
        for (JsonElement id : list) {
            Player p = id.isJsonPrimitive() ? players.get(parseLong(id.getAsString())) : null;
            if (p != null) data.add(obj("player_id", p.id, "profile_name", p.name, "profile_img", p.image));
        }
        return data;
    }

    /**
     * The answer of every sign-in: the block notice of a blocked did or player, or the player in
     * "data", its providers in "list" when withList, and a new player token in the header.
     */
    private Reply signedIn(Player p, String did, String idpId, String userId, boolean withList) {
        Reply blocked = blocked(did, p);
        if (blocked != null) return blocked;
        String token = randomHex();
        playerIdByToken.put(token, p.id);
        JsonObject r = ok("data", link(p, idpId, userId));
        // A player with refunded purchases still to repay signs in with 2300 (RefundUser).
        if (iap.owesRepayment(p.appId, p.id)) r.addProperty("result_code", 2300);
        if (withList) r.add("list", links(p));
        return new Reply(r, token);
    }

    /**
     * The did of the requesting device, known by what the provision and Auth v1 both send (the app, the phone
     * number and the model): the one it sent if any, else the one given to the device; for the parts too.
     */
    String giveDid(JsonObject b) {
        String key = s(b, "appid") + "|" + s(b, "mdn") + "|" + (b.has("device_model") ? s(b, "device_model") : s(b, "device"));
        String did = s(b, "did");
        if (did.isEmpty()) {
            did = didByDevice.computeIfAbsent(key, k -> String.valueOf(nextDid++));
        } else {
            didByDevice.putIfAbsent(key, did);
        }
        return did;
    }

    private Player findOrMake(String appId, String idpId, String userId) {
        Player p = playerByAccount.get(account(appId, idpId, userId));
        if (p == null) {
            p = new Player(nextPlayerId++, appId);
            players.put(p.id, p);
            connect(p, idpId, userId);
        }
        return p;
    }

    private void connect(Player p, String idpId, String userId) {
        String old = p.idps.put(idpId, userId);
        if (old != null) playerByAccount.remove(account(p.appId, idpId, old));
        playerByAccount.put(account(p.appId, idpId, userId), p);
    }

    /** The player named by player_id whose token came in the Authorization header (or player_token). */
    private Player authorized(JsonObject b, String auth) {
        String token = auth != null ? auth : s(b, "player_token");
        Long owner = playerIdByToken.get(token);
        return owner != null && owner == l(b, "player_id") ? players.get(owner) : null;
    }

    private Reply blocked(String did, Player p) {
        Entry block = blockOf(did, p);
        if (block == null) return null;
        Reply r = fail(2001, "blacklisted");
        addBlock(r.json(), block);
        return r;
    }

    private Entry blockOf(String did, Player p) {
        for (String key : new String[] { did, p == null ? null : String.valueOf(p.id) }) {
            Entry e = key == null || key.isEmpty() ? null : blacklist.get(key);
            if (e != null && remaining(e) >= 0) return e;
        }
        return null;
    }

    private static void addBlock(JsonObject r, Entry e) {
        put(r, "block_title", e.title(), "block_msg", e.message(), "block_html_msg", e.message(), "block_button", e.button(),
                "block_action", e.action(), "block_url", e.url(), "remaining_time", Math.max(0, remaining(e)),
                "block_customer_button", "", "block_customer_link", "");
    }

    /** The maintenance entries of the app that have not ended yet. */
    private JsonArray maintenanceOf(String appId) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
        JsonArray list = new JsonArray();
        for (Entry e : maintenance) {
            if ((e.appId() != null && !e.appId().equals(appId)) || remaining(e) < 0) continue;
            list.add(obj("title", e.title(), "message", e.message(), "button", e.button(), "action", e.action(), "url", e.url(),
                    "remaining_time", Math.max(0, remaining(e)), "start_date", format.format(new Date(e.start())),
                    "end_date", e.end() == 0 ? "" : format.format(new Date(e.end()))));
        }
        return list;
    }

    private static Entry entry(String appId, String title, String message, String button, int action, String url, int remainingSeconds) {
        long now = System.currentTimeMillis();
        return new Entry(appId, title, message, button, action, url, now, remainingSeconds > 0 ? now + remainingSeconds * 1000L : 0);
    }

    /** Seconds left: 0 with no end time, negative once ended. */
    private static long remaining(Entry e) {
        if (e.end() == 0) return 0;
        long ms = e.end() - System.currentTimeMillis();
        return ms <= 0 ? -1 : (ms + 999) / 1000;
    }

    private static JsonObject link(Player p, String idpId, String userId) {
        return obj("player_id", p.id, "idp_id", idpId, "idp_user_id", userId);
    }

    private static JsonArray links(Player p) {
        JsonArray list = new JsonArray();
        p.idps.forEach((idpId, userId) -> list.add(link(p, idpId, userId)));
        return list;
    }

    private static String account(String appId, String idpId, String userId) {
        return appId + "|" + idpId + "|" + userId;
    }

    /** result_code 0 with the given key/value pairs. */
    private static JsonObject ok(Object... pairs) {
        return put(obj("result_code", 0, "result_message", "success"), pairs);
    }

    private static Reply fail(int code, String message) {
        return reply(obj("result_code", code, "result_message", message));
    }

    private static Reply reply(JsonObject json) {
        return new Reply(json, null);
    }

    static JsonObject obj(Object... pairs) {
        return put(new JsonObject(), pairs);
    }

    static JsonObject put(JsonObject o, Object... pairs) {
        for (int i = 0; i < pairs.length; i += 2) {
            String key = (String) pairs[i];
            Object value = pairs[i + 1];
            if (value instanceof JsonElement e) o.add(key, e);
            else if (value instanceof Number n) o.addProperty(key, n);
            else if (value instanceof Boolean x) o.addProperty(key, x);
            else o.addProperty(key, (String) value);
        }
        return o;
    }

    static String s(JsonObject b, String key) {
        JsonElement e = b.get(key);
        return e == null || !e.isJsonPrimitive() ? "" : e.getAsString();
    }

    static long l(JsonObject b, String key) {
        return parseLong(s(b, key));
    }

    private static long parseLong(String text) {
        try {
            return Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * The server's own RSA key pair, whose public key the SDK encrypts with (data store bodies, social keys). Made
     * once per process: making it is slow. One 2048-bit RSA block holds a body of up to 245 bytes.
     */
    static synchronized KeyPair keys() {
        if (keys == null) {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                keys = generator.generateKeyPair();
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
        return keys;
    }

    static String randomHex() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        return hex(bytes);
    }

    private static String sha256(String text) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte x : bytes) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }
}
