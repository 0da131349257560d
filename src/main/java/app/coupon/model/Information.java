/*
 * A plain holder with public fields for a titled entry with a URL, a count, a kind and a list of
 * Tag routes.
 */
package app.coupon.model;

import java.util.ArrayList;

public class Information {

    public int kind;
    public String title;
    public String subtitle;
    public String url;
    public int count;
    public ArrayList<Tag> routes;
    /**
     * Paging starts at 0; routes stays null until assigned.
     */
    public int pageIndex = 0;
}
