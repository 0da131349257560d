package app.coupon.model;

/**
 * Plain holder; all strings start null and number starts 0.
 */
public class Seat {

    public String row;
    public String column;
    public String label;
    public int number;
}
