/*
 * A plain record shared by tickets and by shops of the shop list. Getters and one setter cover the
 * ticket fields, while the shop fields are read and written directly.
 */
package app.coupon.model;

public class Ticket {

    public String title;
    public String seatCode;
    public int quantity;
    private boolean paid;
    public int retries;
    public int maxRetries;
    public int offset;
    public String departure;
    public String arrival;
    public String bookingRef;
    public int price;
    // A shop of the shop list (ShopList)
    public int id;
    public int favorite;
    public String name;
    public String imageUrl;
    public String open;
    public String url;
    public String eventScheduleUrl;

    /**
     * Only this constructor sets maxRetries to 20; with the other constructor it stays 0, and
     * retries and offset also start at 0.
     */
    public Ticket() {
        this.title = "";
        this.quantity = 0;
        this.paid = false;
        this.retries = 0;
        this.maxRetries = 20;
        this.offset = 0;
    }

    /**
     * Leaves paid false, maxRetries 0 and every shop field null or 0.
     */
    public Ticket(final String title, final String seatCode, final int quantity, final String departure, final String arrival, final int price) {
        this.title = title;
        this.seatCode = seatCode;
        this.quantity = quantity;
        this.departure = departure;
        this.arrival = arrival;
        this.price = price;
    }

    public String getArrival() {
        return this.arrival;
    }

    public int getPrice() {
        return this.price;
    }

    public String getTitle() {
        return this.title;
    }

    public String getSeatCode() {
        return this.seatCode;
    }

    public int getQuantity() {
        return this.quantity;
    }

    public void setPrice(final int price) {
        this.price = price;
    }
}
