/*
 * Asks the "API-34" endpoint whether a page has new items and tells a ScrollListener true or
 * false. Before sending, fetchNewItems stores the page category and the first entry of the
 * caller's type array on the instance. When the reply arrives, hasNewItems reads both back to
 * choose which block and key of the reply to check. A second call on the same instance before a
 * reply arrives therefore changes what the earlier reply is checked against. Status 0 from
 * ResponseChecker leads to onNewItems, -1 and JSON errors go through sendFailure to scrollTo, and
 * other statuses lead to invalidate.
 */
package api;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.card.CouponStore;
import app.coupon.model.ApiResponse;
import app.coupon.model.DialogMessage;
import app.listener.ScrollListener;
import app.managers.CouponManager;
import app.managers.TopicManager;
import app.coupon.model.UrlEntity;
import app.managers.UrlManager;
import app.network.ApiCallback;
import app.network.ApiClient;
import app.network.ApiConnection;
import app.network.RequestParams;
import checker.ResponseChecker;
import analytics.AnalyticsLogger;

/**
 * New Items Checker.
 */
public class NewItemsChecker {
    /**
     * Set by fetchNewItems. Its meaning depends on typeName: it picks a topic label, a coupon tab
     * or a notice tab.
     */
    private int category = 0; /* Page category */
    /**
     * Picks which block of the reply is read. It stays empty until fetchNewItems runs; an empty
     * name matches no case, so the result is false.
     */
    private String typeName = ""; /* Name of type */

    /**
     * Has new items.
     *
     * @param      jsResp     Response object
     *
     * @return     True, if new items, False otherwise.
     */
    private boolean hasNewItems(final JSONObject jsResp) throws JSONException {
        // The result stays false unless the flag chosen by typeName and category equals 1 in the
        // reply.
        boolean blRes = false;

        // A nonzero error only parses the message into a DialogMessage and returns false. getInt
        // throws JSONException when error is absent or not a number, and handleResponse turns that
        // into a failure.
        if (jsResp.getInt("error") != 0) {
            DialogMessage err = new DialogMessage();

            err.parse(jsResp);
        } else {
            // JSON errors inside this block are swallowed and leave the result false, for example
            // a missing top, topics, coupon or information object. Only a bad error field reaches
            // handleResponse's catch.
            try {
                int iCate = -1;
                // Maps typeName to a block: "top" is 0, "topic" 1, "coupon" 2 and "information" 3.
                // Any other name stays -1 and gives false.
                switch (typeName) {
                case "top":
                    iCate = 0;
                    break;
                case "topic":
                    iCate = 1;
                    break;
                case "coupon":
                    iCate = 2;
                    break;
                case "information":
                    iCate = 3;
                    break;
                default:
                    break;
                }
                switch (iCate) {
                case 0: /* top */
                    // For top, the result is true only when informations is 1, whatever the page
                    // category.
                    JSONObject jiObj = jsResp.getJSONObject("top");
                    if (!jiObj.isNull("new_count")) {
                        jiObj.getInt("new_count");
                    }
                    if (!jiObj.isNull("informations")
                         && (jiObj.getInt("informations") == 1)) {
                        blRes = true;
                    }
                    break;
                case 1: /* topics */
                    JSONObject jtObj = jsResp.getJSONObject("topics");
                    TopicManager topman = TopicManager.getInstance();

                    // With no topics loaded there is no label to look up, so the check gives
                    // false.
                    if (topman.getTopics() == null) {
                        break;
                    }

                    // The topic label for the page category is the key read in the topics block; a
                    // value of 1 there gives true.
                    String strTopic = topman.getTopicLabel(category);
                    if (!jtObj.isNull(strTopic)
                        && (jtObj.getInt(strTopic) == 1)) {

                        blRes = true;
                    }
                    break;
                case 2: /* coupons */
                    JSONObject jcObj = jsResp.getJSONObject("coupon");
                    CouponManager cpman = CouponManager.getInstance();
                    CouponStore cpcache = cpman.getCache();

                    // With no coupon cache, the check gives false without reading the coupon
                    // block.
                    if (cpcache == null) {
                        break;
                    }

                    String strCoupon = "";
                    // Page category 0 (store tab) checks "store" and 2 (all tab) checks "all".
                    switch (category) {
                    case 2: /* all */
                        strCoupon = "all";
                        break;
                    case 0: /* store */
                        strCoupon = "store";
                        break;
                    default:
                        break;
                    }

                    if (!jcObj.isNull(strCoupon)
                        && (jcObj.getInt(strCoupon) == 1)) {

                        blRes = true;
                    }
                    break;
                case 3: /* information */
                    JSONObject jipObj = jsResp.getJSONObject("information");
                    String strInfo = "";
                    // Page category 0 to 3 is the notice tab: "all", "important", "store" or "system".
                    switch (category) {
                    case 0: /* all */
                        strInfo = "all";
                        break;
                    case 1: /* important */
                        strInfo = "important";
                        break;
                    case 2: /* store */
                        strInfo = "store";
                        break;
                    case 3: /* system */
                        strInfo = "system";
                        break;
                    default:
                        break;
                    }
                    // For example, with typeName "information" and category 1, the reply's
                    // information.important must be 1 for true.
                    if (!jipObj.isNull(strInfo)
                        && (jipObj.getInt(strInfo) == 1)) {

                        blRes = true;
                    }
                    break;
                default:
                    break;
                }
            } catch (JSONException jsne) {
            }
        }
        return blRes;
    }

