/*
 * Stand-in for the app's backend, which cannot be had here (not the real service): a small HTTP
 * server on the JDK's com.sun.net.httpserver, bound to the loopback address only. It serves the URL
 * table (API-01), every API the app calls, and (through Pages) plain web pages, placeholder images
 * and the event-theme zip. State is kept in memory per X-Pridatia-DeviceId and starts from
 * stubs/server/data.json; every reply is computed from that state and the request.
 * Run: javac -d target/server stubs/server/standin/*.java && java -cp target/server standin.StandInServer
 *      [--port 18080] [--data stubs/server/data.json] [--min-version 1.2]
 * Tests: StandInServer.start() / stop(), setMinimumVersion, failNext, setEventTheme, pushAcks,
 *        publishNotice.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

public class StandInServer {
    public static final int PORT = 18080;
    public static final String DATA = "stubs/server/data.json";
    static final String API_IDS = " 03 04 05 06 09 11 12 13 14 15 16 18 19 21 22 23 27 28 29 30 31 32 34 35 36 37 38 39 ";
    /** APIs called as url + id: GET with a trailing slash. */
    static final String PATH_IDS = " 11 12 14 15 21 22 29 35 ";
    static final String WEB_IDS = " 01 02 03 05 06 07 08 09 10 11 13 14 16 17 19 ";
    static final String WEB_PATH_IDS = " 03 06 07 08 09 ";
    /** Pages a deep link opens (pridatia-app://?action=I-nn&token=...): the app asks for url + "/" + token. */
    static final String LINK_IDS = " I-01 ";
    static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

    private static StandInServer current;

    private final HttpServer http;
    final String base;
    final Map<String, Object> data;
    final Map<String, User> users = new HashMap<>();
    final byte[] eventZip;
    private final Map<String, Object[]> failures = new HashMap<>();
    private String minimumVersion = "";
    boolean eventOffered = true;
    private int registered;

    /** One device's state. */
    static final class User {
        String appUserId = "", push = "";
        final Map<String, Object> profile = new LinkedHashMap<>();
        final Set<Integer> stores = new LinkedHashSet<>(), topicLikes = new HashSet<>(), couponLikes = new HashSet<>();
        final Map<Integer, String> used = new HashMap<>();
        final Set<String> read = new HashSet<>(), seen = new HashSet<>(), awarded = new HashSet<>(), pushAcks = new HashSet<>();
        final List<Map<String, Object>> cards = new ArrayList<>(), history = new ArrayList<>();
        int points, lotteryPoints, draws, passcodeResets, cardSerial;
    }

    /** An app error: HTTP 200 with error 1 and this code. */
    static final class AppError extends RuntimeException {
        final int code;

        AppError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    public static void main(String[] args) throws IOException {
        int port = PORT;
        String dataFile = DATA, min = "";
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port": port = Integer.parseInt(args[i + 1]); break;
                case "--data": dataFile = args[i + 1]; break;
                case "--min-version": min = args[i + 1]; break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        start(port, dataFile);
        setMinimumVersion(min);
        System.out.println("Stand-in server: URL table at " + current.base + "/api/01 (Ctrl-C stops it)");
    }

    /** Starts (or restarts) on port 18080 with fresh state from stubs/server/data.json. */
    public static void start() throws IOException {
        start(PORT, DATA);
    }

    public static void start(int port, String dataFile) throws IOException {
        stop();
        StandInServer s = new StandInServer(port, dataFile);
        synchronized (StandInServer.class) {
            current = s;
        }
    }

    /** HttpServer.stop waits for the handler thread, which may be waiting for this class's lock. */
    public static void stop() {
        StandInServer s;
        synchronized (StandInServer.class) {
            s = current;
            current = null;
        }
        if (s != null) s.http.stop(0);
    }

    /** Requests whose X-Pridatia-Version is below this get the update-required reply; "" turns it off. */
    public static synchronized void setMinimumVersion(String version) {
        current.minimumVersion = version == null ? "" : version;
    }

    /** The next request to apiId (e.g. "API-13") gets an app error with this code and message. */
    public static synchronized void failNext(String apiId, int code, String message) {
        failNext(apiId, code, message, "");
    }

    public static synchronized void failNext(String apiId, int code, String message, String migratedAppUserId) {
        current.failures.put(apiId, new Object[] {code, message, migratedAppUserId});
    }

    /** Whether API-39 offers the event theme of the data file (it does after each start). */
    public static synchronized void setEventTheme(boolean offered) {
        current.eventOffered = offered;
    }

    /** The push ids (push_page_id) that the device acknowledged through API-35. */
    public static synchronized Set<String> pushAcks(String device) {
        User u = current.users.get(device);
        return u == null ? Collections.emptySet() : new HashSet<>(u.pushAcks);
    }

    /** A notice published now, first in the lists (a notice that arrives while the user reads). */
    public static synchronized void publishNotice(int id, String category, String type, String title) {
        current.list("notices").add(0, obj("id", id, "category", category, "type", type, "title", title,
                "description", title, "published_at", LocalDateTime.now().format(STAMP)));
    }

    private StandInServer(int port, String dataFile) throws IOException {
        data = map(Json.parse(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8)));
        // Registered members the data file gives (device id, user id, favourite stores, liked topics
        // and coupons, used coupons with the time they were used).
        for (Map<String, Object> m : data.containsKey("members") ? list("members") : new ArrayList<Map<String, Object>>()) {
            User u = users.computeIfAbsent(str(m.get("device_id")), d -> new User());
            u.appUserId = str(m.get("app_user_id"));
            for (Object s : (List<?>) m.getOrDefault("favorite_store_ids", new ArrayList<>())) u.stores.add(num(s, 0));
            for (Object t : (List<?>) m.getOrDefault("liked_topic_ids", new ArrayList<>())) u.topicLikes.add(num(t, 0));
            for (Object c : (List<?>) m.getOrDefault("liked_coupon_ids", new ArrayList<>())) u.couponLikes.add(num(c, 0));
            if (m.containsKey("used_coupons")) {
                for (Map.Entry<String, Object> c : map(m.get("used_coupons")).entrySet()) u.used.put(num(c.getKey(), 0), str(c.getValue()));
            }
        }
        // A topic given "days_old" is published that many days before the server starts.
        for (Map<String, Object> t : list("topics")) if (t.containsKey("days_old")) t.put("published_at", LocalDateTime.now().minusDays(num(t.get("days_old"), 0)).format(STAMP));
        eventZip = Pages.zip();
        InetAddress loopback = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(loopback, port), 0);
        base = "http://" + loopback.getHostAddress() + ":" + http.getAddress().getPort();
        http.createContext("/", this::handle);
        http.start();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            synchronized (StandInServer.class) {
                route(ex);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex) throws IOException {
        String[] path = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/+");
        Map<String, Object> p = params(ex);
        String device = ex.getRequestHeaders().getFirst("X-Pridatia-DeviceId");
        if (device == null) device = str(p.get("device_id"));
        User u = users.computeIfAbsent(device, d -> new User());
        if (path[0].equals("api") && path.length >= 2) {
            Map<String, Object> r = api(path[1], path.length > 2 ? path[2] : "", p,
                    ex.getRequestHeaders().getFirst("X-Pridatia-Version"), u);
            if (r == null) {
                send(ex, 404, "text/plain", new byte[0]);
                return;
            }
            LocalDateTime now = LocalDateTime.now();
            r.put("time", (int) now.atZone(ZoneId.systemDefault()).toEpochSecond());
            r.put("time_string", now.format(STAMP));
            send(ex, 200, "application/json; charset=utf-8", Json.write(r).getBytes(StandardCharsets.UTF_8));
        } else if (path[0].equals("img") && path.length == 3 && path[1].matches("\\d{1,3}x\\d{1,3}")) {
            String[] size = path[1].split("x");
            send(ex, 200, "image/png", Pages.png(Integer.parseInt(size[0]), Integer.parseInt(size[1]), path[2]));
        } else if (path[0].equals("event") && eventOffered) {
            send(ex, 200, "application/zip", eventZip);
        } else {
            String html = Pages.page(this, path, u, device);
            send(ex, html == null ? 404 : 200, "text/html; charset=utf-8",
                    (html == null ? Pages.notFound() : html).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static Map<String, Object> params(HttpExchange ex) throws IOException {
        Map<String, Object> p = new LinkedHashMap<>();
        String q = ex.getRequestURI().getRawQuery();
        if (q != null) {
            for (String kv : q.split("&")) {
                int e = kv.indexOf('=');
                String v = e < 0 ? "" : decode(kv.substring(e + 1));
                p.put(decode(e < 0 ? kv : kv.substring(0, e)), v.startsWith("[") ? Json.parse(v) : v);
            }
        }
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        if (body.startsWith("{")) p.putAll(map(Json.parse(body)));
        return p;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) {
            return s;
        }
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }

    // ---------------------------------------------------------------- APIs

    private Map<String, Object> api(String id, String arg, Map<String, Object> p, String version, User u) {
        if (!id.equals("01") && !API_IDS.contains(" " + id + " ")) return null;
        if (!minimumVersion.isEmpty() && compareVersions(version, minimumVersion) < 0) {
            Map<String, Object> r = obj("error", 0, "code", -1, "message", "新しいバージョンのアプリをご利用ください。");
            if (id.equals("01")) r.put("url_list", urlList());
            return r;
        }
        Object[] f = failures.remove("API-" + id);
        if (f != null) return error((Integer) f[0], (String) f[1], (String) f[2]);
        try {
            Map<String, Object> r = obj("error", 0);
            reply(id, arg, p, u, r);
            return r;
        } catch (AppError e) {
            return error(e.code, e.getMessage(), "");
        }
    }

    private void reply(String id, String arg, Map<String, Object> p, User u, Map<String, Object> r) {
        int offset = Math.max(0, num(p.get("offset"), 0)), limit = num(p.get("limit"), 0) > 0 ? num(p.get("limit"), 0) : 20;
        switch (id) {
            case "01": r.put("url_list", urlList()); break;
            case "03":
                profile(u, p);
                if (u.appUserId.isEmpty()) u.appUserId = String.valueOf(10000001 + registered++);
                r.put("app_user_id", u.appUserId);
                break;
            case "06": profile(u, p); r.put("result", 1); break;
            case "05":
                r.put("favorite_store_ids", new ArrayList<>(u.stores));
                r.put("card_count", u.cards.size());
                break;
            case "09": r.put("cards", u.cards); break;
            case "11": case "12": {
                int store = num(find("stores", num(arg, -1)).get("id"), 0);
                if (id.equals("11")) u.stores.add(store); else u.stores.remove(store);
                r.put("result", 1);
                break;
            }
            case "13": {
                List<Object> stores = new ArrayList<>();
                for (Map<String, Object> s : list("stores")) {
                    Map<String, Object> m = obj("id", s.get("id"), "name", s.get("name"));
                    image(m, "store" + s.get("id"), 200, 200);
                    for (String k : new String[] {"open", "url", "event_schedule_url"}) if (s.containsKey(k)) m.put(k, s.get(k));
                    m.put("is_favorite", u.stores.contains(num(s.get("id"), 0)) ? 1 : 0);
                    stores.add(m);
                }
                r.put("total_count", stores.size());
                r.put("stores", stores);
                break;
            }
            case "14": case "15": {
                int topic = num(find("topics", num(arg.isEmpty() ? p.get("topic_id") : arg, -1)).get("id"), 0);
                if (id.equals("14")) u.topicLikes.add(topic); else u.topicLikes.remove(topic);
                r.put("result", 1);
                r.put("count", likes(find("topics", topic), "topic"));
                break;
            }
            case "21": case "22": {
                int coupon = num(find("coupons", num(arg, -1)).get("id"), 0);
                if (id.equals("21")) u.couponLikes.add(coupon); else u.couponLikes.remove(coupon);
                r.put("result", 1);
                r.put("count", likes(find("coupons", coupon), "coupon"));
                break;
            }
            case "04": {
                r.put("new_count", unread(u));
                List<Object> infos = new ArrayList<>();
                for (Map<String, Object> n : list("notices")) {
                    if (!"information".equals(n.get("type")) || infos.size() >= 5) continue;
                    infos.add(obj("id", n.get("id"), "title", n.get("title"), "published_at", n.get("published_at"),
                            "description", n.get("description"), "is_read", u.read.contains(readKey(n)) ? 1 : 0, "tags", new ArrayList<>()));
                }
                r.put("informations", infos);
                List<Object> stores = new ArrayList<>(), categories = new ArrayList<>();
                for (int s : u.stores) {
                    stores.add(obj("id", s, "title", find("stores", s).get("name")));
                    r.put(String.valueOf(s), section(null, topics(String.valueOf(s), u), 0, 20, u));
                }
                r.put("stores", stores);
                r.put("overall", section("すべて", topics("overall", u), 0, 20, u));
                r.put("favorites", section("いいね", topics("favorites", u), 0, 20, u));
                for (Map<String, Object> c : list("topic_categories")) {
                    categories.add(obj("id", c.get("id"), "title", c.get("title")));
                    r.put(str(c.get("id")), section(null, topics(str(c.get("id")), u), 0, 20, u));
                }
                r.put("categories", categories);
                break;
            }
            case "16": {
                String category = num(p.get("is_favorite"), 0) == 1 ? "favorites" : str(p.get("category_id"));
                r.put("limit", limit);
                r.put("topics", page(topics(category.isEmpty() ? "overall" : category, u), offset, limit, t -> topic(t, u)));
                break;
            }
            case "18": points(p, u, r); break;
            case "19": {
                List<Object> links = new ArrayList<>();
                for (Map<String, Object> l : list("links")) {
                    Map<String, Object> m = obj("page_id", l.get("page_id"), "title", l.get("title"));
                    image(m, "link" + l.get("page_id"), 320, 100);
                    m.put("url", l.get("url"));
                    m.put("published_at", l.get("published_at"));
                    links.add(m);
                }
                r.put("links", links);
                break;
            }
            case "23": {
                String group = str(p.get("group")), filter = str(p.get("store"));
                Map<String, Object> sections = new LinkedHashMap<>();
                for (String g : group.isEmpty() ? new String[] {"store", "favorite", "all"} : new String[] {group}) {
                    if (!" store favorite all ".contains(" " + g + " ")) throw new AppError(400, "不明な一覧です。");
                    List<Map<String, Object>> items = new ArrayList<>();
                    for (Map<String, Object> c : list("coupons")) {
                        int cid = num(c.get("id"), 0);
                        boolean in = g.equals("all") || g.equals("store") && u.stores.contains(num(c.get("store_id"), 0))
                                || g.equals("favorite") && u.couponLikes.contains(cid);
                        if (in && (filter.isEmpty() || filter.equals("all") || filter.equals(str(c.get("store_id")))
                                || filter.equals(str(c.get("category_id"))))) items.add(c);
                    }
                    sections.put(g, obj("total_count", items.size(), "coupons", page(items, offset, limit, c -> coupon(c, u))));
                }
                r.put("coupons", sections);
                break;
            }
            case "27": {
                String category = str(p.get("category_id"));
                if (category.isEmpty()) {
                    List<Object> categories = new ArrayList<>();
                    for (Map<String, Object> c : list("notice_categories")) {
                        categories.add(obj("id", c.get("id"), "title", c.get("title")));
                        List<Object> announces = page(notices(str(c.get("key"))), 0, limit, n -> announce(n, u));
                        // total_count is what was delivered: the app adds each later page's length to it
                        // and sends it back as the next offset.
                        r.put(str(c.get("id")), obj("total_count", announces.size(), "announces", announces));
                    }
                    r.put("categories", categories);
                } else {
                    r.put("announces", page(notices(str(find("notice_categories", num(category, -1)).get("key"))), offset, limit, n -> announce(n, u)));
                }
                break;
            }
            case "28":
                for (Map<String, Object> n : list("notices")) u.read.add(readKey(n));
                r.put("result", 1);
                break;
            case "29": u.read.add(readKey(find("notices", num(arg, -1)))); r.put("result", 1); break;
            case "30": draw(u, r); break;
            case "31": break; // time and time_string are added to every reply
            case "32": u.passcodeResets++; r.put("result", 1); break;
            case "34": newFlags(p, u, r); break;
            case "35": u.pushAcks.add(arg); r.put("result", 1); break;
            case "36": {
                List<Object> images = new ArrayList<>();
                for (int n = 1; n <= 6; n++) images.add(obj("image_movie_type", "image", "image_movie_category_id", String.valueOf(n), "image_movie_url", img("station" + n, 300, 300)));
                r.put("lottery_images", images);
                break;
            }
            case "37": {
                List<Object> histories = new ArrayList<>(u.history);
                Collections.reverse(histories);
                r.put("lotteryHistories", histories);
                break;
            }
            case "38": {
                List<Object> filters = new ArrayList<>();
                for (Map<String, Object> s : list("stores")) filters.add(obj("id", s.get("id"), "type", "store", "title", s.get("name")));
                for (Map<String, Object> c : list("topic_categories")) filters.add(obj("id", c.get("id"), "type", "category", "title", c.get("title")));
                r.put("stores", filters);
                break;
            }
            case "39": r.put("event_theme", eventTheme()); break;
            default: throw new AppError(404, "API-" + id);
        }
    }

    private void profile(User u, Map<String, Object> p) {
        for (String k : new String[] {"birth_year", "birth_month", "gender"}) if (p.containsKey(k)) u.profile.put(k, p.get(k));
        if (p.get("favorite_store_ids") instanceof List) {
            Set<Integer> stores = new LinkedHashSet<>();
            for (Object s : (List<?>) p.get("favorite_store_ids")) stores.add(num(find("stores", num(s, -1)).get("id"), 0));
            u.stores.clear();
            u.stores.addAll(stores);
        }
        if (p.containsKey("push_notification_endpoint")) u.push = str(p.get("push_notification_endpoint"));
    }

    /** API-18: points for an action (type), once per user, type, page and coupon; the page's like state. */
    private void points(Map<String, Object> p, User u, Map<String, Object> r) {
        int type = num(p.get("type"), 0), pageId = num(p.get("page_id"), -1), couponId = num(p.get("coupon_id"), 0);
        Map<String, Object> item = null;
        String kind = "";
        for (String k : new String[] {"topics", "coupons"}) {
            for (Map<String, Object> m : list(k)) if (num(m.get("id"), -2) == pageId) { item = m; kind = k.substring(0, k.length() - 1); }
        }
        boolean earned = type == 1 ? !u.appUserId.isEmpty() : type == 7 ? !u.stores.isEmpty()
                : type == 4 ? kind.equals("topic") : type != 6 || u.couponLikes.contains(pageId);
        int award = num(map(data.get("points")).get(String.valueOf(type)), 0);
        earned = earned && award > 0 && u.awarded.add(type + ":" + pageId + ":" + couponId);
        if (earned) u.points += award;
        r.put("result", earned ? 1 : 2);
        r.put("get_point", earned ? award : 0);
        r.put("points", u.points);
        r.put("lottery_points", u.lotteryPoints);
        if (item != null) {
            if (type == 3) u.read.add(kind + ":" + pageId);
            r.put("favorite_count", likes(item, kind));
            r.put("is_favorite", (kind.equals("topic") ? u.topicLikes : u.couponLikes).contains(pageId) ? 1 : 0);
        }
    }

    /** API-30: one draw costs lottery_cost miles; the outcome follows the data file's lottery list in turn. */
    private void draw(User u, Map<String, Object> r) {
        int cost = num(data.get("lottery_cost"), 30);
        if (u.points - u.lotteryPoints < cost) throw new AppError(400, "マイルが足りません。");
        List<Map<String, Object>> lottery = list("lottery");
        Map<String, Object> entry = lottery.get(u.draws++ % lottery.size());
        int station = u.lotteryPoints / cost % 6 + 1;
        u.lotteryPoints += cost;
        boolean hit = "hit".equals(entry.get("result"));
        LocalDateTime now = LocalDateTime.now();
        Map<String, Object> history = obj("kmile", cost, "created_on", now.format(DateTimeFormatter.ofPattern("yyyy/MM/dd")), "used", 0);
        Map<String, Object> coupon = null;
        if (hit) {
            String expire = now.plusDays(num(entry.get("expire_days"), 30)).format(DateTimeFormatter.ofPattern("yyyy/MM/dd"));
            history.put("coupon_title", entry.get("coupon_title"));
            history.put("expire_on", expire);
            coupon = obj("title", entry.get("coupon_title"), "expire_on", expire);
        }
        u.history.add(history);
        r.put("points", u.points);
        r.put("lottery_points", u.lotteryPoints);
        r.put("kmile_coupon", coupon);
        r.put("lottery_result", hit ? "hit" : "miss");
        r.put("result_image", obj("image_movie_type", "image", "image_movie_category_id", String.valueOf(station),
                "image_movie_url", img(hit ? "lottery_hit" : "lottery_miss", 300, 300)));
    }

    /** API-34: 1 where a list holds an item this user has not been sent, published after timestamp (if given). */
    private void newFlags(Map<String, Object> p, User u, Map<String, Object> r) {
        long since = num(p.get("timestamp"), 0);
        int unread = unread(u);
        r.put("top", obj("new_count", unread, "informations", unread > 0 ? 1 : 0));
        Map<String, Object> topics = obj("overall", fresh(topics("overall", u), "topic:", u, since),
                "favorites", fresh(topics("favorites", u), "topic:", u, since));
        for (int s : u.stores) topics.put(String.valueOf(s), fresh(topics(String.valueOf(s), u), "topic:", u, since));
        for (Map<String, Object> c : list("topic_categories")) topics.put(str(c.get("id")), fresh(topics(str(c.get("id")), u), "topic:", u, since));
        r.put("topics", topics);
        List<Map<String, Object>> storeCoupons = new ArrayList<>();
        for (Map<String, Object> c : list("coupons")) if (u.stores.contains(num(c.get("store_id"), 0))) storeCoupons.add(c);
        r.put("coupon", obj("all", fresh(list("coupons"), "coupon:", u, since), "store", fresh(storeCoupons, "coupon:", u, since)));
        Map<String, Object> information = new LinkedHashMap<>();
        for (Map<String, Object> c : list("notice_categories")) information.put(str(c.get("key")), fresh(notices(str(c.get("key"))), null, u, since));
        r.put("information", information);
    }

    private int fresh(List<Map<String, Object>> items, String prefix, User u, long since) {
        for (Map<String, Object> m : items) {
            String key = prefix == null ? readKey(m) : prefix + m.get("id");
            if (!u.seen.contains(key) && (since <= 0 || epoch(str(m.get("published_at"))) > since)) return 1;
        }
        return 0;
    }

    private List<Object> eventTheme() {
        Map<String, Object> e = map(data.get("event"));
        if (!eventOffered || e == null) return new ArrayList<>();
        LocalDateTime now = LocalDateTime.now();
        Map<String, Object> m = obj("id", str(e.get("id")), "version", str(e.get("version")),
                "published_at", now.minusDays(1).format(STAMP), "expired_at", now.plusDays(num(e.get("days"), 30)).format(STAMP),
                "zip_url", base + "/event/theme.zip", "zip_size", String.valueOf(eventZip.length), "message", str(e.get("message")));
        m.put("splash_file", Pages.EVENT_FILES[0]);
        for (int n = 1; n <= 6; n++) {
            m.put("lottery_0" + n + "_1_file", Pages.EVENT_FILES[2 * n - 1]);
            m.put("lottery_0" + n + "_2_file", Pages.EVENT_FILES[2 * n]);
        }
        List<Object> l = new ArrayList<>();
        l.add(m);
        return l;
    }

    private List<Object> urlList() {
        List<Object> l = new ArrayList<>();
        for (String id : API_IDS.trim().split(" ")) {
            boolean path = PATH_IDS.contains(" " + id + " ");
            l.add(obj("id", "API-" + id, "url", base + "/api/" + id + (path ? "/" : ""), "method", path ? "GET" : "POST"));
        }
        for (String id : WEB_IDS.trim().split(" ")) {
            l.add(obj("id", "WEB-" + id, "url", base + "/web/" + id + (WEB_PATH_IDS.contains(" " + id + " ") ? "/" : ""), "method", "GET"));
        }
        for (String id : LINK_IDS.trim().split(" ")) l.add(obj("id", id, "url", base + "/web/" + id, "method", "GET"));
        return l;
    }

    // ---------------------------------------------------------------- items

    /** Topics of a tab: "overall", "favorites" (liked), or a store or topic-category id. */
    List<Map<String, Object>> topics(String tab, User u) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> t : list("topics")) {
            if (tab.equals("overall") || tab.equals("favorites") && u.topicLikes.contains(num(t.get("id"), 0))
                    || tab.equals(str(t.get("store_id"))) || tab.equals(str(t.get("category_id")))) l.add(t);
        }
        return l;
    }

    private Map<String, Object> section(String name, List<Map<String, Object>> items, int offset, int limit, User u) {
        Map<String, Object> m = obj("total_count", items.size(), "limit", limit, "unload", items.size() > offset + limit,
                "topics", page(items, offset, limit, t -> topic(t, u)));
        if (name != null) m.put("category_name", name);
        return m;
    }

    Map<String, Object> topic(Map<String, Object> t, User u) {
        int id = num(t.get("id"), 0);
        u.seen.add("topic:" + id);
        Map<String, Object> m = obj("id", id, "title", t.get("title"));
        image(m, "topic" + id, 320, 240);
        m.put("published_at", t.get("published_at"));
        m.put("favorite_count", likes(t, "topic"));
        m.put("is_favorite", u.topicLikes.contains(id) ? 1 : 0);
        m.put("top_position", num(t.get("top_position"), 0));
        m.put("mile", num(t.get("mile"), 0));
        m.put("is_read", u.read.contains("topic:" + id) ? 1 : 0);
        m.put("coupon_mark", num(t.get("coupon_mark"), 0));
        m.put("tags", storeTag(t));
        return m;
    }

    Map<String, Object> coupon(Map<String, Object> c, User u) {
        int id = num(c.get("id"), 0);
        u.seen.add("coupon:" + id);
        Map<String, Object> m = obj("id", id, "coupon_id", c.get("coupon_id"), "category_id", c.get("category_id"), "title", c.get("title"));
        image(m, "coupon" + id, 300, 200);
        for (String k : new String[] {"design_style", "published_at"}) m.put(k, c.get(k));
        m.put("expired_at", expiry(c));
        m.put("favorite_count", likes(c, "coupon"));
        m.put("is_favorite", u.couponLikes.contains(id) ? 1 : 0);
        m.put("is_used", u.used.containsKey(id) ? 1 : 0);
        if (u.used.containsKey(id)) m.put("used_at", u.used.get(id));
        m.put("mile", u.read.contains("coupon:" + id) ? 0 : num(c.get("mile"), 0)); // miles for opening it, until opened
        m.put("period", num(c.get("period"), 0));
        m.put("tags", storeTag(c));
        return m;
    }

    /** A coupon's expired_at, or the end of the day expires_in_days after today when the data file gives that. */
    static String expiry(Map<String, Object> c) {
        if (!c.containsKey("expires_in_days")) return str(c.get("expired_at"));
        return LocalDate.now().plusDays(num(c.get("expires_in_days"), 0)).atTime(23, 59, 59).format(STAMP);
    }

    private List<Object> storeTag(Map<String, Object> item) {
        Map<String, Object> s = find("stores", num(item.get("store_id"), -1));
        List<Object> l = new ArrayList<>();
        l.add(obj("id", s.get("id"), "type", "store", "title", s.get("name"), "name", s.get("name"),
                "store_icon_image_path", img("store" + s.get("id"), 48, 48)));
        return l;
    }

    /** Notices of a notice-category key; "all" holds every one. */
    List<Map<String, Object>> notices(String key) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> n : list("notices")) if (key.equals("all") || key.equals(n.get("category"))) l.add(n);
        return l;
    }

    private Map<String, Object> announce(Map<String, Object> n, User u) {
        u.seen.add(readKey(n));
        return obj("id", n.get("id"), "title", n.get("title"), "type", n.get("type"), "description", n.get("description"),
                "published_at", n.get("published_at"), "is_read", u.read.contains(readKey(n)) ? 1 : 0);
    }

    /** A notice points at an information page, a coupon or a topic by its id; read state is kept per target. */
    static String readKey(Map<String, Object> n) {
        return n.get("type") + ":" + n.get("id");
    }

    private int unread(User u) {
        int n = 0;
        for (Map<String, Object> m : list("notices")) if (!u.read.contains(readKey(m))) n++;
        return n;
    }

    /** Base like count from the data file plus this server's users who like the item. */
    int likes(Map<String, Object> item, String kind) {
        int id = num(item.get("id"), 0), n = num(item.get("favorite_count"), 0);
        for (User x : users.values()) if ((kind.equals("topic") ? x.topicLikes : x.couponLikes).contains(id)) n++;
        return n;
    }

    private static List<Object> page(List<Map<String, Object>> items, int offset, int limit, Function<Map<String, Object>, Object> f) {
        List<Object> l = new ArrayList<>();
        for (int i = offset; i < items.size() && i < offset + limit; i++) l.add(f.apply(items.get(i)));
        return l;
    }

    String img(String name, int w, int h) {
        return base + "/img/" + w + "x" + h + "/" + name + ".png";
    }

    private void image(Map<String, Object> m, String name, int w, int h) {
        m.put("image_url", img(name, w, h));
        m.put("image_height_px", h);
        m.put("image_width_px", w);
    }

    @SuppressWarnings("unchecked")
    List<Map<String, Object>> list(String key) {
        return (List<Map<String, Object>>) data.get(key);
    }

    /** The item of a data list with this id, or an app error 404. */
    Map<String, Object> find(String key, int id) {
        for (Map<String, Object> m : list(key)) if (num(m.get("id"), -2) == id) return m;
        throw new AppError(404, "対象が見つかりません。");
    }

    private static Map<String, Object> error(int code, String message, String migrated) {
        return obj("error", 1, "code", code, "message", message, "migrated_app_user_id", migrated);
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object o) {
        return (Map<String, Object>) o;
    }

    static int num(Object o, int def) {
        if (o instanceof Number) return ((Number) o).intValue();
        try {
            return Integer.parseInt(str(o).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    static String str(Object o) {
        return o == null ? "" : String.valueOf(o);
    }

    static long epoch(String stamp) {
        return LocalDateTime.parse(stamp, STAMP).atZone(ZoneId.systemDefault()).toEpochSecond();
    }

    static int compareVersions(String a, String b) {
        String[] x = str(a).split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? num(x[i], 0) : 0, i < y.length ? num(y[i], 0) : 0);
            if (d != 0) return d;
        }
        return 0;
    }
}
