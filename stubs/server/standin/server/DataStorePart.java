// Stand-in for the game's server: answers the SDK's DataStore calls (users/insert, users/get, users/get/userkey, users/get/datakey).
package standin.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.crypto.Cipher;

import static standin.server.Server.s;

/**
 * The DataStore part of the server: keeps each player's values by app and key. The SDK sends each body
 * RSA-encrypted with the app's data store public key, which the server hands out in the app's metadata
 * ("data_store_key"). The app uses the data store ("data_store") unless a test turns it off. Only a
 * signed-in AuthV4 player (its player id with its token) may read or write.
 */
final class DataStorePart implements Server.Part {
    private final Server server;
    private final Map<String, Map<String, String>> values = new HashMap<>(); // app_id|player_id -> key -> value

    DataStorePart(Server server) {
        this.server = server;
    }

    @Override
    public byte[] answer(HttpExchange exchange, String path, String text) {
        if (!path.startsWith("/users/")) return null;
        JsonObject b;
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, Server.keys().getPrivate());
            b = JsonParser.parseString(new String(cipher.doFinal(Base64.getDecoder().decode(text.trim())), StandardCharsets.UTF_8))
                    .getAsJsonObject();
        } catch (GeneralSecurityException | RuntimeException e) {
            return json(reply(1, "the body cannot be read: " + e));
        }
        String appId = s(b, "app_id"), playerId = s(b, "player_id"), key = s(b, "data_key");
        if (!"v4".equals(s(b, "vid_type")) || playerId.isEmpty() || !String.valueOf(server.playerIdOf(s(b, "token"))).equals(playerId)) {
            return json(reply(3, "invalid player or token"));
        }
        Map<String, String> mine = values.get(appId + "|" + playerId);
        JsonObject r = reply(0, "success");
        switch (path) {
            case "/users/insert": {
                JsonElement data = b.get("data");
                if (data == null || !data.isJsonObject() || data.getAsJsonObject().isEmpty()) return json(reply(2, "data is empty"));
                Map<String, String> row = values.computeIfAbsent(appId + "|" + playerId, k -> new LinkedHashMap<>());
                data.getAsJsonObject().entrySet().forEach(e -> row.put(e.getKey(), e.getValue().getAsString()));
                return json(r);
            }
            case "/users/get":
                // 11: the player has stored nothing; 12: no player of the app has the key.
                if (mine == null) return json(reply(11, "no data of the player"));
                if (!hasColumn(appId, key)) return json(reply(12, "no such key: " + key));
                r.add("data", data(Map.of(key, mine.getOrDefault(key, ""))));
                return json(r);
            case "/users/get/userkey":
                if (mine == null) return json(reply(11, "no data of the player"));
                r.add("data", data(mine));
                return json(r);
            case "/users/get/datakey": {
                if (!hasColumn(appId, key)) return json(reply(12, "no such key: " + key));
                Map<String, String> byPlayer = new LinkedHashMap<>();
                values.forEach((row, kv) -> {
                    if (row.startsWith(appId + "|") && kv.containsKey(key)) byPlayer.put(row.substring(appId.length() + 1), kv.get(key));
                });
                r.add("data", data(byPlayer));
                return json(r);
            }
            default:
                return null;
        }
    }

    private boolean hasColumn(String appId, String key) {
        for (Map.Entry<String, Map<String, String>> e : values.entrySet()) {
            if (e.getKey().startsWith(appId + "|") && e.getValue().containsKey(key)) return true;
        }
        return false;
    }

    private static JsonObject data(Map<String, String> map) {
        JsonObject o = new JsonObject();
        map.forEach(o::addProperty);
        return o;
    }

    private static JsonObject reply(int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("msg_code", code);
        o.addProperty("msg", message);
        return o;
    }

    private static byte[] json(JsonObject o) {
        return o.toString().getBytes(StandardCharsets.UTF_8);
    }
}