    /**
     * Send failure.
     *
     * @param      jsResp     Response object
     * @param      iStatus    Http Status
     * @param      l          Listener
     */
    private void sendFailure(final JSONObject jsResp,
            final int iStatus,
            final ScrollListener l) {
        // parse reads the server's error. Only a JSONException falls back to a local "API-34"
        // error with iStatus, and scrollTo is called either way.
        ApiResponse resp = new ApiResponse();
        try {
            resp.parse(jsResp);
        } catch (JSONException jse) {
            resp.setApiError("API-34", iStatus);
        }
        l.scrollTo(resp);
    }

    /**
     * Handle Success.
     *
     * @param      jsResp  Response object
     * @param      l       Listener
     */
    private void handleResponse(final JSONObject jsResp,
            final ScrollListener l) {
        try {
            // onNewItems is called whenever hasNewItems returns, with false included. scrollTo is
            // called only when hasNewItems throws.
            boolean blNew = hasNewItems(jsResp);
            l.onNewItems(blNew);
        } catch (JSONException jsne) {
            sendFailure(null, -1, l);
        }
    }

    /**
     * Checks New Items.
     *
     * @param      context  Context
     * @param      iCate    Page category
     * @param      objType  Post Object
     * @param      iTimes   Server timestamp
     * @param      l        Listener
     */
    public void fetchNewItems(final Context context,
            final int iCate,
            final JSONObject objType,
            final int iTimes,
            final ScrollListener l) {
        ApiClient ac = new ApiClient();
        RequestParams rp = new RequestParams();

        // Kept on the instance so the reply handler can read it later.
        this.category = iCate;

        String strId = "API-34";

        UrlEntity strUrl = UrlManager.getInstance().getUrlById(strId);

        try {
            // Only the first type is kept for reading the reply, while the whole array is sent. A
            // missing or empty type array throws before the body is filled, so no keys are added
            // and typeName keeps its earlier value.
            JSONArray jaTypes = objType.getJSONArray("type");
            this.typeName = jaTypes.get(0).toString();
            rp.body.put("type", jaTypes);
            // The timestamp is sent only when positive.
            if (iTimes > 0) {
                rp.body.put("timestamp", iTimes);
            }
        } catch (JSONException jsne) {
        }

        ac.put(context, strUrl, rp, new ApiCallback() {
            @Override
            public void onSuccess(final ApiConnection conn) {
                /* Analytics Logger */
                AnalyticsLogger.getInstance().log(conn.getHeaders(),
                    "API-34");

                // Status 0 checks the reply, -1 reports the server error with the HTTP status
                // code, and any other value invalidates the listener.
                int iStatus = ResponseChecker.check(conn, l);
                if (iStatus == 0) {
                    handleResponse(conn.getJson(), l);
                } else if (iStatus == -1) {
                    sendFailure(conn.getJson(), conn.getStatusCode(), l);
                } else {
                    l.invalidate();
                }
            }

            @Override
            public void onFailure(final ApiConnection conn) {
                /* Analytics Logger */
                AnalyticsLogger.getInstance().log(conn.getHeaders(),
                    "API-34");

                // On a failed request, any status except 1 goes to scrollTo with an error; 1
                // invalidates the listener instead.
                if (ResponseChecker.check(conn, l) != 1) {
                    sendFailure(conn.getJson(), conn.getStatusCode(), l);
                } else {
                    l.invalidate();
                }
            }
        }, 0);
    }
}
