package app.coupon.model;

import java.util.ArrayList;

/**
 * Plain holder; stations stays null until assigned.
 */
public class StationGroup {
    public String groupCode;
    public String groupName;
    public int version;
    public boolean visible;
    public boolean active;
    public int priority;
    public int minCount;
    public int maxCount;
    public ArrayList<StationInfo> stations;
}
