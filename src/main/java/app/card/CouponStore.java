/*
 * Parses coupon-list JSON responses into in-memory groups of coupons, and gives callers per-coupon
 * values by group index and item index. parseCoupons must run first: it replaces the group list,
 * building group 0 from the "store" section, group 1 from "favorite" and group 2 from "all".
 * parseStoreCoupons then appends a further page to one existing group, and parseFavorites rebuilds
 * the items of group 1. Each parser saves the response's time values on the shared UserSession,
 * hands error responses to a DialogMessage, and drops any coupon whose fields fail validation. The
 * getters and setters read and write fields of the kept Coupon objects directly.
 */
package app.card;

import app.coupon.model.Coupon;
import app.coupon.model.DialogMessage;
import app.coupon.model.PagedList;
import app.coupon.model.Tag;
import app.managers.UserSession;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every accessor takes main as the group index into groups and sub as the position among that
 * group's kept coupons. Rejected entries leave no gap, so sub runs from 0 to getCount(main) - 1.
 */
public class CouponStore {
    private String label = "";

    /**
     * Holds the length of the most recent tags array read by any parser. Each coupon that has tags
     * overwrites it, so after a parse it reflects only the last tagged coupon.
     */
    private int tagCount;
    /**
     * Stays null until parseCoupons reaches its section parsing. After a full parse it holds three
     * groups in the order store, favorite, all. A failed parse can leave fewer groups, and every
     * accessor then throws for an index that is not present.
     */
    private ArrayList<PagedList> groups;

    private int count = 0;
    private boolean flag = false;

    /**
     * Receives the whole response object whenever its "error" value is non-zero. The coupon groups
     * are not touched in that case.
     */
    private DialogMessage errorHandler = new DialogMessage();
    /**
     * Holds the "error" value of the last response any parser read. Only 0 leads into coupon
     * parsing.
     */
    private int errorCode = 0;

    //お気に入りフラグを設定する
    public void setFavorite(int main, int sub, int value) {
        // Writes the same Coupon field that is_favorite is parsed into. The change is made only in
        // memory and is lost when a later parse rebuilds the group.
        this.groups.get(main).items.get(sub).statusCode = value;
    }

    //お気に入り数を設定する
    public void setFavoriteCount(int main, int sub, int value) {
        // Overwrites the value parsed from favorite_count, for example after the caller toggles a
        // favorite locally.
        this.groups.get(main).items.get(sub).priceValue = value;
    }

    //利用済みフラグを設定する
    public void setUsed(int main, int sub, int value) {
        // Writes the field that is_used is parsed into, so getUsed returns the new value.
        this.groups.get(main).items.get(sub).fareLevel = value;
    }

    //マイルを設定する
    public void setMile(int main, int sub, int value) {
        // Goes through the same setter the parsers use for "mile", so getMile reads the value
        // back.
        this.groups.get(main).items.get(sub).setPointCount(value);
    }

    public void setGroupSize(int main, int value) {
        // No parser in this class writes pageIndex; only this method and getGroupSize use it.
        this.groups.get(main).pageIndex = value;
    }

    public void setChanged(int main, boolean value) {
        // parseStoreCoupons and parseFavorites only ever set hasNext to true. In this class, this
        // method is the only way to set it back to false.
        this.groups.get(main).hasNext = value;
    }

