/*
 * Turns JSON replies into per-category announcement lists and serves their fields by category
 * index and announcement index. parseCategories builds the category list, moves four known titles
 * to the front and fills each category from its own object in the reply; appendAnnounces adds
 * later pages to one category, and parseSelectedAnnounces fills a separate selected category. All
 * three check each announcement through parseAnnounce and share the errorCode and apiError fields.
 * The index getters and setters need parseCategories to have succeeded first, because categories
 * starts as null.
 */
package app.card;

import app.coupon.model.DialogMessage;
import app.coupon.model.StationGroup;
import app.coupon.model.StationInfo;
import app.managers.UserSession;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryList {

    /**
     * Filled by parseCategories; every index passed to the accessors refers to the reordered order
     * stored here.
     */
    private ArrayList<StationGroup> categories;
    public boolean loading = false;
    /**
     * Set only by parseSelectedAnnounces once all its announcements are parsed, and cleared by
     * clearSelected; it is not part of categories.
     */
    private StationGroup selectedCategory;
    private DialogMessage apiError = new DialogMessage();
    /**
     * Error value of the last reply handled by any parse method; 0 means success.
     */
    private int errorCode = 0;
    /**
     * Length of the last categories array; the fill loop and getCategoryCount rely on it matching
     * categories.size(), which the reordering keeps.
     */
    private int categoryCount; //カテゴリー数

    //アナウンス情報のパース
    private StationInfo parseAnnounce(JSONObject jo) throws JSONException {
        // Returns null when any rule fails: id, type, published_at and is_read must be present;
        // id, favorite_count, is_favorite and is_read must be 0 or more; title, type and
        // published_at must be non-empty; description is taken as is. Callers count a null result
        // by lowering remaining.
        StationInfo a = new StationInfo();
        boolean throwout = false;
        if (!jo.isNull("id")) {
            if (jo.getInt("id") > -1) {
                a.id = jo.getInt("id");
            } else {
                throwout = true;
            }
        } else {
            throwout = true;
        }
        if (!jo.isNull("title")) {
            if (jo.getString("title").length() > 0) {
                a.title = jo.getString("title");
            } else {
                throwout = true;
            }
        }
        if (!jo.isNull("type")) {
            if (jo.getString("type").length() > 0) {
                a.kind = jo.getString("type");
            } else {
                throwout = true;
            }
        } else {
            throwout = true;
        }
        if (!jo.isNull("favorite_count")) {
            if (jo.getInt("favorite_count") > -1) {
                a.favoriteCount = jo.getInt("favorite_count");
            } else {
                throwout = true;
            }
        }
        if (!jo.isNull("is_favorite")) {
            if (jo.getInt("is_favorite") > -1) {
                a.isFavorite = jo.getInt("is_favorite");
            } else {
                throwout = true;
            }
        }
        if (!jo.isNull("description")) {
            a.description = jo.getString("description");
        }
        if (!jo.isNull("published_at")) {
            if (jo.getString("published_at").length() > 0) {
                a.publishedAt = jo.getString("published_at");
            } else {
                throwout = true;
            }
        } else {
            throwout = true;
        }
        if (!jo.isNull("is_read")) {
            if (jo.getInt("is_read") > -1) {
                a.readState = jo.getInt("is_read");
            } else {
                throwout = true;
            }
        } else {
            throwout = true;
        }
        return (throwout) ? null : a;
    }

    //選択中のカテゴリ設定解除
    public void clearSelected() {
        selectedCategory = null;
    }

    //カテゴリリストパース
    public void parseCategories(JSONObject jsonInfo) throws JSONException {
        JSONArray json;
        JSONArray categoryInfo;
        // error is read outside the try, so a reply without it throws JSONException to the caller.
        errorCode = jsonInfo.getInt("error");
        UserSession us = UserSession.getInstance();
        // The session gets time and time_string before the error check, so error replies update it
        // too.
        us.setType(jsonInfo.getInt("time"));
        us.setToken(jsonInfo.getString("time_string"));
        if (errorCode != 0) {
            // On error categories keeps its previous contents.
            apiError.parse(jsonInfo);
        } else {
            // Any exception in this block ends the parse at that point, leaving fields as far as
            // they had been set.
            try {
                json = jsonInfo.getJSONArray("categories");
                categories = new ArrayList<>();
                categoryCount = json.length();    //カテゴリー数の取得
                for (int i = 0; i < json.length(); i++) {
                    JSONObject jo = json.getJSONObject(i);
                    // A category missing id or title keeps the StationGroup default for that
                    // field.
                    StationGroup cat = new StationGroup();
                    if (!jo.isNull("id")) {
                        cat.categoryId = jo.getString("id");
                    }
                    if (!jo.isNull("title")) {
                        cat.title = jo.getString("title");
                    }
                    categories.add(cat);
                }
                //カテゴリーの順番入れ替え
                ArrayList<StationGroup> change = new ArrayList<>();
                // The copies carry only categoryId and title; the other fields are filled by the
                // loop further down.
                for (int k = 0; k < categories.size(); k++) {
                    StationGroup item = new StationGroup();
                    item.categoryId = categories.get(k).categoryId;
                    item.title = categories.get(k).title;
                    change.add(item);
                }
                // The known categories move to the front in this order; any other category follows
                // them in reply order, and none is lost.
                int slot = 0;
                // Example: reply titles [A, システム, 全て, B, 重要] end as [全て, 重要, システム, A, B]; each
                // title scan starts at slot, past the items already placed.
                for (String title : new String[] {"全て", "重要", "\u5e97\u8217", "システム"}) {
                    for (int j = slot; j < change.size(); j++) {
                        if (title.equals(change.get(j).title)) {
                            // Removing at j and inserting at slot (slot ≤ j) leaves the next
                            // unchecked item at j+1, so the scan skips nothing, and duplicates of
                            // a title all move forward.
                            change.add(slot++, change.remove(j));
                        }
                    }
                }
                categories = change;

                categoryInfo = new JSONArray();
                if (!jsonInfo.isNull("announces")) {
                    categoryInfo = jsonInfo.getJSONArray("announces");
                }
                for (int i = 0; i < getCategoryCount(); i++) {
                    // Each category's announcements sit in a top-level object keyed by its
                    // categoryId; a missing key throws, the catch ends the parse, and later
                    // categories keep a null announces list.
                    JSONObject json2 = jsonInfo.getJSONObject(categories.get(i).categoryId);
                    categories.get(i).announces = new ArrayList<>();

                    JSONArray json3 = json2.getJSONArray("announces");
                    // remaining starts at the received count and drops by one per rejected
                    // announcement, so it ends equal to announces.size(), while announceCount
                    // keeps the received count. Example: 20 received with 2 rejected gives
                    // announceCount 20 and remaining 18.
                    categories.get(i).remaining = json3.length();
                    categories.get(i).announceCount = json3.length();
                    if (!json2.isNull("total_count")) {
                        categories.get(i).totalCount = json2.getInt("total_count");
                    }
                    // A reply of fewer than 20 clears hasMore; 20 or more sets it.
                    if (json3.length() < 20) {
                        categories.get(i).hasMore = false;
                    } else {
                        categories.get(i).hasMore = true;
                    }

                    // categories[].announces
                    for (int ii = 0; ii < json3.length(); ii++) {
                        JSONObject aob = json3.getJSONObject(ii);
                        StationInfo ainfoneo = parseAnnounce(aob);
                        if (ainfoneo != null) {
                            categories.get(i).announces.add(ainfoneo);
                        } else {
                            categories.get(i).remaining -= 1;
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    //accessor:追加アナウンス情報
    public void appendAnnounces(int index, JSONObject jsonInfo) throws JSONException {
        JSONArray json;
        // index must name a category from parseCategories; a null list or an out-of-range index
        // throws inside the try and the catch swallows it.
        errorCode = jsonInfo.getInt("error");
        if (errorCode != 0) {
            apiError.parse(jsonInfo);
        } else {
            try {
                json = new JSONArray();
                if (!jsonInfo.isNull("announces")) {
                    json = jsonInfo.getJSONArray("announces");
                }
                // Here totalCount grows by the number received, whereas parseCategories reads it
                // from total_count.
                categories.get(index).totalCount += json.length();
                // remaining and announceCount follow the same rule as in parseCategories, now
                // added to the earlier totals.
                categories.get(index).remaining += json.length();
                categories.get(index).announceCount += json.length();
                if (json.length() < 20) {
                    categories.get(index).hasMore = false;
                } else {
                    categories.get(index).hasMore = true;
                }
                for (int i = 0; i < json.length(); i++) {
                    JSONObject ao = json.getJSONObject(i);
                    StationInfo ainfo = parseAnnounce(ao);
                    if (ainfo != null) {
                        categories.get(index).announces.add(ainfo);
                    } else {
                        categories.get(index).remaining -= 1;
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    //次を読込するか
    public boolean hasMore(int index) {
        // Reflects only the most recent page loaded for that category.
        return categories.get(index).hasMore;
    }

    //取得済み件数
    public int getAnnounceCount(int index) {
        return categories.get(index).announceCount;
    }

    //残り件数
    public int getRemaining(int index) {
        // Returns 0 before any successful parseCategories; otherwise index must be within range.
        if (categories == null) {
            return 0;
        } else {
            if (categories.size() >= index) {
                return categories.get(index).remaining;
            } else {
                return categories.get(index).remaining;
            }
        }
    }

    //accessor:カテゴリ数の取得
    public int getCategoryCount() {
        // Yields categoryCount as is, which is 0 before any successful parse.
        if (categoryCount == 0) {
            return 0;
        } else {
            return categoryCount;
        }
    }

    //Favorite件数
    public int getFavoriteCount(int index1, int index2) {
        // index1 picks the category in reordered order, index2 the accepted announcement within
        // it.
        return categories.get(index1).announces.get(index2).favoriteCount;
    }

    //アナウンスID
    public int getAnnounceId(int index1, int index2) {
        return categories.get(index1).announces.get(index2).id;
    }

    //アナウンスコード
    public String getAnnounceCode(int index1, int index2) {
        return categories.get(index1).announces.get(index2).announceCode;
    }

    //Favoriteの状態
    public int getIsFavorite(int index1, int index2) {
        return categories.get(index1).announces.get(index2).isFavorite;
    }

    //既読状態
    public int getReadState(int index1, int index2) {
        return categories.get(index1).announces.get(index2).readState;
    }

    //既読件数
    public int getReadCount(int index) {
        return categories.get(index).readCount;
    }

    //公開日時
    public String getPublishedAt(int index1, int index2) {
        return categories.get(index1).announces.get(index2).publishedAt;
    }

    //選択中のカテゴリ
    public StationGroup getSelectedCategory() {
        return selectedCategory;
    }

    //カテゴリのチェック状態
    public boolean isChecked(int index) {
        return categories.get(index).checked;
    }

    //カテゴリID
    public String getCategoryId(int index) {
        return categories.get(index).categoryId;
    }

    //アナウンスタイトル
    public String getTitle(int index1, int index2) {
        return categories.get(index1).announces.get(index2).title;
    }

    //アナウンス種別
    public String getKind(int index1, int index2) {
        return categories.get(index1).announces.get(index2).kind;
    }

    //既読状態セット
    public void setReadState(int index1, int index2, int state) {
        // Changes only the in-memory entry; readCount is not recomputed from it.
        categories.get(index1).announces.get(index2).readState = state;
    }

    //既読件数セット
    public void setReadCount(int index, int count) {
        // readCount is never derived from readState values; it holds whatever was last set here.
        categories.get(index).readCount = count;
    }

    //カテゴリのチェック状態セット
    public void setChecked(int index, boolean checked) {
        categories.get(index).checked = checked;
    }

    //選択中カテゴリへのアナウンス情報追加
    public void parseSelectedAnnounces(JSONObject jsonInfo, StationGroup category) throws JSONException {
        JSONArray json;
        // A null category gets a fresh empty one so a first page can load without a prior
        // category; a non-null one is updated in place.
        if (category == null) {
            category = new StationGroup();
            category.announceCount = 0;
            category.remaining = 0;
            category.readCount = 0;
            category.totalCount = 0;
            category.announces = new ArrayList<>();
        }
        errorCode = jsonInfo.getInt("error");
        if (errorCode != 0) {
            // An error reply returns at once without calling apiError.parse, so selectedCategory
            // stays as it was.
            return;
        }
        try {
            json = new JSONArray();
            if (!jsonInfo.isNull("announces")) {
                json = jsonInfo.getJSONArray("announces");
            }
            // Counts and hasMore follow the same rules as appendAnnounces.
            category.totalCount += json.length();
            category.remaining += json.length();
            category.announceCount += json.length();
            if (json.length() < 20) {
                category.hasMore = false;
            } else {
                category.hasMore = true;
            }
            for (int i = 0; i < json.length(); i++) {
                JSONObject ao = json.getJSONObject(i);
                StationInfo ainfo = parseAnnounce(ao);
                if (ainfo != null) {
                    category.announces.add(ainfo);
                } else {
                    category.remaining -= 1;
                }
            }
            // Reached only when the loop completes, so a failure part-way leaves selectedCategory
            // unchanged, though a passed category may already be partly updated.
            selectedCategory = category;
        } catch (Exception e) {
        }
    }

}
