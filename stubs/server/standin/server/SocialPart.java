// Stand-in for the game's social hub: answers the SDK's socialapi, socialfriendapi and socialotherapi calls and the hub's login page.
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.crypto.Cipher;

import static standin.server.Server.body;
import static standin.server.Server.obj;
import static standin.server.Server.put;
import static standin.server.Server.s;

/**
 * The hub's users (members who log in on the hub's login page and guests made through the guest key
 * calls), their sessions, friends, friend requests, messages, walls and save data. A call names its user
 * by the session in its Cookie header (peppermint, else peppermint_guest). The guest calls come
 * RSA-encrypted with the public key this part hands out in guest/key; it keeps the key pair.
 */
final class SocialPart implements Server.Part {

    private static final SecureRandom RANDOM = new SecureRandom();
    /** error_code of a call whose Cookie names no session. */
    private static final int NO_SESSION = 7100;

    private final Server server;
    private final Map<String, User> users = new LinkedHashMap<>();      // uid -> user
    private final Map<String, User> members = new HashMap<>();          // login id -> member
    private final Map<String, String> sessions = new HashMap<>();       // peppermint(_guest) -> uid
    private final Map<String, String> signatures = new HashMap<>();     // guest/key signature -> guest uid ("" for a new guest)
    private final Map<String, String> deviceOwners = new HashMap<>();   // did -> uid of the last login on it
    private final Map<String, byte[]> images = new HashMap<>();
    private long nextUid = 30000001L;

    private static final class User {
        final String uid;
        final boolean guest;
        String name = "", comment = "", picture = "";
        final Set<String> apps = new LinkedHashSet<>();
        final Set<String> friends = new LinkedHashSet<>();
        final Set<String> requestsFrom = new LinkedHashSet<>();
        final List<JsonObject> inbox = new ArrayList<>();
        final List<JsonObject> wall = new ArrayList<>();
        final Map<String, String> social = new LinkedHashMap<>();
        String saveData, saveHash;

        User(String uid, boolean guest) {
            this.uid = uid;
            this.guest = guest;
        }
    }

    SocialPart(Server server) {
        this.server = server;
    }