    //クーポン情報のパース処理
    public void parseCoupons(JSONObject json) throws JSONException {
        // Read outside the try block, so a missing or non-integer "error" throws JSONException to
        // the caller before any state changes.
        this.errorCode = json.getInt("error");

        //タイムスタンプを保存
        UserSession userSession = UserSession.getInstance();
        // The time values are saved before errorCode is checked, so error responses update the
        // session as well.
        userSession.setType(json.getInt("time"));
        userSession.setToken(json.getString("time_string"));

        // On an error response the previous groups stay exactly as they were.
        if (this.errorCode != 0) {
            this.errorHandler.parse(json);
        } else {
            // This local count hides the field of the same name. It tallies the failed field
            // checks of the coupon now being read, and any non-zero total keeps that coupon out of
            // the list.
            int count = 0;

            int i = 0;

            Coupon coupon = null;

            JSONArray array = null;
            JSONObject result = null;

            PagedList pagedList;
            PagedList pagedList2;
            // Any exception from here on, such as a missing section or a non-numeric value where
            // getInt is used, falls to the empty catch at the end. Parsing then stops and groups
            // keeps only the groups finished before the failure.
            try {
                //オブジェクトからcouponsを取得
                result = json.getJSONObject("coupons");

                // The list is replaced before any section is read. A failure inside store leaves
                // it empty, and a failure inside favorite leaves only group 0.
                this.groups = new ArrayList<PagedList>();

                //storeを取得
                pagedList = new PagedList();
                pagedList.items = new ArrayList<Coupon>();
                // The "store" section is built first and becomes group 0.
                array = result.getJSONObject("store").getJSONArray("coupons");
                // Both offset and pageCount count raw entries, including rejected ones. With 20
                // entries and 2 rejected, pageCount is 20 while getCount returns 18.
                pagedList.offset = array.length();
                pagedList.pageCount = array.length();

                // total_count is copied only when present and non-null; otherwise total keeps
                // PagedList's default.
                if (!result.getJSONObject("store").isNull("total_count"))
                    pagedList.total = result.getJSONObject("store").getInt("total_count");

                i = 0;
                // The loop ends only through the length check. The group is added to groups there,
                // so a group appears only after every one of its entries has parsed without an
                // exception.
                while (true) {
                    if (i >= array.length()) {
                        // loaded is true when 20 or more coupons were kept. Here the kept count is
                        // used, not the raw length: 21 entries with 2 rejected gives 19 kept, so
                        // loaded is false.
                        if (pagedList.items.size() < 20)
                            pagedList.loaded = false;
                        else
                            pagedList.loaded = true;
                        this.groups.add(pagedList);
                        break;
                    }

                    //各クーポン情報を取得
                    json = array.getJSONObject(i);

                    // Each present field below is checked. A negative number or an empty string
                    // adds 1 to count, and any non-zero count keeps this coupon out of the list;
                    // count is reset to 0 before the next entry. Absent or null fields add nothing
                    // and leave Coupon's defaults, except title, startIndex and endIndex, which
                    // fall back to "" or 0.
                    coupon = new Coupon();
                    //"id"が取得できた時
                    if (!json.isNull("id")) {
                        //idが取得できなかった場合、リストに追加しない
                        if (json.getInt("id") <= -1)
                            count++;
                        else
                            coupon.seatCount = json.getInt("id");
                    }
                    //"coupon_id"が取得できた時
                    if (!json.isNull("coupon_id")) {
                        //coupon_idが取得できなかった場合、リストに追加しない
                        if (json.getInt("coupon_id") <= -1)
                            count++;
                        else
                            coupon.seatTotal = json.getInt("coupon_id");
                    }
                    //"category_id"が取得できた時
                    if (!json.isNull("category_id")) {
                        //category_idが取得できなかった場合、リストに追加しない
                        if (json.getInt("category_id") <= -1)
                            count++;
                        else
                            coupon.rank = json.getInt("category_id");
                    }
                    //"title"が取得できた時
                    if (!json.isNull("title")) {
                        //titleが取得できなかった場合、リストに追加しない
                        if (json.getString("title").length() <= 0)
                            count++;
                        else
                            coupon.note = json.getString("title");
                    }
                    //"image_url"が取得できた時
                    if (!json.isNull("image_url")) {
                        //image_urlを保存
                        coupon.title = json.getString("image_url");
                        // URLEncoder encodes every character except letters, digits and . - * _,
                        // and turns spaces into '+'. The replacements then restore the URL
                        // separators. "/img/a b.png?w=1" becomes "%2Fimg%2Fa+b.png%3Fw%3D1" and
                        // then "/img/a+b.png?w=1".
                        try {
                            coupon.title = URLEncoder.encode(coupon.title, "UTF-8");
                            coupon.title = coupon.title.replaceAll("%3A", ":");
                            coupon.title = coupon.title.replaceAll("%2F", "/");
                            // %25 is restored last so that escapes already in the input come out
                            // unchanged. "a%20b" encodes to "a%2520b", and the final replacement
                            // turns it back into "a%20b". Restoring %25 first would let a literal
                            // "%3A" in the input turn into ':'.
                            coupon.title = coupon.title.replaceAll("%3F", "?").replaceAll("%3D", "=").replaceAll("%26", "&").replaceAll("%25", "%");
                        } catch (UnsupportedEncodingException e) {
                            //エラーの場合、何もしない
                        }
                    } else
                        coupon.title = "";

                    //"image_height_px"が取得できた時
                    if (!json.isNull("image_height_px"))
                        coupon.startIndex = json.getInt("image_height_px");
                    else
                        coupon.startIndex = 0;
                    //"image_width_px"が取得できた時
                    if (!json.isNull("image_width_px"))
                        coupon.endIndex = json.getInt("image_width_px");
                    else
                        coupon.endIndex = 0;
                    //"design_style"が取得できた時
                    if (!json.isNull("design_style"))
                        coupon.mapUrl = json.getString("design_style");
                    //"expired_at"が取得できた時
                    if (!json.isNull("expired_at")) {
                        // A present but empty expired_at rejects the coupon. Any non-empty string
                        // is stored as is, without date parsing.
                        if (json.getString("expired_at").length() <= 0)
                            count++;
                        else
                            coupon.stationName = json.getString("expired_at");
                    }
                    //"published_at"が取得できた時
                    if (!json.isNull("published_at")) {
                        // A present but empty published_at rejects the coupon in the same way; its
                        // value is otherwise kept as a raw string.
                        if (json.getString("published_at").length() <= 0)
                            count++;
                        else
                            coupon.stationCode = json.getString("published_at");
                    }
                    //"favorite_count"が取得できた時
                    if (!json.isNull("favorite_count")) {
                        //favorite_countが取得できなかった場合、リストに追加しない
                        if (json.getInt("favorite_count") <= -1)
                            count++;
                        else
                            coupon.priceValue = json.getInt("favorite_count");
                    }
                    //"is_favorite"が取得できた時
                    if (!json.isNull("is_favorite")) {
                        //is_favoriteが取得できなかった場合、リストに追加しない
                        if (json.getInt("is_favorite") <= -1)
                            count++;
                        else
                            coupon.statusCode = json.getInt("is_favorite");
                    }
                    //"is_used"が取得できた時
                    if (!json.isNull("is_used")) {
                        //is_usedが取得できなかった場合、リストに追加しない
                        if (json.getInt("is_used") <= -1)
                            count++;
                        else
                            coupon.fareLevel = json.getInt("is_used");
                    }
                    //"used_at"が取得できた時
                    if (!json.isNull("used_at")) {
                        //used_atが取得できなかった場合、リストに追加しない
                        if (json.getString("used_at").length() <= 0)
                            count++;
                        else
                            coupon.startTime = json.getString("used_at");
                    }

                    //"mile"が取得できた時
                    if (!json.isNull("mile")) {
                        // In this store loop a negative mile rejects the whole coupon. The
                        // favorite and all loops only skip the value and keep the coupon.
                        if (json.getInt("mile") > -1)
                            coupon.setPointCount(json.getInt("mile"));
                        else
                            count++;
                    }

                    //"period"が取得できた時
                    if (!json.isNull("period")) {
                        // A period of 0 gives false and any positive period gives true. In this
                        // store loop a negative period rejects the coupon.
                        if (json.getInt("period") > -1)
                            coupon.setEnabled(json.getInt("period") > 0);
                        else
                            count++;
                    }

                    //"tags"が取得できるか確認
                    if (!json.isNull("tags")) {
                        // A present tags array replaces seats with a new list. Without it, seats
                        // keeps Coupon's default.
                        JSONArray tagArray = json.getJSONArray("tags");

                        coupon.seats = new ArrayList<Tag>();

                        // Overwrites the shared field with this coupon's tag count, for example 3
                        // for a coupon with three tags.
                        tagCount = tagArray.length();

                        int j = 0;

                        while (true) {
                            if (j >= tagArray.length())
                                break;

                            // getJSONObject throws if a tags entry is not an object. That throw
                            // ends the whole parse through the outer catch.
                            JSONObject tagObject = tagArray.getJSONObject(j);

                            Tag tag = new Tag();

                            // Each tag key is optional; a null or absent key leaves that Tag field
                            // at its default.
                            if (!tagObject.isNull("id"))
                                tag.number = tagObject.getInt("id");
                            if (!tagObject.isNull("type"))
                                tag.row = tagObject.getString("type");
                            if (!tagObject.isNull("name")) {
                                tag.column = tagObject.getString("name");
                                // Tag names are appended with no separator, so tags "Food" and
                                // "Cafe" add "FoodCafe" to the coupon's endPoint.
                                coupon.endPoint += tag.column;
                            }
                            if (!tagObject.isNull("store_icon_image_path")) {
                                try {
                                    tag.label = tagObject.getString("store_icon_image_path");
                                    // Same encoding as the image URL: everything is encoded, then
                                    // ':', '/', '?', '=', '&' and '%' are restored.
                                    tag.label = URLEncoder.encode(tag.label, "UTF-8");
                                    tag.label = tag.label.replaceAll("%3A", ":");
                                    tag.label = tag.label.replaceAll("%2F", "/");
                                    tag.label = tag.label.replaceAll("%3F", "?").replaceAll("%3D", "=").replaceAll("%26", "&").replaceAll("%25", "%");
                                } catch (UnsupportedEncodingException e) {
                                    //エラーの場合、何もしない
                                }
                            }
                            // A tag is added even when none of its keys were present, so the list
                            // length always matches the JSON array length.
                            coupon.seats.add(tag);

                            j++;
                        }
                    }

                    //リストに保存
                    if (count == 0)
                        pagedList.items.add(coupon);
                    else
                        count = 0;

                    // Moves to the next entry only after count has been cleared for a rejected
                    // coupon, so one bad entry cannot reject the entries after it.
                    i++;
                }

                // The favorite section is read from the saved result object, because json now
                // points at the last store entry. A missing "favorite" ends parsing with only
                // group 0 kept.
                json = result.getJSONObject("favorite");
                pagedList2 = new PagedList();
                pagedList2.items = new ArrayList<Coupon>();

                //favoriteを取得
                array = json.getJSONArray("coupons");
                // The order differs from the store section, but the effect is the same: total only
                // when non-null, and offset and pageCount set to the raw array length.
                if (!json.isNull("total_count"))
                    pagedList2.total = json.getInt("total_count");
                pagedList2.offset = array.length();
                pagedList2.pageCount = array.length();

                i = 0;
                while (true) {
                    if (i >= array.length()) {
                        // loaded is set from the kept count, with the same threshold of 20 as
                        // group 0.
                        if (pagedList2.items.size() < 20)
                            pagedList2.loaded = false;
                        else
                            pagedList2.loaded = true;
                        // Becomes group 1, the index that parseFavorites later rebuilds.
                        this.groups.add(pagedList2);
                        break;
                    }

                    //各クーポン情報を取得
                    json = array.getJSONObject(i);

                    // The checks match the store loop, except that a negative mile or period here
                    // is ignored rather than counted as a rejection.
                    coupon = new Coupon();
                    //"id"が取得できた時
                    if (!json.isNull("id")) {
                        //idが取得できなかった場合、リストに追加しない
                        if (json.getInt("id") <= -1)
                            count++;
                        else
                            coupon.seatCount = json.getInt("id");
                    }
                    //"coupon_id"が取得できた時
                    if (!json.isNull("coupon_id")) {
                        //coupon_idが取得できなかった場合、リストに追加しない
                        if (json.getInt("coupon_id") <= -1)
                            count++;
                        else
                            coupon.seatTotal = json.getInt("coupon_id");
                    }
                    //"category_id"が取得できた時
                    if (!json.isNull("category_id")) {
                        //category_idが取得できなかった場合、リストに追加しない
                        if (json.getInt("category_id") <= -1)
                            count++;
                        else
                            coupon.rank = json.getInt("category_id");
                    }
                    //"title"が取得できた時
                    if (!json.isNull("title")) {
                        //titleが取得できなかった場合、リストに追加しない
                        if (json.getString("title").length() <= 0)
                            count++;
                        else
                            coupon.note = json.getString("title");
                    }
                    //"image_url"が取得できた時
                    if (!json.isNull("image_url")) {
                        //image_urlを保存
                        coupon.title = json.getString("image_url");
                        // Encoded the same way as in the store loop. An input already holding %XX
                        // escapes keeps them, because %25 is restored last.
                        try {
                            coupon.title = URLEncoder.encode(coupon.title, "UTF-8");
                            coupon.title = coupon.title.replaceAll("%3A", ":");
                            coupon.title = coupon.title.replaceAll("%2F", "/");
                            coupon.title = coupon.title.replaceAll("%3F", "?").replaceAll("%3D", "=").replaceAll("%26", "&").replaceAll("%25", "%");
                        } catch (UnsupportedEncodingException e2) {
                            //エラーの場合、何もしない
                        }
                    } else
                        coupon.title = "";

                    //"image_height_px"が取得できた時
                    if (!json.isNull("image_height_px"))
                        coupon.startIndex = json.getInt("image_height_px");
                    else
                        coupon.startIndex = 0;
                    //"image_width_px"が取得できた時
                    if (!json.isNull("image_width_px"))
                        coupon.endIndex = json.getInt("image_width_px");
                    else
                        coupon.endIndex = 0;
                    //"design_style"が取得できた時
                    if (!json.isNull("design_style"))
                        coupon.mapUrl = json.getString("design_style");
                    //"expired_at"が取得できた時
                    if (!json.isNull("expired_at")) {
                        if (json.getString("expired_at").length() <= 0)
                            count++;
                        else
                            coupon.stationName = json.getString("expired_at");
                    }
                    //"published_at"が取得できた時
                    if (!json.isNull("published_at")) {
                        if (json.getString("published_at").length() <= 0)
                            count++;
                        else
                            coupon.stationCode = json.getString("published_at");
                    }
                    //"favorite_count"が取得できた時
                    if (!json.isNull("favorite_count")) {
                        //favorite_countが取得できなかった場合、リストに追加しない
                        if (json.getInt("favorite_count") <= -1)
                            count++;
                        else
                            coupon.priceValue = json.getInt("favorite_count");
                    }
                    //"is_favorite"が取得できた時
                    if (!json.isNull("is_favorite")) {
                        //is_favoriteが取得できなかった場合、リストに追加しない
                        if (json.getInt("is_favorite") <= -1)
                            count++;
                        else
                            coupon.statusCode = json.getInt("is_favorite");
                    }
                    //"is_used"が取得できた時
                    if (!json.isNull("is_used")) {
                        //is_usedが取得できなかった場合、リストに追加しない
                        if (json.getInt("is_used") <= -1)
                            count++;
                        else
                            coupon.fareLevel = json.getInt("is_used");
                    }
                    //"used_at"が取得できた時
                    if (!json.isNull("used_at")) {
                        //used_atが取得できなかった場合、リストに追加しない
                        if (json.getString("used_at").length() <= 0)
                            count++;
                        else
                            coupon.startTime = json.getString("used_at");
                    }

                    //"mile"が取得できた時
                    if (!json.isNull("mile")) {
                        // A negative mile is skipped, and the coupon is still kept if its other
                        // checks pass.
                        if (json.getInt("mile") > -1)
                            coupon.setPointCount(json.getInt("mile"));
                    }

                    //"period"が取得できた時
                    if (!json.isNull("period")) {
                        // A negative period is skipped; 0 gives false and a positive value gives
                        // true.
                        if (json.getInt("period") > -1)
                            coupon.setEnabled(json.getInt("period") > 0);
                    }

                    //"tags"が取得できるか確認
                    if (!json.isNull("tags")) {
                        JSONArray tagArray = json.getJSONArray("tags");

                        coupon.seats = new ArrayList<Tag>();

                        // Overwritten again for each coupon in this section that has tags.
                        tagCount = tagArray.length();

                        int j = 0;

                        while (true) {
                            if (j >= tagArray.length())
                                break;

                            JSONObject tagObject = tagArray.getJSONObject(j);

                            Tag tag = new Tag();

                            if (!tagObject.isNull("id"))
                                tag.number = tagObject.getInt("id");
                            if (!tagObject.isNull("type"))
                                tag.row = tagObject.getString("type");
                            if (!tagObject.isNull("name")) {
                                tag.column = tagObject.getString("name");
                                // Concatenates tag names with no separator, as in the store loop.
                                coupon.endPoint += tag.column;
                            }
                            if (!tagObject.isNull("store_icon_image_path")) {
                                try {
                                    tag.label = tagObject.getString("store_icon_image_path");
                                    tag.label = URLEncoder.encode(tag.label, "UTF-8");
                                    tag.label = tag.label.replaceAll("%3A", ":");
                                    tag.label = tag.label.replaceAll("%2F", "/");
                                    tag.label = tag.label.replaceAll("%3F", "?").replaceAll("%3D", "=").replaceAll("%26", "&").replaceAll("%25", "%");
                                } catch (UnsupportedEncodingException e2) {
                                    //エラーの場合、何もしない
                                }
                            }
                            // Each parsed tag is appended in the order of the JSON array.
                            coupon.seats.add(tag);

                            j++;
                        }
                    }

                    //リストに保存
                    if (count == 0)
                        pagedList2.items.add(coupon);

                    // Unlike the store loop, count is cleared after every entry, whether the entry
                    // was kept or rejected.
                    count = 0;

                    i++;
                }

                //allを取得
                json = result.getJSONObject("all");
                // The "all" section becomes group 2. A missing "all" key ends parsing with groups
                // 0 and 1 kept.
                PagedList localPagedList = new PagedList();
                localPagedList.items = new ArrayList<Coupon>();

                // offset and pageCount below are again the raw array length, not the kept count.
                array = json.getJSONArray("coupons");

                if (!json.isNull("total_count"))
                    localPagedList.total = json.getInt("total_count");

                localPagedList.offset = array.length();
                localPagedList.pageCount = array.length();

                i = 0;
                while (true) {
                    if (i >= array.length()) {
                        // loaded uses the kept count, with a threshold of 20 as in the other two
                        // sections.
                        if (localPagedList.items.size() < 20)
                            localPagedList.loaded = false;
                        else
                            localPagedList.loaded = true;

                        // Group 2 exists only if this loop finishes; an early return above leaves
                        // groups with two entries.
                        this.groups.add(localPagedList);
                        break;
                    }

                    //各クーポン情報を取得
                    json = array.getJSONObject(i);

                    // Same checks as the favorite loop. Only this loop also reads "url" into
                    // lineName, with "" when it is absent, so getUrl holds a parsed value only for
                    // coupons parsed here.
                    coupon = new Coupon();
                    //"id"が取得できた時
                    if (!json.isNull("id")) {
                        //idが取得できなかった場合、リストに追加しない
                        if (json.getInt("id") <= -1)
                            count++;
                        else
                            coupon.seatCount = json.getInt("id");
                    }
                    //"coupon_id"が取得できた時
                    if (!json.isNull("coupon_id")) {
                        //coupon_idが取得できなかった場合、リストに追加しない
                        if (json.getInt("coupon_id") <= -1)
                            count++;
                        else
                            coupon.seatTotal = json.getInt("coupon_id");
                    }
                    //"category_id"が取得できた時
                    if (!json.isNull("category_id")) {
                        //category_idが取得できなかった場合、リストに追加しない
                        if (json.getInt("category_id") <= -1)
                            count++;
                        else
                            coupon.rank = json.getInt("category_id");
                    }
                    //"title"が取得できた時
                    if (!json.isNull("title")) {
                        //titleが取得できなかった場合、リストに追加しない
                        if (json.getString("title").length() <= 0)
                            count++;
                        else
                            coupon.note = json.getString("title");
                    }
                    //"image_url"が取得できた時
                    if (!json.isNull("image_url")) {
                        //image_urlを保存
                        coupon.title = json.getString("image_url");

                        // Any exception other than UnsupportedEncodingException returns from
                        // parseCoupons at once. The coupons parsed so far in this section are
                        // dropped and group 2 is never added.
                        try {
                            coupon.title = URLEncoder.encode(coupon.title, "UTF-8");
                            coupon.title = coupon.title.replaceAll("%3A", ":");
                            coupon.title = coupon.title.replaceAll("%2F", "/");
                            coupon.title = coupon.title.replaceAll("%3F", "?").replaceAll("%3D", "=").replaceAll("%26", "&").replaceAll("%25", "%");
                        } catch (UnsupportedEncodingException e3) {
                            //エラーの場合、何もしない
                        } catch (Exception e3) {
                            //エラーの場合、終了
                            return;
                        }
                    } else
                        coupon.title = "";

                    //"image_height_px"が取得できた時
                    if (!json.isNull("image_height_px"))
                        coupon.startIndex = json.getInt("image_height_px");
                    else
                        coupon.startIndex = 0;
                    //"image_width_px"が取得できた時
                    if (!json.isNull("image_width_px"))
                        coupon.endIndex = json.getInt("image_width_px");
                    else
                        coupon.endIndex = 0;
                    //"url"が取得できた時
                    if (!json.isNull("url"))
                        coupon.lineName = 	json.getString("url");
                    else
                        coupon.lineName = "";
                    //"design_style"が取得できた時
                    if (!json.isNull("design_style"))
                        coupon.mapUrl = json.getString("design_style");
                    //"expired_at"が取得できた時
                    if (!json.isNull("expired_at")) {
                        // An empty expired_at rejects the coupon, the same as in the other
                        // sections.
                        if (json.getString("expired_at").length() <= 0)
                            count++;
                        else
                            coupon.stationName = json.getString("expired_at");
                    }
                    //"published_at"が取得できた時
                    if (!json.isNull("published_at")) {
                        if (json.getString("published_at").length() <= 0)
                            count++;
                        else
                            coupon.stationCode = json.getString("published_at");
                    }
                    //"favorite_count"が取得できた時
                    if (!json.isNull("favorite_count")) {
                        //favorite_countが取得できなかった場合、リストに追加しない
                        if (json.getInt("favorite_count") <= -1)
                            count++;
                        else
                            coupon.priceValue = json.getInt("favorite_count");
                    }
                    //"is_favorite"が取得できた時
                    if (!json.isNull("is_favorite")) {
                        //is_favoriteが取得できなかった場合、リストに追加しない
                        if (json.getInt("is_favorite") <= -1)
                            count++;
                        else
                            coupon.statusCode = json.getInt("is_favorite");
                    }
                    //"is_used"が取得できた時
                    if (!json.isNull("is_used")) {
                        //is_usedが取得できなかった場合、リストに追加しない
                        if (json.getInt("is_used") <= -1)
                            count++;
                        else {
                            // is_used is stored only when it is 0 or more; a negative value
                            // rejects the coupon.
                            coupon.fareLevel = json.getInt("is_used");
                        }
                    }
                    //"used_at"が取得できた時
                    if (!json.isNull("used_at")) {
                        //used_atが取得できなかった場合、リストに追加しない
                        if (json.getString("used_at").length() <= 0)
                            count++;
                        else
                            coupon.startTime = json.getString("used_at");
                    }

                    //"mile"が取得できた時
                    if (!json.isNull("mile")) {
                        // A negative mile is ignored here, so the coupon can still be kept.
                        if (json.getInt("mile") > -1)
                            coupon.setPointCount(json.getInt("mile"));
                    }

                    //"period"が取得できた時
                    if (!json.isNull("period")) {
                        // A negative period is ignored; the coupon keeps Coupon's default enabled
                        // state.
                        if (json.getInt("period") > -1)
                            coupon.setEnabled(json.getInt("period") > 0);
                    }

                    //"tags"が取得できるか確認
                    if (!json.isNull("tags")) {
                        // A present tags array replaces seats with a new list. Without it, seats
                        // keeps Coupon's default.
                        JSONArray tagArray = json.getJSONArray("tags");

                        coupon.seats = new ArrayList<Tag>();

                        // The shared tag count ends up holding the tag count of the last tagged
                        // coupon in the all section.
                        tagCount = tagArray.length();

                        int j = 0;

                        while (true) {
                            if (j >= tagArray.length())
                                break;

                            JSONObject tagObject = tagArray.getJSONObject(j);

                            Tag tag = new Tag();

                            if (!tagObject.isNull("id"))
                                tag.number = tagObject.getInt("id");
                            if (!tagObject.isNull("type"))
                                tag.row = tagObject.getString("type");
                            if (!tagObject.isNull("name")) {
                                tag.column = tagObject.getString("name");
                                // Tag names are concatenated with no separator into endPoint.
                                coupon.endPoint += tag.column;
                            }
                            if (!tagObject.isNull("store_icon_image_path")) {
                                // As in the image URL block, any exception other than
                                // UnsupportedEncodingException returns from parseCoupons without
                                // adding group 2.
                                try {
                                    tag.label = tagObject.getString("store_icon_image_path");
                                    tag.label = URLEncoder.encode(tag.label, "UTF-8");
                                    tag.label = tag.label.replaceAll("%3A", ":");
                                    tag.label = tag.label.replaceAll("%2F", "/");
                                    tag.label = tag.label.replaceAll("%3F", "?").replaceAll("%3D", "=").replaceAll("%26", "&").replaceAll("%25", "%");
                                } catch (UnsupportedEncodingException e2) {
                                    //エラーの場合、何もしない
                                } catch (Exception e2) {
                                    //エラーの場合、終了
                                    return;
                                }
                            }

                            // The tag is added whether or not its icon path was present.
                            coupon.seats.add(tag);

                            j++;
                        }
                    }

                    //リストに保存
                    if (count == 0)
                        localPagedList.items.add(coupon);

                    // count is cleared after every entry so that each coupon is judged on its own.
                    count = 0;

                    i++;
                }
            } catch (Exception e) {
                //エラーの場合、終了
            }
        }
    }

