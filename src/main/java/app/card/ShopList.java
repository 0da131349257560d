/*
 * Parses a stores reply into Ticket entries for a shop list and exposes their fields by index.
 * parseShops reads total_count, replaces the list and keeps only shops with a non-negative id, a
 * non-empty name and an is_favorite value. count is the number kept, while totalCount is whatever
 * the server reports. setFavorite changes the stored flag in memory only.
 */
package app.card;

import app.coupon.model.DialogMessage;
import app.coupon.model.Ticket;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopList {

    /**
     * Public and also returned by getCount; equals items.size() after a full parse.
     */
    public int count; //件数
    private ArrayList<Ticket> items;
    private int totalCount; //総件数
    private String query = "";
    private int pageIndex = 0;
    private boolean hasNext = false;
    private DialogMessage apiError = new DialogMessage();
    private int errorCode = 0;

    //パースメソッド
    public void parseShops(JSONObject jsonInfo) throws JSONException {
        // A missing error key throws to the caller; an error reply keeps the previous items.
        errorCode = jsonInfo.getInt("error");
        if (errorCode != 0) {
            apiError.parse(jsonInfo);
        } else {
            // store
            try {
                // total_count is required; without it the try is left before items is replaced.
                totalCount = jsonInfo.getInt("total_count");
                JSONArray jsonS = jsonInfo.getJSONArray("stores");
                items = new ArrayList<Ticket>();
                // count follows the stored list, so shops dropped below are not counted.
                count = 0; //店舗総数
                for (int i = 0; i < jsonS.length(); i++) {
                    JSONObject jo = jsonS.getJSONObject(i);
                    boolean throwout = false;
                    Ticket sp = new Ticket();
                    // id and name are required; a missing, negative or empty value drops the shop.
                    if (!jo.isNull("id")) {
                        if (jo.getInt("id") > -1) {
                            sp.id = jo.getInt("id");
                        } else {
                            throwout = true;
                        }
                    } else {
                        throwout = true;
                    }
                    if(!jo.isNull("name")) {
                        if (jo.getString("name").length() > 0) {
                            sp.name = jo.getString("name");
                        } else {
                            throwout = true;
                        }
                    } else {
                        throwout = true;
                    }
                    // Same encoding as LinkList: ":", "/", "?", "=", "&" and "%" are restored. A missing image
                    // becomes an empty string.
                    if(!jo.isNull("image_url")) {
                        sp.imageUrl = jo.getString("image_url");
                        try {
                            sp.imageUrl = URLEncoder.encode(sp.imageUrl, "UTF-8");
                            sp.imageUrl = sp.imageUrl.replaceAll("%3A", ":");
                            sp.imageUrl = sp.imageUrl.replaceAll("%2F", "/");
                            sp.imageUrl = sp.imageUrl.replaceAll("%3F", "?").replaceAll("%3D", "=").replaceAll("%26", "&").replaceAll("%25", "%");
                        } catch (UnsupportedEncodingException ue) {

                        }
                    } else {
                        sp.imageUrl = "";
                    }
                    if (!jo.isNull("open")) {
                        sp.open = jo.getString("open");
                    }
                    if (!jo.isNull("url")) {
                        sp.url = jo.getString("url");
                    }
                    // is_favorite must be present with a non-empty string form and is then read as
                    // an int; a non-numeric value throws and the catch ends the whole parse.
                    if (!jo.isNull("is_favorite")) {
                        if (jo.getString("is_favorite").length() > 0) {
                            sp.favorite = jo.getInt("is_favorite");
                        } else {
                            throwout = true;
                        }
                    } else {
                        throwout = true;
                    }
                    if (!jo.isNull("event_schedule_url")) {
                        sp.eventScheduleUrl = jo.getString("event_schedule_url");
                    }
                    // Only kept shops are counted, so getCount() never exceeds the number of
                    // stored items.
                    if (!throwout) {
                        items.add(sp);
                        count++;
                    }
                }
            } catch (Exception e) {

            }
        }
    }

    //店舗件数
    public int getCount() {
        return this.count;
    }

    //ScheduleUrl
    public  String getScheduleUrl(int index) {
        return this.items.get(index).eventScheduleUrl;
    }

    //FavoriteFlag
    public int getFavorite(int index) {
        return this.items.get(index).favorite;
    }

    //お店Id
    public int getId(int index) {
        return this.items.get(index).id;
    }

    //画像URL
    public String getImageUrl(int index) {
        return this.items.get(index).imageUrl;
    }

    //店舗名
    public String getName(int index) {
        return this.items.get(index).name;
    }

    //店舗URL
    public String getUrl(int index) {
        return this.items.get(index).url;
    }

    //Favoriteフラグセット
    public void setFavorite(int index, int flag) {
        // Changes only the in-memory flag for that index.
        this.items.get(index).favorite = flag;
    }
}
