/*
 * Holds paging state for a coupon list; a new instance has page size 20, page 0 and no pages, and
 * items stays null until assigned.
 */
package app.coupon.model;

import java.util.ArrayList;

public class PagedList {

    public ArrayList<Coupon> items;
    public int pageSize;
    public int pageIndex;
    public int pageCount;
    public int total;
    public int offset;
    public boolean hasNext;
    public boolean loaded;

    public PagedList() {
        this.pageSize = 20;
        this.pageIndex = 0;
        this.pageCount = 0;
    }
}
