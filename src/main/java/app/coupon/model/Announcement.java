/*
 * Holds one announcement; name, category, summary and priority have getters, while level and body
 * are private and have no accessors.
 */
package app.coupon.model;

public class Announcement {

    public String name;
    public String category;
    public String summary;
    public int priority;
    public String label;
    public int rank;
    private int level;
    private DialogMessage body;

    /**
     * Starts every field except name, which stays null; body starts as an empty DialogMessage.
     */
    public Announcement() {
        this.level = 0;
        this.label = "";
        this.category = "";
        this.summary = "";
        this.priority = 0;
        this.rank = 0;
        this.body = new DialogMessage();
    }

    /**
     * Sets only the four given fields, so label and body stay null and rank and level stay 0.
     */
    public Announcement(String name, String category, String summary, int priority) {
        this.name = name;
        this.category = category;
        this.summary = summary;
        this.priority = priority;
    }

    public int getPriority() {
        return this.priority;
    }

    public String getCategory() {
        return this.category;
    }

    public String getSummary() {
        return this.summary;
    }

    public String getName() {
        return this.name;
    }
}
