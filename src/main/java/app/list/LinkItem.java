/*
 * Plain holder pairing a numeric rank with a title string; it has no behaviour.
 */
package app.list;

public class LinkItem {
    public int rank;
    public String title;
}
