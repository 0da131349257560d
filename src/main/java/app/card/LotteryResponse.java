/*
 * Holds the results of three lottery JSON replies in one object: account info with points and
 * favourite state, one draw with its result image, and a list of lottery images. Each parse method
 * first reads "error"; a nonzero value is stored and the reply goes to errorHandler.parse,
 * otherwise only the keys present are read. Points, lotteryPoints, hit and errorCode are shared,
 * so a later call overwrites only what it finds. Exceptions while reading are swallowed, keeping
 * any fields already read.
 */
package app.card;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import app.coupon.model.DialogMessage;
import app.coupon.model.TextFields;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LotteryResponse {
    private String message = "";

    private int points = 0;

    private int lotteryPoints = 0;
    private int earnedPoint = 0;
    private int favoriteCount = 0;
    private int isFavorite = 0;

    private DialogMessage errorHandler = new DialogMessage();
    private int errorCode = 0;
    /**
     * Starts true and is recomputed by parseLottery and parseLotteryImages.
     */
    private boolean hit = true;

    private ArrayList<Object> extraImages;
    private ArrayList<TextFields> lotteryImages;
    private String lotteryResult;
    /**
     * first holds image_movie_type, second image_movie_category_id, third the encoded
     * image_movie_url.
     */
    TextFields resultImage;

    public LotteryResponse() {

    }

    public void parseInfo(JSONObject parent) throws JSONException {
        errorCode = parent.getInt("error");
        if(errorCode != 0) {
            errorHandler.parse(parent);
            return;
        } else {
            try {
                extraImages = new ArrayList<>();
                if(!parent.isNull("result")) {
                    // A non-null "result" replaces the 0 just read from "error", so getErrorCode
                    // returns this value after parseInfo succeeds.
                    errorCode = parent.getInt("result");
                }
                if(!parent.isNull("points")) {
                    points = parent.getInt("points");
                }
                if(!parent.isNull("lottery_points")) {
                    lotteryPoints = parent.getInt("lottery_points");
                }
                if(!parent.isNull("get_point")) {
                    earnedPoint = parent.getInt("get_point");
                }
                // Unlike the point fields, which keep their prior value, favorite_count and
                // is_favorite fall back to -1 when absent or null, which sets "not sent" apart
                // from 0.
                if(!parent.isNull("favorite_count")) {
                    favoriteCount = parent.getInt("favorite_count");
                } else {
                    favoriteCount = -1;
                }
                if(!parent.isNull("is_favorite")) {
                    isFavorite = parent.getInt("is_favorite");
                } else {
                    isFavorite = -1;
                }
            } catch (Exception e) {

            }

        }
    }
    public void parseLottery(JSONObject parent) throws JSONException {
        errorCode = parent.getInt("error");
        if(errorCode != 0) {
            errorHandler.parse(parent);
            return;
        } else {
            try {
                if(!parent.isNull("points")) {
                    points = parent.getInt("points");
                }
                if(!parent.isNull("lottery_points")) {
                    lotteryPoints = parent.getInt("lottery_points");
                }
                // hit is decided in two steps: no "kmile_coupon" means a miss, then a present
                // "lottery_result" overrides that, with only the exact string "hit" counting as a
                // hit. For example, kmile_coupon null but lottery_result "hit" gives true.
                hit = true;
                if(parent.isNull("kmile_coupon")) {
                    hit = false;
                }
                if(!parent.isNull("lottery_result")) {
                    lotteryResult = parent.getString("lottery_result");
                    switch (lotteryResult) {
                        case "hit":
                            hit = true;
                            break;

                        case "miss":
                        default:
                            hit = false;
                            break;
                    }
                }

                try {
                    // On a miss the result image is three empty strings and the method returns
                    // without reading result_image, so getResultImageUrl yields "".
                    if(hit == false) {
                        TextFields fields = new TextFields();

                        fields.first = "";
                        fields.second = "";
                        fields.third = "";

                        resultImage = fields;
                        return;
                    }
                    // A missing result_image throws here and is swallowed, leaving resultImage as
                    // before the call. Fields whose keys are null or absent stay unassigned.
                    JSONObject resultOfLottery = parent.getJSONObject("result_image");
                    TextFields fields = new TextFields();

                    if (!resultOfLottery.isNull("image_movie_type")) {
                        fields.first = resultOfLottery.getString("image_movie_type");
                    }
                    if (!resultOfLottery.isNull("image_movie_category_id")) {
                        fields.second = resultOfLottery.getString("image_movie_category_id");
                    }
                    if (!resultOfLottery.isNull("image_movie_url")) {
                        String encodedUrl = resultOfLottery.getString("image_movie_url");

                        try {
                            // The URL is UTF-8 percent-encoded and the separators turned back, so
                            // "a b.png" becomes "a+b.png" while slashes stay; if encoding throws,
                            // the raw value is kept.
                            encodedUrl = URLEncoder.encode(encodedUrl,"UTF-8");
                            encodedUrl = encodedUrl.replaceAll("%3A", ":"); //%3a
                            encodedUrl = encodedUrl.replaceAll("%2F", "/"); //%2f
                            encodedUrl = encodedUrl.replaceAll("%3F", "?").replaceAll("%3D", "=").replaceAll("%26", "&").replaceAll("%25", "%");
                        } catch (UnsupportedEncodingException e) {

                        }
                        fields.third = encodedUrl;
                    }
                    resultImage = fields;

                } catch (Exception e) {

                }
            } catch (Exception e) {

            }

        }
    }

    public void parseLotteryImages(JSONObject parent) throws JSONException {
        errorCode = parent.getInt("error");
        if(errorCode != 0) {
            errorHandler.parse(parent);
            return;
        } else {
            try {
                // Replaced on each successful call, so images from an earlier reply do not remain.
                lotteryImages = new ArrayList<>();
                if(!parent.isNull("lottery_images")) {
                    parent.getJSONArray("lottery_images");
                }
                // Here hit only records whether "lottery_images" is present and non-null.
                hit = true;
                if(parent.isNull("lottery_images")) {
                    hit = false;
                }

                try {
                    JSONArray lotteryImageArray = parent.getJSONArray("lottery_images");

                    // A malformed element throws and stops the loop; images added before it stay,
                    // so the list can be partial.
                    for(int index = 0; index < lotteryImageArray.length(); index++) {
                        JSONObject banner = lotteryImageArray.getJSONObject(index);
                        TextFields fields = new TextFields();

                        if (!banner.isNull("image_movie_type")) {
                            fields.first = banner.getString("image_movie_type");
                        }
                        if (!banner.isNull("image_movie_category_id")) {
                            fields.second = banner.getString("image_movie_category_id");
                        }
                        if (!banner.isNull("image_movie_url")) {
                            String encodedUrl = banner.getString("image_movie_url");

                            try {
                                // Same encoding as the result image URL: the whole string is
                                // encoded, then ':', '/', '?', '=', '&' and '%' are restored.
                                encodedUrl = URLEncoder.encode(encodedUrl,"UTF-8");
                                encodedUrl = encodedUrl.replaceAll("%3A", ":"); //%3a
                                encodedUrl = encodedUrl.replaceAll("%2F", "/"); //%2f
                                encodedUrl = encodedUrl.replaceAll("%3F", "?").replaceAll("%3D", "=").replaceAll("%26", "&").replaceAll("%25", "%");
                            } catch (UnsupportedEncodingException e) {

                            }
                            fields.third = encodedUrl;
                        }
                        // Added even when all three keys are missing, keeping positions aligned
                        // with the reply's array.
                        lotteryImages.add(fields);
                    }

                } catch (Exception e) {

                }
            } catch (Exception e) {

            }

        }
    }

    /**
     * Total minus lottery points, e.g. 500 and 300 give 200; no floor is applied, so it can be
     * negative.
     */
    public int getAvailablePoints() {
        int availablePoint = points - lotteryPoints;
        return availablePoint;
    }

    public int getFavoriteCount() {
        return favoriteCount;
    }

    public int getEarnedPoint() {
        return earnedPoint;
    }

    public int getIsFavorite() {
        return isFavorite;
    }

    public int getLotteryPoints() {
        return lotteryPoints;
    }

    public String getLotteryImageUrl(int index) {
        return lotteryImages.get(index).third;
    }

    public boolean isHit() {
        return hit;
    }

    public int getPoints() {
        return points;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /**
     * Returns "" after a miss, otherwise the encoded image_movie_url from the last hit.
     */
    public String getResultImageUrl() { return resultImage.third; }

    /**
     * Overrides the parsed total, which changes what getAvailablePoints returns.
     */
    public void setPoints(int points) {
        this.points = points;
    }
}
