/*
 * Parses a links reply into Link entries and exposes their fields by index. parseLinks replaces
 * the list on each successful reply, drops entries with a negative page_id or an empty title, and
 * form-encodes image URLs while keeping their separators. count matches the number of links kept,
 * and the index getters assume a successful parse has run.
 */
package app.card;

import app.coupon.model.DialogMessage;
import app.coupon.model.Link;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LinkList {

    /**
     * Null until a reply parses; every getter indexes into it.
     */
    private ArrayList<Link> links;
    private int count;
    private DialogMessage apiError = new DialogMessage();
    private int errorCode = 0;

    //リンクリストパース
    public void parseLinks(JSONObject json) throws JSONException {
        JSONArray j;
        // A missing error key throws to the caller; an error reply leaves links and count as they
        // were.
        errorCode = json.getInt("error");
        if (errorCode != 0) {
            apiError.parse(json);
        } else {
            // An exception here, such as a missing links array, ends the loop; links kept so far
            // stay, and count matches them.
            try {
                j = json.getJSONArray("links");
                links = new ArrayList<Link>();
                // count follows the stored links, so invalid links dropped below are not counted.
                count = 0;
                for (int i = 0; i < j.length(); i++) {
                    JSONObject jo = j.getJSONObject(i);
                    boolean throwout = false;
                    Link lk = new Link();
                    // page_id and title may be absent; only a negative page_id or an empty title
                    // drops the link.
                    if(!jo.isNull("page_id")) {
                        if (jo.getInt("page_id") > -1) {
                            lk.pageId = jo.getInt("page_id");
                        } else {
                            throwout = true;
                        }
                    }
                    if(!jo.isNull("title")) {
                        if (jo.getString("title").length() > 0) {
                            lk.title = jo.getString("title");
                        } else {
                            throwout = true;
                        }
                    }
                    if(!jo.isNull("image_url")) {
                        lk.imageUrl = jo.getString("image_url");
                        try {
                            // Example: "/img/a b.png?w=1" becomes "/img/a+b.png?w=1", and an
                            // existing "%20" survives because "%2520" is turned back into "%20";
                            // non-ASCII characters stay percent-encoded.
                            lk.imageUrl = URLEncoder.encode(lk.imageUrl, "UTF-8");
                            lk.imageUrl = lk.imageUrl.replaceAll("%3A", ":");
                            lk.imageUrl = lk.imageUrl.replaceAll("%2F", "/");
                            lk.imageUrl = lk.imageUrl.replaceAll("%3F", "?").replaceAll("%3D", "=").replaceAll("%26", "&").replaceAll("%25", "%");
                        } catch (UnsupportedEncodingException ue) {

                        }
                    }
                    // Missing image sizes default to 0.
                    if (!jo.isNull("image_height_px")) {
                        lk.imageHeightPx = jo.getInt("image_height_px");
                    } else {
                        lk.imageHeightPx = 0;
                    }
                    if (!jo.isNull("image_width_px")) {
                        lk.imageWidthPx = jo.getInt("image_width_px");
                    } else {
                        lk.imageWidthPx = 0;
                    }
                    if (!jo.isNull("url")) {
                        lk.url = jo.getString("url");
                    }
                    if (!jo.isNull("published_at")) {
                        lk.publishedAt = jo.getString("published_at");
                    }
                    // Dropped links are neither stored nor counted, so getCount() equals
                    // links.size().
                    if (!throwout) {
                        links.add(lk);
                        count++;
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    //accessor:imageUrl
    public String getImageUrl(int index) {
        return links.get(index).imageUrl;
    }

    //accessor:publishedAt
    public String getPublishedAt(int index) {
        return links.get(index).publishedAt;
    }

    //accessor:title
    public String getTitle(int index) {
        return links.get(index).title;
    }

    //accessor:総件数
    public int getCount() {
        return count;
    }

    //accessor:URL
    public String getUrl(int index) {
        return links.get(index).url;
    }

    //accessor:高さ
    public int getHeight(int index) {
        return links.get(index).imageHeightPx;
    }

    //accessor:幅
    public int getWidth(int index) {
        return links.get(index).imageWidthPx;
    }

}
