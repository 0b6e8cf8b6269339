// Stand-in for the game's promotion and user engagement server: the promotionv2 (+ news v2) and coupon calls, on the Server.
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import static standin.server.Server.body;
import static standin.server.Server.obj;
import static standin.server.Server.put;
import static standin.server.Server.s;

/**
 * Answers the promotion calls from what a test gave it (the campaigns' web views, banners, news menus,
 * exit and review texts, invitations, coupons) and from what the players did before (reviews answered,
 * coupons used). Web view URLs are the server's own pages at the paths UrlManager names for each type.
 * Every call it answers is kept in {@link #calls()} as "path field=value ...".
 */
public final class PromotionPart implements Server.Part {

    /** The page of each web view type, as in UrlManager.PromotionV2. */
    private static final Map<String, String> PAGES = Map.of("news", "/news", "notice", "/news/notice", "spot", "/news/soit",
            "banner", "/news/banner", "banner_detail", "/news/banner", "custom_view", "/custom/view",
            "custom_board", "/custom/board", "offerwall", "/offerwall", "direct", "/news/direct");

    private final Server server;
    private final List<View> views = new ArrayList<>();
    private final List<Banner> banners = new ArrayList<>();
    private final List<JsonObject> menus = new ArrayList<>();
    private final Map<String, String> senders = new HashMap<>();          // invited vid -> sender vid
    private final Map<String, Integer> coupons = new HashMap<>();         // code -> uses left
    private final Map<String, Set<String>> couponUsers = new HashMap<>(); // code -> users who used it
    private final Set<String> reviewed = new HashSet<>();                 // dids that rated or refused
    private final List<String> calls = new ArrayList<>();
    private String[] exit;      // message, more, cancel, close, more games url
    private String[] review;    // market, title, message, ok, no, next, url
    private JsonObject customReview; // the SDK's own review screen that the prompt asks for, or null
    private String inviteMessage;
    private JsonArray eachCampaigns, stageCampaigns;
    private int clicks;

    PromotionPart(Server server) {
        this.server = server;
    }

    /** One web view of a campaign, as answered by api/init. */
    public final class View {
        final String type, contentKey;
        final int pid;
        String style = "fullscreen", appearance;
        int state = 1;
        JsonObject badge;

        View(String type, String contentKey, int pid) {
            this.type = type;
            this.contentKey = contentKey;
            this.pid = pid;
        }

        /** "fullscreen", "banner" or "frame" (the default is fullscreen). */
        public View style(String style) {
            synchronized (PromotionPart.this) { this.style = style; }
            return this;
        }

        /** A custom view's look: "fullscreen", "frame" or "classic"; replaces the style. */
        public View appearance(String type) {
            synchronized (PromotionPart.this) { this.appearance = type; }
            return this;
        }

        /** 1 enabled, 0 disabled (offerwall). */
        public View state(int state) {
            synchronized (PromotionPart.this) { this.state = state; }
            return this;
        }

        /** A badge shown from start (epoch seconds) for expireSeconds. */
        public View badge(String typeBadge, long start, int expireSeconds) {
            JsonObject b = new JsonObject();
            b.addProperty("type_badge", typeBadge);
            b.addProperty("startdate", start);
            b.addProperty("expire_second", expireSeconds);
            synchronized (PromotionPart.this) { this.badge = b; }
            return this;
        }
    }

    private record Banner(String campaign, String bannerType, int pid, String image, String link, long start, long end) { }

    // ------------------------------------------------------------------ what tests give and read

    /** Adds a web view of the given type_webview ("banner_detail", "news", "custom_view", "offerwall", ...). */
    public synchronized View addView(String typeWebview, String contentKey, int pid) {
        View v = new View(typeWebview, contentKey, pid);
        views.add(v);
        return v;
    }

    /** A banner of campaign "event" or "notice", type "great", "small" or "rolling", shown from start to end (epoch seconds). */
    public synchronized void addBanner(String campaign, String bannerType, int pid, String image, String link, long start, long end) {
        banners.add(new Banner(campaign, bannerType, pid, image, link, start, end));
    }

    /** A news board tab: area "webview" (shows link) or "native" with accept "banner" (lists the great banners of promotionType). */
    public synchronized void addMenu(int id, String title, String promotionType, String area, String accept, String link) {
        JsonObject contents = new JsonObject();
        contents.addProperty("area", area);
        contents.addProperty("accept", accept);
        contents.addProperty("link", link);
        JsonObject menu = new JsonObject();
        menu.addProperty("id", id);
        menu.addProperty("order", menus.size() + 1);
        menu.addProperty("title", title);
        menu.addProperty("promotion_type", promotionType);
        menu.addProperty("banner_type", "great");
        menu.add("contents", contents);
        menus.add(menu);
    }

