/*
 * Holds one topic's route, timing, pricing, seat and flag values behind getters and setters. The
 * no-argument constructor builds an empty topic with open set to true, and the long constructor
 * fills the route, timing and pricing values in one call. setTransfers and setTransferMode both
 * write transfers, which hasSingleTransfer reads. priceCap is stored as given and limited only
 * when getPriceCap reads it.
 */
package app.coupon.model;

import java.util.ArrayList;

/**
 * A topic of the topics lists, whose fields are set by its constructors and setters. dialog and
 * routeName have no setter and keep their constructor values.
 */
public class Topic {

    private boolean reserved;
    private int seatCount;
    private String notice;
    private String origin;
    private String destination;
    private ArrayList<Tag> legs;
    private String departure;
    private String arrival;
    /**
     * Neither constructor assigns this field, so it is 0 until setAccessLevel runs.
     */
    private int accessLevel;
    private String remark;
    private boolean paid;
    private int transfers;
    private int priceCap;
    private int priority;
    private String carrier;
    private int startHour;
    private int endHour;
    private int rank;
    private boolean open;
    private String routeName;
    private String routeCode;
    private int cost;
    private int stops;
    private DialogMessage dialog;

    /**
     * Strings start empty and legs starts as an empty list. carrier, departure and arrival stay
     * null, and priceCap and transfers stay 0.
     */
    public Topic() {
        this.origin = "";
        this.destination = "";
        this.routeName = "";
        this.routeCode = "";
        this.cost = 0;
        // Only this constructor sets open to true; a Topic built with the long constructor keeps
        // open false.
        this.open = true;
        this.stops = 0;
        this.notice = "";
        this.legs = new ArrayList<>();
        this.remark = "";
        this.seatCount = 0;
        this.reserved = false;
        this.paid = false;
        // A new DialogMessage for each topic. This field has no setter, so this constructor is the
        // only place it gets a value.
        this.dialog = new DialogMessage();
        this.rank = 0;
    }

    /**
     * Parameter order differs from field order. open stays false, dialog and routeName stay null,
     * and rank and cost stay 0.
     */
    public Topic(final int priority, final String destination, final String carrier, final String origin, final String arrival, final String notice, final int priceCap, final int transfers, final ArrayList<Tag> legs, final int endHour, final int startHour, final String remark, final int seatCount, final boolean reserved, final boolean paid) {
        // priority is the first parameter, and destination comes before carrier and origin, so
        // callers that pass arguments by position must follow the parameter list, not the field
        // list.
        this.priority = priority;
        this.origin = origin;
        this.destination = destination;
        this.carrier = carrier;
        // departure takes the origin argument; setDeparture is the only way to give it a different
        // value.
        this.departure = origin;
        this.arrival = arrival;
        this.notice = notice;
        // Stored without a limit; getPriceCap caps the value only when it is read.
        this.priceCap = priceCap;
        // Stored as given; hasSingleTransfer is true afterwards only if this argument was exactly
        // 1.
        this.transfers = transfers;
        // Keeps the caller's list itself, so later changes to that list show up here.
        this.legs = legs;
        // In the parameter list endHour comes before startHour, so swapped arguments still compile
        // and go to the wrong fields.
        this.startHour = startHour;
        this.endHour = endHour;
        this.remark = remark;
        this.seatCount = seatCount;
        this.reserved = reserved;
        this.paid = paid;
    }

    public void setReserved(final boolean reserved) {
        this.reserved = reserved;
    }

    public void setSeatCount(final int seatCount) {
        this.seatCount = seatCount;
    }

    public void setNotice(final String notice) {
        this.notice = notice;
    }

    public void setDeparture(final String departure) {
        this.departure = departure;
    }

    public void setArrival(final String arrival) {
        this.arrival = arrival;
    }

    public void setAccessLevel(final int accessLevel) {
        this.accessLevel = accessLevel;
    }

    public void setRemark(final String remark) {
        this.remark = remark;
    }

    public boolean isPaid() {
        return this.paid;
    }

    public int getTransfers() {
        return this.transfers;
    }

    /**
     * Caps the value for display. For example, 1500000 reads as 999999. Negative values pass
     * through unchanged.
     */
    public int getPriceCap() {
        if (this.priceCap > 999999) {
            return 999999;
        }
        return this.priceCap;
    }

    public int getPriority() {
        return this.priority;
    }

    public String getCarrier() {
        return this.carrier;
    }

    public int getStartHour() {
        return this.startHour;
    }

    public int getEndHour() {
        return this.endHour;
    }

    public boolean isReserved() {
        return this.reserved;
    }

    public int getSeatCount() {
        return this.seatCount;
    }

    public String getNotice() {
        return this.notice;
    }

    public String getOrigin() {
        return this.origin;
    }

    public String getDestination() {
        return this.destination;
    }

    /**
     * Returns the stored list itself, so the caller's changes alter this topic's legs. After the
     * long constructor it is whatever list was passed in, including null.
     */
    public ArrayList<Tag> getLegs() {
        return this.legs;
    }

    public String getDeparture() {
        return this.departure;
    }

    public String getArrival() {
        return this.arrival;
    }

    public int getAccessLevel() {
        return this.accessLevel;
    }

    public String getRemark() {
        return this.remark;
    }

    /**
     * True only when transfers is exactly 1, which setTransferMode(true) produces.
     */
    public boolean hasSingleTransfer() {
        return this.transfers == 1;
    }

    public void setPaid(final boolean paid) {
        this.paid = paid;
    }

    /**
     * Any value is kept. Every value other than 1, including the 2 that setTransferMode(false)
     * stores, makes hasSingleTransfer false.
     */
    public void setTransfers(final int transfers) {
        this.transfers = transfers;
    }

    /**
     * There is no range check here; a value above 999999 is kept in full and capped only on read.
     */
    public void setPriceCap(final int priceCap) {
        this.priceCap = priceCap;
    }

    public void setPriority(final int priority) {
        this.priority = priority;
    }

    /**
     * true stores 1 and false stores 2, so hasSingleTransfer follows the flag.
     */
    public void setTransferMode(final boolean b) {
        this.transfers = b ? 1 : 2;
    }

    public void setCarrier(final String carrier) {
        this.carrier = carrier;
    }

    public void setStartHour(final int startHour) {
        this.startHour = startHour;
    }

    public void setEndHour(final int endHour) {
        this.endHour = endHour;
    }
}
