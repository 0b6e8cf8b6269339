// Stand-in for the game's server: answers the SDK's Auth v1 calls (active user gateway, login center, adult confirm).
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import static standin.server.Server.body;
import static standin.server.Server.obj;
import static standin.server.Server.s;
import static standin.server.Server.randomHex;

/**
 * The Auth v1 part of the server: gives dids, keeps the guest and member accounts (vid, uid and session
 * key), which login each device holds, the terms version each device agreed to and the vids confirmed as
 * adults. Member session keys come from the membership web login, which a test plays with
 * {@link #signInMember}. Answers carry errno/error as the login center and active user responses read them.
 */
public final class AuthV1Part implements Server.Part {

    private final Server server;
    private final Map<String, Account> accounts = new HashMap<>();     // vid -> account
    private final Map<String, String> guestVids = new HashMap<>();     // appid|did -> guest vid
    private final Map<String, String> vidOfUid = new HashMap<>();      // appid|uid -> vid
    private final Map<String, String> memberSessions = new HashMap<>(); // uid -> session key of the web login
    private final Map<String, String> logins = new HashMap<>();        // appid|did -> vid logged in there
    private final Map<String, String> agreed = new HashMap<>();        // appid|did -> terms version agreed to
    private final Set<String> adults = new HashSet<>();                // vids confirmed as adults
    private final Map<String, String> adultCodes = new HashMap<>();    // code of a confirm page -> vid
    private String termsVersion;
    private long nextVid = 7000000001L;

    /** A v1 account: a guest until a uid is bound to it. */
    private static final class Account {
        final String vid;
        final String appId;
        String uid;
        String sessionKey = randomHex();

        Account(String vid, String appId) {
            this.vid = vid;
            this.appId = appId;
        }
    }

    AuthV1Part(Server server) {
        this.server = server;
    }

    // ------------------------------------------------------------------ what tests give and read

    /** The terms every device has to agree to before it goes on (null: none). */
    public void setTermsVersion(String version) {
        synchronized (server) {
            termsVersion = version;
        }
    }

    /** The membership web login of uid: the new session key the page hands the SDK. */
    public String signInMember(String uid) {
        synchronized (server) {
            String key = randomHex();
            memberSessions.put(uid, key);
            return key;
        }
    }

    /** An account the member made on another device: a new vid bound to uid. */
    public String addMemberAccount(String appId, String uid) {
        synchronized (server) {
            Account a = newAccount(appId);
            bind(a, uid);
            return a.vid;
        }
    }

    /** The uid bound to vid, or null. */
    public String uidOf(String vid) {
        synchronized (server) {
            Account a = accounts.get(vid);
            return a == null ? null : a.uid;
        }
    }

    // ------------------------------------------------------------------ answers

