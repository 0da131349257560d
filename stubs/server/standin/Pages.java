/*
 * Part of the stand-in server (not the app's real backend): plain web pages for the WEB ids, whose
 * links use the app's URL scheme (pridatia-app://?action=N&...) for the actions the web fragments
 * handle; placeholder PNGs (one solid colour each) and the event-theme zip built from them.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.StandInServer.AppError;
import standin.StandInServer.User;

import static standin.StandInServer.num;
import static standin.StandInServer.str;

final class Pages {
    /** File names in the event zip: the splash, then lottery_0N_1 and lottery_0N_2 for N = 1..6. */
    static final String[] EVENT_FILES = new String[13];
    private static final int[] COLORS = {0xD32F2F, 0x1976D2, 0x388E3C, 0xF57C00, 0x7B1FA2, 0x0097A7, 0xC2185B, 0x5D4037};

    static {
        EVENT_FILES[0] = "splash.png";
        for (int n = 1; n <= 6; n++) {
            EVENT_FILES[2 * n - 1] = "lottery_0" + n + "_1.png";
            EVENT_FILES[2 * n] = "lottery_0" + n + "_2.png";
        }
    }

    /** The page at path (web/NN/...), or null when there is none. */
    static String page(StandInServer s, String[] path, User u, String device) {
        // App QR codes name the topic and coupon pages /topics/ID and /coupons/ID/N.
        if (path.length > 1 && path[0].matches("topics|coupons")) path = ("web/" + (path[0].equals("topics") ? "03/" : "08/")
                + String.join("/", java.util.Arrays.copyOfRange(path, 1, path.length))).split("/");
        if (path.length == 3 && path[0].equals("documents") && path[1].equals("banner")) return banner(s);
        if (path.length < 2 || !path[0].equals("web") || !(StandInServer.WEB_IDS + StandInServer.LINK_IDS).contains(" " + path[1] + " ")) return null;
        String id = path[1], arg = path.length > 2 ? path[2] : "", step = path.length > 3 ? path[3] : "";
        String title = str(StandInServer.map(s.data.get("pages")).get(id)), me = "?device_id=" + enc(device);
        StringBuilder b = new StringBuilder();
        switch (id) {
            case "01":
                b.append(p("お気に入りの店舗を登録すると、トピックスやクーポンが届きます。"));
                b.append(a(app(1), "アンケートに答えて始める")).append(a(app(20), "トップへ"));
                break;
            case "02": case "14": profileForm(s, u, b); break;
            case "03": {
                Map<String, Object> t = item(s, "topics", arg);
                if (t == null) return null;
                title = str(t.get("title"));
                b.append(img(s.img("topic" + arg, 320, 240))).append(p(str(t.get("description"))));
                b.append(p("いいね " + s.likes(t, "topic")));
                for (Map<String, Object> c : s.list("coupons")) {
                    if (!c.get("store_id").equals(t.get("store_id"))) continue;
                    int cid = num(c.get("id"), 0);
                    b.append(a(app(5, "url", s.base + "/web/08/" + cid + "/0", "id", cid, "favorite", s.likes(c, "coupon"),
                            "is_favorite", u.couponLikes.contains(cid) ? 1 : 0), "クーポン: " + c.get("title")));
                }
                Map<String, Object> store = s.find("stores", num(t.get("store_id"), -1));
                b.append(a(app(18, "url", store.get("url")), store.get("name") + "のサイト"));
                b.append(a(app(7), "戻る")).append(a(app(20), "トップへ"));
                break;
            }
            case "08": {
                Map<String, Object> c = item(s, "coupons", arg);
                if (c == null) return null;
                int cid = num(arg, 0);
                title = str(c.get("title"));
                if (path.length > 4 && path[4].equals("use")) {
                    if (!u.used.containsKey(cid)) {
                        u.used.put(cid, LocalDateTime.now().format(StandInServer.STAMP));
                        u.points += num(StandInServer.map(s.data.get("points")).get("coupon_use"), 0);
                    }
                    return html(title, p("クーポンを使用しました。") + a(app(17), "OK"), app(17));
                }
                b.append(img(s.img("coupon" + cid, 300, 200))).append(p("有効期限: " + date(StandInServer.expiry(c))));
                if (u.used.containsKey(cid)) b.append(p("使用済み " + date(u.used.get(cid))));
                else b.append(a(s.base + "/web/08/" + cid + "/" + (step.isEmpty() ? "0" : step) + "/use" + me, "このクーポンを使う"));
                for (Map<String, Object> t : s.list("topics")) {
                    if (!t.get("store_id").equals(c.get("store_id"))) continue;
                    int tid = num(t.get("id"), 0);
                    b.append(a(app(3, "url", s.base + "/web/03/" + tid, "id", tid, "favorite", s.likes(t, "topic"),
                            "is_favorite", u.topicLikes.contains(tid) ? 1 : 0), "トピックス: " + t.get("title")));
                }
                b.append(a(app(7), "戻る")).append(a(app(20), "トップへ"));
                break;
            }
            case "09": {
                Map<String, Object> n = item(s, "notices", arg);
                if (n == null) return null;
                u.read.add(StandInServer.readKey(n));
                title = str(n.get("title"));
                b.append(p(date(str(n.get("published_at"))))).append(p(str(n.get("description"))));
                b.append(a(app(7), "戻る")).append(a(app(20), "トップへ"));
                break;
            }
            case "05": {
                if (arg.equals("add")) {
                    Map<String, Object> kind = null;
                    for (Map<String, Object> k : s.list("cards")) if (str(k.get("card_type")).equals(step)) kind = k;
                    if (kind == null) return null;
                    String key = "card" + ++u.cardSerial;
                    u.cards.add(StandInServer.obj("card_access_key", key, "card_type", kind.get("card_type"), "name", kind.get("name"),
                            "image_url", s.img("card" + step, 320, 200)));
                    int award = num(StandInServer.map(s.data.get("points")).get("card"), 0);
                    award = u.awarded.add("card:" + step) ? award : 0;
                    u.points += award;
                    b.append(p(kind.get("name") + "を登録しました。"));
                    b.append(a(app(4, "get_kmile", award, "total_kmile", u.points), "OK"));
                    break;
                }
                for (Map<String, Object> k : s.list("cards")) {
                    b.append(a(s.base + "/web/05/add/" + k.get("card_type") + me, k.get("name") + "を登録する"));
                }
                b.append(a(app(7), "戻る"));
                break;
            }
            case "06": case "07": {
                Map<String, Object> card = null;
                for (Map<String, Object> c : u.cards) if (c.get("card_access_key").equals(arg)) card = c;
                if (card == null) return null;
                title = str(card.get("name"));
                if (id.equals("06")) {
                    b.append(img(str(card.get("image_url")))).append(p("カード番号 " + arg)).append(a(app(7), "戻る"));
                } else if (step.equals("delete")) {
                    u.cards.remove(card);
                    b.append(p("カードを削除しました。")).append(a(app(7), "OK"));
                } else {
                    b.append(p("このカードを削除しますか？"));
                    b.append(a(s.base + "/web/07/" + arg + "/delete" + me, "削除する")).append(a(app(13), "やめる"));
                }
                break;
            }
            case "17":
                b.append(p("引き継ぎ元のユーザーIDを入力してください。現在のID: " + u.appUserId));
                b.append("<form action=\"pridatia-app://\" method=\"get\"><input type=\"hidden\" name=\"action\" value=\"21\">");
                b.append("<input type=\"text\" name=\"app_user_id\"><button type=\"submit\">引き継ぐ</button></form>");
                b.append(a(app(7), "戻る"));
                break;
            case "I-01":
                b.append(p("トークン: " + arg)).append(a(app(20), "トップへ"));
                break;
            case "19":
                b.append(p("新しいバージョンのアプリが公開されています。"));
                b.append(a(app(18, "url", s.data.get("update_url")), "ストアを開く"));
                break;
            default: // 10, 11, 13, 16
                b.append(p(title + "のページです。"));
                b.append(a(app(18, "url", s.list("stores").get(0).get("url")), "公式サイト"));
                b.append(a(app(7), "戻る")).append(a(app(20), "トップへ"));
        }
        return html(title, b.toString(), null);
    }

    /** Registration (WEB-02, API-03) and favourite stores (WEB-14, API-06): a form that builds action 12. */
    private static void profileForm(StandInServer s, User u, StringBuilder b) {
        b.append("<form action=\"pridatia-app://\" method=\"get\"><input type=\"hidden\" name=\"action\" value=\"12\">");
        b.append(p("お気に入り店舗"));
        for (Map<String, Object> store : s.list("stores")) {
            int id = num(store.get("id"), 0);
            b.append("<label><input type=\"checkbox\" name=\"favorite_store_ids\" value=\"").append(id)
                    .append(u.stores.contains(id) ? "\" checked>" : "\">").append(esc(str(store.get("name")))).append("</label><br>");
        }
        b.append("<p>生まれた年 <input type=\"number\" name=\"birth_year\" value=\"").append(esc(str(u.profile.get("birth_year")))).append("\"></p>");
        b.append("<p>生まれた月 <input type=\"number\" name=\"birth_month\" value=\"").append(esc(str(u.profile.get("birth_month")))).append("\"></p>");
        b.append("<p>性別 <select name=\"gender\">");
        String[][] genders = {{"", "未回答"}, {"male", "男性"}, {"female", "女性"}};
        for (String[] g : genders) {
            b.append("<option value=\"").append(g[0]).append(g[0].equals(str(u.profile.get("gender"))) ? "\" selected>" : "\">").append(g[1]).append("</option>");
        }
        b.append("</select></p><button type=\"submit\">登録する</button></form>");
    }

    /** The cards screen's banner (app_url + documents/banner/index.html): the data file's links, opened outside. */
    private static String banner(StandInServer s) {
        StringBuilder b = new StringBuilder();
        for (Map<String, Object> l : s.list("links")) {
            b.append(img(s.img("link" + l.get("page_id"), 320, 100))).append(a(app(18, "url", l.get("url")), str(l.get("title"))));
        }
        return html("バナー", b.toString(), null);
    }

    static String notFound() {
        return html("ページが見つかりません", p("お探しのページは見つかりませんでした。") + a(app(19), "OK"), app(19));
    }

    private static Map<String, Object> item(StandInServer s, String key, String id) {
        try {
            return s.find(key, num(id, -1));
        } catch (AppError e) {
            return null;
        }
    }

    private static String html(String title, String body, String refresh) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + (refresh == null ? "" : "<meta http-equiv=\"refresh\" content=\"0;url=" + esc(refresh) + "\">")
                + "<title>" + esc(title) + "</title></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>";
    }

    /** An app-scheme link: pridatia-app://?action=N&key=value... */
    static String app(int action, Object... kv) {
        StringBuilder b = new StringBuilder("pridatia-app://?action=").append(action);
        for (int i = 0; i < kv.length; i += 2) b.append('&').append(kv[i]).append('=').append(enc(str(kv[i + 1])));
        return b.toString();
    }

    private static String a(String href, String label) {
        return "<p><a href=\"" + esc(href) + "\">" + esc(label) + "</a></p>";
    }

    private static String p(String text) {
        return "<p>" + esc(text) + "</p>";
    }

    private static String img(String url) {
        return "<img src=\"" + esc(url) + "\" alt=\"\">";
    }

    private static String date(String stamp) {
        return stamp.length() < 8 ? stamp : stamp.substring(0, 4) + "/" + stamp.substring(4, 6) + "/" + stamp.substring(6, 8);
    }

    private static String enc(String v) {
        return URLEncoder.encode(v, StandardCharsets.UTF_8);
    }

    private static String esc(String v) {
        return v.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A w x h PNG filled with one colour picked by name. */
    static byte[] png(int w, int h, String name) {
        int rgb = COLORS[Math.floorMod(name.hashCode(), COLORS.length)];
        w = Math.max(1, w);
        h = Math.max(1, h);
        try {
            ByteArrayOutputStream pixels = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
                byte[] row = new byte[1 + 3 * w]; // filter byte 0, then RGB
                for (int x = 0; x < w; x++) {
                    row[1 + 3 * x] = (byte) (rgb >> 16);
                    row[2 + 3 * x] = (byte) (rgb >> 8);
                    row[3 + 3 * x] = (byte) rgb;
                }
                for (int y = 0; y < h; y++) z.write(row);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put(new byte[] {8, 2, 0, 0, 0}).array());
            chunk(out, "IDAT", pixels.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        DataOutputStream o = new DataOutputStream(out);
        o.writeInt(data.length);
        o.write(t);
        o.write(data);
        o.writeInt((int) crc.getValue());
    }

    /** The event theme: file entries only, named as API-39's splash_file and lottery_0N_k_file. */
    static byte[] zip() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(out)) {
            for (int i = 0; i < EVENT_FILES.length; i++) {
                z.putNextEntry(new ZipEntry(EVENT_FILES[i]));
                z.write(i == 0 ? png(180, 320, "event splash") : png(120, 120, EVENT_FILES[i]));
                z.closeEntry();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