    /**
     * Appends one further page of coupons to an existing group. key names the section under
     * "coupons" to read, and group is the index in groups to add to; nothing checks that the two
     * match. If parseCoupons has not built groups, the first lookup throws inside the try and is
     * swallowed, so nothing is appended.
     */
    public void parseStoreCoupons(JSONObject json, String key, int group) throws JSONException {
        // As in parseCoupons, "error", "time" and "time_string" are read outside the try, so a
        // missing key throws to the caller.
        this.errorCode = json.getInt("error");

        //タイムスタンプを保存
        UserSession userSession = UserSession.getInstance();
        // Saved before the error check, so error responses update the session too.
        userSession.setType(json.getInt("time"));
        userSession.setToken(json.getString("time_string"));

        if (this.errorCode != 0) {
            this.errorHandler.parse(json);
        } else {
            // Local rejection counter for the current coupon; it is reset after each entry.
            int count = 0;

            int i = 0;

            JSONArray array = null;
            JSONObject result = null;

            Coupon coupon = null;

            try {
                //オブジェクトからcouponsを取得
                result = json.getJSONObject("coupons").getJSONObject(key);

                //クーポン配列を取得
                array = result.getJSONArray("coupons");

                // The old total is compared before it is overwritten. Old 40 and new 42 sets
                // hasNext to true and then total to 42. An equal total leaves hasNext as it was,
                // because this method never sets it to false.
                if (!result.isNull("total_count")) {
                    //古いリストと新しいリストのサイズが違う時
                    if (this.groups.get(group).total != result.getInt("total_count"))
                        this.groups.get(group).hasNext = true;

                    this.groups.get(group).total = result.getInt("total_count");
                }

                // Unlike parseCoupons, offset and pageCount grow by the raw page length. A group
                // at 20 that receives a page of 20 moves to 40.
                this.groups.get(group).offset += array.length();
                this.groups.get(group).pageCount += array.length();

                // Here loaded comes from the raw page length, not the kept count. A page of 21
                // entries with 2 rejected still sets loaded to true.
                if (array.length() < 20)
                    this.groups.get(group).loaded = false;
                else
                    this.groups.get(group).loaded = true;

                i = 0;

                // Kept coupons are appended after the group's existing items, so earlier positions
                // keep their indexes.
                while (true) {
                    if (i >= array.length())
                        break;

                    //各クーポン情報を取得
                    json = array.getJSONObject(i);

                    // Field checks match the all section except that "url" is not read. Coupons
                    // appended here keep Coupon's default lineName.
                    coupon = new Coupon();
                    //"id"が取得できた時
                    if (!json.isNull("id")) {
                        //idが取得できなかった場合、リストに追加しない
                        if (json.getInt("id") <= -1)
                            count++;
                        else
                            coupon.seatCount = json.getInt("id");
                    }
                    //"coupon_id"が取得できた時
                    if (!json.isNull("coupon_id")) {
                        //coupon_idが取得できなかった場合、リストに追加しない
                        if (json.getInt("coupon_id") <= -1)
                            count++;
                        else
                            coupon.seatTotal = json.getInt("coupon_id");
                    }
                    //"category_id"が取得できた時
                    if (!json.isNull("category_id")) {
                        //category_idが取得できなかった場合、リストに追加しない
                        if (json.getInt("category_id") <= -1)
                            count++;
                        else
                            coupon.rank = json.getInt("category_id");
                    }
                    //"title"が取得できた時
                    if (!json.isNull("title")) {
                        //titleが取得できなかった場合、リストに追加しない
                        if (json.getString("title").length() <= 0)
                            count++;
                        else
                            coupon.note = json.getString("title");
                    }
                    //"image_url"が取得できた時
                    if (!json.isNull("image_url")) {
                        //image_urlを保存
                        coupon.title = json.getString("image_url");
                        // Any exception other than UnsupportedEncodingException returns at once.
                        // The counters above have already been advanced, and the coupons added so
                        // far in this page stay in the group.
                        try {
                            coupon.title = URLEncoder.encode(coupon.title, "UTF-8");
                            coupon.title = coupon.title.replaceAll("%3A", ":");
                            coupon.title = coupon.title.replaceAll("%2F", "/");
                            coupon.title = coupon.title.replaceAll("%3F", "?").replaceAll("%3D", "=").replaceAll("%26", "&").replaceAll("%25", "%");
                        } catch (UnsupportedEncodingException e) {
                            //エラーの場合、何もしない
                        } catch (Exception e) {
                            //エラーの場合、終了
                            return;
                        }
                    } else
                        coupon.title = "";

                    //"image_height_px"が取得できた時
                    if (!json.isNull("image_height_px"))
                        coupon.startIndex = json.getInt("image_height_px");
                    else
                        coupon.startIndex = 0;
                    //"image_width_px"が取得できた時
                    if (!json.isNull("image_width_px"))
                        coupon.endIndex = json.getInt("image_width_px");
                    else
                        coupon.endIndex = 0;
                    //"design_style"が取得できた時
                    if (!json.isNull("design_style"))
                        coupon.mapUrl = json.getString("design_style");
                    //"expired_at"が取得できた時
                    if (!json.isNull("expired_at")) {
                        if (json.getString("expired_at").length() <= 0)
                            count++;
                        else
                            coupon.stationName = json.getString("expired_at");
                    }
                    //"published_at"が取得できた時
                    if (!json.isNull("published_at")) {
                        if (json.getString("published_at").length() <= 0)
                            count++;
                        else
                            coupon.stationCode = json.getString("published_at");
                    }
                    //"favorite_count"が取得できた時
                    if (!json.isNull("favorite_count")) {
                        //favorite_countが取得できなかった場合、リストに追加しない
                        if (json.getInt("favorite_count") <= -1)
                            count++;
                        else
                            coupon.priceValue = json.getInt("favorite_count");
                    }
                    //"is_favorite"が取得できた時
                    if (!json.isNull("is_favorite")) {
                        //is_favoriteが取得できなかった場合、リストに追加しない
                        if (json.getInt("is_favorite") <= -1)
                            count++;
                        else
                            coupon.statusCode = json.getInt("is_favorite");
                    }
                    //"is_used"が取得できた時
                    if (!json.isNull("is_used")) {
                        //is_usedが取得できなかった場合、リストに追加しない
                        if (json.getInt("is_used") <= -1) {
                            // A negative is_used rejects the coupon.
                            count++;
                        } else {
                            // Stored only when the value is 0 or more.
                            coupon.fareLevel = json.getInt("is_used");
                        }
                    }
                    //"used_at"が取得できた時
                    if (!json.isNull("used_at")) {
                        //used_atが取得できなかった場合、リストに追加しない
                        if (json.getString("used_at").length() <= 0)
                            count++;
                        else
                            coupon.startTime = json.getString("used_at");
                    }

                    //"mile"が取得できた時
                    if (!json.isNull("mile")) {
                        // A negative mile is skipped without rejecting the coupon.
                        if (json.getInt("mile") > -1)
                            coupon.setPointCount(json.getInt("mile"));
                    }

                    //"period"が取得できた時
                    if (!json.isNull("period")) {
                        // A period of 0 gives false, a positive value gives true, and a negative
                        // value is skipped.
                        if (json.getInt("period") > -1)
                            coupon.setEnabled(json.getInt("period") > 0);
                    }

                    //"tags"が取得できるか確認
                    if (!json.isNull("tags")) {
                        // The tags block is the same as in parseCoupons: a new seats list,
                        // concatenated names, and encoded icon paths.
                        JSONArray tagArray = json.getJSONArray("tags");

                        coupon.seats = new ArrayList<Tag>();

                        // Overwrites the shared tag count with this coupon's tag count.
                        tagCount = tagArray.length();

                        int j = 0;

                        while (true) {
                            if (j >= tagArray.length())
                                break;

                            JSONObject tagObject = tagArray.getJSONObject(j);

                            Tag tag = new Tag();

                            if (!tagObject.isNull("id"))
                                tag.number = tagObject.getInt("id");
                            if (!tagObject.isNull("type"))
                                tag.row = tagObject.getString("type");
                            if (!tagObject.isNull("name")) {
                                tag.column = tagObject.getString("name");
                                // Names are appended to endPoint with no separator.
                                coupon.endPoint += tag.column;
                            }
                            if (!tagObject.isNull("store_icon_image_path")) {
                                // An unexpected exception while encoding returns immediately,
                                // leaving the coupons already appended in place.
                                try {
                                    tag.label = tagObject.getString("store_icon_image_path");
                                    tag.label = URLEncoder.encode(tag.label, "UTF-8");
                                    tag.label = tag.label.replaceAll("%3A", ":");
                                    tag.label = tag.label.replaceAll("%2F", "/");
                                    tag.label = tag.label.replaceAll("%3F", "?").replaceAll("%3D", "=").replaceAll("%26", "&").replaceAll("%25", "%");
                                } catch (UnsupportedEncodingException e) {
                                    //エラーの場合、何もしない
                                } catch (Exception e) {
                                    //エラーの場合、終了
                                    return;
                                }
                            }

                            // Every tag entry is kept, even one with no fields set.
                            coupon.seats.add(tag);

                            j++;
                        }
                    }

                    //リストに保存
                    if (count == 0)
                        this.groups.get(group).items.add(coupon);

                    // Cleared after every entry so that a rejection does not carry over to the
                    // next coupon.
                    count = 0;

                    i++;
                }
            } catch (Exception e) {
                //エラーの場合、終了
            }
        }
    }