    @Override
    public byte[] answer(HttpExchange exchange, String path, String body) {
        Map<String, String> cookie = cookie(exchange.getRequestHeaders().getFirst("Cookie"));
        JsonObject b = body(body);
        JsonObject r;
        switch (path) {
            // ---- the hub's login page: the form posts id=<login id>, the page answers with the login scheme
            case "/auth":
                return loginPage(exchange, body);
            // ---- guests: a one-time signature from guest/key, then the encrypted generate or login
            case "/guest/key": {
                String guestUid = s(b, "guest_uid");
                if (!guestUid.isEmpty() && (users.get(guestUid) == null || !users.get(guestUid).guest)) {
                    r = fail(1301, "no such guest");
                    break;
                }
                String signature = hex(16);
                signatures.put(signature, guestUid);
                r = ok("public_key", Base64.getEncoder().encodeToString(Server.keys().getPublic().getEncoded()), "signature", signature);
                break;
            }
            case "/guest/generate":
            case "/guest/login":
                r = guest(path, decrypt(body), cookie);
                break;
            case "/profile/get-user": {
                // The profile server answers with result_code.
                JsonArray data = new JsonArray();
                for (String uid : strings(b.get("user_id_list"))) {
                    User u = users.get(uid);
                    if (u != null) data.add(obj("user_id", u.uid, "profile_name", u.name, "profile_img", u.picture));
                }
                r = obj("result_code", 0, "result_message", "success", "data", data);
                break;
            }
            default:
                if (path.startsWith("/social/image/")) {
                    byte[] image = images.get(path.substring("/social/image/".length()));
                    if (image != null) exchange.getResponseHeaders().set("Content-Type", "image/png");
                    return image;
                }
                r = signedIn(path, b, cookie);
                break;
        }
        if (r == null) return null;
        return r.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** The calls of a user named by the session in the Cookie; null for calls without the hub's Cookie. */
    private JsonObject signedIn(String path, JsonObject b, Map<String, String> cookie) {
        if (!cookie.containsKey("appid")) return null;
        String session = cookie.getOrDefault("peppermint", "");
        if (!sessions.containsKey(session)) session = cookie.getOrDefault("peppermint_guest", "");
        User me = users.get(sessions.get(session));
        if (path.equals("/device/registered")) {
            String owner = deviceOwners.get(cookie.getOrDefault("did", ""));
            return ok("registered", owner != null, "uid", owner == null ? "" : owner);
        }
        if (me == null) return fail(NO_SESSION, "no hub session");
        String appId = cookie.get("appid");
        me.apps.add(appId);
        if (path.startsWith("/v2/user/") && !path.equals("/v2/user/me")) {
            User u = users.get(path.substring("/v2/user/".length()).split("/")[0]);
            return u == null ? fail(1201, "no such user") : merge(ok(), user(u, me));
        }
        switch (path) {
            case "/user/me":
            case "/v2/user/me":
                return merge(ok(), user(me, me));
            case "/users":
            case "/v2/users": {
                JsonArray list = new JsonArray();
                for (String uid : strings(b.get("uid_list"))) if (users.containsKey(uid)) list.add(user(users.get(uid), me));
                return ok("user_list", list);
            }
            case "/user/modify_info":
                me.comment = s(b, "comment");
                return ok();
            case "/user/me/notifications":
                return ok("data", obj("messages_count", unread(me), "friends_request_count", me.requestsFrom.size()));
            case "/social/connect": {
                // SocialHive.socialConnect sends the account's uid; a provider's connect, its service_type and
                // Facebook's token or Google's user (uid, picture) in user_data.
                String service = s(b, "service_type").isEmpty() ? "social" : s(b, "service_type");
                JsonObject user = b.has("user_data") && b.get("user_data").isJsonObject() ? b.getAsJsonObject("user_data") : b;
                String account = s(user, "uid").isEmpty() ? s(b, "token") : s(user, "uid");
                if (account.isEmpty()) return fail(1401, "uid or token is empty");
                me.social.put(service, account);
                if (me.picture.isEmpty()) me.picture = s(user, "picture");
                return ok();
            }
            case "/wall/write":
                if (s(b, "text").isEmpty()) return fail(1501, "text is empty");
                me.wall.add(obj("text", s(b, "text"), "picture", s(b, "picture"), "video_link", s(b, "video_link")));
                return ok("wall_count", me.wall.size());
            case "/guest/status_savedata": {
                User guest = users.get(s(b, "uid"));
                if (guest == null || !guest.guest) return fail(1301, "no such guest");
                return ok("uid", guest.uid, "has_savedata", guest.saveData != null);
            }
            // ---- friends
            case "/api/friends":
            case "/api/v2/friends":
                return ok("friend_list", friends(me, appId, null));
            case "/api/friends/game":
            case "/api/v2/friends/game":
                return ok("friend_list", friends(me, appId, true));
            case "/api/friends/other":
            case "/api/v2/friends/other":
                return ok("friend_list", friends(me, appId, false));
            case "/api/friends/request_list": {
                JsonArray list = new JsonArray();
                for (User u : users.values()) if (u.requestsFrom.contains(me.uid)) list.add(user(u, me));
                return ok("friend_list", limit(list, b));
            }
            case "/api/v2/friends/receive_list": {
                JsonArray list = new JsonArray();
                for (String uid : me.requestsFrom) list.add(user(users.get(uid), me));
                return ok("friend_list", limit(list, b, "count"));
            }
            case "/api/friends/request": {
                User friend = users.get(s(b, "friend_uid"));
                if (friend == null || friend == me) return fail(1201, "no such user");
                if (me.requestsFrom.remove(friend.uid)) {
                    // Asking back someone who asked first makes both friends.
                    me.friends.add(friend.uid);
                    friend.friends.add(me.uid);
                    return ok("status", "friend");
                }
                if (!me.friends.contains(friend.uid)) friend.requestsFrom.add(me.uid);
                return ok("status", me.friends.contains(friend.uid) ? "friend" : "requested");
            }
            case "/api/friends/reject_request":
                if (!me.requestsFrom.remove(s(b, "uid"))) return fail(1202, "no request from this user");
                return ok();
            case "/api/friends/facebook": {
                if (s(b, "token").isEmpty()) return fail(1401, "token is empty");
                me.social.put("facebook", s(b, "token"));
                JsonArray list = new JsonArray();
                for (User u : users.values()) if (u != me && u.social.containsKey("facebook")) list.add(user(u, me));
                return ok("friend_list", list);
            }
            // ---- messages
            case "/api/message/write": {
                List<User> to = new ArrayList<>();
                for (String uid : s(b, "uid").split(",")) if (users.containsKey(uid.trim())) to.add(users.get(uid.trim()));
                if (to.isEmpty() || s(b, "text").isEmpty()) return fail(1601, "no receiver or no text");
                boolean invite = b.has("invite") && b.get("invite").getAsBoolean();
                StringBuilder sent = new StringBuilder();
                for (User u : to) {
                    u.inbox.add(obj("from_uid", me.uid, "from_name", me.name, "text", s(b, "text"), "picture", s(b, "picture"),
                            "thumbnail", s(b, "thumbnail"), "invite", invite, "read", false));
                    sent.append(sent.length() == 0 ? "" : ",").append(u.uid);
                }
                return ok("uid", sent.toString(), "push_result", b.has("push") && b.get("push").getAsBoolean(), "invite_result", invite);
            }
            case "/api/message/noticount":
                return ok("data", obj("messages_count", unread(me)));
            case "/api/message/get_invitations": {
                JsonArray list = new JsonArray();
                for (JsonObject m : me.inbox) {
                    if (m.get("invite").getAsBoolean()) {
                        m.addProperty("read", true);
                        list.add(m);
                    }
                }
                return ok("messages", limit(list, b));
            }
            // ---- save data and images
            case "/savedata/upload":
                if (s(b, "data").isEmpty()) return fail(1701, "data is empty");
                me.saveData = s(b, "data");
                me.saveHash = s(b, "hash");
                return ok();
            case "/savedata/download":
                if (me.saveData == null) return fail(1702, "no save data");
                return ok("data", me.saveData, "hash", me.saveHash);
            case "/savedata/delete":
                if (me.saveData == null) return fail(1702, "no save data");
                me.saveData = null;
                me.saveHash = null;
                return ok();
            case "/upload/image_with_json":
                try {
                    String id = hex(8);
                    images.put(id, Base64.getMimeDecoder().decode(s(b, "image")));
                    return ok("url", server.url() + "/social/image/" + id);
                } catch (IllegalArgumentException e) {
                    return fail(1801, "image is not base64");
                }
            default:
                return fail(1000, "unknown api " + path);
        }
    }

    /** guest/generate makes a guest for a new-guest signature; guest/login opens a session of the guest it was given for. */
    private JsonObject guest(String path, JsonObject b, Map<String, String> cookie) {
        if (b == null) return fail(1302, "body is not encrypted with the hub's key");
        String guestUid = signatures.remove(s(b, "signature"));
        boolean generate = path.equals("/guest/generate");
        if (guestUid == null || generate != guestUid.isEmpty() || (!generate && !guestUid.equals(s(b, "guest_uid")))) {
            return fail(1303, "invalid signature");
        }
        if (generate) {
            User guest = add(true);
            return ok("guest_uid", guest.uid);
        }
        String session = hex(16);
        sessions.put(session, guestUid);
        deviceOwners.put(cookie.getOrDefault("did", ""), guestUid);
        return ok("guest_uid", guestUid, "peppermint_guest", session);
    }

    /** The login page: its form posts id=<login id>; the member of that id (made on first login) gets a new session. */
    private byte[] loginPage(HttpExchange exchange, String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) form.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        String id = form.getOrDefault("id", "");
        if (id.isEmpty()) {
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            return "<html><form method=\"post\"><input name=\"id\"><input type=\"hidden\" name=\"did\"></form></html>"
                    .getBytes(StandardCharsets.UTF_8);
        }
        User member = members.get(id);
        if (member == null) {
            member = add(false);
            member.name = id;
            members.put(id, member);
        }
        // The session key is the membership login's, which Auth v1's account login then checks.
        String session = hex(16), key = server.authV1().signInMember(member.uid);
        sessions.put(session, member.uid);
        String did = form.getOrDefault("did", "");
        if (!did.isEmpty()) deviceOwners.put(did, member.uid);
        String scheme = "c2shub://login?error_code=0&uid=" + member.uid + "&did=" + did + "&sessionkey=" + key + "&peppermint=" + session;
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.getResponseHeaders().set("Location", scheme);
        return ("<html><a href=\"" + scheme + "\">continue</a></html>").getBytes(StandardCharsets.UTF_8);
    }

