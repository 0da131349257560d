/*
 * Holds one item's display data: stop, line and station names; seat, point and fare figures; a
 * status code; and a price that its getter caps. The no-arg constructor starts the strings at "",
 * seats as an empty list and enabled as false. The full constructor copies its arguments and keeps
 * the caller's seats list. Getters return fields as stored, except getPriceValue, and setters
 * store values without checks.
 */
package app.coupon.model;

import java.util.ArrayList;

/**
 * Mutable holder whose public fields are written directly as well as through the setters.
 */
public class Coupon {

    public int pointCount;
    public ArrayList<Tag> seats;
    public boolean enabled;
    public int seatCount;
    public int seatTotal;
    public int weight;
    public int statusCode;
    public int priceValue;
    public String endPoint;
    public String startPoint;
    /**
     * The full constructor leaves caption and subtitle null, duration 0 and active false, whereas
     * the no-arg constructor sets "", "", 0 and true.
     */
    private String caption;
    private String subtitle;
    private int duration;
    private boolean active;
    public String title;
    public String lineName;
    public String tag;
    public String note;
    public String stationName;
    public String stationCode;
    public int fareLevel;
    public int startIndex;
    public int endIndex;
    public int rank;
    public String startTime;
    public String mapUrl;

    /**
     * seats starts as an empty list, while title, tag and note stay null.
     */
    public Coupon() {
        this.endPoint = "";
        this.startPoint = "";
        this.caption = "";
        this.subtitle = "";
        this.duration = 0;
        this.active = true;
        this.seatCount = 0;
        this.seatTotal = 0;
        this.weight = 0;
        this.stationName = "";
        this.stationCode = "";
        this.lineName = "";
        this.seats = new ArrayList<>();
        this.pointCount = 0;
        // enabled starts false here, while active starts true.
        this.enabled = false;
    }

    /**
     * The parameter order differs from the field order, so callers must match arguments by name,
     * not by position.
     */
    public Coupon(final int seatCount, final int seatTotal, final int weight, final String startPoint, final String title, final String lineName, final String endPoint, final String note, final String stationName, final String stationCode, final int priceValue, final int statusCode, final int fareLevel, final ArrayList<Tag> seats, final int endIndex, final int startIndex, final int pointCount, final boolean enabled) {
        // Fields this constructor does not assign, such as rank, startTime and mapUrl, keep their
        // defaults of 0 or null.
        this.seatCount = seatCount;
        this.seatTotal = seatTotal;
        this.weight = weight;
        this.endPoint = endPoint;
        this.startPoint = startPoint;
        this.title = title;
        this.lineName = lineName;
        this.tag = tag;
        this.note = note;
        this.stationName = stationName;
        this.stationCode = stationCode;
        this.priceValue = priceValue;
        this.statusCode = statusCode;
        this.fareLevel = fareLevel;
        // Keeps the caller's list itself, so later changes to that list show up here.
        this.seats = seats;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.pointCount = pointCount;
        this.enabled = enabled;
    }

    public String getTitle() {
        return this.title;
    }

    public int getSeatTotal() {
        return this.seatTotal;
    }

    public String getStationName() {
        return this.stationName;
    }

    public int getStatusCode() {
        return this.statusCode;
    }

    /**
     * Caps the value for display. For example, 1234567 reads as 999999. Negative values pass
     * through unchanged.
     */
    public int getPriceValue() {
        // Only the read is capped; the field keeps what was stored, so after
        // setPriceValue(1234567) the field still holds 1234567.
        if (this.priceValue > 999999) {
            return 999999;
        }
        return this.priceValue;
    }

    public int getSeatCount() {
        return this.seatCount;
    }

    public int getPointCount() {
        return this.pointCount;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public String getStationCode() {
        return this.stationCode;
    }

    /**
     * Returns the stored list itself, so a caller's changes to it change this coupon.
     */
    public ArrayList<Tag> getSeats() {
        return this.seats;
    }

    public String getNote() {
        return this.note;
    }

    public String getLineName() {
        return this.lineName;
    }

    public int getFareLevel() {
        return this.fareLevel;
    }

    public String getStartPoint() {
        return this.startPoint;
    }

    /**
     * Any int is stored, for example 3, while setStatusFromFlag only ever yields 1 or 2.
     */
    public void setStatusCode(final int statusCode) {
        this.statusCode = statusCode;
    }

    /**
     * No cap here; the 999999 limit applies only in getPriceValue.
     */
    public void setPriceValue(final int priceValue) {
        this.priceValue = priceValue;
    }

    /**
     * true stores 1 and false stores 2; no other value comes from this path.
     */
    public void setStatusFromFlag(final boolean b) {
        this.statusCode = b ? 1 : 2;
    }

    /**
     * pointCount is also a public field, so writes can bypass this setter.
     */
    public void setPointCount(final int pointCount) {
        this.pointCount = pointCount;
    }

    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Stored as given; no range is enforced.
     */
    public void setFareLevel(final int fareLevel) {
        this.fareLevel = fareLevel;
    }
}