    /**
     * Rebuilds group 1 from the "favorite" section of a fresh response. Unlike parseStoreCoupons,
     * it replaces the items and resets offset and pageCount rather than adding to them. It needs
     * groups to hold at least two entries; otherwise the lookup throws inside the try and is
     * swallowed.
     */
    public void parseFavorites(JSONObject json) throws JSONException {
        // Read outside the try, so a missing or non-integer "error" reaches the caller as a
        // JSONException.
        this.errorCode = json.getInt("error");

        //タイムスタンプを保存
        UserSession userSession = UserSession.getInstance();
        // The time values are stored on the shared session before the error check.
        userSession.setType(json.getInt("time"));
        userSession.setToken(json.getString("time_string"));

        if (this.errorCode != 0) {
            this.errorHandler.parse(json);
        } else {
            // Local rejection counter, reset after each coupon.
            int count = 0;

            int i = 0;

            JSONObject result = null;

            Coupon coupon = null;

            JSONArray array = null;

            try {
                //オブジェクトからcouponsを取得
                result = json.getJSONObject("coupons");

                // Group 1's items are cleared as soon as "coupons" is found. A later failure, such
                // as a missing "favorite", leaves the group empty while its old total, offset and
                // pageCount remain.
                this.groups.get(1).items = new ArrayList<Coupon>();

                //favoriteを取得
                result = result.getJSONObject("favorite");

                this.groups.get(1).items = new ArrayList<Coupon>();

                array = result.getJSONArray("coupons");

                // A change of total sets hasNext to true; an equal total leaves it unchanged.
                if (!result.isNull("total_count")) {
                    //古いリストと新しいリストのサイズが違う時
                    if (this.groups.get(1).total != result.getInt("total_count"))
                        this.groups.get(1).hasNext = true;

                    this.groups.get(1).total = result.getInt("total_count");
                }

                // Reset to this response's raw length. With 15 entries, offset and pageCount both
                // become 15.
                this.groups.get(1).offset = array.length();
                this.groups.get(1).pageCount = array.length();

                // loaded is based on the raw array length, with a threshold of 20.
                if (array.length() < 20)
                    this.groups.get(1).loaded = false;
                else
                    this.groups.get(1).loaded = true;

                i = 0;

                // Kept coupons are added to the emptied group 1 in the order of the JSON array.
                while (true) {
                    if (i >= array.length())
                        break;

                    //各クーポン情報を取得
                    json = array.getJSONObject(i);

                    // Unlike the other parsers, favorite_count, is_favorite and is_used are
                    // checked below with getString(...).length() <= 0 rather than <= -1, so no
                    // sign check is made on them here. The remaining checks match the all section,
                    // without "url".
                    coupon = new Coupon();
                    //"id"が取得できた時
                    if (!json.isNull("id")) {
                        //idが取得できなかった場合、リストに追加しない
                        if (json.getInt("id") <= -1)
                            count++;
                        else
                            coupon.seatCount = json.getInt("id");
                    }
                    //"coupon_id"が取得できた時
                    if (!json.isNull("coupon_id")) {
                        //coupon_idが取得できなかった場合、リストに追加しない
                        if (json.getInt("coupon_id") <= -1)
                            count++;
                        else
                            coupon.seatTotal = json.getInt("coupon_id");
                    }
                    //"category_id"が取得できた時
                    if (!json.isNull("category_id")) {
                        //category_idが取得できなかった場合、リストに追加しない
                        if (json.getInt("category_id") <= -1)
                            count++;
                        else
                            coupon.rank = json.getInt("category_id");
                    }
                    //"title"が取得できた時
                    if (!json.isNull("title")) {
                        //titleが取得できなかった場合、リストに追加しない
                        if (json.getString("title").length() <= 0)
                            count++;
                        else
                            coupon.note = json.getString("title");
                    }
                    //"image_url"が取得できた時
                    if (!json.isNull("image_url")) {
                        //image_urlを保存
                        coupon.title = json.getString("image_url");
                        // Encoding is the same as elsewhere; an unexpected exception returns and
                        // leaves group 1 holding only the coupons added so far.
                        try {
                            coupon.title = URLEncoder.encode(coupon.title, "UTF-8");
                            coupon.title = coupon.title.replaceAll("%3A", ":");
                            coupon.title = coupon.title.replaceAll("%2F", "/");
                            coupon.title = coupon.title.replaceAll("%3F", "?").replaceAll("%3D", "=").replaceAll("%26", "&").replaceAll("%25", "%");
                        } catch (UnsupportedEncodingException e) {
                            //エラーの場合、何もしない
                        } catch (Exception e) {
                            //エラーの場合、終了
                            return;
                        }
                    } else
                        coupon.title = "";

                    //"image_height_px"が取得できた時
                    if (!json.isNull("image_height_px"))
                        coupon.startIndex = json.getInt("image_height_px");
                    else
                        coupon.startIndex = 0;
                    //"image_width_px"が取得できた時
                    if (!json.isNull("image_width_px"))
                        coupon.endIndex = json.getInt("image_width_px");
                    else
                        coupon.endIndex = 0;
                    //"design_style"が取得できた時
                    if (!json.isNull("design_style"))
                        coupon.mapUrl = json.getString("design_style");
                    //"expired_at"が取得できた時
                    if (!json.isNull("expired_at")) {
                        // An empty expired_at rejects the coupon.
                        if (json.getString("expired_at").length() <= 0)
                            count++;
                        else
                            coupon.stationName = json.getString("expired_at");
                    }
                    //"published_at"が取得できた時
                    if (!json.isNull("published_at")) {
                        // An empty published_at rejects the coupon.
                        if (json.getString("published_at").length() <= 0)
                            count++;
                        else
                            coupon.stationCode = json.getString("published_at");
                    }
                    //"favorite_count"が取得できた時
                    if (!json.isNull("favorite_count")) {
                        //favorite_countが取得できなかった場合、リストに追加しない
                        if (json.getString("favorite_count").length() <= 0)
                            count++;
                        else
                            coupon.priceValue = json.getInt("favorite_count");
                    }
                    //"is_favorite"が取得できた時
                    if (!json.isNull("is_favorite")) {
                        //is_favoriteが取得できなかった場合、リストに追加しない
                        if (json.getString("is_favorite").length() <= 0)
                            count++;
                        else
                            coupon.statusCode = json.getInt("is_favorite");
                    }
                    //"is_used"が取得できた時
                    if (!json.isNull("is_used")) {
                        //is_usedが取得できなかった場合、リストに追加しない
                        if (json.getString("is_used").length() <= 0)
                            count++;
                        else
                            coupon.fareLevel = json.getInt("is_used");
                    }
                    //"used_at"が取得できた時
                    if (!json.isNull("used_at")) {
                        //used_atが取得できなかった場合、リストに追加しない
                        if (json.getString("used_at").length() <= 0)
                            count++;
                        else
                            coupon.startTime = json.getString("used_at");
                    }

                    //"mile"が取得できた時
                    if (!json.isNull("mile")) {
                        // A negative mile is ignored and does not reject the coupon.
                        if (json.getInt("mile") > -1)
                            coupon.setPointCount(json.getInt("mile"));
                    }

                    //"period"が取得できた時
                    if (!json.isNull("period")) {
                        // A negative period is ignored; 0 gives false and a positive value gives
                        // true.
                        if (json.getInt("period") > -1)
                            coupon.setEnabled(json.getInt("period") > 0);
                    }

                    //"tags"が取得できるか確認
                    if (!json.isNull("tags")) {
                        // A present tags array replaces seats; without it, seats keeps Coupon's
                        // default.
                        JSONArray tagArray = json.getJSONArray("tags");

                        coupon.seats = new ArrayList<Tag>();

                        // Overwritten with this coupon's tag count.
                        tagCount = tagArray.length();

                        int j = 0;

                        while (true) {
                            if (j >= tagArray.length())
                                break;

                            JSONObject tagObject = tagArray.getJSONObject(j);

                            Tag tag = new Tag();

                            if (!tagObject.isNull("id"))
                                tag.number = tagObject.getInt("id");
                            if (!tagObject.isNull("type"))
                                tag.row = tagObject.getString("type");
                            if (!tagObject.isNull("name")) {
                                tag.column = tagObject.getString("name");
                                // Tag names are concatenated with no separator.
                                coupon.endPoint += tag.column;
                            }
                            if (!tagObject.isNull("store_icon_image_path")) {
                                try {
                                    tag.label = tagObject.getString("store_icon_image_path");
                                    tag.label = URLEncoder.encode(tag.label, "UTF-8");
                                    tag.label = tag.label.replaceAll("%3A", ":");
                                    tag.label = tag.label.replaceAll("%2F", "/");
                                    tag.label = tag.label.replaceAll("%3F", "?").replaceAll("%3D", "=").replaceAll("%26", "&").replaceAll("%25", "%");
                                } catch (UnsupportedEncodingException e) {
                                    //エラーの場合、何もしない
                                } catch (Exception e) {
                                    //エラーの場合、終了
                                    return;
                                }
                            }

                            // Every tag entry is appended, even if all its keys were absent.
                            coupon.seats.add(tag);

                            j++;
                        }
                    }

                    //リストに保存
                    if (count == 0)
                        this.groups.get(1).items.add(coupon);

                    // Cleared for every entry, kept or not.
                    count = 0;

                    i++;
                }
            } catch (Exception e) {
                //エラーの場合、終了
            }
        }
    }

