// Stand-in for the game's push server: answers the pushv4 calls (tokens, agreement info, sender ids, opens) on 127.0.0.1.
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static standin.server.Server.body;
import static standin.server.Server.s;

/**
 * The push part of the server. It keeps the push token each device registered per market, with the
 * identifiers and the notice/night agreement sent along, answers the agreement of a device or player
 * from those registrations, and records the opened pushes. The app's FCM sender ids come from the test.
 */
public final class PushPart implements Server.Part {

    private final Server server;
    private final Map<String, List<String>> senderIds = new HashMap<>();     // appid -> sender ids
    private final Map<String, JsonObject> registrations = new LinkedHashMap<>(); // appid|market|token -> last tokens body
    private final List<JsonObject> opens = new ArrayList<>();

    PushPart(Server server) {
        this.server = server;
    }

    // ------------------------------------------------------------------ what tests give and read

    /** The FCM sender ids of the app's push project. */
    public void setSenderIds(String appId, String... ids) {
        synchronized (server) {
            senderIds.put(appId, List.of(ids));
        }
    }

    /** The last registration of the push token (the tokens call's body, as JSON text), or null. */
    public String registration(String token) {
        synchronized (server) {
            JsonObject found = null;
            for (JsonObject r : registrations.values()) if (token.equals(s(r, "token"))) found = r;
            return found == null ? null : found.toString();
        }
    }

    /** The bodies of the opens reported so far, as JSON text. */
    public List<String> opens() {
        synchronized (server) {
            List<String> list = new ArrayList<>();
            for (JsonObject o : opens) list.add(o.toString());
            return list;
        }
    }

    // ------------------------------------------------------------------ HTTP

    @Override
    public byte[] answer(HttpExchange exchange, String path, String text) {
        JsonObject b = body(text);
        JsonObject reply;
        switch (path) {
            case "/push/2/tokens":
                reply = tokens(b);
                break;
            case "/push/agreement/info":
                reply = agreementInfo(b);
                break;
            case "/push/apps/google/senderId": {
                JsonArray ids = new JsonArray();
                for (String id : senderIds.getOrDefault(s(b, "appid"), List.of())) ids.add(id);
                reply = ok();
                reply.add("senderIds", ids);
                break;
            }
            case "/push/opens":
                if (b.size() == 0) {
                    reply = result(4000, "nothing opened");
                } else {
                    opens.add(b);
                    reply = ok();
                }
                break;
            default:
                return null;
        }
        return reply.toString().getBytes(StandardCharsets.UTF_8);
    }

    private JsonObject tokens(JsonObject b) {
        String market = s(b, "market"), token = s(b, "token");
        JsonObject identifier = obj(b, "identifier"), app = obj(b, "app");
        if (token.isEmpty() || market.isEmpty()) return result(4000, "market or token is empty");
        if (s(app, "appid").isEmpty()) return result(4000, "app.appid is empty");
        if (player(identifier) == null && s(identifier, "did").isEmpty() && s(identifier, "uid").isEmpty()) {
            return result(4000, "identifier is empty");
        }
        String key = s(app, "appid") + "|" + market + "|" + token;
        registrations.remove(key);
        registrations.put(key, b);
        return ok();
    }

    /**
     * The agreement sent with the newest registration of the player, or else of the device, in the app;
     * none agreed when it never registered.
     */
    private JsonObject agreementInfo(JsonObject b) {
        JsonObject identifier = obj(b, "identifier");
        String appId = s(obj(b, "app"), "appid"), player = player(identifier), did = s(identifier, "did");
        if (appId.isEmpty()) return result(4000, "app.appid is empty");
        JsonObject byPlayer = null, byDid = null;
        for (JsonObject r : registrations.values()) {
            JsonObject id = obj(r, "identifier");
            if (!appId.equals(s(obj(r, "app"), "appid"))) continue;
            if (player != null && player.equals(player(id))) byPlayer = r;
            if (!did.isEmpty() && did.equals(s(id, "did"))) byDid = r;
        }
        JsonObject found = byPlayer != null ? byPlayer : byDid;
        JsonObject agreed = found == null ? new JsonObject() : obj(found, "agreement"), agreement = new JsonObject();
        agreement.addProperty("notice", s(agreed, "notice").equals("1") ? 1 : 0);
        agreement.addProperty("night", s(agreed, "night").equals("1") ? 1 : 0);
        JsonObject reply = ok();
        reply.add("agreement", agreement);
        return reply;
    }

    /** The player id of the identifier (playerId, or a v1 vid), or null when it holds no number. */
    private static String player(JsonObject identifier) {
        String id = s(identifier, "playerId").isEmpty() ? s(identifier, "vid") : s(identifier, "playerId");
        return id.matches("\\d+") ? id : null;
    }

    private static JsonObject ok() {
        return result(0, "success");
    }

    private static JsonObject result(int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("result_code", code);
        o.addProperty("result_message", message);
        return o;
    }

    private static JsonObject obj(JsonObject b, String key) {
        JsonElement e = b.get(key);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }
}