    @Override
    public byte[] answer(HttpExchange exchange, String path, String text) {
        JsonObject b = body(text);
        String appId = s(b, "appid"), did = s(b, "did");
        JsonObject r;
        switch (path) {
            case "/gateway.php":
                r = activeUser(s(b, "api"), b, appId, did);
                break;
            case "/api/preLogin": {
                if (appId.isEmpty()) return json(fail(1, "appid is empty"));
                Account a = accounts.get(logins.get(appId + "|" + did));
                String uid = a == null || a.uid == null ? "" : a.uid;
                r = ok("vid", a == null ? "" : a.vid, "uid", uid, "platform", uid.isEmpty() ? "" : "hub");
                break;
            }
            case "/api/guestLogin":
                r = guestLogin(b, appId, did);
                break;
            case "/api/login":
                r = login(b, appId, did);
                break;
            case "/api/update":
                r = update(b, appId, did);
                break;
            case "/api/logout": {
                if (session(b) == null) return json(fail(5, "invalid session"));
                logins.remove(appId + "|" + did);
                r = ok();
                break;
            }
            case "/api/getUid":
            case "/api/getVid": {
                if (session(b) == null) return json(fail(5, "invalid session"));
                boolean uids = path.endsWith("Uid");
                JsonArray out = new JsonArray();
                JsonElement list = b.get(uids ? "vid_list" : "uid_list");
                if (list == null || !list.isJsonArray()) return json(fail(2, (uids ? "vid_list" : "uid_list") + " is missing"));
                for (JsonElement e : list.getAsJsonArray()) {
                    String id = e.isJsonPrimitive() ? e.getAsString() : "";
                    String found = uids ? uidOf(id) : vidOfUid.get(appId + "|" + id);
                    out.add(found == null ? "" : found);
                }
                r = ok(uids ? "uid_list" : "vid_list", out);
                break;
            }
            case "/select":
                if (s(child(b, "current"), "vid").isEmpty() || s(child(b, "used"), "vid").isEmpty()) {
                    return html(exchange, "<p>There are no accounts to choose from</p>");
                }
                return html(exchange, "<p>Choose the account to play with</p>"
                        + link("c2s://logincenter?vid=" + s(child(b, "current"), "vid"), "This account")
                        + link("c2s://logincenter?vid=" + s(child(b, "used"), "vid"), "The account used on this device"));
            case "/api/call":
                if (!"adult_auth_check".equals(s(b, "api"))) return null;
                r = adultCheck(b);
                break;
            case "/": {
                // The adult confirm page, posted with the account's session.
                if (!b.has("vid_sessionkey")) return null;
                String vid = s(b, "vid");
                if (!validSession(vid, s(b, "vid_sessionkey"))) {
                    return html(exchange, link("c2s://adultAuthResult?result=N&result_msg=invalid%20session", "Close"));
                }
                String code = randomHex();
                adultCodes.put(code, vid);
                return html(exchange, "<p>Confirm that you are an adult</p>" + link("/adultconfirm/" + code, "Confirm"));
            }
            default:
                if (path.startsWith("/adultconfirm/")) {
                    String vid = adultCodes.remove(path.substring("/adultconfirm/".length()));
                    if (vid == null) return html(exchange, "<p>This page has expired</p>");
                    adults.add(vid);
                    return html(exchange, link("c2s://adultAuthResult?result=Y&result_msg=confirmed", "Done"));
                }
                if (path.equals("/agreement")) {
                    String version = query(exchange, "version");
                    return html(exchange, "<p>Terms " + version + "</p>" + link("c2s://agreement?result=Y&data=" + version, "Agree"));
                }
                if (path.equals("/terms")) return html(exchange, "<p>Terms " + termsVersion + "</p>");
                return null;
        }
        return json(r);
    }

    /** The active user gateway, told apart by its api param. */
    private JsonObject activeUser(String api, JsonObject b, String appId, String did) {
        if (appId.isEmpty() && !api.equals("get_whitelist_domain")) return fail(1, "appid is empty");
        switch (api) {
            case "download":
            case "update_did":
                return ok("did", server.giveDid(b));
            case "get_agreement": {
                boolean show = termsVersion != null && !termsVersion.equals(agreed.get(appId + "|" + did));
                return ok("show", show ? 1 : 0, "url", show ? server.url() + "/agreement?version=" + termsVersion : "",
                        "version", termsVersion == null ? "" : termsVersion, "review_url", server.url() + "/terms");
            }
            case "agreement":
                // The page hands the agreed version to the SDK as the agreement data.
                if (did.isEmpty() || s(b, "agreement").isEmpty()) return fail(2, "did or agreement is empty");
                agreed.put(appId + "|" + did, s(b, "agreement"));
                return ok();
            case "get_notice": {
                JsonArray entries = server.maintenance(appId);
                return entries.isEmpty() ? ok() : ok("notice", entries.get(0));
            }
            case "session_log":
                if (did.isEmpty() || !b.has("sessions")) return fail(2, "did or sessions is empty");
                return ok();
            case "referrer":
                if (s(b, "referrer").isEmpty()) return fail(2, "referrer is empty");
                return ok();
            case "get_whitelist_domain":
                return ok();
            default:
                return fail(1, "unknown api: " + api);
        }
    }

    /** With a valid guest key the same guest; without one the device's guest (made on its first login) with a new key. */
    private JsonObject guestLogin(JsonObject b, String appId, String did) {
        if (!server.dids().contains(did)) return fail(2, "unknown did");
        Account a;
        if (b.has("vid")) {
            a = session(b);
            if (a == null) return fail(5, "invalid session");
        } else {
            a = accounts.get(guestVids.get(appId + "|" + did));
            if (a == null) {
                a = newAccount(appId);
                guestVids.put(appId + "|" + did, a.vid);
            } else {
                a.sessionKey = randomHex();
            }
        }
        logins.put(appId + "|" + did, a.vid);
        return loggedIn(a);
    }

