/*
 * Turns a JSON card-list reply into a list of card records and gives each card's fields by
 * position. parseCards must run before any getter: it reads "error", passes a failing reply to
 * errorHandler.parse, and otherwise fills cards and count, which the getters index into. Each
 * card's fields sit in the Announcement record's label, priority, summary and category slots.
 */
package app.card;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import app.coupon.model.Announcement;
import app.coupon.model.DialogMessage;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CardListResponse {
    private ArrayList<Announcement> cards;

    private int count;

    private DialogMessage errorHandler = new DialogMessage();
    private int errorCode = 0;

    public CardListResponse() {

    }

    /**
     * A nonzero "error" returns early, leaving cards and count as they were. A missing "cards"
     * array throws before they are reset, and the outer catch swallows it, so earlier values also
     * survive.
     */
    public void parseCards(JSONObject parent) throws JSONException {
        errorCode = parent.getInt("error");
        if(errorCode != 0) {
            errorHandler.parse(parent);
            return;
        } else {
            try {
                JSONObject object;
                Announcement announcement;
                JSONArray cardArray = parent.getJSONArray("cards");

                cards = new ArrayList<Announcement>();
                count = 0;
                for(int index=0; index < cardArray.length(); index++) {
                    try {
                        // A card is dropped when a present key holds an empty string or a negative
                        // card_type. An absent or null key does not drop it; that field is just
                        // left unset.
                        boolean hasNoValues = false;
                        object = cardArray.getJSONObject(index);
                        announcement = new Announcement();

                        if(!object.isNull("card_access_key")) {
                            if(object.getString("card_access_key").length() > 0) {
                                announcement.label = object.getString("card_access_key");
                            } else {
                                hasNoValues = true;
                            }
                        }
                        if(!object.isNull("card_type")) {
                            // Type 0 is kept, while -1 and below mark the card for skipping. A
                            // non-numeric value throws and ends the loop.
                            if(object.getInt("card_type") > -1) {
                                announcement.priority = object.getInt("card_type");
                            } else {
                                hasNoValues = true;
                            }
                        }
                        if(!object.isNull("name")) {
                            if(object.getString("name").length() > 0) {
                                announcement.summary = object.getString("name");

                            } else {
                                hasNoValues = true;
                            }
                        }

                        if(!object.isNull("image_url")) {
                            String encodedUrl = object.getString("image_url");

                            try {
                                encodedUrl = URLEncoder.encode(encodedUrl,"UTF-8");
                                encodedUrl = encodedUrl.replaceAll("%3A", ":"); //%3a
                                encodedUrl = encodedUrl.replaceAll("%2F", "/"); //%2f
                                encodedUrl = encodedUrl.replaceAll("%3F", "?").replaceAll("%3D", "=").replaceAll("%26", "&").replaceAll("%25", "%");
                            } catch (UnsupportedEncodingException e) {

                            }
                            announcement.category = encodedUrl;
                        } else {
                            announcement.category = "";
                        }

                        // count grows only alongside each add, so it matches cards.size().
                        if(!hasNoValues) {
                            cards.add(announcement);
                            count++;
                        }

                    } catch (Exception e) {
                        // a malformed card ends parsing of the remaining cards
                        break;
                    }
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * An index outside 0..count-1 throws IndexOutOfBoundsException.
     */
    public String getCardAccessKey(int index) {
        return cards.get(index).label;
    }

    public int getCardType(int index) {
        return cards.get(index).priority;
    }

    public String getImageUrl(int index) {
        return cards.get(index).category;
    }

    public String getName(int index) {
        return cards.get(index).summary;
    }

    public int getCount() {
        return count;
    }

}