    /** The exit popup's texts and the address its more-games button opens. */
    public synchronized void setExit(String message, String more, String cancel, String close, String moreGamesUrl) {
        exit = new String[] { message, more, cancel, close, moreGamesUrl };
    }

    /** The review prompt of a market ("google", ...), offered to each device until it rates or refuses. */
    public synchronized void setReview(String market, String title, String message, String ok, String no, String next, String url) {
        review = new String[] { market, title, message, ok, no, next, url };
        customReview = null;
    }

    /** The review prompt asks for the SDK's own review screen: its texts, and a button of the game's (type, text, address). */
    public synchronized void setCustomReview(String buttonType, String buttonText, String buttonUrl) {
        customReview = obj("title", review[1], "msg", review[2], "custom_button_type", buttonType, "custom_button_msg", buttonText,
                "custom_button_url", buttonUrl, "review_button_msg", review[3], "review_button_url", review[6]);
    }

    /** The invitation of the app: its message and campaigns (each and stage, as the JSON arrays of the campaigns). */
    public synchronized void setInvitation(String message, String eachCampaigns, String stageCampaigns) {
        inviteMessage = message;
        this.eachCampaigns = JsonParser.parseString(eachCampaigns).getAsJsonArray();
        this.stageCampaigns = JsonParser.parseString(stageCampaigns).getAsJsonArray();
    }

    /** The player (vid) came by the invitation of senderVid. */
    public synchronized void addInvited(String vid, String senderVid) {
        senders.put(vid, senderVid);
    }

    /** A coupon that the given number of players can use, each once. */
    public synchronized void addCoupon(String code, int uses) {
        coupons.put(code, uses);
    }

    /** The calls answered so far, each "path field=value ..." with the fields that tell them apart. */
    public synchronized List<String> calls() {
        return new ArrayList<>(calls);
    }

    // ------------------------------------------------------------------ answers

    @Override
    public synchronized byte[] answer(HttpExchange exchange, String path, String body) {
        JsonObject b = body(body);
        JsonObject r = reply(path, b);
        return r == null ? null : r.toString().getBytes(StandardCharsets.UTF_8);
    }