    /**
     * The member's account: the vid bound to the uid, else the guest sent along (bound to the uid now),
     * else a new account.
     */
    private JsonObject login(JsonObject b, String appId, String did) {
        String uid = s(b, "uid");
        if (uid.isEmpty() || !s(b, "token").equals(memberSessions.get(uid))) return fail(6, "invalid uid or token");
        Account a = accounts.get(vidOfUid.get(appId + "|" + uid));
        if (a == null) {
            Account sent = session(b);
            a = sent != null && sent.uid == null ? sent : newAccount(appId);
            bind(a, uid);
        }
        logins.put(appId + "|" + did, a.vid);
        return loggedIn(a);
    }

    /** Binds the uid to update_vid, which must be the guest sent along or the uid's account. */
    private JsonObject update(JsonObject b, String appId, String did) {
        String uid = s(b, "uid");
        if (uid.isEmpty() || !s(b, "token").equals(memberSessions.get(uid))) return fail(6, "invalid uid or token");
        Account guest = session(b);
        if (guest == null) return fail(5, "invalid session");
        String chosen = s(b, "update_vid");
        Account current = accounts.get(vidOfUid.get(appId + "|" + uid));
        if (!chosen.equals(guest.vid) && (current == null || !chosen.equals(current.vid))) {
            return fail(7, "update_vid is not one of the accounts");
        }
        if (current != null) current.uid = null;
        Account a = accounts.get(chosen);
        bind(a, uid);
        logins.put(appId + "|" + did, a.vid);
        return loggedIn(a);
    }

    private JsonObject adultCheck(JsonObject b) {
        String vid = s(b, "vid");
        if (!validSession(vid, s(b, "vid_sessionkey"))) return obj("result", "F", "result_msg", "invalid session");
        if (adults.contains(vid)) return obj("result", "N", "result_msg", "already confirmed");
        return obj("result", "Y", "result_msg", "", "auth_url", server.url() + "/");
    }

    // ------------------------------------------------------------------ accounts

    private Account newAccount(String appId) {
        Account a = new Account(String.valueOf(nextVid++), appId);
        accounts.put(a.vid, a);
        return a;
    }

    private void bind(Account a, String uid) {
        a.uid = uid;
        vidOfUid.put(a.appId + "|" + uid, a.vid);
    }

    /** The account whose vid and session key came in the body, or null. */
    private Account session(JsonObject b) {
        Account a = accounts.get(s(b, "vid"));
        return a != null && a.sessionKey.equals(s(b, "sessionkey")) ? a : null;
    }

    /** A v1 account's session key, or an AuthV4 player's token. */
    private boolean validSession(String vid, String key) {
        Account a = accounts.get(vid);
        if (a != null) return a.sessionKey.equals(key);
        return !key.isEmpty() && String.valueOf(server.playerIdOf(key)).equals(vid);
    }

    private static JsonObject loggedIn(Account a) {
        return ok("vid", a.vid, "vid_type", a.uid == null ? "guest" : "member", "uid", a.uid == null ? "" : a.uid,
                "sessionkey", a.sessionKey);
    }

    // ------------------------------------------------------------------ formats

    private static JsonObject ok(Object... pairs) {
        JsonObject o = obj("errno", 0, "error", "");
        JsonObject rest = obj(pairs);
        rest.entrySet().forEach(e -> o.add(e.getKey(), e.getValue()));
        return o;
    }

    private static JsonObject fail(int errno, String error) {
        return obj("errno", errno, "error", error);
    }

    private static byte[] json(JsonObject o) {
        return o.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] html(HttpExchange exchange, String body) {
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        return ("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
    }

    private static String link(String href, String text) {
        return "<p><a href=\"" + href + "\">" + text + "</a></p>";
    }

    private static String query(HttpExchange exchange, String name) {
        String q = exchange.getRequestURI().getQuery();
        for (String pair : q == null ? new String[0] : q.split("&")) {
            if (pair.startsWith(name + "=")) return pair.substring(name.length() + 1);
        }
        return "";
    }

    private static JsonObject child(JsonObject b, String key) {
        JsonElement e = b.get(key);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }
}