    private User add(boolean guest) {
        User u = new User(String.valueOf(nextUid++), guest);
        users.put(u.uid, u);
        return u;
    }

    /** The hub's user object of u as me sees it. */
    private static JsonObject user(User u, User me) {
        JsonObject o = obj("uid", u.uid, "id", u.uid, "name", u.name, "comment", u.comment, "picture", u.picture,
                "is_test_account", false, "game_friend", me.friends.contains(u.uid),
                "relation_route", me.friends.contains(u.uid) ? "hive" : "default");
        if (u.social.containsKey("facebook")) o.addProperty("fbid", u.social.get("facebook"));
        return o;
    }

    /** The friends of me; inGame null for all, else those that have (or have not) used the app. */
    private JsonArray friends(User me, String appId, Boolean inGame) {
        JsonArray list = new JsonArray();
        for (String uid : me.friends) {
            User f = users.get(uid);
            if (inGame == null || inGame == f.apps.contains(appId)) list.add(user(f, me));
        }
        return list;
    }

    private static int unread(User me) {
        int n = 0;
        for (JsonObject m : me.inbox) if (!m.get("read").getAsBoolean()) n++;
        return n;
    }

    private static JsonArray limit(JsonArray list, JsonObject b) {
        return limit(list, b, "limit");
    }