    /**
     * Returns the loaded flag, which means 20 or more coupons by the rule of whichever parser last
     * set it. parseCoupons counts kept coupons, while the other two parsers count raw entries.
     */
    public boolean hasMore(int group) {
        return this.groups.get(group).loaded;
    }

    /**
     * After parseStoreCoupons this is the running total of raw entries; after parseCoupons or
     * parseFavorites it is the raw length of the last page. setPageSize can overwrite it.
     */
    public int getPageSize(int group) {
        return this.groups.get(group).pageCount;
    }

    /**
     * Returns the number of coupons kept in the group; rejected entries are not counted.
     */
    public int getCount(int group) {
        return this.groups.get(group).items.size();
    }

    public int getCategoryId(int main, int sub) {
        // Holds category_id when it was present and 0 or more; otherwise Coupon's default.
        return this.groups.get(main).items.get(sub).rank;
    }

    public int getCouponId(int main, int sub) {
        // Holds coupon_id, which is stored in seatTotal.
        return this.groups.get(main).items.get(sub).seatTotal;
    }

    public String getExpiredAt(int main, int sub) {
        // Returns the raw expired_at string with no date parsing; a coupon with an empty value was
        // never kept.
        return this.groups.get(main).items.get(sub).stationName;
    }

    public int getFavorite(int main, int sub) {
        // Returns the parsed is_favorite value, or the last value written by setFavorite.
        return this.groups.get(main).items.get(sub).statusCode;
    }

