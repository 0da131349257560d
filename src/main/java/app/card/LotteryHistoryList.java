/*
 * Parses a lotteryHistories reply into LotteryHistory entries and exposes their fields by index.
 * parseHistories replaces the list on each successful reply, keeps entries whose present fields
 * pass the checks and counts only those. The getters assume that parse succeeded.
 */
package app.card;

import app.coupon.model.DialogMessage;
import app.coupon.model.LotteryHistory;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LotteryHistoryList {

    private ArrayList<LotteryHistory> histories;
    private DialogMessage apiError = new DialogMessage();
    private int errorCode = 0;
    private int count;

    //抽選履歴リストパース
    public void parseHistories(JSONObject json) throws  JSONException {
        JSONArray j;
        // A missing error key throws to the caller; an error reply keeps the previous histories
        // and count.
        errorCode = json.getInt("error");
        if (errorCode != 0) {
            apiError.parse(json);
        } else {
            try {
                // Without lotteryHistories this throws inside the try, and histories keeps its
                // earlier value.
                j = json.getJSONArray("lotteryHistories");
                histories = new ArrayList<>();
                // count follows the stored histories, so entries dropped below are not counted.
                count = 0;
                for (int i = 0; i < j.length(); i++) {
                    JSONObject jo = j.getJSONObject(i);
                    boolean throwout = false;
                    LotteryHistory lh = new LotteryHistory();
                    // kmile may be absent; a negative value drops the entry.
                    if(!jo.isNull("kmile")) {
                        if (jo.getInt("kmile") > -1) {
                            lh.setKmile(jo.getInt("kmile"));
                        } else {
                            throwout = true;
                        }
                    } else {
                        throwout = false;
                    }
                    // created_on and coupon_title may be absent, but an empty value drops the
                    // entry.
                    if(!jo.isNull("created_on")) {
                        if (jo.getString("created_on").length() > 0) {
                            lh.setCreatedOn(jo.getString("created_on"));
                        } else {
                            throwout = true;
                        }
                    }
                    if(!jo.isNull("coupon_title")) {
                        if (jo.getString("coupon_title").length() > 0) {
                            lh.setCouponTitle(jo.getString("coupon_title"));
                        } else {
                            throwout = true;
                        }
                    }
                    // An empty expire_on or used_on is only skipped and never drops the entry.
                    if(!jo.isNull("expire_on")) {
                        if (jo.getString("expire_on").length() > 0) {
                            lh.setExpireOn(jo.getString("expire_on"));
                        }
                    }
                    if(!jo.isNull("used_on")) {
                        if (jo.getString("used_on").length() > 0) {
                            lh.setUsedOn(jo.getString("used_on"));
                        }
                    }
                    if(!jo.isNull("used")) {
                        // used: 1 gives true, any other value of 0 or more gives false, and a
                        // negative value drops the entry. Example: 2 yields false.
                        if (jo.getInt("used") > -1) {
                            if(jo.getInt("used") == 1) {
                                lh.setUsed(true);
                            } else {
                                lh.setUsed(false);
                            }
                        } else {
                            throwout = true;
                        }
                    }
                    if (!throwout) {
                        histories.add(lh);
                        count++;
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    //accessor
    public String getCouponTitle(int index) {
        // Reads the field the parse filled through setCouponTitle; index must be below getCount().
        return histories.get(index).couponTitle;
    }

    //accessor
    public String getCreatedOn(int index) {
        return histories.get(index).createdOn;
    }

    //accessor
    public int getKmile(int index) {
        return histories.get(index).kmile;
    }

    //accessor
    public String getUsedOn(int index) {
        return histories.get(index).usedOn;
    }

    //accessor
    public int getCount() { return count;}

    //accessor
    public String getExpireOn(int index) {
        return histories.get(index).expireOn;
    }

    //accessor
    public boolean isUsed(int index) {
        return histories.get(index).used;
    }
}
