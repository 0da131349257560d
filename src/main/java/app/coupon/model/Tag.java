/*
 * Public fields only: a row, column, label and number, plus a store's id, type and title.
 */
package app.coupon.model;

/**
 * Plain holder; all strings start null and number starts 0.
 */
public class Tag {

    public String row;
    public String column;
    public String label;
    public int number;
    // A store of the coupon filter (StoreList)
    public int id;
    public String type;
    public String title;
}