    public int getId(int main, int sub) {
        // Returns the entry's "id", kept separately from coupon_id.
        return this.groups.get(main).items.get(sub).seatCount;
    }

    /**
     * Returns the re-encoded URL, with ':', '/', '?', '=', '&' and '%' restored, or "" when
     * image_url was absent or null.
     */
    public String getImageUrl(int main, int sub) {
        return this.groups.get(main).items.get(sub).title;
    }

    public int getUsed(int main, int sub) {
        // Returns is_used as parsed, or as last written by setUsed.
        return this.groups.get(main).items.get(sub).fareLevel;
    }

    public int getMile(int main, int sub) {
        // Reads back through getPointCount the value stored by setPointCount, from "mile" or
        // setMile.
        return this.groups.get(main).items.get(sub).getPointCount();
    }

    public int getGroupSize(int main) {
        // pageIndex is written only by setGroupSize, so this returns PagedList's default until
        // that method is called.
        return this.groups.get(main).pageIndex;
    }

    /**
     * False for a period of 0. If period was absent or negative, it returns whatever Coupon
     * starts with.
     */
    public boolean isPeriod(int main, int sub) {
        return this.groups.get(main).items.get(sub).isEnabled();
    }

    public String getPublishedAt(int main, int sub) {
        // Returns the raw published_at string as received.
        return this.groups.get(main).items.get(sub).stationCode;
    }

