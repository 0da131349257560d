package app.coupon.model;

/**
 * Plain holder; all three strings start null.
 */
public class TextFields {

    public String first;
    public String second;
    public String third;
}
