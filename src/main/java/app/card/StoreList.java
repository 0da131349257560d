/*
 * Parses a stores reply into Tag entries with no checks, so every array element is kept with
 * whichever of id, type and title are present. getCount and getStore both handle the state before
 * any parse.
 */
package app.card;

import app.coupon.model.DialogMessage;
import app.coupon.model.Tag;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreList {

    private ArrayList<Tag> stores;
    private DialogMessage apiError = new DialogMessage();
    private int errorCode = 0;

    //店舗リストパース
    public void parseStores(JSONObject json) throws  JSONException {
        JSONArray j;
        errorCode = json.getInt("error");
        if (errorCode != 0) {
            apiError.parse(json);
        } else {
            try {
                // A missing stores array throws inside the try, and stores keeps its previous
                // value.
                j = json.getJSONArray("stores");
                stores = new ArrayList<>();
                for (int i = 0; i < j.length(); i++) {
                    JSONObject jo = j.getJSONObject(i);
                    Tag st = new Tag();
                    if (!jo.isNull("id")) {
                        st.id = jo.getInt("id");
                    }
                    if (!jo.isNull("type")) {
                        st.type = jo.getString("type");
                    }
                    if(!jo.isNull("title")) {
                        st.title = jo.getString("title");
                    }
                    stores.add(st);
                }
            } catch (Exception e) {
            }
        }
    }

    //accessor
    public Tag getStore(int index) {
        // Returns null only when nothing is stored; otherwise index must be below getCount().
        if (getCount() == 0) {
            return null;
        } else {
            return stores.get(index);
        }
    }

    //accessor
    public int getCount() {
        // 0 before any successful parse, since stores starts null.
        if (stores == null) {
            return 0;
        } else {
            return stores.size();
        }
    }
}
