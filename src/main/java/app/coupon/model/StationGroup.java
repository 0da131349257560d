/*
 * Plain public fields with no behavior, shared by station groups and by information categories.
 * Every field starts at its Java default, so stations and announces stay null until assigned.
 */
package app.coupon.model;

import java.util.ArrayList;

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
    // An information category with its announces and paging counters (CategoryList)
    public String categoryId;
    public String title;
    public ArrayList<StationInfo> announces;
    public int remaining;
    public int announceCount;
    public int totalCount;
    public int readCount;
    public boolean hasMore;
    public boolean checked;
}