    /** The first n entries when the request's key gives n > 0. */
    private static JsonArray limit(JsonArray list, JsonObject b, String key) {
        int n;
        try {
            n = b.has(key) ? b.get(key).getAsInt() : 0;
        } catch (RuntimeException e) {
            n = 0;
        }
        if (n <= 0 || n >= list.size()) return list;
        JsonArray out = new JsonArray();
        for (int i = 0; i < n; i++) out.add(list.get(i));
        return out;
    }

    /** The JSON the client encrypted with the public key, or null. */
    private JsonObject decrypt(String body) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, Server.keys().getPrivate());
            byte[] plain = cipher.doFinal(Base64.getDecoder().decode(body.trim()));
            return body(new String(plain, StandardCharsets.UTF_8));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    private static Map<String, String> cookie(String header) {
        Map<String, String> map = new HashMap<>();
        if (header == null) return map;
        for (String pair : header.split(";")) {
            String[] kv = pair.trim().split("=", 2);
            if (kv.length == 2) map.put(kv[0], kv[1]);
        }
        return map;
    }

    private static List<String> strings(JsonElement e) {
        List<String> list = new ArrayList<>();
        if (e != null && e.isJsonArray()) for (JsonElement x : e.getAsJsonArray()) list.add(x.isJsonNull() ? "" : x.getAsString());
        return list;
    }

    private static JsonObject ok(Object... pairs) {
        return put(obj("error_code", 0, "error_msg", ""), pairs);
    }

    private static JsonObject fail(int code, String message) {
        return obj("error_code", code, "error_msg", message);
    }

    private static JsonObject merge(JsonObject o, JsonObject more) {
        more.entrySet().forEach(e -> o.add(e.getKey(), e.getValue()));
        return o;
    }

    private static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }
}