    private JsonObject reply(String path, JsonObject b) {
        String did = s(b, "did"), vid = s(b, "vid");
        switch (path) {
            case "/api/init": {
                String type = s(b, "type_webview"), key = s(b, "content_key");
                log(path, "type_webview", type, "content_key", key, "forced", s(b, "forced"), "vid", vid);
                if (type.equals("companion")) return ok();
                JsonArray list = new JsonArray();
                for (View v : views) {
                    if (!type.equals("all") && !(v.type.equals(type) && (key.isEmpty() || v.contentKey.equals(key)))) continue;
                    JsonObject w = obj("url", server.url() + PAGES.getOrDefault(v.type, "/news") + "?pid=" + v.pid,
                            "type_webview", v.type, "content_key", v.contentKey, "pid", v.pid, "state", v.state);
                    if (v.appearance != null) w.add("appearance", obj("type", v.appearance));
                    else w.addProperty("style", v.style);
                    if (v.badge != null) w.add("badge", v.badge);
                    list.add(w);
                }
                if (list.isEmpty()) return fail(404, "no campaign for " + type + (key.isEmpty() ? "" : " " + key));
                return ok("webview", list, "count", list.size(), "use_cutout", true);
            }
            case "/api/banner": {
                String campaign = s(b, "type_campaign"), type = s(b, "type_banner");
                log(path, "type_campaign", campaign, "type_banner", type);
                JsonArray list = new JsonArray();
                for (Banner x : current()) {
                    if (!(campaign.equals("all") || x.campaign().equals(campaign)) || !x.bannerType().equals(type)) continue;
                    list.add(obj("pid", x.pid(), "image", x.image(), "link", x.link(), "type_link", "url", "type_banner", x.bannerType(),
                            "start_date", date(x.start()), "end_date", date(x.end()),
                            "start_unixtimstamp", x.start(), "end_unixtimstamp", x.end(), "interwork_data", ""));
                }
                return ok("banner", list);
            }
            case "/api/dashboard/nav": {
                log(path, "vid", vid);
                JsonArray list = new JsonArray();
                menus.forEach(list::add);
                return ok("result", obj("menu_list", list, "gift_box_icon_url", "", "badge_expire_second", 86400));
            }
            case "/api/banner/list": {
                String type = s(b, "promotion_type"), bannerType = s(b, "banner_type");
                log(path, "promotion_type", type, "banner_type", bannerType);
                JsonArray list = new JsonArray();
                // The board opens the banners' pages over itself, full screen.
                for (Banner x : current()) {
                    if (!x.campaign().equals(type) || !x.bannerType().equals(bannerType)) continue;
                    list.add(obj("pid", x.pid(), "image", x.image(), "link", x.link(), "start_unixtimstamp", x.start(),
                            "end_unixtimstamp", x.end(), "type_camp", x.campaign(), "view_type", "fullscreen"));
                }
                return ok("banner", list);
            }
            case "/api/moregames":
                log(path);
                if (exit == null) return fail(404, "no exit popup");
                return ok("url", exit[4], "label_msg", exit[0], "label_more", exit[1], "label_cancel", exit[2], "label_close", exit[3],
                        "key_more", "more", "key_cancel", "cancel", "key_close", "close");
            case "/api/review": {
                log(path, "did", did);
                if (review == null) return fail(404, "no review prompt");
                return ok("market", review[0], "state", reviewed.contains(did) ? 0 : 1, "use_custom_review", customReview == null ? 0 : 1,
                        "custom_review", customReview, "url", review[6], "label_title", review[1], "label_msg", review[2],
                        "label_ok", review[3], "label_no", review[4], "label_next", review[5], "key_ok", "ok", "key_no", "no", "key_next", "next");
            }
            case "/api/review/click": {
                String selected = s(b, "user_selected");
                log(path, "user_selected", selected);
                if (selected.equals("ok") || selected.equals("no")) reviewed.add(did);
                return ok();
            }
            case "/api/moregames/click":
                log(path, "user_selected", s(b, "user_selected"));
                return ok();
            case "/api/cpi":
                log(path, "auth_type", s(b, "auth_type"), "deferred_deeplink", s(b, "deferred_deeplink"));
                return ok();
            case "/video/close":
                log(path, "pid", s(b, "pid"), "type", s(b, "type"));
                return ok();
            case "/video/end":
                log(path, "pid", s(b, "pid"));
                return ok();
            case "/news/log_open/banner_image":
                log(path, "pid", s(b, "pid"));
                return ok();
            case "/news/log_click/banner_image":
                log(path, "pid", s(b, "pid"));
                clicks++;
                // An accepted click is answered with 200 and the ids the banner link carries on.
                return obj("result_code", 200, "result_message", "success", "id", String.valueOf(clicks), "tail", s(b, "pid"));
            case "/ua/user": {
                log(path, "vid", vid);
                if (inviteMessage == null || vid.isEmpty()) return fail(404, "no invitation");
                String link = server.url() + "/ua/invite/" + vid;
                StringBuilder qr = new StringBuilder();
                for (byte x : link.getBytes(StandardCharsets.UTF_8)) qr.append(String.format("%02x", x & 0xff));
                return ok("invite_message", inviteMessage,
                        "invite_link", obj("qrcode", qr.toString(), "common", link, "hivemsg", link + "?via=hivemsg", "facebook", link + "?via=facebook"),
                        "campaigns", obj("each", eachCampaigns, "stage", stageCampaigns));
            }
            case "/ua/getSenderVid": {
                log(path, "vid", vid);
                String sender = senders.get(vid);
                return sender == null ? ok() : ok("result", obj("sender_vid", sender));
            }
            case "/ci/coupon/coupon_use/submit":
                return coupon(s(b, "coupon"), s(b, "user"));
            default:
                return null;
        }
    }

    private JsonObject coupon(String code, String user) {
        log("/ci/coupon/coupon_use/submit", "coupon", code, "user", user);
        Integer left = coupons.get(code);
        if (code.isEmpty() || user.isEmpty() || user.equals("0")) return obj("code", 200, "msg", "coupon or user is empty");
        if (left == null) return obj("code", 301, "msg", "no matching coupon");
        Set<String> users = couponUsers.computeIfAbsent(code, k -> new HashSet<>());
        if (users.contains(user)) return obj("code", 304, "msg", "already used");
        if (left <= 0) return obj("code", 305, "msg", "no coupons left");
        users.add(user);
        coupons.put(code, left - 1);
        return obj("code", 100, "msg", "success");
    }

    /** The banners whose period holds now. */
    private List<Banner> current() {
        long now = System.currentTimeMillis() / 1000;
        List<Banner> list = new ArrayList<>();
        for (Banner x : banners) if (x.start() <= now && now < x.end()) list.add(x);
        return list;
    }

    private void log(String path, String... pairs) {
        StringBuilder sb = new StringBuilder(path);
        for (int i = 0; i < pairs.length; i += 2) sb.append(' ').append(pairs[i]).append('=').append(pairs[i + 1]);
        calls.add(sb.toString());
    }

    private static String date(long seconds) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date(seconds * 1000));
    }

    private static JsonObject ok(Object... pairs) {
        JsonObject o = obj("result_code", 0, "result_message", "success");
        return put(o, pairs);
    }

    private static JsonObject fail(int code, String message) {
        return obj("result_code", code, "result_message", message);
    }
}
