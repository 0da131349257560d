/*
 * A plain data holder with public mutable fields and no declared constructor, so topics starts
 * null and every number and flag starts at 0 or false.
 */
package app.coupon.model;

import java.util.ArrayList;

/**
 * One tab of the topics lists (a store, overall, favorites or an information category), with its
 * topics and paging counters, filled by TopicListParser.
 */
public class Category {

    public int id;
    public String name;
    public int sortOrder;
    public int count;
    public boolean flagged;
    public int pageSize;
    public int totalCount;
    public int limit;
    public int validCount;
    public int loadedCount;
    public boolean hasMore;
    public ArrayList<Topic> topics;
}