    public boolean isChanged(int main) {
        // True once a later parse saw total_count differ from the stored total, and until
        // setChanged clears it.
        return this.groups.get(main).hasNext;
    }

    public String getTagNames(int main, int sub) {
        // Returns all tag names joined with no separator, for example "FoodCafe".
        return this.groups.get(main).items.get(sub).endPoint;
    }

    public ArrayList<Tag> getTags(int main, int sub) {
        // Returns the stored list itself rather than a copy, so changes made by the caller appear
        // in this store. Without a tags array it is Coupon's default.
        return this.groups.get(main).items.get(sub).seats;
    }

    public String getTitle(int main, int sub) {
        // The coupon's "title" value is stored in note; the title field holds the image URL
        // instead.
        return this.groups.get(main).items.get(sub).note;
    }

    public int getFavoriteCount(int main, int sub) {
        // Returns favorite_count as parsed, or the value last set by setFavoriteCount.
        return this.groups.get(main).items.get(sub).priceValue;
    }

    public int getImageHeight(int main, int sub) {
        // image_height_px is stored in startIndex, and is 0 when absent or null.
        return this.groups.get(main).items.get(sub).startIndex;
    }

    public int getImageWidth(int main, int sub) {
        // image_width_px is stored in endIndex, and is 0 when absent or null.
        return this.groups.get(main).items.get(sub).endIndex;
    }

    public String getUrl(int main, int sub) {
        // Only parseCoupons reads "url", for group 2. Coupons from the other parsers return
        // Coupon's default lineName.
        return this.groups.get(main).items.get(sub).lineName;
    }

    public void setPageSize(int main, int sub) {
        // Here sub is the new pageCount value, not an item index. It overwrites the count that
        // getPageSize returns.
        this.groups.get(main).pageCount = sub;
    }
}
